/*
 * Drives the settings screen through its views, starting each test from a signed-in, filled main
 * list that Robot.signedIn reaches after starting the local stub server. Each test opens
 * SettingActivity from the main menu, edits values through the edit dialogs with the open and ok
 * helpers, and checks both the shown text and the saved preferences. It then leaves with back and
 * checks where the value takes effect: the list reload, the device map, or the sign-in screen.
 * Preferences and the database carry over between screens within a test, so a value saved in one
 * dialog is what the next reload or log off uses.
 */
package io.syletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import io.syletia.activities.DetailActivity;
import io.syletia.activities.DeviceMapActivity;
import io.syletia.activities.LoginActivity;
import io.syletia.activities.MainActivity;
import io.syletia.activities.SettingActivity;
import io.syletia.db.MySQLiteHelper;
import io.syletia.services.GetMainListService;
import io.syletia.utility.Constant;
import io.syletia.utility.PostData;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, and log off from the settings screen, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Test
    public void settingsShowTheSavedValuesAndTheListCallsUseTheSavedServerUrl() throws Exception {
        MainActivity main = Robot.signedIn();
        SettingActivity settings = openSettings(main);
        // A fresh sign-in shows the defaults from Constant; an interval default of N is shown as
        // "N(s)".
        assertEquals(Constant.default_setting_sever_url, Robot.text(settings, R.id.text_server_url));
        assertEquals(Constant.default_setting_map_interval + "(s)", Robot.text(settings, R.id.text_map_interval));
        assertEquals(Constant.default_setting_main_interval + "(s)", Robot.text(settings, R.id.text_main_interval));
        assertEquals("Normal", Robot.text(settings, R.id.text_map_type));

        // A URL where nobody listens: the reload from the main menu goes there and fails.
        ok(open(settings, R.id.image_edit_server_url), "http://127.0.0.1:1");
        assertEquals("http://127.0.0.1:1", Robot.text(settings, R.id.text_server_url));
        back(settings);
        Robot.menu(main, R.id.reload);
        Robot.waitFor(() -> main.getString(R.string.failed_call_api).equals(ShadowToast.getTextOfLatestToast()));
        // Zero stored rows are required after the failed call, so the rows filled at sign-in do
        // not survive a failed reload.
        assertEquals(0, new MySQLiteHelper(main).getDatabaseData().size());

        // The server's own URL saved again: the reload fills the rows once more.
        SettingActivity again = openSettings(main);
        ok(open(again, R.id.image_edit_server_url), Constant.default_setting_sever_url);
        back(again);
        Robot.menu(main, R.id.reload);
        // The stub server answers with five devices; waitFor runs the main looper for up to 15
        // seconds until they are stored again.
        Robot.waitFor(() -> new MySQLiteHelper(main).getDatabaseData().size() == 5);
    }

    @Test
    public void serverUrlDialogRefusesEmptyAndNonUrlTextAndCancelKeepsTheSavedUrl() throws Exception {
        SettingActivity settings = openSettings(Robot.signedIn());
        Dialog dialog = open(settings, R.id.image_edit_server_url);
        // The dialog opens titled for the server URL, with the saved URL already in its body.
        assertEquals(settings.getString(R.string.server_url), text(dialog, R.id.text_title));
        assertEquals(Constant.default_setting_sever_url, text(dialog, R.id.edit_text_body));

        // Only the latest toast is checked, so each assert must directly follow its own tap.
        ok(dialog, "");
        assertEquals(settings.getString(R.string.input_server_url), ShadowToast.getTextOfLatestToast());
        ok(dialog, "not a url");
        assertEquals(settings.getString(R.string.not_match_server_url), ShadowToast.getTextOfLatestToast());
        // Both refused inputs keep the dialog open for another try.
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edit_text_body)).setText("http://other.example.com");
        // Cancel discards the typed text: the screen and the preference both keep the saved URL.
        dialog.findViewById(R.id.lay_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Constant.default_setting_sever_url, Robot.text(settings, R.id.text_server_url));
        assertEquals(Constant.default_setting_sever_url, Robot.prefs().getString(Constant.setting_sever_url, ""));
    }

    @Test
    public void intervalsRefuseEmptyAndUnderSixAndSaveSixOrMore() throws Exception {
        MainActivity main = Robot.signedIn();
        SettingActivity settings = openSettings(main);
        // Each row holds the edit image, the value text, the expected dialog title and the toast
        // for empty input, so one loop covers both the map and the main list intervals.
        int[][] intervals = {
                {R.id.image_edit_map_interval, R.id.text_map_interval, R.string.map_polling_interval, R.string.input_map_interval},
                {R.id.image_edit_main_interval, R.id.text_main_interval, R.string.main_polling_interval, R.string.input_main_url}};
        for (int[] interval : intervals) {
            Dialog dialog = open(settings, interval[0]);
            assertEquals(settings.getString(interval[2]), text(dialog, R.id.text_title));
            ok(dialog, "");
            assertEquals(settings.getString(interval[3]), ShadowToast.getTextOfLatestToast());
            // "5" draws the above-five toast, "1.5" draws the same toast as empty text, and "6" is
            // accepted, which closes the dialog and shows "6(s)".
            ok(dialog, "5");
            assertEquals(settings.getString(R.string.input_above_five), ShadowToast.getTextOfLatestToast());
            ok(dialog, "1.5");
            assertEquals(settings.getString(interval[3]), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            ok(dialog, "6");
            assertFalse(dialog.isShowing());
            assertEquals("6(s)", Robot.text(settings, interval[1]));
        }
        // Three digits at most; both values are kept for the next visit.
        Dialog dialog = open(settings, R.id.image_edit_map_interval);
        ((EditText) dialog.findViewById(R.id.edit_text_body)).setText("1234");
        // "1234" is cut to "123", so the body takes at most three characters.
        assertEquals("123", text(dialog, R.id.edit_text_body));
        // Cancel keeps the 6 saved in the loop; reopening settings after back shows both intervals
        // still at 6.
        dialog.findViewById(R.id.lay_cancel).performClick();
        back(settings);
        SettingActivity again = openSettings(main);
        assertEquals("6(s)", Robot.text(again, R.id.text_map_interval));
        assertEquals("6(s)", Robot.text(again, R.id.text_main_interval));
    }

    @Test
    public void mapTypeSwitchShowsAndSavesTheTypeAndTheDeviceMapOpensWithIt() throws Exception {
        MainActivity main = Robot.signedIn();
        SettingActivity settings = openSettings(main);
        Switch mapSwitch = (Switch) settings.findViewById(R.id.switch_map);
        // One tap turns the switch on and the label from "Normal" to "Satellite".
        mapSwitch.performClick();
        assertEquals("Satellite", Robot.text(settings, R.id.text_map_type));
        back(settings);

        SettingActivity again = openSettings(main);
        assertEquals("Satellite", Robot.text(again, R.id.text_map_type));
        assertTrue(((Switch) again.findViewById(R.id.switch_map)).isChecked());
        back(again);
        // The device map reads the saved type when it opens: its own satellite switch starts
        // checked.
        DetailActivity detail = Robot.openDevice(main, "Car 02");
        Robot.menu(detail, R.id.show_on_map);
        DeviceMapActivity map = Robot.next(detail, DeviceMapActivity.class);
        assertTrue(((Switch) map.findViewById(R.id.satelliter)).isChecked());

        SettingActivity third = openSettings(main);
        ((Switch) third.findViewById(R.id.switch_map)).performClick();
        assertEquals("Normal", Robot.text(third, R.id.text_map_type));
        assertEquals("normal", Robot.prefs().getString(Constant.setting_map_type, ""));
    }

    @Test
    public void logOffFromSettingsEndsTheTokenClearsTheSessionAndOpensSignIn() throws Exception {
        MainActivity main = Robot.signedIn();
        SettingActivity settings = openSettings(main);
        // The token saved at sign-in is read before log off so it can be sent to the server
        // afterwards.
        String token = Robot.prefs().getString(Constant.token, "");
        Application app = RuntimeEnvironment.getApplication();
        // Empties Robolectric's record of stopped services, so the first entry read after log off
        // is the stop that log off causes.
        while (shadowOf(app).getNextStoppedService() != null) {
            // drop the stops of the list's own restarts
        }

        // Log off must start LoginActivity, finish both main and settings, set isLogin to false,
        // empty the device table and stop GetMainListService.
        settings.findViewById(R.id.lay_logout).performClick();
        Robot.next(settings, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
        assertFalse(Robot.prefs().getBoolean(Constant.isLogin, true));
        assertEquals(0, new MySQLiteHelper(main).getDatabaseData().size());
        assertEquals(GetMainListService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The server no longer takes the old token.
        String answer = new PostData().JSON_POST(new URL(Constant.default_setting_sever_url + Constant.device_list),
                new JSONObject().put("token", token));
        // Posts the old token straight to the server's device list; any status code but 200 shows
        // the token was ended.
        assertNotEquals(200, new JSONObject(answer).getInt("status_code"));
    }

    @Test
    public void logOffFromSettingsWithoutTheServerToastsAndStaysSignedIn() throws Exception {
        MainActivity main = Robot.signedIn();
        SettingActivity settings = openSettings(main);
        // Log off goes to the saved server URL, where nobody listens.
        ok(open(settings, R.id.image_edit_server_url), "http://127.0.0.1:1");
        settings.findViewById(R.id.lay_logout).performClick();
        Robot.waitFor(() -> settings.getString(R.string.failed_call_api).equals(ShadowToast.getTextOfLatestToast()));
        // On failure nothing changes: both screens stay, isLogin stays true and no activity is
        // started.
        assertFalse(settings.isFinishing());
        assertFalse(main.isFinishing());
        assertTrue(Robot.prefs().getBoolean(Constant.isLogin, false));
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    private static SettingActivity openSettings(MainActivity main) {
        // Robot.next waits until main has started an activity, checks its class is
        // SettingActivity, then creates and resumes it.
        Robot.menu(main, R.id.settings);
        return Robot.next(main, SettingActivity.class);
    }

    /** Taps an edit image and returns the SettingDialog it opened. */
    private static Dialog open(Activity settings, int image) {
        settings.findViewById(image).performClick();
        // getLatestDialog returns the most recently shown dialog, so it must be read right after
        // the tap, before any other dialog appears.
        return ShadowDialog.getLatestDialog();
    }

    /** Types the value into the dialog and taps OK. */
    private static void ok(Dialog dialog, String value) {
        ((EditText) dialog.findViewById(R.id.edit_text_body)).setText(value);
        dialog.findViewById(R.id.lay_ok).performClick();
    }

    /** Taps the title bar's back area. */
    private static void back(SettingActivity settings) {
        // The back area sits in the action bar's custom view, so it is found there rather than
        // through the system back key.
        settings.getSupportActionBar().getCustomView().findViewById(R.id.lay_back).performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }


}
