/*
 * Tests the distance report screen, opened from Truck 01's detail menu with ReplayTest's openTruck
 * and pickDate helpers. It also tests how the replay and distance pickers keep the hour of an
 * afternoon "to" time. A range is set by picking a date a number of days back and pressing apply.
 * The test then waits for the report panel, the no-data panel or a toast. The hour test changes
 * the JVM's default time zone so that "now" falls in the afternoon, and restores it afterwards.
 */
package io.syletia;

import static io.syletia.ReplayTest.openTruck;
import static io.syletia.ReplayTest.pickDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import io.syletia.activities.DetailActivity;
import io.syletia.activities.DistanceActivity;
import io.syletia.activities.ReplayActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The distance report, and the pickers' hour that replay and distance share. */
@RunWith(RobolectricTestRunner.class)
public class DistanceReportTest {

    @Test
    public void distanceReportShowsTheRangesTrip() throws Exception {
        DistanceActivity distance = openDistance(openTruck());
        // "From" one day back and "to" left at its default of now give a range of about a day,
        // inside the 2-day limit in Constant.intervalTimes.
        pickDate(distance, R.id.image_from_picker_date, 1);
        distance.findViewById(R.id.lay_apply).performClick();
        // The device name is filled in only when the report arrives, so it marks the end of the
        // call.
        Robot.waitFor(() -> Robot.text(distance, R.id.text_rc_no).length() > 0);

        assertEquals(View.VISIBLE, distance.findViewById(R.id.lay_report_main).getVisibility());
        assertEquals("Truck 01", Robot.text(distance, R.id.text_rc_no));
        // Truck 01's first packet in data.json, 6 h before the server's start.
        assertEquals("1 Lake View Road, Bengaluru", Robot.text(distance, R.id.text_start_location));
        assertTrue(Robot.text(distance, R.id.text_finish_location).endsWith(", Bengaluru"));
        assertTrue(Double.parseDouble(Robot.text(distance, R.id.text_net_distance)) > 10);
        // The net distance carries exactly two decimals, unlike the one-decimal km on the detail
        // screen.
        assertTrue(Robot.text(distance, R.id.text_net_distance).matches("\\d+\\.\\d\\d"));
        // Same 12-hour pattern as the list's update time, parsed in the default locale and zone,
        // so the texts convert back to epoch seconds.
        SimpleDateFormat when = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.getDefault());
        long start = when.parse(Robot.text(distance, R.id.text_start_time)).getTime() / 1000;
        long finish = when.parse(Robot.text(distance, R.id.text_finish_time)).getTime() / 1000;
        // The first packet is 6 h before the server's start, so the span is at least 6 h, and the
        // finish cannot lie in the future.
        assertTrue(finish - start >= 6 * 3600 && finish <= System.currentTimeMillis() / 1000);
        String[] hms = Robot.text(distance, R.id.text_net_time).split(":");
        // This reverses utils.getHMS; for example "01:02:05" gives 3725 seconds.
        long moving = Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
        // Moving time must be positive and shorter than the whole span, since stops count in the
        // span but not as moving.
        assertTrue(moving > 0 && moving < finish - start);
    }

    @Test
    public void distanceRefusesARangeEndingFirstAndShowsNoDataForAnEmptyOne() throws Exception {
        DistanceActivity distance = openDistance(openTruck());
        // "To" is moved a day back while "from" keeps its default, so the range ends before it
        // starts and is refused before any request.
        pickDate(distance, R.id.image_to_picker_date, 1);
        distance.findViewById(R.id.lay_apply).performClick();
        assertEquals(distance.getString(R.string.error_large_timestamp), ShadowToast.getTextOfLatestToast());
        // A ProgressDialog would mean a request had started.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // no call was made

        // Two days back to one day back: before the server's data (at most 6 h old): 404.
        pickDate(distance, R.id.image_from_picker_date, 2);
        distance.findViewById(R.id.lay_apply).performClick();
        // The server's 404 turns into the no-data panel and hides the report.
        Robot.waitFor(() -> distance.findViewById(R.id.lay_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, distance.findViewById(R.id.lay_report_main).getVisibility());
    }

    /** Picking a date keeps an afternoon "to" time (the hour was read on the 12-hour clock). */
    @Test
    public void pickingADateKeepsAnAfternoonToTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            DetailActivity detail = openTruck();
            // A zone where it is now 15:xx, so the default "to" time (now) is in the afternoon.
            long utcHour = System.currentTimeMillis() / 3600000 % 24;
            // Example: at 20:xx UTC, 15 - 20 = -5 gives UTC-5. Only at 00:xx does 15 exceed 14,
            // and 15 - 24 gives UTC-9, so the offset stays within -9 to +14 hours.
            long offset = 15 - utcHour > 14 ? 15 - utcHour - 24 : 15 - utcHour;
            // setDefault changes the zone for the whole JVM and every later test, hence the
            // restore in finally.
            TimeZone.setDefault(new SimpleTimeZone((int) (offset * 3600000), "afternoon"));

            Robot.menu(detail, R.id.replay);
            assertToTimeKeptAfterPickingToday(Robot.next(detail, ReplayActivity.class));
            Robot.menu(detail, R.id.distance);
            assertToTimeKeptAfterPickingToday(Robot.next(detail, DistanceActivity.class));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static void assertToTimeKeptAfterPickingToday(Activity screen) {
        String shown = Robot.text(screen, R.id.text_to_time);
        // The default must already be a 12-hour PM time; both cases of PM are accepted because the
        // marker's case depends on the locale.
        assertTrue(shown, shown.matches("\\d\\d:\\d\\d:\\d\\d (PM|pm)"));
        // Picks today (0 days back) for "to", which rebuilds the time from the clock.
        pickDate(screen, R.id.image_to_picker_date, 0);
        // Seconds come from the clock again; hour, minute and PM must stay.
        assertEquals(shown.replaceAll(":\\d\\d ", " "), Robot.text(screen, R.id.text_to_time).replaceAll(":\\d\\d ", " "));
    }

    private static DistanceActivity openDistance(DetailActivity detail) {
        Robot.menu(detail, R.id.distance);
        return Robot.next(detail, DistanceActivity.class);
    }


}
