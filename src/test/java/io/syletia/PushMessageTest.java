/*
 * Robolectric tests for push messages: a registration broadcast must leave the received token in
 * preferences, and a receive broadcast must post one notification with the app name as title and
 * the message as text. Both go through deliver, which sends the broadcast to the app, lets the
 * main looper run the receiver, takes the service start it recorded, checks that it targets
 * GcmService and then runs that service's create and start command by hand. The assertions then
 * read the results from preferences or from the notification manager's shadow.
 */
package io.syletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import io.syletia.gcm.GcmService;
import io.syletia.utility.Constant;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Push messages: c2dm broadcasts reach GcmBroadReceiver, which starts GcmService. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void registrationStoresTheTokenThatSignInSendsAsImsi() {
        // The token is carried in the registration_id extra.
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42");
        deliver(registration);
        SharedPreferences prefs = Robot.prefs();
        // Waits until the key exists so that reading it does not race the service.
        Robot.waitFor(() -> prefs.contains(Constant.deviceToken));
        // LoginActivity.postData sends this preference as "imsi".
        assertEquals("reg-42", prefs.getString(Constant.deviceToken, ""));
    }

    @Test
    public void messageIsShownAsANotificationWithTheAppNameAndItsText() {
        Application app = RuntimeEnvironment.getApplication();
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Truck 01 started"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Robot.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification is expected for one message.
        assertEquals(1, shown.size());
        // The title comes from the app_name string and the text from the message extra.
        assertEquals(app.getString(R.string.app_name), shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Truck 01 started", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Sends the broadcast to the app as the push service would, then runs the service it started. */
    private static void deliver(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Adding the package name as a category addresses the broadcast to this app, as a
        // delivered push would be.
        app.sendBroadcast(intent.addCategory(app.getPackageName()));
        // Running the main looper lets the receiver handle the broadcast and record the service it
        // starts.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        // If the receiver started nothing the test stops here, before the service is run.
        assertNotNull(started);
        assertEquals(GcmService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start without running it, so the service is created and given a
        // start command with flags 0 and start id 1.
        Robolectric.buildService(GcmService.class, started).create().startCommand(0, 1);
    }
}
