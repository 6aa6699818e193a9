/*
 * Keeps a SQLite store of two tables: events, holding one row per calendar day with a color string
 * and the first_period_date of the cycle that day belongs to, and notes, keyed by a created_at
 * date. rebuildCycle reads cycle lengths from the default shared preferences and generates 25
 * consecutive cycles of day rows from a chosen start date. It then removes stored rows from a
 * chosen point onward and writes the new rows through insertEvents in one transaction. The query
 * methods group rows by first_period_date to count days per cycle and to locate cycle starts, and
 * getCalendarEvents turns colored rows into Event objects. Most methods open the database with
 * getReadableDatabase and close it before returning, so no open handle is kept between calls.
 */
package tz.co.wadau.calenderapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import com.github.sundeepk.compactcalendarview.domain.Event;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tz.co.wadau.calenderapp.CalendarActivity;
import tz.co.wadau.calenderapp.R;
import tz.co.wadau.calenderapp.alarm.CycleAlarm;
import tz.co.wadau.calenderapp.customviews.DatePreference;
import tz.co.wadau.calenderapp.model.CalendarEvent;
import tz.co.wadau.calenderapp.model.CalendarNote;
import tz.co.wadau.calenderapp.utils.DateUtils;

/**
 * Database helper to facilitate database operations like querying and opening
 */
