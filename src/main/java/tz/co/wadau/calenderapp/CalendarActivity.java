package tz.co.wadau.calenderapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;

import tz.co.wadau.calenderapp.database.CalendarDatabaseHelper;

/**
 * Launcher screen: the month calendar with the cycle and note markers
 */
public class CalendarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        CompactCalendarView compactCalendarView = (CompactCalendarView) findViewById(R.id.compactcalendar_view);
        CalendarDatabaseHelper calendarDatabaseHelper = new CalendarDatabaseHelper(this);

        // First start: build the cycle from the stored settings
        if (calendarDatabaseHelper.getAllEvents().isEmpty()) {
            CalendarDatabaseHelper.rebuildCycle(this, "");
        }

        compactCalendarView.addEvents(calendarDatabaseHelper.getCalendarEvents(this));
        compactCalendarView.addEvents(calendarDatabaseHelper.getNotesCalendarEvents(this));
    }

    public static void setCycleCreated(Context context, boolean isCreated) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("cycle_created", isCreated)
                .apply();
    }
}
