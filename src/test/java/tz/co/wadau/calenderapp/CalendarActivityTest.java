/*
 * Launches CalendarActivity under Robolectric, which starts each test with empty preferences and
 * an empty database, and checks the markers on the calendar view. Only the last period date is
 * stored, so the cycle and period lengths fall back to their defaults. Markers are expected on the
 * period start, a window day and the ovulation day, with none on day 5. A note saved afterwards
 * must show up on a second launch.
 */
package tz.co.wadau.calenderapp;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import tz.co.wadau.calenderapp.database.CalendarDatabaseHelper;
import tz.co.wadau.calenderapp.model.CalendarNote;
import tz.co.wadau.calenderapp.utils.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    private CompactCalendarView launch() {
        // setup() runs the activity through create, start and resume, so onCreate has already
        // added the markers when the view is returned.
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        return (CompactCalendarView) activity.findViewById(R.id.compactcalendar_view);
    }

    private List<Event> markers(CompactCalendarView calendarView, String date) throws Exception {
        // The day is looked up at local midnight, the same instant DateUtils.toMillis gives the
        // stored dates.
        return calendarView.getEvents(DateUtils.toMillis(date));
    }

    @Test
    public void firstStartShowsTheCycleBuiltFromTheSettingsAndTheNotes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefs_last_month_mens_date", "2026-03-01").commit();

        CompactCalendarView calendarView = launch();
        assertEquals(Color.parseColor("#fffad2d1"), markers(calendarView, "2026-03-01").get(0).getColor());
        assertEquals(Color.parseColor("#ffb3d9ff"), markers(calendarView, "2026-03-10").get(0).getColor());
        assertEquals(Color.parseColor("#ff0099ff"), markers(calendarView, "2026-03-14").get(0).getColor());
        assertTrue(markers(calendarView, "2026-03-05").isEmpty());

        CalendarNote note = new CalendarNote();
        note.setCreatedAt("2026-03-05");
        new CalendarDatabaseHelper(context).saveNote(note);

        // The second launch finds cycle rows already stored, so it skips the rebuild, which
        // RebuildCycleTest shows would delete the note.
        List<Event> noteMarkers = markers(launch(), "2026-03-05");
        assertEquals(1, noteMarkers.size());
        assertEquals("notesEvent", noteMarkers.get(0).getData());
    }
}
