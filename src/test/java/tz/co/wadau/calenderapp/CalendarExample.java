/*
 * Runs the whole start-up path once and prints the outcome. The settings go into the default
 * preferences, the activity builds the cycle on its empty Robolectric database, and each marker of
 * the chosen month is printed as a date followed by its data or its color.
 */
package tz.co.wadau.calenderapp;

import android.content.Context;
import android.preference.PreferenceManager;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import tz.co.wadau.calenderapp.utils.DateUtils;

/**
 * Starts the app in Robolectric, its host here, as a user would: stores the settings given as -D
 * properties, launches CalendarActivity and prints the markers of the month the last period date
 * starts. mvn test -Dtest=CalendarExample -DlastPeriod=2026-12-01 [-DcycleDays=28] [-DmensDays=4]
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarExample {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Without the property, the month shown is that of today's local date.
        String lastPeriod = System.getProperty("lastPeriod", DateUtils.formatDate(new Date()));
        // Integer.getInteger falls back to its default when the property is missing or not a
        // number.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefs_last_month_mens_date", lastPeriod)
                .putInt("prefs_cycle_days", Integer.getInteger("cycleDays", 28))
                .putInt("prefs_mens_days", Integer.getInteger("mensDays", 4))
                .commit();

        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        CompactCalendarView calendarView = (CompactCalendarView) activity.findViewById(R.id.compactcalendar_view);

        for (Event event : calendarView.getEventsForMonth(DateUtils.toMillis(lastPeriod))) {
            // Markers with data, such as note markers, print it as is; the others print their ARGB
            // int as eight hex digits, so #fffad2d1 comes back in the form it is stored in.
            Object marker = event.getData() != null ? event.getData() : String.format("#%08x", event.getColor());
            System.out.println(DateUtils.formatDate(new Date(event.getTimeInMillis())) + " " + marker);
        }
    }
}
