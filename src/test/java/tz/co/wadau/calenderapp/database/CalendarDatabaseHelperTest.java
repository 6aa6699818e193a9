/*
 * Exercises CalendarDatabaseHelper against Robolectric's SQLite, which begins each test with an
 * empty database and empty preferences. The tests cover opening and upgrading a hand-built older
 * database, storing and deleting day rows, and queries that place a date within its cycle. They
 * also cover the conversion of rows into calendar markers, and note storage. Cycles are built by
 * storing only the last period date and calling rebuildCycle, so the defaults of 28-day cycles
 * with 4 period days apply.
 */
package tz.co.wadau.calenderapp.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.github.sundeepk.compactcalendarview.domain.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import tz.co.wadau.calenderapp.model.CalendarEvent;
import tz.co.wadau.calenderapp.model.CalendarNote;
import tz.co.wadau.calenderapp.utils.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalendarDatabaseHelperTest {
    private static final String PERIOD = "#fffad2d1";
    private static final String WINDOW = "#ffb3d9ff";
    private static final String OVULATION = "#ff0099ff";

    private Context context;
    private CalendarDatabaseHelper helper;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        helper = new CalendarDatabaseHelper(context);
    }

    /** The UTC date the given days from today, as date('now') in the SQL sees today */
    private static String fromToday(int days) {
        return LocalDate.now(ZoneOffset.UTC).plusDays(days).toString();
    }

    private void buildCycles(String lastPeriodDate) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefs_last_month_mens_date", lastPeriodDate).commit();
        // With an empty date, rebuildCycle builds every cycle from the stored settings, as
        // RebuildCycleTest shows.
        CalendarDatabaseHelper.rebuildCycle(context, "");
    }

    private CalendarNote note(int id, String createdAt, String text) {
        CalendarNote note = new CalendarNote();
        note.setId(id);
        note.setCreatedAt(createdAt);
        note.setText(text);
        note.setColor("#FDFC9D");
        return note;
    }

    private SQLiteDatabase oldDatabase(int version, String notesTableSql) {
        // Creates mycycle.db directly, under the name the helper opens, so the helper finds an
        // older user_version and SQLiteOpenHelper calls its onUpgrade on first open.
        SQLiteDatabase db = context.openOrCreateDatabase("mycycle.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE events ( _id INTEGER PRIMARY KEY AUTOINCREMENT, date VARCHAR(255) NOT NULL, color VARCHAR(255) NOT NULL, first_period_date DATE)");
        db.execSQL(notesTableSql);
        // Three rows with the older color strings; after the upgrade they read back as PERIOD,
        // WINDOW and OVULATION, in that order.
        for (String color : new String[]{"#ffeb9393", "#ff00a1de", "#ff0070e0"}) {
            db.execSQL("INSERT INTO events (date, color, first_period_date) VALUES ('2026-01-01', ?, '2026-01-01')", new Object[]{color});
        }
        db.setVersion(version);
        return db;
    }

    private List<String> colors() {
        List<String> colors = new ArrayList<>();
        for (CalendarEvent event : helper.getAllEvents()) {
            colors.add(event.getColor());
        }
        return colors;
    }

    @Test
    public void createsTablesAndUpgradesFromVersionOne() {
        oldDatabase(1, "CREATE TABLE notes ( _id INTEGER PRIMARY KEY AUTOINCREMENT, created_at DATE, text TEXT)").close();
        // This first open runs the upgrade from version 1 to 3; the version 1 notes table has no
        // color column.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("INSERT INTO notes (created_at, text) VALUES ('2026-01-01', 'old')");

        assertEquals(3, db.getVersion());
        assertEquals(Arrays.asList(PERIOD, WINDOW, OVULATION), colors());
        // The note was inserted with no color, yet it reads back as #FDFC9D.
        assertEquals("#FDFC9D", helper.getNoteByDate("2026-01-01").getColor());
    }

    @Test
    public void upgradeFromVersionTwoRewritesColorsAndOtherVersionsStartEmpty() {
        oldDatabase(2, "CREATE TABLE notes ( _id INTEGER PRIMARY KEY AUTOINCREMENT, created_at DATE, text TEXT, color TEXT)").close();
        // colors() opens the database through the helper, so this call runs the upgrade from
        // version 2.
        assertEquals(Arrays.asList(PERIOD, WINDOW, OVULATION), colors());

        // no other old version reaches onUpgrade through the helper: call it as it would be called
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.onUpgrade(db, 0, 3);
        Cursor cursor = db.rawQuery("SELECT * FROM events", null);
        assertEquals(0, cursor.getCount());
        // Four columns: the events table comes back in the same layout, with no rows.
        assertEquals(4, cursor.getColumnCount());
        cursor.close();
        db.close();
    }

    @Test
    public void dayEvents() {
        List<Long> ids = helper.insertEvents(Arrays.asList(
                new CalendarEvent("2026-01-01", PERIOD, "2026-01-01"),
                new CalendarEvent("2026-01-02", "", "2026-01-01"),
                new CalendarEvent("2026-01-03", WINDOW, "2026-01-01")));
        // One row id comes back per inserted event, blank ones included.
        assertEquals(3, ids.size());
        assertTrue(helper.hasEvent("2026-01-02"));
        assertFalse(helper.hasEvent("2026-01-04"));
        // blank days are stored but not fetched
        assertEquals(Arrays.asList(PERIOD, WINDOW), colors());

        // The row for 2026-01-01 is replaced and now lists last, so getAllEvents follows the order
        // in which rows were written, not the date.
        helper.replaceEvents(Arrays.asList(new CalendarEvent("2026-01-01", OVULATION, "2026-01-01")));
        assertEquals(Arrays.asList(WINDOW, OVULATION), colors());

        // Removes the given day and every later one: 2026-01-02 and 2026-01-03 go, and 2026-01-01
        // stays.
        helper.deleteEventsFrom("2026-01-02");
        assertEquals(Arrays.asList(OVULATION), colors());
        assertFalse(helper.hasEvent("2026-01-02"));

        helper.deleteAllEvents();
        assertTrue(helper.getAllEvents().isEmpty());
    }

    @Test
    public void periodHistoryStopsAtToday() {
        // Cycles start at -40, -12 and +16 days; the third lies in the future and is left out of
        // every history list.
        String firstStart = fromToday(-40);
        String secondStart = fromToday(-12);
        buildCycles(firstStart);

        assertEquals(Arrays.asList(firstStart, secondStart), helper.getPeriodStartDates());
        // The period day counts come back as strings, one per past cycle.
        assertEquals(Arrays.asList("4", "4"), helper.getPeriodCounts());
        // The second cycle is counted only up to today: days -12 through 0 inclusive make 13.
        assertEquals(Arrays.asList(28L, 13L), helper.getPeriodEventCounts());

        List<CalendarEvent> past = helper.getPastPeriodEvents();
        // There are 4 period days in each of the two past cycles, and the last of them belongs to
        // the second cycle.
        assertEquals(8, past.size());
        assertEquals(secondStart, past.get(7).getFirstPeriodDate());
    }

    @Test
    public void whereADayStands() {
        // Cycles start 2026-03-01, 03-29 and 04-26; windows run from day 10 to day 15
        buildCycles("2026-03-01");

        // This is the day's position in its period, counting the start as 1; a date in no cycle
        // gives 0.
        assertEquals(3, helper.getPeriodDayCount("2026-03-03"));
        assertEquals(0, helper.getPeriodDayCount("2020-01-01"));
        // The count covers all 28 days of the cycle holding 2026-03-20, blank days included.
        assertEquals(28, helper.countEventsInPeriod("2026-03-20"));
        assertEquals("2026-03-01", helper.findPeriodStartForDate("2026-03-20"));
        // A date in no cycle comes back unchanged, here and from findLastPeriodStart.
        assertEquals("2020-01-01", helper.findPeriodStartForDate("2020-01-01"));

        // early: after the window, before the next period; late: inside a predicted period
        assertEquals("2026-03-29", helper.findLastPeriodStart("2026-04-20"));
        assertEquals("2026-03-29", helper.findLastPeriodStart("2026-04-27"));
        assertEquals("2020-01-01", helper.findLastPeriodStart("2020-01-01"));

        // the ovulation day, skipping the window days before it
        Map<String, String> next = helper.getNextEventAfter("2026-03-01");
        assertEquals("2026-03-14", next.get("date"));
        assertEquals(OVULATION, next.get("color"));
        assertEquals("2026-03-29", helper.getNextEventAfter("2026-03-14").get("date"));
        // A date outside every cycle gives an empty map, even though later events exist.
        assertTrue(helper.getNextEventAfter("2020-01-01").isEmpty());
    }

    @Test
    public void calendarMarkersLeaveOutBlankDays() throws Exception {
        helper.insertEvents(Arrays.asList(
                new CalendarEvent("2026-01-01", PERIOD, "2026-01-01"),
                new CalendarEvent("2026-01-02", "", "2026-01-01")));
        helper.saveNote(note(0, "2026-01-02", "cramps"));

        // Only colored rows become markers, each parsed with Color.parseColor and timed at local
        // midnight of its date.
        List<Event> events = helper.getCalendarEvents(context);
        assertEquals(1, events.size());
        assertEquals(Color.parseColor(PERIOD), events.get(0).getColor());
        assertEquals(DateUtils.toMillis("2026-01-01"), events.get(0).getTimeInMillis());

        List<Event> notes = helper.getNotesCalendarEvents(context);
        assertEquals(1, notes.size());
        // A note marker carries color 0 and the data string notesEvent, timed at the note's date.
        assertEquals(0, notes.get(0).getColor());
        assertEquals("notesEvent", notes.get(0).getData());
        assertEquals(DateUtils.toMillis("2026-01-02"), notes.get(0).getTimeInMillis());
    }

    @Test
    public void notesInsertUpdateAndDelete() {
        // Id 0 inserts a row and returns the new row id; an existing id updates that row and
        // returns the same id.
        long id = helper.saveNote(note(0, "2026-01-01", "cramps"));
        long second = helper.saveNote(note(0, "2026-01-05", "headache"));
        assertTrue(id > 0);
        assertEquals(id, helper.saveNote(note((int) id, "2026-01-01", "mild cramps")));

        assertEquals(2, helper.getAllNotes().size());
        assertEquals("mild cramps", helper.getNote(id).getText());
        assertEquals("headache", helper.getNoteByDate("2026-01-05").getText());
        // A date with no note returns a note with id 0, not null.
        assertEquals(0, helper.getNoteByDate("2026-02-01").getId());

        helper.updateNotesColor(Arrays.asList((int) id, (int) second), "#ff00ff00");
        assertEquals("#ff00ff00", helper.getNote(second).getColor());

        // Deletes notes on and after the given date, so only the 2026-01-01 note remains.
        helper.deleteNotesFrom("2026-01-05");
        assertEquals(1, helper.getAllNotes().size());
        helper.deleteNotes(Arrays.asList((int) id));
        assertTrue(helper.getAllNotes().isEmpty());

        helper.saveNote(note(0, "2026-01-01", "cramps"));
        helper.deleteAllNotes();
        assertTrue(helper.getAllNotes().isEmpty());
    }

    @Test
    public void closeDatabaseLeavesItClosed() {
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.closeDatabase();
        // The handle returned by the earlier open is closed afterwards.
        assertFalse(db.isOpen());
    }
}
