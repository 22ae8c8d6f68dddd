package io.syletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.syletia.activities.LoginActivity;
import io.syletia.activities.MainActivity;
import io.syletia.db.MySQLiteHelper;
import io.syletia.model.Truck;
import io.syletia.services.GetMainListService;
import io.syletia.utility.Constant;
import io.syletia.utility.PostData;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign in, device list, search, sort, reload, the list's background refresh and log off from the
 * main menu, each run from the launcher against the tracking server stand-in. The screen is tall
 * enough for all five devices to be on it at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MainListTest {

    @Test
    public void signInAsksForThePhoneStateToastsEachBadInputAndOpensTheDeviceList() throws Exception {
        TestServer.start();
        Activity login = Robot.launch();
        // The login screen asks for the phone state permission as soon as it starts.
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        Robot.allowPermissions();
        // Taken off the started-activity queue so that a later look at the next started activity
        // is not the permission screen.
        shadowOf(login).getNextStartedActivity(); // the system's permission screen, if it was started

        // An empty name and then an empty password each get their own toast straight away, and the
        // toast is read at once.
        Robot.signIn(login, "", Robot.PASSWORD);
        assertEquals(string(R.string.input_name), ShadowToast.getTextOfLatestToast());
        Robot.signIn(login, Robot.USER, "");
        assertEquals(string(R.string.input_password), ShadowToast.getTextOfLatestToast());
        // A wrong password reaches the server, so its toast is awaited instead of read at once.
        Robot.signIn(login, Robot.USER, "wrong");
        Robot.waitFor(() -> string(R.string.login_wrong_account).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Robot.prefs().getBoolean(Constant.isLogin, false));

        // the keyboard's "done" in the password field signs in too
        EditText password = (EditText) login.findViewById(R.id.edit_password);
        password.setText(Robot.PASSWORD);
        // The user name is still in its field from the last signIn; only the password is replaced
        // before "done" is pressed.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Robot.next(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertTrue(Robot.prefs().getBoolean(Constant.isLogin, false));
        // After sign-in a token is kept, but nothing is stored under the password key.
        assertFalse(Robot.prefs().getString(Constant.token, "").isEmpty());
        assertFalse(Robot.prefs().contains(Constant.password));
    }

    @Test
    public void signInToastsWhenTheServerDoesNotAnswer() throws Exception {
        // Started and then stopped so that nothing answers at the server's address; finally starts
        // it again for later tests.
        TestServer.start();
        TestServer.stop();
        try {
            // Granted before launch here, unlike the test above, which grants after the request is
            // made.
            Robot.allowPermissions();
            Activity login = Robot.launch();
            Robot.signIn(login, Robot.USER, Robot.PASSWORD);
            Robot.waitFor(() -> string(R.string.failed_call_api).equals(ShadowToast.getTextOfLatestToast()));
            // No screen opened, and the login screen stays up for another try.
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(login.isFinishing());
        } finally {
            TestServer.start();
        }
    }

    @Test
    public void deviceListShowsEachDeviceWithItsStateIconAndTheCount() throws Exception {
        MainActivity main = Robot.signedIn();
        // Waiting for five laid-out rows; the count of child views only reaches this once every
        // row is on the tall screen.
        Robot.waitFor(() -> rows(main).size() == 5);
        // theMessage shows the number of devices.
        assertEquals("5", ((TextView) main.findViewById(R.id.theMessage)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.showload).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.text_no_data).getVisibility());

        // Per device: its name, the status text shown, that text's colour and the row's icon
        // drawable. The states run moving green, over speed blue, idle yellow, stopped red and off
        // in the hint colour.
        Object[][] expected = {
            {"Truck 01", "Moving", R.color.app_green, R.drawable.green_marker_truck},
            {"Car 02", "Over speed", R.color.app_blue, R.drawable.ic_car_overspeed},
            {"Bus 03", "Idle", R.color.app_yellow, R.drawable.ic_bus_idle},
            {"Mobile 04", "Stopped", R.color.app_red, R.drawable.ic_mobile_stopped},
            {"Bike 05", "Off", R.color.text_hint, R.drawable.ic_2_whleer_no_ps},
        };
        // The stored rows supply the speed, time and address that each row's expected texts are
        // built from.
        List<Truck> stored = new MySQLiteHelper(main).getDatabaseData();
        assertEquals(5, stored.size());
        for (Object[] device : expected) {
            View row = row(main, (String) device[0]);
            Truck sent = stored.stream().filter(t -> t.getName().equals(device[0])).findFirst().get();
            TextView status = (TextView) row.findViewById(R.id.text_device_status);
            assertEquals(device[1], status.getText().toString());
            assertEquals(View.VISIBLE, status.getVisibility());
            assertEquals(main.getResources().getColor((int) device[2]), status.getCurrentTextColor());
            ImageView icon = (ImageView) row.findViewById(R.id.image_truck);
            assertEquals((int) device[3], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals("Speed: " + sent.getSpeed() + "km/h", text(row, R.id.text_speed));
            // Time is epoch seconds, shown with a leading space in the 12-hour pattern of the
            // default locale.
            assertEquals(" " + new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.getDefault())
                    .format(new Date(Long.parseLong(sent.getTime()) * 1000)), text(row, R.id.text_update_time));
            assertEquals(sent.getAddress(), text(row, R.id.text_address));
        }
        assertEquals("Speed: 0km/h", text(row(main, "Bike 05"), R.id.text_speed));
    }

    @Test
    public void searchShowsTheMatchingDevicesAndBackRestoresTheFullList() throws Exception {
        MainActivity main = Robot.signedIn();
        Robot.menu(main, R.id.search);
        EditText key = (EditText) main.getSupportActionBar().getCustomView().findViewById(R.id.edit_search_key);

        // "car" finds "Car 02", so the search ignores case.
        key.setText("car");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Robot.waitFor(() -> names(main).equals(Arrays.asList("Car 02")));

        key.setText("nothing like it");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // No match hides the list and shows the no-data text instead.
        Robot.waitFor(() -> main.findViewById(R.id.text_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.listView).getVisibility());

        key.setText("");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty key only toasts; the list keeps its last result.
        assertEquals(string(R.string.input_search_key), ShadowToast.getTextOfLatestToast());

        // Back while searching restores the full list and the "All devices" title instead of
        // closing the screen.
        main.onBackPressed();
        Robot.waitFor(() -> names(main).size() == 5);
        assertFalse(main.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.listView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.text_no_data).getVisibility());
        assertEquals("All devices", text(main.getSupportActionBar().getCustomView(), R.id.text_title));
    }

    @Test
    public void sortRefetchesTheListInTheChosenOrder() throws Exception {
        MainActivity main = Robot.signedIn();
        List<String> byName = Arrays.asList("Bike 05", "Bus 03", "Car 02", "Mobile 04", "Truck 01");

        // By position the dialog's choices are name 0, time 1, icon 2 and speed 3. Each call's
        // "current" is the previous call's choice, starting from time.
        sortBy(main, 1, 3, "speed"); // fastest first, then by name
        // Car 02 first as the over-speeding device, then Truck 01, then the stopped devices by
        // name.
        Robot.waitFor(() -> names(main).equals(Arrays.asList("Car 02", "Truck 01", "Bike 05", "Bus 03", "Mobile 04")));

        sortBy(main, 3, 0, "name");
        Robot.waitFor(() -> names(main).equals(byName));

        sortBy(main, 0, 1, "time"); // newest first: Bike 05 last sent hours ago
        // Only Bike 05's place is fixed; the other four are checked against the stored table
        // below.
        Robot.waitFor(() -> names(main).size() == 5 && names(main).get(4).equals("Bike 05"));
        List<Truck> stored = new MySQLiteHelper(main).getDatabaseData();
        // The table holds the rows in the list's order, with times never rising down it.
        for (int i = 0; i < 5; i++) {
            assertEquals(stored.get(i).getName(), names(main).get(i));
            assertTrue(i == 0 || Long.parseLong(stored.get(i - 1).getTime()) >= Long.parseLong(stored.get(i).getTime()));
        }

        sortBy(main, 1, 2, "icon"); // "Device": 2-wheeler, bus, car, mobile, truck
        // The names begin with the vehicle kind, so sorting by icon gives the same order as
        // sorting by name.
        Robot.waitFor(() -> names(main).equals(byName));
    }

    @Test
    public void reloadRefetchesAndARowReusedShowsOnlyItsOwnStatusAndTime() throws Exception {
        MainActivity main = Robot.signedIn();
        // With state "parked" the row's status text is hidden, which sets up the reuse check
        // below.
        showStoredRow(main, "Van 99", "parked");
        View reused = rows(main).get(0);
        assertEquals(View.GONE, reused.findViewById(R.id.text_device_status).getVisibility());

        Robot.menu(main, R.id.reload);
        Robot.waitFor(() -> names(main).size() == 5);
        // The same row view comes back, so its status must have been made visible again on
        // rebinding.
        assertSame(reused, rows(main).get(0)); // the ListView rebinds the hidden-status row
        for (View row : rows(main)) {
            assertEquals(View.VISIBLE, row.findViewById(R.id.text_device_status).getVisibility());
            assertFalse(text(row, R.id.text_device_status).isEmpty());
        }
        assertEquals(5, new MySQLiteHelper(main).getDatabaseData().size());

        // the list service's redraw rebinds that row to a device with no state and no time yet
        storeRow(main, "Van 98", "", "");
        // The same broadcast the list service sends makes the open list redraw from the table.
        main.sendBroadcast(new Intent("io.inditrack.activities.MainActivity"));
        Robot.waitFor(() -> names(main).equals(Arrays.asList("Van 98")));
        assertSame(reused, rows(main).get(0));
        assertEquals(View.GONE, reused.findViewById(R.id.text_device_status).getVisibility());
        // An empty time must leave the update time blank, not the previous device's time.
        assertEquals("", text(reused, R.id.text_update_time));
    }

    @Test
    @Config(shadows = DeviceSleep.class)
    public void listServicePollsEveryMainIntervalTheOpenListRedrawsAndAFailedPollKeepsTheRows() throws Exception {
        MainActivity main = Robot.signedIn();
        // Signing in started GetMainListService; its intent is reused to build the service below.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(GetMainListService.class.getName(), started.getComponent().getClassName());
        // Van 99 marks the table before the first poll, so its disappearance shows that the poll
        // replaced the table.
        showStoredRow(main, "Van 99", "moving");
        // Polls every second, so the waits below end quickly.
        Robot.prefs().edit().putString(Constant.setting_main_interval, "1").commit();

        ServiceController<GetMainListService> service =
                Robolectric.buildService(GetMainListService.class, started).create().startCommand(0, 1);
        try {
            Robot.waitFor(() -> names(main).size() == 5);
            List<String> storedNames = new ArrayList<>();
            for (Truck truck : new MySQLiteHelper(main).getDatabaseData()) {
                storedNames.add(truck.getName());
            }
            // The list and the table hold the same names in the same order.
            assertEquals(names(main), storedNames);
            assertFalse(storedNames.contains("Van 99"));

            // the server no longer takes the token: the next poll fails
            Robot.prefs().edit().putString(Constant.token, "ended").commit();
            // The count is taken before waiting, so a higher count proves a poll ran with the
            // refused token.
            long polls = polls();
            Robot.waitFor(() -> polls() > polls);
        } finally {
            // In finally, so the polling thread never outlives a failed wait.
            DeviceSleep.stop(service);
        }
        // The failed poll left the five rows from the last good one in place.
        assertEquals(5, new MySQLiteHelper(main).getDatabaseData().size());
    }

    @Test
    public void logOffFromTheMenuEndsTheSessionAndOpensSignIn() throws Exception {
        MainActivity main = Robot.signedIn();
        String token = Robot.prefs().getString(Constant.token, "");
        // Drains the stopped-service queue, so the stop read after log off is the log off's own.
        while (shadowOf(main).getNextStoppedService() != null) {
            // the list fetch restarts the list service: that stop is not the log off's
        }
        Robot.menu(main, R.id.log_off);
        Robot.next(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(Robot.prefs().getBoolean(Constant.isLogin, true));
        // Log off empties the table and clears the login flag.
        assertTrue(new MySQLiteHelper(main).getDatabaseData().isEmpty());
        assertEquals(GetMainListService.class.getName(),
                shadowOf(main).getNextStoppedService().getComponent().getClassName());
        // The server no longer takes the old token.
        String answer = new PostData().JSON_POST(new URL(Constant.default_setting_sever_url + Constant.device_list),
                new JSONObject().put("token", token));
        // The answer's JSON status_code is checked, not the HTTP code; JSON_POST returns the error
        // body too.
        assertNotEquals(200, new JSONObject(answer).getInt("status_code"));
    }

    /**
     * Puts one row of this name and state in the app's table, then the user leaves the list screen
     * and comes back to it (onResume draws the table through a new adapter).
     */
    private static void showStoredRow(MainActivity main, String name, String state) {
        // Time "0" is epoch zero.
        storeRow(main, name, state, "0");
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and then resuming stands for leaving the list screen and coming back to it.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        Robot.waitFor(() -> names(main).equals(Arrays.asList(name)));
    }

    /** Makes one row of this name, state and time the app's whole table. */
    private static void storeRow(MainActivity main, String name, String state, String time) {
        Truck truck = new Truck();
        truck.setName(name);
        truck.setState(state);
        truck.setIcon("truck");
        truck.setPs("true");
        truck.setSpeed("0");
        truck.setTime(time);
        truck.setAddress("");
        MySQLiteHelper table = new MySQLiteHelper(main);
        // The table is emptied first, so the row becomes the whole table.
        table.removeData();
        table.insertData(truck);
    }

    /** Opens the sort dialog, checks which choice it shows as current, and picks another. */
    private static void sortBy(MainActivity main, int current, int choice, String sentKey) {
        Robot.menu(main, R.id.sort);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The checked position shows the sort that is current before the pick.
        assertEquals(current, dialog.getListView().getCheckedItemPosition());
        // A click on the choice by position, with no row view, must close the dialog and store the
        // matching sort key.
        dialog.getListView().performItemClick(null, choice, choice);
        assertFalse(dialog.isShowing());
        assertEquals(sentKey, Robot.prefs().getString(Constant.sort_key, ""));
    }

    /** How many requests the list service has sent so far. */
    private static long polls() {
        // Counts only this exact message under the service's tag, one per request sent.
        return ShadowLog.getLogsForTag("GetMainListService").stream()
                .filter(log -> log.msg.equals("== start thread for main list")).count();
    }

    private static List<View> rows(Activity main) {
        ListView list = (ListView) main.findViewById(R.id.listView);
        List<View> rows = new ArrayList<>();
        // Only rows laid out as child views are counted, not the adapter's count.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> names(Activity main) {
        List<String> names = new ArrayList<>();
        for (View row : rows(main)) {
            names.add(text(row, R.id.text_device_name));
        }
        return names;
    }

    private static View row(Activity main, String name) {
        // get() throws when no row has the name, so asking for an absent device fails the test
        // here.
        return rows(main).stream().filter(r -> text(r, R.id.text_device_name).equals(name)).findFirst().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        // Strings come from the application's resources, so no screen is needed to read them.
        return RuntimeEnvironment.getApplication().getString(id);
    }


}
