/*
 * Robolectric tests for the replay screen: date and time ranges are picked in the dialogs, the
 * range is applied, and the test waits for the route drawn from the server's packets. The route
 * appears as polylines, with "Start" and "End" flag markers and one untitled marker that moves
 * along it. Playback runs on animation frames, so tests pause the Choreographer and move the clock
 * with runFrames, then drive play, pause, stop, next and previous and read the marker's position
 * and info-window address. Other tests cover refused ranges, ranges that bring a 404 or a failed
 * call and keep the old route, a one-point range loaded while playing, and the full-screen map in
 * landscape. openReplay, openTruck and pickDate are not private, so other tests in the package can
 * use them.
 */
package io.syletia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import io.syletia.activities.DetailActivity;
import io.syletia.activities.FullReplayMapActivity;
import io.syletia.activities.ReplayActivity;
import io.syletia.utility.Constant;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Replay of a device's route over a picked range, and its full-screen map. */
@RunWith(RobolectricTestRunner.class)
public class ReplayTest {
    // Truck 01's first track point (data.json) and its third, the first one at another place.
    private static final LatLng FIRST = new LatLng(12.9716, 77.5946);
    /**
     * The second track point is at the same place as the first, so two steps forward are needed to
     * reach this one.
     */
    private static final LatLng THIRD = new LatLng(13.000072, 77.65049);

    @Test
    public void replayDrawsTheRangesRouteAndPlaysItAlongThePackets() throws Exception {
        ReplayActivity replay = openReplay();
        pickDate(replay, R.id.image_from_picker_date, 1);
        GoogleMap map = applyAndWaitForRoute(replay);

        // Truck 01 has at least 34 packets from 6 h before the server's start up to its start.
        assertTrue(map.getPolylines().size() >= 33);
        assertEquals(FIRST, flag(map, "Start").getPosition());
        List<LatLng> lastLine = map.getPolylines().get(map.getPolylines().size() - 1).getPoints();
        // The End flag sits on the second point of the last polyline, the route's final packet.
        assertEquals(lastLine.get(1), flag(map, "End").getPosition());
        Marker moving = moving(map);
        assertEquals(FIRST, moving.getPosition());

        // The animation runs on frames: hold them to the clock, which the test advances.
        ShadowChoreographer.setPaused(true);
        replay.findViewById(R.id.image_play).performClick();
        assertEquals(View.VISIBLE, replay.findViewById(R.id.image_pause).getVisibility());
        runFrames(2000);
        // Two seconds of frames must have moved the marker off the first point.
        assertNotEquals(FIRST, moving.getPosition());

        replay.findViewById(R.id.image_pause).performClick();
        assertEquals(View.VISIBLE, replay.findViewById(R.id.image_play).getVisibility());
        LatLng paused = moving.getPosition();
        runFrames(2000);
        // While paused, further frames must leave the marker where it was.
        assertEquals(paused, moving.getPosition());

        resumeStepBackToTheStartAndPlay(replay, map);

        replay.findViewById(R.id.image_stop).performClick();
        // Stop puts the marker back on the first point.
        assertEquals(FIRST, moving.getPosition());
        map.clickMarker(moving);
        assertEquals("1 Lake View Road, Bengaluru", infoAddress(moving));
        replay.findViewById(R.id.image_next).performClick();
        replay.findViewById(R.id.image_next).performClick();
        assertEquals(THIRD, moving.getPosition());
        assertEquals("7 Lake View Road, Bengaluru", infoAddress(moving));
        replay.findViewById(R.id.image_previous).performClick();
        assertEquals(FIRST, moving.getPosition());
        assertEquals("1 Lake View Road, Bengaluru", infoAddress(moving));
        // Stepped with its info window closed, the window opens on the point reached.
        moving.hideInfoWindow();
        replay.findViewById(R.id.image_next).performClick();
        map.clickMarker(moving);
        assertEquals("7 Lake View Road, Bengaluru", infoAddress(moving));
        replay.findViewById(R.id.image_stop).performClick();
        // Stop first, so the last helper plays from the start.
        nextOnTheLastStepThenPause(replay, map);
    }

