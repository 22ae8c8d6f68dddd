/*
 * Handles GCM callbacks for the sender id in Constant. A push message becomes a status-bar
 * notification, and a registration id is saved to the SharedPreferences file named after the app,
 * the same file the polling services read their settings from. onMessage also releases the wake
 * lock that GcmBroadReceiver took.
 */
package io.syletia.gcm;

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
		// The base class is given the sender id it registers under.
		super(Constant.SenderID);
	}

	private static final String TAG = "GCMBaseIntentService";

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		sendNotification(bundle);
		Log.d(TAG, "Received: " + bundle.toString());
		// Complete the wake lock in GcmBroadReceiver
		GcmBroadReceiver.completeWakefulIntent(intent);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);

	}

	@Override
	protected void onRegistered(Context context, String regId) {
		SharedPreferences.Editor editor = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE).edit();
		// commit writes synchronously, so the token is stored before the log line runs.
		editor.putString(Constant.deviceToken, regId);
		editor.commit();
		Log.i(TAG, "Device registered: regId = " + regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i(TAG, "Device unregistered");
	}

	private void sendNotification(Bundle extras) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes each new message replace the previous notification instead of
		// adding another; the text is the extras' "message" value.
		manager.notify(1, new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.truck_black)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(extras.getString("message"))
				.build());
	}

}
