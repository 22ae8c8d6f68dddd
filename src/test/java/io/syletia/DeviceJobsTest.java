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
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 and 10: the device detail screen and its refresh in the background. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    @Test
    public void tappingARowShowsThatDevicesDetailWithTotalAndTodaysKmApart() throws Exception {
        MainActivity main = Robot.signedIn();
        DetailActivity detail = open(main, "Truck 01");
        Robot.waitFor(() -> detail.findViewById(R.id.lay_body).getVisibility() == View.VISIBLE);
        Truck row = cached(detail);

        assertEquals("Truck 01", text(detail, R.id.text_title));
        assertEquals("Working", text(detail, R.id.text_gps_state));
        assertEquals(row.getAddress(), text(detail, R.id.text_address));
        assertEquals(row.getSpeed() + "km/h", text(detail, R.id.text_speed));
        assertEquals("31", text(detail, R.id.text_temperature));
        assertEquals("64", text(detail, R.id.text_fuel));
        assertEquals("On", text(detail, R.id.text_ignition));
        assertEquals("Off", text(detail, R.id.text_ac));
        assertTrue(text(detail, R.id.text_state), text(detail, R.id.text_state).matches("moving since .+ secs"));
        assertEquals(R.drawable.green_marker_truck, image(detail, R.id.lay_trucker_img));
        // Total and today's km, as computed from what the app got, must read apart ("152.3/2.3").
        double total = Double.parseDouble(row.getMileage());
        double today = total - Double.parseDouble(row.getMileage_yesterday());
        assertEquals(km(total) + (today > 0 ? "/" + km(today) : ""), text(detail, R.id.text_net));
    }

    @Test
    public void aDeviceWithoutGpsOrPowerShowsNotWorkingOffAndDashes() throws Exception {
        MainActivity main = Robot.signedIn();
        DetailActivity detail = open(main, "Bike 05");
        Robot.waitFor(() -> detail.findViewById(R.id.lay_body).getVisibility() == View.VISIBLE);

        assertEquals("Bike 05", text(detail, R.id.text_title));
        assertEquals("Not working", text(detail, R.id.text_gps_state));
        assertEquals("Off", text(detail, R.id.text_state));
        assertEquals("-", text(detail, R.id.text_temperature));
        assertEquals("7", text(detail, R.id.text_fuel));
        assertEquals("Off", text(detail, R.id.text_ignition));
        assertEquals("-", text(detail, R.id.text_ac));
        assertEquals(View.GONE, detail.findViewById(R.id.image_conditioner).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.image_door).getVisibility());
        assertEquals(R.drawable.ic_2_whleer_no_ps, image(detail, R.id.lay_trucker_img));
    }

    @Test
    public void aFailedCallToastsAndLeavesTheBodyHidden() throws Exception {
        MainActivity main = Robot.signedIn();
        preferences(main).edit().putString(Constant.setting_sever_url, "http://127.0.0.1:9").commit();
        DetailActivity detail = open(main, "Car 02");
        String failed = detail.getString(R.string.failed_call_api);
        Robot.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(View.GONE, detail.findViewById(R.id.lay_body).getVisibility());
        assertEquals(0, new MySQLiteHelper(detail).getDatabaseDataForOne().size());
        assertNull(startedService(detail, GetOneDeviceService.class));
    }

    @Test
    public void theRefreshServiceCachesANewRowAndTheOpenScreensRedraw() throws Exception {
        MainActivity main = Robot.signedIn();
        DetailActivity detail = open(main, "Truck 01");
        Robot.waitFor(() -> detail.findViewById(R.id.lay_body).getVisibility() == View.VISIBLE);
        Intent started = startedService(detail, GetOneDeviceService.class);
        assertNotNull(started);
        detail.findViewById(R.id.btn_view_on_map).performClick();
        DeviceMapActivity screen = Robot.next(detail, DeviceMapActivity.class);
        GoogleMap map = map(screen);
        assertEquals(0, map.getPolylines().size());

        // Robolectric's SystemClock.sleep only moves its clock, so the service's poll loop would not
        // wait between polls: each poll's task waits a short real pause on the loop's thread instead.
        ShadowPausedAsyncTask.overrideExecutor(DeviceJobsTest::afterAPause);
        ServiceController<GetOneDeviceService> service =
                Robolectric.buildService(GetOneDeviceService.class, started).create().startCommand(0, 1);
        try {
            MySQLiteHelper db = new MySQLiteHelper(detail);
            Robot.waitFor(() -> db.getDatabaseDataForOne().size() >= 2);
            // The device map redraws from the cache: with several rows it draws the red path.
            Robot.waitFor(() -> map.getPolylines().size() >= 1);
        } finally {
            service.destroy();
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        assertEquals(detail.getColor(R.color.app_red), map.getPolylines().get(0).getColor());
        assertEquals(1, map.getMarkers().size());
    }

    private static void afterAPause(Runnable task) {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // the service was destroyed: no more polls
            return;
        }
        task.run();
    }

    /** Scrolls the device list to the device's row, as a user would, and taps it. */
    private static DetailActivity open(MainActivity main, String name) {
        ListView list = (ListView) main.findViewById(R.id.listView);
        List<Truck> rows = new MySQLiteHelper(main).getDatabaseData();
        for (int i = 0; i < rows.size(); i++) {
            if (name.equals(rows.get(i).getName())) {
                list.setSelection(i);
            }
        }
        return Robot.openDevice(main, name);
    }

    /** The intent that started this service, or null (the started services are the app's). */
    private static Intent startedService(Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static Truck cached(Context context) {
        List<Truck> rows = new MySQLiteHelper(context).getDatabaseDataForOne();
        return rows.get(rows.size() - 1);
    }

    private static String km(double metres) {
        return utils.decimalFormat.format(metres / 1000);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static android.content.SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    private static GoogleMap map(DeviceMapActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        return map[0];
    }
}
