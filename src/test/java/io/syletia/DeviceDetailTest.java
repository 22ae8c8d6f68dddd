/*
 * Drives the device detail screen under Robolectric. Each test reaches the device list through
 * Robot, opens one named device, waits for the screen's body or a toast, and checks what it shows
 * against the rows the app cached through MySQLiteHelper. The failure test points the server URL
 * preference at port 9 of the local host, so the detail fetch fails. It then checks that nothing
 * was cached, that no refresh service was started, and that the menu entries needing a device open
 * nothing. The last test runs GetOneDeviceService itself with DeviceSleep as the clock, so its
 * polling thread really waits, and stops it through DeviceSleep.stop before checking the map.
 */
package io.syletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

import io.syletia.activities.DetailActivity;
import io.syletia.activities.DeviceMapActivity;
import io.syletia.activities.MainActivity;
import io.syletia.db.MySQLiteHelper;
import io.syletia.model.Truck;
import io.syletia.services.GetOneDeviceService;
import io.syletia.utility.Constant;
import io.syletia.utility.utils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The device detail screen and its refresh in the background. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {

    @Test
    public void tappingARowShowsThatDevicesDetailWithTotalAndTodaysKmApart() throws Exception {
        MainActivity main = Robot.signedIn();
        DetailActivity detail = Robot.openDevice(main, "Truck 01");
        // The body stays hidden until the fetch has answered. Waiting on its visibility keeps the
        // assertions below from racing that fetch.
        Robot.waitFor(() -> detail.findViewById(R.id.lay_body).getVisibility() == View.VISIBLE);
        Truck row = cached(detail);

        assertEquals("Truck 01", Robot.text(detail, R.id.text_title));
        assertEquals("Working", Robot.text(detail, R.id.text_gps_state));
        assertEquals(row.getAddress(), Robot.text(detail, R.id.text_address));
        assertEquals(row.getSpeed() + "km/h", Robot.text(detail, R.id.text_speed));
        assertEquals("31", Robot.text(detail, R.id.text_temperature));
        assertEquals("64", Robot.text(detail, R.id.text_fuel));
        assertEquals("On", Robot.text(detail, R.id.text_ignition));
        assertEquals("Off", Robot.text(detail, R.id.text_ac));
        // The span after "moving since" depends on the clock, so only the text's shape is checked.
        assertTrue(Robot.text(detail, R.id.text_state), Robot.text(detail, R.id.text_state).matches("moving since .+ secs"));
        assertEquals(R.drawable.green_marker_truck, image(detail, R.id.lay_trucker_img));
        // Total and today's km, as computed from what the app got, must read apart ("152.3/2.3").
        double total = Double.parseDouble(row.getMileage());
        // Today's km is the mileage since yesterday's reading. Example: 152300 and 150000 give
        // total 152.3 and today 2.3. Equal readings give today 0, and the expected text is then
        // just "152.3" with no slash.
        double today = total - Double.parseDouble(row.getMileage_yesterday());
        assertEquals(km(total) + (today > 0 ? "/" + km(today) : ""), Robot.text(detail, R.id.text_net));
    }

    @Test
    public void aDeviceWithoutGpsOrPowerShowsNotWorkingOffAndDashes() throws Exception {
        MainActivity main = Robot.signedIn();
        DetailActivity detail = Robot.openDevice(main, "Bike 05");
        Robot.waitFor(() -> detail.findViewById(R.id.lay_body).getVisibility() == View.VISIBLE);

        assertEquals("Bike 05", Robot.text(detail, R.id.text_title));
        assertEquals("Not working", Robot.text(detail, R.id.text_gps_state));
        assertEquals("Off", Robot.text(detail, R.id.text_state));
        assertEquals("-", Robot.text(detail, R.id.text_temperature));
        assertEquals("7", Robot.text(detail, R.id.text_fuel));
        assertEquals("Off", Robot.text(detail, R.id.text_ignition));
        assertEquals("-", Robot.text(detail, R.id.text_ac));
        assertEquals(View.GONE, detail.findViewById(R.id.image_conditioner).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.image_door).getVisibility());
        // The same two-wheeler-without-power drawable the device list shows for Bike 05.
        assertEquals(R.drawable.ic_2_whleer_no_ps, image(detail, R.id.lay_trucker_img));
    }

    @Test
    public void aFailedCallToastsAndLeavesTheBodyHidden() throws Exception {
        MainActivity main = Robot.signedIn();
        // The preference is changed after sign-in, so the list's own fetch already succeeded and
        // only this screen's fetch goes to the port with nothing on it.
        Robot.prefs().edit().putString(Constant.setting_sever_url, "http://127.0.0.1:9").commit();
        DetailActivity detail = Robot.openDevice(main, "Car 02");
        String failed = detail.getString(R.string.failed_call_api);
        // waitFor polls until the failed call's toast is the latest one.
        Robot.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(View.GONE, detail.findViewById(R.id.lay_body).getVisibility());
        // With nothing cached for the device, the map opened below has no row to draw a marker
        // from.
        assertEquals(0, new MySQLiteHelper(detail).getDatabaseDataForOne().size());
        // The refresh service is expected only after a successful fetch; compare the last test,
        // where it is started.
        assertNull(startedService(detail, GetOneDeviceService.class));
        // The menu's map still opens, with no device to show yet; replay and distance wait for it.
        Robot.menu(detail, R.id.show_on_map);
        DeviceMapActivity screen = Robot.next(detail, DeviceMapActivity.class);
        assertEquals(0, Robot.map(screen).getMarkers().size());
        // History, replay and distance all need a loaded device. The two assertions below check
        // that neither screen started another activity.
        screen.findViewById(R.id.check_History).performClick();
        Robot.menu(detail, R.id.replay);
        Robot.menu(detail, R.id.distance);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    @Config(shadows = DeviceSleep.class)
    public void theRefreshServiceCachesANewRowAndTheOpenScreensRedraw() throws Exception {
        MainActivity main = Robot.signedIn();
        DetailActivity detail = Robot.openDevice(main, "Truck 01");
        Robot.waitFor(() -> detail.findViewById(R.id.lay_body).getVisibility() == View.VISIBLE);
        // The same intent is reused to build the service below, so the service sees whatever
        // extras the screen gave it.
        Intent started = startedService(detail, GetOneDeviceService.class);
        assertNotNull(started);
        detail.findViewById(R.id.btn_view_on_map).performClick();
        DeviceMapActivity screen = Robot.next(detail, DeviceMapActivity.class);
        GoogleMap map = Robot.map(screen);
        // With a single cached row the map has no path yet.
        assertEquals(0, map.getPolylines().size());

        // One second between polls, written straight to preferences below the 6 the settings
        // accept, so the wait below ends quickly.
        Robot.prefs().edit().putString(Constant.setting_map_interval, "1").commit();
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<GetOneDeviceService> service =
                Robolectric.buildService(GetOneDeviceService.class, started).create().startCommand(0, 1);
        try {
            MySQLiteHelper db = new MySQLiteHelper(detail);
            // A second row means at least one refresh was stored after the screen's first fetch.
            Robot.waitFor(() -> db.getDatabaseDataForOne().size() >= 2);
            // The device map redraws from the cache: with several rows it draws the red path.
            Robot.waitFor(() -> map.getPolylines().size() >= 1);
        } finally {
            // In finally, so the polling thread never outlives a failed wait and writes into the
            // next test.
            DeviceSleep.stop(service);
        }
        assertEquals(detail.getColor(R.color.app_red), map.getPolylines().get(0).getColor());
        // Several rows still give a single marker alongside the path.
        assertEquals(1, map.getMarkers().size());
    }

    /** The intent that started this service, or null (the started services are the app's). */
    private static Intent startedService(Activity activity, Class<?> type) {
        Intent intent;
        // getNextStartedService takes each intent off the queue. Services started before the match
        // are dropped, and a second call for the same type returns null.
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static Truck cached(Context context) {
        List<Truck> rows = new MySQLiteHelper(context).getDatabaseDataForOne();
        // The last row of the table is taken, so the table must hold at least one row or get(-1)
        // throws.
        return rows.get(rows.size() - 1);
    }

    private static String km(double metres) {
        // Metres to km with one decimal; for example 2300 gives "2.3".
        return utils.decimalFormat.format(metres / 1000);
    }

    private static int image(Activity activity, int id) {
        // Drawables are compared by the resource id they were loaded from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
