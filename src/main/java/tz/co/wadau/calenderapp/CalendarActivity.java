/*
 * Shows the month calendar. On creation it reads the cycle day markers from the database. If none
 * exist yet, it builds the cycle from the stored settings, then adds the note markers on top.
 * setCycleCreated stores the "cycle_created" flag in the default shared preferences.
 */
package tz.co.wadau.calenderapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import java.util.List;

import tz.co.wadau.calenderapp.database.CalendarDatabaseHelper;

/**
 * Launcher screen: the month calendar with the cycle and note markers
 */
public class CalendarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        CompactCalendarView compactCalendarView = findViewById(R.id.compactcalendar_view);
        CalendarDatabaseHelper calendarDatabaseHelper = new CalendarDatabaseHelper(this);

        List<Event> cycleEvents = calendarDatabaseHelper.getCalendarEvents(this);

        // First start: build the cycle from the stored settings
        if (cycleEvents.isEmpty()) {
            // The events are read again after the rebuild because the list fetched before it is
            // empty. A non-empty list skips the rebuild, so notes saved since the last build
            // survive a relaunch.
            CalendarDatabaseHelper.rebuildCycle(this, "");
            cycleEvents = calendarDatabaseHelper.getCalendarEvents(this);
        }

        compactCalendarView.addEvents(cycleEvents);
        compactCalendarView.addEvents(calendarDatabaseHelper.getNotesCalendarEvents(this));
    }

    public static void setCycleCreated(Context context, boolean isCreated) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("cycle_created", isCreated)
                .apply();
    }
}
