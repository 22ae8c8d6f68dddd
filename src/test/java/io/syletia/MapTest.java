/*
 * Robolectric tests that open the single-device map from a device's detail screen and the
 * all-devices map from the main menu, then check what Google Maps shows: markers, icons, rotation,
 * camera, info windows and the map-type and traffic settings kept in preferences. Expected values
 * are read from the same SQLite rows the screens read, through cached and listed, so the
 * assertions compare the map with the stored rows rather than with fixed numbers. The refresh
 * tests rewrite those rows and then send the broadcast the all-devices map listens for, which is
 * how the map learns of changes. Each test starts by signing in through Robot.
 */
package io.syletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import io.syletia.activities.DetailActivity;
import io.syletia.activities.DeviceMapActivity;
import io.syletia.activities.MainActivity;
import io.syletia.activities.ReplayActivity;
import io.syletia.activities.ShowAllMapActivity;
import io.syletia.db.MySQLiteHelper;
import io.syletia.model.Truck;
import io.syletia.utility.Constant;
import io.syletia.utility.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One device on a map, and all devices on a map. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * getNextStartedActivity removes the menu's intent from the queue, so the later Robot.next
     * picks up the activity started by the button click and not by the menu.
     */
    @Test
    public void theDeviceMapShowsTheRotatedMarkerSavesTheSatelliteSwitchAndOpensTheInfoWindow() throws Exception {
        DetailActivity detail = detail("Truck 01");
        // The last row of getDatabaseDataForOne holds the values the map screen is expected to
        // show for this device.
        Truck row = cached(detail);
        Robot.menu(detail, R.id.show_on_map);
        assertEquals(DeviceMapActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        detail.findViewById(R.id.btn_view_on_map).performClick();
        DeviceMapActivity screen = Robot.next(detail, DeviceMapActivity.class);
        GoogleMap map = Robot.map(screen);

        assertEquals("Truck 01", text(screen.findViewById(R.id.text_title)));
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals(Double.parseDouble(row.getLat()), marker.getPosition().latitude, 1e-9);
        assertEquals(Double.parseDouble(row.getLng()), marker.getPosition().longitude, 1e-9);
        // The marker is rotated 90 degrees less than the stored orientation, so an orientation of
        // "180" gives a rotation of 90.
        assertEquals(Float.parseFloat(row.getOrientation()) - 90, marker.getRotation(), 1e-3);
        assertEquals(R.drawable.green_marker_truck, iconOf(marker));
        assertEquals(17f, map.getCameraZoom(), 1e-3);
        // Mileage values are in metres, and today's distance is the total minus yesterday's
        // reading: 125400 and 120000 give 5400, shown through km as 5.4.
        double total = Double.parseDouble(row.getMileage());
        double today = total - Double.parseDouble(row.getMileage_yesterday());
        assertEquals(km(total), text(screen.findViewById(R.id.net_Km)));
        // When today's difference is zero or negative, for example equal readings, the today field
        // stays empty.
        assertEquals(today > 0 ? km(today) : "", text(screen.findViewById(R.id.today_Km)));

        // The satellite control both switches the live map type and stores "satellite" under
        // setting_map_type for the next opening.
        screen.findViewById(R.id.satelliter).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals("satellite", Robot.prefs().getString(Constant.setting_map_type, ""));

        // Clicking the marker opens its info window, and getInfoWindowView returns the view built
        // for it, so its text fields can be read.
        map.clickMarker(marker);
        View window = marker.getInfoWindowView();
        assertEquals("Truck 01", text(window.findViewById(R.id.text_title)));
        assertEquals(row.getAddress(), text(window.findViewById(R.id.text_addres)));
        assertEquals(row.getSpeed() + "km/h", text(window.findViewById(R.id.text_speed)));
        // The net line always has the total, and adds "   Today: " with three leading spaces only
        // when today's distance is positive.
        assertEquals("Net: " + km(total) + (today > 0 ? "   Today: " + km(today) : ""),
                text(window.findViewById(R.id.text_net)));

        // The history control on the map screen leads to the replay screen.
        screen.findViewById(R.id.check_History).performClick();
        assertEquals(ReplayActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The traffic choice made on one map screen must survive closing it and opening a new one from
     * the same detail screen.
     */
    @Test
    public void theSavedTrafficSettingIsOnWhenTheDeviceMapOpensAgain() throws Exception {
        DetailActivity detail = detail("Car 02");
        detail.findViewById(R.id.btn_view_on_map).performClick();
        DeviceMapActivity first = Robot.next(detail, DeviceMapActivity.class);
        first.findViewById(R.id.trafficate).performClick();
        assertTrue(Robot.map(first).isTrafficEnabled());
        // Back finishes the first map screen, so the second click starts a fresh activity that can
        // only get the traffic state from what was saved.
        first.onBackPressed();
        assertTrue(first.isFinishing());

        detail.findViewById(R.id.btn_view_on_map).performClick();
        DeviceMapActivity again = Robot.next(detail, DeviceMapActivity.class);
        // The saved setting restores both the switch and the map layer, so both are checked.
        assertTrue(((Switch) again.findViewById(R.id.trafficate)).isChecked());
        assertTrue(Robot.map(again).isTrafficEnabled());
    }

    /**
     * The seeded list has five devices, and each marker is tagged with its device name.
     */
    @Test
    public void allDevicesShowAsOneMarkerEachWithinTheCameraAndATapShowsThatDevice() throws Exception {
        ShowAllMapActivity screen = allOnMap();
        GoogleMap map = Robot.map(screen);

        assertEquals(5, map.getMarkers().size());
        // A TreeSet sorts the tags, so the comparison does not depend on the order of the markers;
        // the tags must be mutually comparable for this to work.
        TreeSet<Object> tags = new TreeSet<>();
        // Every marker must lie inside the camera's visible bounds, so the camera has to be fitted
        // to all devices.
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        for (Marker marker : map.getMarkers()) {
            tags.add(marker.getTag());
            assertTrue(marker.getTag() + " off screen", inside(visible, marker.getPosition()));
        }
        assertEquals(new TreeSet<>(Arrays.asList("Bike 05", "Bus 03", "Car 02", "Mobile 04", "Truck 01")), tags);
        // Icon colours differ per device, which are read from the drawable the marker bitmap came
        // from.
        assertEquals(R.drawable.yellow_marker_truck, iconOf(tagged(map, "Bus 03")));
        assertEquals(R.drawable.red_marker_truck, iconOf(tagged(map, "Bike 05")));

        Marker bike = tagged(map, "Bike 05");
        map.clickMarker(bike);
        assertEquals("Bike 05", text(bike.getInfoWindowView().findViewById(R.id.text_title)));
        // The info window's address must match the stored row for the same device, found by name.
        assertEquals(listed(screen, "Bike 05").getAddress(),
                text(bike.getInfoWindowView().findViewById(R.id.text_addres)));
    }

    /**
     * After a refresh, markers are expected to be moved and redrawn in place, not removed and
     * added again.
     */
    @Test
    public void aListRefreshMovesTheMarkersAndRedrawsTheOpenInfoWindow() throws Exception {
        ShowAllMapActivity screen = allOnMap();
        GoogleMap map = Robot.map(screen);
        // The marker list is kept here so it can be compared with the list after the refresh.
        List<Marker> before = map.getMarkers();
        Marker bus = tagged(map, "Bus 03");
        // The bus's info window is opened before the refresh so the test can check it is redrawn
        // with the new address.
        map.clickMarker(bus);

        // The rows change as GetMainListService replaces them, then it broadcasts.
        MySQLiteHelper db = new MySQLiteHelper(screen);
        // All rows are read, cleared and inserted again with only the bus changed, the same
        // replace-then-broadcast sequence the map reacts to.
        ArrayList<Truck> rows = db.getDatabaseData();
        db.removeData();
        for (Truck row : rows) {
            if (row.getName().equals("Bus 03")) {
                row.setLat("12.95");
                row.setAddress("2 Depot Road, Bengaluru");
            }
            db.insertData(row);
        }
        // This broadcast action is what makes the open map reread the rows.
        screen.sendBroadcast(new Intent("io.inditrack.activities.ShowAllMapActivity"));
        // The wait ends once the existing bus marker has been moved to the new latitude.
        Robot.waitFor(() -> bus.getPosition().latitude == 12.95);

        assertEquals(5, map.getMarkers().size());
        // An equal list and the very same bus marker show that the refresh updated markers rather
        // than recreating them.
        assertEquals(before, map.getMarkers());
        assertSame(bus, tagged(map, "Bus 03"));
        assertEquals("2 Depot Road, Bengaluru", text(bus.getInfoWindowView().findViewById(R.id.text_addres)));

        // Devices that leave the list leave the map: first one, then all but one.
        db.removeData();
        // Rewriting the rows without Bike 05 must drop its marker, leaving four.
        rows.stream().filter(row -> !row.getName().equals("Bike 05")).forEach(db::insertData);
        screen.sendBroadcast(new Intent("io.inditrack.activities.ShowAllMapActivity"));
        Robot.waitFor(() -> map.getMarkers().size() == 4);
        db.removeData();
        // With only Car 02 left, one marker remains and it must carry that device's tag.
        db.insertData(rows.stream().filter(row -> row.getName().equals("Car 02")).findFirst().get());
        screen.sendBroadcast(new Intent("io.inditrack.activities.ShowAllMapActivity"));
        Robot.waitFor(() -> map.getMarkers().size() == 1);
        assertEquals("Car 02", map.getMarkers().get(0).getTag());
    }

    /**
     * The map is opened while the list is empty, and devices that show up later must still get
     * working markers and info windows.
     */
    @Test
    public void devicesListedAfterTheMapOpenedOnAnEmptyListShowTheirInfoWindow() throws Exception {
        MainActivity main = Robot.signedIn();
        // A search without a match empties the list before the map opens.
        Robot.menu(main, R.id.search);
        EditText key = (EditText) main.getSupportActionBar().getCustomView().findViewById(R.id.edit_search_key);
        key.setText("nothing like it");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The no-data view becoming visible shows the search has emptied the list before the map
        // is opened.
        Robot.waitFor(() -> main.findViewById(R.id.text_no_data).getVisibility() == View.VISIBLE);
        Robot.menu(main, R.id.show_all_on_map);
        ShowAllMapActivity screen = Robot.next(main, ShowAllMapActivity.class);
        GoogleMap map = Robot.map(screen);
        assertEquals(0, map.getMarkers().size());

        // After back on the main screen the five rows return to the database, and the broadcast
        // then makes the open map read them.
        main.onBackPressed();
        Robot.waitFor(() -> new MySQLiteHelper(main).getDatabaseData().size() == 5);
        screen.sendBroadcast(new Intent("io.inditrack.activities.ShowAllMapActivity"));
        Robot.waitFor(() -> map.getMarkers().size() == 5);
        Marker car = tagged(map, "Car 02");
        // The info window must also work for markers added after the map started with none.
        map.clickMarker(car);
        assertEquals("Car 02", text(car.getInfoWindowView().findViewById(R.id.text_title)));
    }

    private static DetailActivity detail(String name) throws Exception {
        // The body layout becoming visible is taken as the sign that the detail screen has
        // finished loading the device.
        DetailActivity detail = Robot.openDevice(Robot.signedIn(), name);
        Robot.waitFor(() -> detail.findViewById(R.id.lay_body).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** Signs in and picks "show all on map" from the main menu. */
    private static ShowAllMapActivity allOnMap() throws Exception {
        MainActivity main = Robot.signedIn();
        Robot.menu(main, R.id.show_all_on_map);
        return Robot.next(main, ShowAllMapActivity.class);
    }

    /**
     * Takes the last row, so an empty result from getDatabaseDataForOne fails with an index error
     * instead of returning null.
     */
    private static Truck cached(Context context) {
        List<Truck> rows = new MySQLiteHelper(context).getDatabaseDataForOne();
        return rows.get(rows.size() - 1);
    }

    /**
     * A linear search by name; a device that is not stored fails the test with its name in the
     * message.
     */
    private static Truck listed(Context context, String name) {
        for (Truck row : new MySQLiteHelper(context).getDatabaseData()) {
            if (row.getName().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static Marker tagged(GoogleMap map, String name) {
        for (Marker marker : map.getMarkers()) {
            // Calling equals on the name means a marker with no tag simply never matches.
            if (name.equals(marker.getTag())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + name);
    }

    /** The drawable the marker's (resized) bitmap was decoded from. */
    private static int iconOf(Marker marker) {
        // Goes back two steps: the marker's bitmap was created from a resized bitmap, and that one
        // was decoded from a resource, whose id is returned.
        return shadowOf(shadowOf(marker.getIcon().getBitmap()).getCreatedFromBitmap()).getCreatedFromResId();
    }

    private static boolean inside(LatLngBounds box, LatLng point) {
        // Compares plain latitude and longitude ranges, with the edges counted as inside.
        return point.latitude >= box.southwest.latitude && point.latitude <= box.northeast.latitude
                && point.longitude >= box.southwest.longitude && point.longitude <= box.northeast.longitude;
    }

    private static String km(double metres) {
        // Uses the app's own decimal format so the expected string matches the screen's exactly;
        // the value is divided by 1000, so 5400 m is formatted from 5.4.
        return utils.decimalFormat.format(metres / 1000);
    }

    private static String text(View view) {
        // The view must be a TextView, or the cast throws.
        return ((TextView) view).getText().toString();
    }


}