    @Test
    @Config(qualifiers = "w740dp-h360dp-land")
    public void fullScreenReplayFetchesAndPlaysTheSameRangeInLandscape() throws Exception {
        ReplayActivity replay = openReplay();
        pickDate(replay, R.id.image_from_picker_date, 1);
        GoogleMap small = applyAndWaitForRoute(replay);

        replay.findViewById(R.id.image_expand).performClick();
        FullReplayMapActivity full = Robot.next(replay, FullReplayMapActivity.class);
        GoogleMap map = Robot.map(full);
        // The full-screen map fetches the range itself, so it has to wait for its own route.
        Robot.waitFor(() -> !map.getPolylines().isEmpty());

        // The same range must give the same number of segments and the same End flag as the small
        // map.
        assertEquals(small.getPolylines().size(), map.getPolylines().size());
        assertEquals(FIRST, flag(map, "Start").getPosition());
        assertEquals(flag(small, "End").getPosition(), flag(map, "End").getPosition());
        Marker moving = moving(map);
        full.findViewById(R.id.image_next).performClick();
        full.findViewById(R.id.image_next).performClick();
        map.clickMarker(moving);
        assertEquals("7 Lake View Road, Bengaluru", infoAddress(moving));
        ShadowChoreographer.setPaused(true);
        resumeStepBackToTheStartAndPlay(full, map);
        full.findViewById(R.id.image_stop).performClick();
        nextOnTheLastStepThenPause(full, map);
    }

