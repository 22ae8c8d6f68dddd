/*
 * Handles push messaging callbacks. A message becomes a single system notification, a new
 * registration id is saved to shared preferences, and errors and unregistration are only logged.
 */
package io.valvaria.gcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import io.syletia.R;
import io.syletia.utility.Constant;

public class GcmService extends GCMBaseIntentService {
	
	public GcmService() { 
        // The sender id is passed to the base class, which uses it when registering for messages.
        super(Constant.SenderID); 
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		String tag = "GCMBaseIntentService";
        
        Bundle extras = intent.getExtras();
        // The notification is posted before logging, so the user sees it even if the log line is
        // slow.
        sendNotification(extras);

        Log.d(tag, "Received: " + extras.toString());
        
        // Releases the wake lock that GcmBroadReceiver took with startWakefulService for this
        // intent.
        GcmBroadReceiver.completeWakefulIntent(intent);
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		Log.i("GCMBaseIntentService", "Received error: " + errorId);
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The preferences file is named by a string resource; the polling services open the same
		// file, so the token saved here sits beside their settings.
		SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.advancetracking_co), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(Constant.deviceToken, registrationId);
		// commit writes to disk before returning, so the token is stored by the time the log line
		// runs.
		editor.commit();
		
		Log.i("GCMBaseIntentService", "Device registered: regId = " + registrationId);
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i("GCMBaseIntentService", "Device unregistered");
	}
	
	private void sendNotification(Bundle extras) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes each new message replace the previous notification instead of
		// adding another.
		manager.notify(1, new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.tooltip_frame_light)
				.setContentTitle(getString(R.string.advancetracking_co))
				.setContentText(extras.getString("message"))
				.build());
    }
}
