package io.syletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import io.syletia.activities.DetailActivity;
import io.syletia.activities.MainActivity;
import io.syletia.utility.utils;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as a user would: from its launcher activity, through the screens it opens. */
public final class Robot {
    public static final String USER = "demo";
    public static final String PASSWORD = "demo123";

    /** Runs the main looper (AsyncTask results, broadcasts) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The launcher activity that the manifest declares, started as the launcher would. */
    @SuppressWarnings("unchecked")
    public static AppCompatActivity launch() throws Exception {
        utils.activity_array.clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends AppCompatActivity> start =
                (Class<? extends AppCompatActivity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(start, launcher).setup().get();
    }

    /** Grants what the app asked for, as a user taps "allow". */
    public static void allowPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** Types into the sign-in screen and taps "login". */
    public static void signIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.edit_username)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.text_login).performClick();
    }

    /** Signs in with the data file's account and returns the device list once it is filled. */
    public static MainActivity signedIn() throws Exception {
        TestServer.start();
        allowPermissions();
        Activity login = launch();
        signIn(login, USER, PASSWORD);
        MainActivity main = next(login, MainActivity.class);
        waitFor(() -> ((ListView) main.findViewById(R.id.listView)).getCount() > 0);
        return main;
    }

    /**
     * Scrolls the device list until the row of this device shows, taps it and returns the detail
     * screen.
     */
    public static DetailActivity openDevice(MainActivity main, String name) {
        ListView list = (ListView) main.findViewById(R.id.listView);
        for (int i = 0; i < list.getCount() && row(list, name) == null; i++) {
            list.setSelection(i);
            ShadowLooper.idleMainLooper();
        }
        waitFor(() -> row(list, name) != null);
        row(list, name).performClick();
        return next(main, DetailActivity.class);
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.text_device_name);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The app's preferences. */
    public static SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The map of the screen's SupportMapFragment. */
    public static GoogleMap map(Activity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(ready -> map[0] = ready);
        assertNotNull(map[0]);
        return map[0];
    }

    /** Picks an item of the activity's options menu. */
    public static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
    }

    /** The activity that `from` started, created and resumed as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }
}