    @Test
    public void replayRefusesRangesEndingFirstOrLongerThanTwoDays() throws Exception {
        ReplayActivity replay = openReplay();
        // Only the end is moved a day back, so the range ends before it starts and must be
        // refused.
        pickDate(replay, R.id.image_to_picker_date, 1);
        replay.findViewById(R.id.lay_apply).performClick();
        assertEquals(replay.getString(R.string.error_large_timestamp), ShadowToast.getTextOfLatestToast());
        // No progress dialog shows that the refused range never started a call.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // no call was made

        pickDate(replay, R.id.image_to_picker_date, 0);
        // An end of today and a start five days back spans more than two days, which brings the
        // interval error.
        pickDate(replay, R.id.image_from_picker_date, 5);
        replay.findViewById(R.id.lay_apply).performClick();
        assertEquals(replay.getString(R.string.error_interval_timestamp), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void replayKeepsTheRouteWhenARangeHasNoPacketsOrTheCallFails() throws Exception {
        ReplayActivity replay = openReplay();
        pickDate(replay, R.id.image_from_picker_date, 1);
        GoogleMap map = applyAndWaitForRoute(replay);
        List<Polyline> route = map.getPolylines();
        List<Marker> markers = map.getMarkers();

        // Two days back to one day back: before the server's data (at most 6 h old): 404.
        pickDate(replay, R.id.image_from_picker_date, 2);
        pickDate(replay, R.id.image_to_picker_date, 1);
        replay.findViewById(R.id.lay_apply).performClick();
        Robot.waitFor(() -> "STATUS 404".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(route, map.getPolylines());
        assertEquals(markers, map.getMarkers());

        // Pointing the server setting at a local port where the call cannot succeed gives the
        // failed-call toast.
        Robot.prefs().edit().putString(Constant.setting_sever_url, "http://127.0.0.1:9").commit();
        pickDate(replay, R.id.image_to_picker_date, 0);
        pickDate(replay, R.id.image_from_picker_date, 1);
        replay.findViewById(R.id.lay_apply).performClick();
        String failed = replay.getString(R.string.failed_call_api);
        Robot.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(route, map.getPolylines());
        assertEquals(markers, map.getMarkers());
        // The kept route still plays: two steps still reach the third point.
        replay.findViewById(R.id.image_next).performClick();
        replay.findViewById(R.id.image_next).performClick();
        assertEquals(THIRD, moving(map).getPosition());
    }

    @Test
    public void replayLoadsARangeOfOnePointWhilePlaying() throws Exception {
        ReplayActivity replay = openReplay();
        pickDate(replay, R.id.image_from_picker_date, 1);
        GoogleMap map = applyAndWaitForRoute(replay);
        ShadowChoreographer.setPaused(true);
        replay.findViewById(R.id.image_play).performClick();
        runFrames(1000);

        // Up to four hours ago Truck 01 has one point, six hours old (the next is three hours old).
        Calendar to = Calendar.getInstance();
        // At 02:30, four hours back is 22:30 on the previous day, so the day-of-year values differ
        // and the end date is set one day back; otherwise it stays today.
        to.add(Calendar.HOUR_OF_DAY, -4);
        pickDate(replay, R.id.image_to_picker_date, to.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) ? 0 : 1);
        replay.findViewById(R.id.image_to_picker_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(to.get(Calendar.HOUR_OF_DAY), to.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        replay.findViewById(R.id.lay_apply).performClick();
        // Frames are held, and the redraw they hold holds the answer back: run them while waiting.
        Robot.waitFor(() -> {
            runFrames(16);
            return map.getPolylines().isEmpty();
        });
        runFrames(1000);
        // The single point is the track's first, so stepping back lands on it.
        replay.findViewById(R.id.image_previous).performClick();
        assertEquals(FIRST, moving(map).getPosition());
    }

    /** Signs in, opens Truck 01's detail, waits for its row to be cached and picks replay. */
    static ReplayActivity openReplay() throws Exception {
        DetailActivity detail = openTruck();
        Robot.menu(detail, R.id.replay);
        return Robot.next(detail, ReplayActivity.class);
    }

    static DetailActivity openTruck() throws Exception {
        DetailActivity detail = Robot.openDevice(Robot.signedIn(), "Truck 01");
        TextView address = (TextView) detail.findViewById(R.id.text_address);
        // A non-empty address shows that the detail screen has loaded the device's row.
        Robot.waitFor(() -> address.getText().length() > 0);
        return detail;
    }

    /** Taps a date picker and sets the date that lies daysBack days before today. */
    static void pickDate(Activity screen, int pickerId, int daysBack) {
        // Calendar.add rolls months and years, so one day back from the first of a month lands on
        // the last day of the month before.
        screen.findViewById(pickerId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysBack);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper after OK lets the date listener finish before the next step.
        shadowOf(getMainLooper()).idle();
    }

    private static GoogleMap applyAndWaitForRoute(Activity replay) {
        // The map is taken before apply so the wait can watch its polylines fill.
        GoogleMap map = Robot.map(replay);
        replay.findViewById(R.id.lay_apply).performClick();
        Robot.waitFor(() -> !map.getPolylines().isEmpty());
        return map;
    }

    /** From a later point: resumed, paused and stepped back to the start, it plays from the first point. */
    private static void resumeStepBackToTheStartAndPlay(Activity screen, GoogleMap map) {
        screen.findViewById(R.id.image_play).performClick();
        // 800 ms of play moves the marker past the start, and twenty steps back are more than
        // enough to return it to the first point.
        runFrames(800);
        screen.findViewById(R.id.image_pause).performClick();
        for (int i = 0; i < 20; i++) {
            screen.findViewById(R.id.image_previous).performClick();
        }
        map.clickMarker(moving(map));
        screen.findViewById(R.id.image_play).performClick();
        // At about 400 ms per step, 1000 ms of play passes the second point, so the open window
        // shows the third point's address.
        runFrames(1000);
        assertEquals("7 Lake View Road, Bengaluru", infoAddress(moving(map)));
    }

    /** Plays from the start into the last step, taps next there and pauses: the marker stops at the end. */
    private static void nextOnTheLastStepThenPause(Activity screen, GoogleMap map) {
        screen.findViewById(R.id.image_play).performClick();
        // The budget is 400 ms per segment plus 200, so 33 polylines give 13400 ms of frames.
        runFrames(map.getPolylines().size() * 400 + 200);
        screen.findViewById(R.id.image_next).performClick();
        screen.findViewById(R.id.image_pause).performClick();
        // Next on the last step, followed by pause, must leave the marker on the End flag.
        assertEquals(flag(map, "End").getPosition(), moving(map).getPosition());
    }

    /** Advances the clock frame by frame (each step runs one animation frame). */
    private static void runFrames(long millis) {
        // Each step moves the clock 16 ms; 1000 ms gives 63 steps, from 0 to 992, so 1008 ms pass
        // in total.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static Marker flag(GoogleMap map, String title) {
        // get throws if no marker has that title, which fails the test.
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
    }

    /** The replay's marker: the one without a title (the flags have one). */
    private static Marker moving(GoogleMap map) {
        // Only the flags have titles, so the first marker without one is taken as the moving one.
        return map.getMarkers().stream().filter(m -> m.getTitle() == null).findFirst().get();
    }

    private static String infoAddress(Marker marker) {
        // Reads the address field of the marker's current info window; the window must have been
        // opened for this to return a view.
        return ((TextView) marker.getInfoWindowView().findViewById(R.id.text_addres)).getText().toString();
    }
}