public class CalendarDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Each events row stands for one day; color is required but may be an empty string for
     * uncolored days. first_period_date ties the day to the first day of its cycle, and every
     * grouping and cycle lookup below depends on it being filled.
     */
    final String eventsTableSql = "CREATE TABLE events ( _id INTEGER PRIMARY KEY AUTOINCREMENT, date VARCHAR(255) NOT NULL, color VARCHAR(255) NOT NULL, first_period_date DATE);";
    /**
     * The color default here matches the column that onUpgrade adds from version 1, so freshly
     * created and upgraded notes tables end up with the same shape.
     */
    final String notesTableSql = "CREATE TABLE notes ( _id INTEGER PRIMARY KEY AUTOINCREMENT, created_at DATE, text TEXT, color TEXT  DEFAULT '#FDFC9D')";

    private Context context;
    private static final String DATABASE_NAME = "mycycle.db";
    /**
     * Opening an existing database whose stored version is lower than this value makes
     * SQLiteOpenHelper call onUpgrade with the old number.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String TAG = CalendarDatabaseHelper.class.getSimpleName();

    /**
     * SQLiteOpenHelper creates or opens the file lazily on the first getReadableDatabase or
     * getWritableDatabase call, not here.
     */
    public CalendarDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Creating database");
        db.execSQL(eventsTableSql);
        db.execSQL(notesTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 1 the switch falls through, so the column is added and then the color
        // rewrites run. From version 2 only the rewrites run. Any other old version drops both
        // tables and recreates them, which discards every stored event and note.
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE notes ADD COLUMN color TEXT DEFAULT '#FDFC9D'");
                Log.d(TAG, "Added column color in table notes");
            case 2:
                // None of the three new colors equals a color matched by a later statement, so the
                // rewrites never chain and their order does not matter.
                db.execSQL("UPDATE events SET color = '#fffad2d1' WHERE color = '#ffeb9393'");
                db.execSQL("UPDATE events SET color = '#ffb3d9ff' WHERE color = '#ff00a1de'");
                db.execSQL("UPDATE events SET color = '#ff0099ff' WHERE color = '#ff0070e0'");
                Log.d(TAG, "Old calendar event colors updated");
                break;
            default:
                db.execSQL("DROP TABLE events");
                db.execSQL("DROP TABLE notes");
                onCreate(db);
                break;
        }
    }

    /**
     * Creates multiple row in the table
     * **/
    public List<Long> insertEvents(List<CalendarEvent> calendarEvents) {
        // A single ContentValues object is reused; every row puts the same three keys, so each put
        // overwrites the previous row's values and nothing carries over.
        SQLiteDatabase database = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        List<Long> rowIds = new ArrayList<Long>();
        int eventsCount = calendarEvents.size();

        // All inserts are committed together. SQLiteDatabase.insert returns -1 instead of throwing
        // on a failed row, so such a row adds -1 to rowIds while the transaction still commits the
        // rest.
        database.beginTransaction();
        CalendarEvent calendarEvent;

        // Insert all events at once
        try {
            for (int i = 0; i < eventsCount; i++) {
                calendarEvent = calendarEvents.get(i);
                values.put("date", calendarEvent.getDate());
                values.put("color", calendarEvent.getColor());
                values.put("first_period_date", calendarEvent.getFirstPeriodDate());
                rowIds.add(database.insert("events", null, values));
            }
            database.setTransactionSuccessful();
        } finally {
            // If an exception escapes before setTransactionSuccessful, endTransaction rolls back
            // every insert made in the loop.
            database.endTransaction();
        }

        database.close();
        Log.d(TAG, "Events created " + rowIds.size());
        return rowIds;
    }

    /**
     * Fetches all events that have a color
     * **/
    public List<CalendarEvent> getAllEvents() {
        SQLiteDatabase db = this.getReadableDatabase();
        List<CalendarEvent> events = new ArrayList<CalendarEvent>();
        // Rows with an empty color, the filler days between colored phases, are left out, so the
        // list holds only colored days.
        String selectQuery = "SELECT * FROM events WHERE color <> ''";
        Cursor cursor = db.rawQuery(selectQuery, null);

        // On an empty result moveToFirst is false and an empty list is returned.
        if(cursor.moveToFirst()) {
            do {
                CalendarEvent event = new CalendarEvent();
                event.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                event.setDate(cursor.getString(cursor.getColumnIndex("date")));
                event.setColor(cursor.getString(cursor.getColumnIndex("color")));
                event.setFirstPeriodDate(cursor.getString(cursor.getColumnIndex("first_period_date")));

                events.add(event);
            } while(cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return events;
    }

    /**
     * Deletes all events on or after the given date
     * **/
    public void deleteEventsFrom(String from) {
        SQLiteDatabase database = this.getReadableDatabase();
        // The comparison is on text, so "on or after" holds only when all dates share one
        // fixed-width year-month-day form.
        int rowsDeleted = database.delete("events", "date >=?", new String[] {from});
        database.close();

        Log.d(TAG, "Events deleted " + rowsDeleted + " From "+ from);
    }

    /**
     * Deletes all events from a database table
     * **/
    public void deleteAllEvents() {
        SQLiteDatabase database = this.getReadableDatabase();
        database.delete("events", null, null);
        database.close();
    }

    /**
     * Fetches all period start dates
     * **/
    public List<String> getPeriodStartDates() {
        SQLiteDatabase db = this.getReadableDatabase();
        List<String> days = new ArrayList<String>();
        // Returns one entry per first_period_date among rows colored '#fffad2d1' and dated up to
        // today, in ascending order. It uses the same query as getPeriodCounts, so index i in both
        // lists describes the same cycle. For example, cycles A and B with 4 and 3 matching rows
        // give [A, B] here and ["4", "3"] there.
        String selectQuery = "SELECT first_period_date, COUNT(color) AS count FROM events WHERE color = '#fffad2d1' AND date <= date('now') GROUP BY first_period_date ORDER BY first_period_date ASC";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst()) {
            do {
                days.add(cursor.getString(cursor.getColumnIndex("first_period_date")));
            } while(cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return days;
    }

    /**
     * Fetches the number of period days in each past period
     * **/
    public List<String> getPeriodCounts() {
        SQLiteDatabase db = this.getReadableDatabase();
        List<String> days = new ArrayList<String>();
        String selectQuery = "SELECT first_period_date, COUNT(color) AS count FROM events WHERE color = '#fffad2d1' AND date <= date('now') GROUP BY first_period_date ORDER BY first_period_date ASC";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst()) {
            do {
                // The count is read as text, so callers receive strings such as "4" and must parse
                // them.
                days.add(cursor.getString(cursor.getColumnIndex("count")));
            } while(cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return days;
    }

    /**
     * Fetches the total of days in each period
     * **/
    public List<Long> getPeriodEventCounts() {
        SQLiteDatabase db = this.getReadableDatabase();
        List<Long> days = new ArrayList<Long>();
        // Counts every row, colored or blank, per cycle up to today. Cycles that have rows up to
        // today but none colored '#fffad2d1' appear here and not in getPeriodStartDates, so the
        // two lists can differ in length.
        String selectQuery = "SELECT first_period_date,  COUNT(*) AS count FROM events WHERE date <= date('now') GROUP BY first_period_date ORDER BY first_period_date ASC";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst()) {
            do {
                days.add(cursor.getLong(cursor.getColumnIndex("count")));
            } while(cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return days;
    }

    /**
     * Counts the days of the cycle containing the date, up to that date
     * **/
    public int getPeriodDayCount(String date) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The subquery finds the cycle of the row dated on date, and the outer count takes that
        // cycle's rows up to and including date. With one row per day, date on day 5 of its cycle
        // gives 5. COUNT always yields one row, so a date with no row returns 0 through the first
        // branch.
        String periodEventsCountQuery = "SELECT COUNT(*) AS count FROM events WHERE first_period_date IN (SELECT first_period_date FROM events WHERE date = ?) AND date <= ?";
        Cursor cursor = db.rawQuery(periodEventsCountQuery, new String[]{String.valueOf(date), String.valueOf(date)});

        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("count"));
            cursor.close();
            db.close();
            return count;
        } else {
            cursor.close();
            db.close();
        }

        return 0;
    }

    public int countEventsInPeriod(String date) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts every row of the cycle that contains date, whatever their dates, so any day of a
        // stored 28-day cycle gives 28.
        String periodEventsCountQuery = "SELECT COUNT(*) AS total FROM events WHERE first_period_date IN (SELECT first_period_date FROM events WHERE date = ?)";
        Cursor cursor = db.rawQuery(periodEventsCountQuery, new String[]{String.valueOf(date)});

        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("total"));
            db.close();
            cursor.close();
            return count;
        } else {
            db.close();
            cursor.close();
        }

        return 0;
    }

    public Map<String, String> getNextEventAfter(String date) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Looks for a colored row after date whose color differs from date's own color and is not
        // '#ffb3d9ff'. If date has no row, the subquery yields NULL, the <> test is never true,
        // and nothing matches. LIMIT 1 without ORDER BY takes whichever matching row SQLite yields
        // first.
        String selectQuery = "SELECT color, date FROM events WHERE color <> \"\" AND color <> (SELECT color FROM events WHERE date = ? LIMIT 1) AND date > ? AND color <> '#ffb3d9ff' LIMIT 1";
        // When no row matches the map stays empty, so callers must handle missing "date" and
        // "color" keys.
        Map<String, String> event = new HashMap<String, String>();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(date), String.valueOf(date)});
        if (cursor.moveToFirst()) {
            String eventDate = cursor.getString(cursor.getColumnIndex("date"));
            String color = cursor.getString(cursor.getColumnIndex("color"));

            event.put("date", eventDate);
            event.put("color", color);
        }

        cursor.close();
        db.close();

        return event;
    }

    /**
     * Closes the database if it is open
     */
    public void closeDatabase() {
        // getReadableDatabase opens the database if needed, so this call may open it only to close
        // it again.
        SQLiteDatabase db = this.getReadableDatabase();

        if(db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Rebuilds the stored cycle days from date, or from the saved last period date when date is
     * empty. A correction cycle is built from the cycle start found by findLastPeriodStart when
     * that start differs from the chosen date. Correction rows and the 25 generated cycles then
     * replace the stored rows.
     */
    public static void rebuildCycle(Context context, String date) {
        CalendarDatabaseHelper calendarDatabaseHelper = new CalendarDatabaseHelper(context);
        List<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>();
        List<CalendarEvent> correctionEvents = new ArrayList<CalendarEvent>();
        List<CalendarEvent> overallEvents = new ArrayList<CalendarEvent>();

        int daysBeforeOvulationWindow;
        int cycleDays;
        String lastPeriodDate;
        Calendar startDate;
        int periodDays;
        int lutealPhaseDays;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults are 4 period days and a 28-day cycle, with a 14-day luteal phase read below.
        periodDays = sharedPreferences.getInt("prefs_mens_days", 4);
        cycleDays = sharedPreferences.getInt("prefs_cycle_days", 28);

        if (date.equals("")) {
            lastPeriodDate = sharedPreferences.getString("prefs_last_month_mens_date", "2016-05-21");
        } else {
            lastPeriodDate = date;
        }

        Log.d(TAG, "Using this day as last month mens date " + lastPeriodDate);

        // Find last period date
        String lastCorrectionDay = calendarDatabaseHelper.findLastPeriodStart(lastPeriodDate);

        lutealPhaseDays = sharedPreferences.getInt("prefs_luteal_phase_days", 14);
        // When the flag is false, an alarm is set from lastPeriodDate and the flag is stored as
        // true, so later rebuilds skip this step.
        boolean isCycleActive = sharedPreferences.getBoolean("cycle_created", true);

        // With the defaults: 28 - (14 + 5) = 9 days before the window, giving 4 period days, 9 - 4
        // = 5 blank days, 6 window days and 28 - (9 + 6) = 13 blank days, 28 in all.
        daysBeforeOvulationWindow = (cycleDays - (lutealPhaseDays + 5));

        int year = DatePreference.getYear(lastPeriodDate);
        // Calendar months are zero-based, so a month of 5 from the date string becomes 4.
        int month = DatePreference.getMonth(lastPeriodDate) - 1;
        int day = DatePreference.getDay(lastPeriodDate);

        startDate = Calendar.getInstance(Locale.getDefault());
        startDate.set(year, month, day, 0, 0, 1);

        if (!isCycleActive) {
            CycleAlarm cycleAlarm = new CycleAlarm();
            cycleAlarm.setAlarm(context, lastPeriodDate);
            CalendarActivity.setCycleCreated(context, true);
        }

        int p;

        // Generates 25 consecutive cycles from startDate. A loop whose bound is negative, for
        // example when periodDays exceeds daysBeforeOvulationWindow, adds no days, so cycles
        // shorten rather than fail.
        for (int x = 0; x <= 24; x++) {
            // Captured before the period loop, so every row of this cycle records the cycle's
            // first day as first_period_date.
            Date firstDay = startDate.getTime();

            //Period days
            for (p = 0; p < periodDays; p++) {
                calendarEvents.add(
                        new CalendarEvent(DateUtils.formatDate(startDate.getTime()), context.getString(R.color.colorPeriod), DateUtils.formatDate(firstDay))
                );
                // Each row advances startDate by one day, so the next cycle starts on the day
                // after this cycle's last row.
                startDate.add(Calendar.DATE, 1);
            }

            // Cycle days
            for (int s = 0; s < daysBeforeOvulationWindow - periodDays; s++) {
                // add cycle days without a color
                calendarEvents.add(
                        new CalendarEvent(DateUtils.formatDate(startDate.getTime()), "", DateUtils.formatDate(firstDay))
                );
                startDate.add(Calendar.DATE, 1);
            }

            // Ovulation days
            // Four days before the ovulation day, the ovulation day and one day after
            for (p = 0; p < 6; p++) {
                // The fifth of the six days (p == 4) gets the ovulation-day color; the other five
                // get the window color.
                if (p == 4) {
                    // add ovulation day
                    calendarEvents.add(
                            new CalendarEvent(DateUtils.formatDate(startDate.getTime()), context.getString(R.color.colorOvulationDay), DateUtils.formatDate(firstDay))
                    );
                } else {
                    // add ovulation window days
                    calendarEvents.add(
                            new CalendarEvent(DateUtils.formatDate(startDate.getTime()), context.getString(R.color.colorOvulationWindow), DateUtils.formatDate(firstDay))
                    );
                }

                startDate.add(Calendar.DATE, 1);
            }

            // Fill the rest of the days
            for (int j = 0; j < cycleDays - (daysBeforeOvulationWindow + 6); j++) {
                // add out of ovulation window days without a color
                calendarEvents.add(
                        new CalendarEvent(DateUtils.formatDate(startDate.getTime()), "", DateUtils.formatDate(firstDay))
                );
                // When no loop bound is negative, each cycle adds exactly cycleDays rows, so the
                // whole loop writes 25 × cycleDays rows, 700 with the defaults.
                startDate.add(Calendar.DATE, 1);
            }
        }

        /*
            If the found period start is another date, rebuild that period
            with a cycle length corrected to the days between both dates
        */
        if (!lastPeriodDate.equals(lastCorrectionDay)) {
            // If either date fails to parse, the difference stays 0 and the preference cycle
            // length is kept.
            double daysSinceLastPeriod = 0.0;
            try {
                daysSinceLastPeriod = DateUtils.daysBetween(DateUtils.toMillis(lastPeriodDate), DateUtils.toMillis(lastCorrectionDay));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (daysSinceLastPeriod != 0) {
                // A non-zero day difference replaces the cycle length after rounding to the
                // nearest whole day, so 30.96 becomes 31.
                cycleDays = (int) Math.round(daysSinceLastPeriod);
            }

            Log.d(TAG, "Using cycle days to correct wrong cycle " + cycleDays);

            // The correction cycle fills exactly cycleDays days, its window placed as in every
            // cycle. For 31 days this gives 31 - 19 = 12, so 4 period, 8 blank, 6 window and
            // 31 - (12 + 6) = 13 blank days, 31 in all.
            daysBeforeOvulationWindow = (cycleDays - (lutealPhaseDays + 5));

            year = DatePreference.getYear(lastCorrectionDay);
            month = DatePreference.getMonth(lastCorrectionDay);
            day = DatePreference.getDay(lastCorrectionDay);

            // Only the date fields are set, so the time of day left from the first setting is
            // kept.
            startDate.set(year, (month - 1), day);

            // Every correction row records lastCorrectionDay as its first_period_date.
            Date firstDay = startDate.getTime();

            //Period days
            for (p = 0; p < periodDays; p++) {
                correctionEvents.add(
                        new CalendarEvent(DateUtils.formatDate(startDate.getTime()), context.getString(R.color.colorPeriod), DateUtils.formatDate(firstDay))
                );

                startDate.add(Calendar.DATE, 1);
            }

            // Cycle days
            for (int s = 0; s < daysBeforeOvulationWindow - periodDays; s++) {
                correctionEvents.add(
                        new CalendarEvent(DateUtils.formatDate(startDate.getTime()), "", DateUtils.formatDate(firstDay))
                );
                startDate.add(Calendar.DATE, 1);
            }

            // Ovulation days
            // Four days before the ovulation day, the ovulation day and one day after
            for (p = 0; p < 6; p++) {
                if (p == 4) {
                    // add ovulation day
                    correctionEvents.add(
                            new CalendarEvent(DateUtils.formatDate(startDate.getTime()), context.getString(R.color.colorOvulationDay), DateUtils.formatDate(firstDay))
                    );
                } else {
                    // add ovulation window days
                    correctionEvents.add(
                            new CalendarEvent(DateUtils.formatDate(startDate.getTime()), context.getString(R.color.colorOvulationWindow), DateUtils.formatDate(firstDay))
                    );
                }

                startDate.add(Calendar.DATE, 1);
            }

            // Fill the rest of the days
            for (int j = 0; j < cycleDays - (daysBeforeOvulationWindow + 6); j++) {
                // add out of ovulation window days without a color
                correctionEvents.add(
                        new CalendarEvent(DateUtils.formatDate(startDate.getTime()), "", DateUtils.formatDate(firstDay))
                );
                startDate.add(Calendar.DATE, 1);
            }
        }

        // insertEvents writes rows in list order, so the correction rows are inserted before the
        // generated cycles.
        overallEvents.addAll(correctionEvents);
        overallEvents.addAll(calendarEvents);

        // The first branch clears every note and event. The other removes notes and events only
        // from the cycle start found for lastCorrectionDay onward.
        if (date == "") {
            calendarDatabaseHelper.deleteAllNotes();
            calendarDatabaseHelper.deleteAllEvents();
        } else {
            // findPeriodStartForDate returns lastCorrectionDay unchanged when no row carries that
            // date.
            String deleteFromDate = calendarDatabaseHelper.findPeriodStartForDate(lastCorrectionDay);
            Log.d(TAG, "Deleting events and notes from " + deleteFromDate);
            calendarDatabaseHelper.deleteNotesFrom(deleteFromDate);
            calendarDatabaseHelper.deleteEventsFrom(deleteFromDate);
        }

        // Every new row is inserted in a single transaction, after the deletes above have already
        // been applied.
        calendarDatabaseHelper.insertEvents(overallEvents);
        calendarDatabaseHelper.closeDatabase();
    }

    /**
     * Finds the last period start day
     * **/
    public String findLastPeriodStart(String mensDate) {
        SQLiteDatabase db = this.getReadableDatabase();
        String condition = " = ";
        // Finds the first colored row on or after mensDate whose color differs from the color
        // stored on mensDate. If mensDate has no row, the subquery is NULL, nothing matches, and
        // the else branch picks " = ".
        String nextEventQuery = "SELECT color FROM events WHERE color <> (SELECT color FROM events WHERE date = ?) AND date >= ? AND color <> \"\" LIMIT 1";
        String query;

        Log.d(TAG, nextEventQuery);

        Cursor cursor = db.rawQuery(nextEventQuery, new String[]{String.valueOf(mensDate), String.valueOf(mensDate)});
        if (cursor.moveToFirst()) {
            String nextEventColor = cursor.getString(cursor.getColumnIndex("color"));

            Log.d(TAG, "Next event color "+ nextEventColor);

            // When that next color is '#fffad2d1', " = " selects the cycle that contains mensDate.
            // Any other color switches to " < ", which selects the latest cycle start before it.
            if (nextEventColor.equals("#fffad2d1")) {
                condition = " = ";
                Log.d(TAG, "Period is early");
            } else {
                condition = " < ";
                Log.d(TAG, "Period is late" );
            }
        } else {
            condition = " = ";
            Log.d(TAG, "Period is early just by default");
        }

        cursor.close();
        // Only one of the two fixed operator strings is concatenated in, and the date itself is
        // bound as an argument. For cycles starting on A and then B, with mensDate inside B, " = "
        // returns B and " < " returns A.
        query = "SELECT first_period_date FROM events WHERE first_period_date "+ condition +" (SELECT first_period_date FROM events WHERE date = ?) ORDER BY first_period_date DESC  LIMIT 1";
        cursor = db.rawQuery(query, new String[]{String.valueOf(mensDate)});

        if (cursor.moveToFirst()) {
            mensDate = cursor.getString(cursor.getColumnIndex("first_period_date"));
            db.close();
            cursor.close();

            Log.d(TAG, "First day of last period "+ mensDate);
        } else {
            db.close();
            cursor.close();
        }

        // With no matching cycle the input date is returned unchanged, which rebuildCycle reads as
        // needing no correction.
        return mensDate;
    }

    /**
     * Finds the first day of selected date
     * **/
    public String findPeriodStartForDate(String date) {
        SQLiteDatabase db = this.getReadableDatabase();
        // If several rows share the date, the first one returned decides the result; with none,
        // the input date is returned.
        String query = "SELECT first_period_date FROM events WHERE date = ?";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(date)});
        if (cursor.moveToFirst()) {
            date = cursor.getString(cursor.getColumnIndex("first_period_date"));

            cursor.close();
            db.close();
        } else {
            cursor.close();
            db.close();
        }

        return date;
    }

    /**
     * A separate helper instance is used for the read. getAllEvents has already dropped empty
     * colors, so Color.parseColor receives only stored color strings of the '#AARRGGBB' form, such
     * as '#fffad2d1'.
     */
    public List<Event> getCalendarEvents(Context context) {
        CalendarDatabaseHelper calendarDatabaseHelper = new CalendarDatabaseHelper(context);
        List<CalendarEvent> dbEvents = calendarDatabaseHelper.getAllEvents();

        List<Event> events = new ArrayList<>();

        for (int p = 0; p < dbEvents.size(); p++) {
            CalendarEvent calendarEvent = dbEvents.get(p);
            int color = Color.parseColor(calendarEvent.getColor());

            try {
                long eventTime = DateUtils.toMillis(calendarEvent.getDate());
                events.add(new Event(color, eventTime));
            } catch (ParseException e) {
                // A row whose date cannot be parsed is skipped and the remaining rows are still
                // converted.
                e.printStackTrace();
            }
        }

        return events;
    }

    public List<Event> getNotesCalendarEvents(Context context) {
        CalendarDatabaseHelper calendarDatabaseHelper = new CalendarDatabaseHelper(context);
        List<CalendarNote> calendarNotes = calendarDatabaseHelper.getAllNotes();
        List<Event> notesEvents = new ArrayList<>();

        if (calendarNotes.size() > 0) {
            for (int j = 0; j < calendarNotes.size(); j++) {
                try {
                    long eventTime = DateUtils.toMillis(calendarNotes.get(j).getCreatedAt());
                    // Note markers use color 0 and the data "notesEvent" to tell them apart from
                    // cycle events; notes with unparseable dates are skipped.
                    notesEvents.add(new Event(0, eventTime, "notesEvent"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return notesEvents;
    }

    /**
     * Updates the note when it has an id, otherwise inserts it
     * **/
    public long saveNote(CalendarNote calendarNote) {
        SQLiteDatabase database = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        long rowId;

        values.put("created_at", calendarNote.getCreatedAt());
        values.put("text", calendarNote.getText());
        values.put("color", calendarNote.getColor());

        // A positive id means update; anything else inserts and returns the new row id, or -1 if
        // the insert failed. An update returns the given id even when no row has that id.
        if (calendarNote.getId() > 0) {
            database.update("notes", values, "_id =?", new String[]{
                            String.valueOf(calendarNote.getId())
            });
            database.close();
            rowId = calendarNote.getId();
        } else {
            rowId = database.insert("notes", null, values);
            database.close();
        }

        return rowId;
    }

    /**
     * Fetches single note by row id
     * **/
    public CalendarNote getNote(Long noteId) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM notes WHERE _id = ?;";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(noteId)});

        CalendarNote calendarNote = new CalendarNote();

        // When no note has that id, the method still returns a new CalendarNote with no fields set
        // from the database, never null.
        if (cursor.moveToFirst()) {
            calendarNote.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            calendarNote.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
            calendarNote.setText(cursor.getString(cursor.getColumnIndex("text")));
            calendarNote.setColor(cursor.getString(cursor.getColumnIndex("color")));
        }

        cursor.close();
        db.close();

        return calendarNote;
    }

    /**
     * Fetches all notes from database table
     * **/
    public List<CalendarNote> getAllNotes() {
        SQLiteDatabase db = this.getReadableDatabase();
        List<CalendarNote> calendarNotes = new ArrayList<CalendarNote>();

        String selectQuery = "SELECT * FROM notes;";
        Log.d(TAG, selectQuery);
        Cursor cursor = db.rawQuery(selectQuery, null);

        // An empty notes table gives an empty list.
        if(cursor.moveToFirst()) {
            do {
                CalendarNote calendarNote = new CalendarNote();

                calendarNote.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                calendarNote.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                calendarNote.setText(cursor.getString(cursor.getColumnIndex("text")));
                calendarNote.setColor(cursor.getString(cursor.getColumnIndex("color")));

                calendarNotes.add(calendarNote);
            } while(cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return calendarNotes;
    }

    public CalendarNote getNoteByDate(String date) {
        SQLiteDatabase db = this.getReadableDatabase();
        CalendarNote calendarNote = new CalendarNote();
        String selectQuery = "SELECT * FROM notes WHERE created_at = ?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(date)});
        // Only the first note with a matching created_at is read; other notes on the same date are
        // ignored.
        if (cursor.moveToFirst()) {
            calendarNote.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            calendarNote.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
            calendarNote.setText(cursor.getString(cursor.getColumnIndex("text")));
            calendarNote.setColor(cursor.getString(cursor.getColumnIndex("color")));
        }

        cursor.close();
        db.close();

        return calendarNote;
    }

    /**
     * Deletes all notes from a database table
     * **/
    public void deleteAllNotes() {
        SQLiteDatabase database = this.getReadableDatabase();
        database.delete("notes", null, null);
        database.close();
    }

    /**
     * Deletes the notes with the given ids
     * **/
    public void deleteNotes(List<Integer> noteIds) {
        SQLiteDatabase database = this.getReadableDatabase();
        int notesCount = noteIds.size();

        database.beginTransaction();
        try {
            // Each id is deleted inside one transaction, so all deletions commit together. Ids
            // with no row delete nothing, and the log reports the list size rather than the rows
            // removed.
            for (int i = 0; i < notesCount; i++) {
                database.delete("notes", "_id =?", new String[] {
                    String.valueOf(noteIds.get(i))
                });
            }

            database.setTransactionSuccessful();
            Log.d(TAG, "Deleted notes " + notesCount);
        } finally {
            database.endTransaction();
        }

        database.close();
    }

    public void updateNotesColor(List<Integer> noteIds, String newColor) {
        SQLiteDatabase database = this.getReadableDatabase();
        int notesCount = noteIds.size();
        ContentValues values = new ContentValues();

        // One ContentValues holding only color is applied to each id, so text and created_at stay
        // untouched.
        values.put("color", newColor);

        database.beginTransaction();
        try {
            for (int i = 0; i < notesCount; i++) {
                database.update("notes", values, "_id =?", new String[]{
                        String.valueOf(noteIds.get(i))
                });
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        database.close();
    }

    public void deleteNotesFrom(String date) {
        SQLiteDatabase database = this.getReadableDatabase();
        // Uses the same text comparison as deleteEventsFrom, so the same date format rule applies.
        database.delete("notes", "created_at >=?", new String[] {date});
        database.close();
    }

    public boolean hasEvent(String date) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT date FROM events WHERE date = ?";

        boolean hasEvent;

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(date)});

        // Any row with that exact date string counts, colored or blank.
        if (cursor.moveToFirst()) {
            Log.d(TAG, date + " is present in the db");
            db.close();
            cursor.close();
            hasEvent = true;
        } else {
            Log.d(TAG, date + " is not present the db");
            db.close();
            cursor.close();
            hasEvent = false;
        }

        return hasEvent;
    }

    public List<CalendarEvent> getPastPeriodEvents() {
        List<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Selects rows colored '#fffad2d1' dated up to today, in no stated order.
        String selectQuery = "SELECT _id, date, first_period_date, color FROM events WHERE date <= date('now') AND color = '#fffad2d1'";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst()) {
            do {
                CalendarEvent calendarEvent = new CalendarEvent();
                calendarEvent.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                calendarEvent.setDate(cursor.getString(cursor.getColumnIndex("date")));
                calendarEvent.setColor(cursor.getString(cursor.getColumnIndex("color")));
                calendarEvent.setFirstPeriodDate(cursor.getString(cursor.getColumnIndex("first_period_date")));

                calendarEvents.add(calendarEvent);
            } while(cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return calendarEvents;
    }

    public void replaceEvents(List<CalendarEvent> calendarEvents) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Begin bulk transaction
        db.beginTransaction();
        try {

            int count = calendarEvents.size();

            for (int i = 0; i < count; i++) {
                CalendarEvent currentEvent = calendarEvents.get(i);
                // Every stored row sharing a date with an incoming event is removed, whatever its
                // color or cycle.
                db.delete("events", "date =?", new String[]{
                        currentEvent.getDate()
                });
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        db.close();

        // Deletion and insertion run as two separate transactions: the deletes are committed
        // first, then insertEvents inserts the same list.
        insertEvents(calendarEvents);
    }
}
