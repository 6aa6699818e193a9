/*
 * Checks rebuildCycle, which turns the stored last period date into cycle rows. Each test starts
 * from 2026-03-01 with the default lengths. An empty date argument gives a full build, while a
 * date inside an existing cycle reshapes the cycles around it. assertOneRowADay checks that no
 * rebuild leaves two rows for one date. The last test follows the alarm from scheduling to the
 * posted notification.
 */
package tz.co.wadau.calenderapp.database;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import tz.co.wadau.calenderapp.R;
import tz.co.wadau.calenderapp.model.CalendarEvent;
import tz.co.wadau.calenderapp.model.CalendarNote;
import tz.co.wadau.calenderapp.utils.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RebuildCycleTest {
    private static final String PERIOD = "#fffad2d1";
    private static final String WINDOW = "#ffb3d9ff";
    private static final String OVULATION = "#ff0099ff";

    private Context context;
    private SharedPreferences preferences;
    private CalendarDatabaseHelper helper;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("prefs_last_month_mens_date", "2026-03-01").commit();
        helper = new CalendarDatabaseHelper(context);
    }

    private void saveNote(String date) {
        CalendarNote note = new CalendarNote();
        note.setCreatedAt(date);
        helper.saveNote(note);
    }

    private Map<String, String> colorsByDate() {
        Map<String, String> colors = new HashMap<>();
        for (CalendarEvent event : helper.getAllEvents()) {
            colors.put(event.getDate(), event.getColor());
        }
        return colors;
    }

    private void assertOneRowADay() {
        // Lists the dates that appear more than once, so zero rows means one row per day.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT date FROM events GROUP BY date HAVING COUNT(*) > 1", null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        helper.close();
    }

    @Test
    public void buildsTwentyFiveCyclesFromTheSettings() {
        // The stale day row and the note are expected to be gone after the full build.
        helper.insertEvents(Arrays.asList(new CalendarEvent("2025-01-01", PERIOD, "2025-01-01")));
        saveNote("2025-01-01");

        CalendarDatabaseHelper.rebuildCycle(context, "");

        Map<String, String> colors = colorsByDate();
        // 25 cycles of 28 days make 700 rows. getAllEvents returns the 250 colored ones: per
        // cycle, 4 period days plus 6 window days, the ovulation day among them.
        assertEquals(25 * 10, colors.size());
        assertEquals(PERIOD, colors.get("2026-03-04"));
        assertNull(colors.get("2026-03-05"));
        assertEquals(WINDOW, colors.get("2026-03-10"));
        assertEquals(OVULATION, colors.get("2026-03-14"));
        assertEquals(WINDOW, colors.get("2026-03-15"));
        assertNull(colors.get("2026-03-16"));
        assertEquals(PERIOD, colors.get("2026-03-29"));
        assertEquals(28, helper.countEventsInPeriod("2026-03-20"));
        assertEquals("2026-03-01", helper.findPeriodStartForDate("2026-03-28"));
        // The 25th cycle starts 24 * 28 = 672 days after 2026-03-01, on 2028-01-02, and ends on
        // 2028-01-29, with no cycle after it.
        assertEquals(PERIOD, colors.get("2028-01-02"));
        assertTrue(helper.hasEvent("2028-01-29"));
        assertFalse(helper.hasEvent("2028-01-30"));

        assertFalse(helper.hasEvent("2025-01-01"));
        assertTrue(helper.getAllNotes().isEmpty());
        assertOneRowADay();
    }

    @Test
    public void latePeriodLengthensThePreviousCycle() {
        CalendarDatabaseHelper.rebuildCycle(context, "");
        saveNote("2026-03-05");
        saveNote("2026-04-01");

        // day 3 of the period predicted for 2026-04-26
        CalendarDatabaseHelper.rebuildCycle(context, "2026-04-28");

        // 2026-04-28 is two days past the predicted start. So the 2026-03-29 cycle grows from 28
        // to 30 days, and a fresh 28-day cycle starts on that date.
        assertEquals(28, helper.countEventsInPeriod("2026-03-01"));
        assertEquals(30, helper.countEventsInPeriod("2026-03-29"));
        // The ovulation day moves with the longer cycle, from 2026-04-11 in a 28-day cycle to
        // 2026-04-13. That is 15 days before the new start, just as 2026-03-14 is 15 days before
        // 2026-03-29.
        assertEquals(OVULATION, colorsByDate().get("2026-04-13"));
        assertEquals("2026-04-28", helper.findPeriodStartForDate("2026-05-01"));
        assertEquals(28, helper.countEventsInPeriod("2026-05-01"));
        // The note inside the rebuilt cycle is dropped, and the one in the untouched March cycle
        // stays.
        assertEquals(1, helper.getAllNotes().size());
        assertEquals("2026-03-05", helper.getAllNotes().get(0).getCreatedAt());
        assertOneRowADay();
    }

    @Test
    public void earlyPeriodShortensTheCurrentCycle() {
        CalendarDatabaseHelper.rebuildCycle(context, "");

        // day 25 of the cycle that starts 2026-03-29, after its ovulation window
        CalendarDatabaseHelper.rebuildCycle(context, "2026-04-22");

        // 2026-04-22 is 24 days after 2026-03-29, so that cycle shrinks to 24 days and the new
        // period starts that same day; the earlier cycle keeps its 28.
        assertEquals(24, helper.countEventsInPeriod("2026-03-29"));
        assertEquals("2026-04-22", helper.findPeriodStartForDate("2026-04-22"));
        assertEquals(PERIOD, colorsByDate().get("2026-04-22"));
        assertEquals(28, helper.countEventsInPeriod("2026-03-01"));
        assertOneRowADay();
    }

    @Test
    public void cycleAlarmIsSetOnceAndNotifies() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        CalendarDatabaseHelper.rebuildCycle(context, "");
        // With cycle_created absent, the build schedules nothing.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Only an explicit false leads to an alarm, after which the flag reads true.
        preferences.edit().putBoolean("cycle_created", false).commit();
        CalendarDatabaseHelper.rebuildCycle(context, "");

        assertTrue(preferences.getBoolean("cycle_created", false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The expected first trigger is local midnight 28 days after the last period date, using
        // the same arithmetic as CycleAlarm.setAlarm.
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(DateUtils.toMillis("2026-03-01"));
        expected.add(Calendar.DATE, 28);
        assertEquals(expected.getTimeInMillis(), alarm.getTriggerAtMs());
        assertEquals(28 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Sending the PendingIntent queues the broadcast, and idling the main looper delivers it
        // to CycleAlarm.onReceive.
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // android.text is the extras key under which the builder stores the content text.
        assertEquals(context.getString(R.string.period_expected),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
    }
}
