/*
 * Routes an incoming broadcast to GcmService and starts it with a wake lock held, so the device
 * stays awake until that service reports the intent complete.
 */
package io.valvaria.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadReceiver extends WakefulBroadcastReceiver {

	   @Override
	    public void onReceive(Context context, Intent intent) {
	        // Explicitly specify that GcmService will handle the intent.
	        ComponentName comp = new ComponentName(context.getPackageName(),
	                GcmService.class.getName());
	        
	        // The wake lock taken here is released only when GcmService passes this same intent to
	        // completeWakefulIntent.
	        startWakefulService(context, (intent.setComponent(comp)));
	        setResultCode(Activity.RESULT_OK);
	    }
}
