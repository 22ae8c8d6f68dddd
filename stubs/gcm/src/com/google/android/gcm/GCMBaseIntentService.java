// Stand-in for the GCM client library (com.google.android.gcm): written for this app from the calls it makes; not the real library.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands the c2dm intents that GcmBroadReceiver forwards to the subclass: a REGISTRATION intent to
 * onRegistered, onUnregistered or onError, a RECEIVE intent to onMessage. Afterwards the wake lock
 * taken by WakefulBroadcastReceiver.startWakefulService is released.
 */
public abstract class GCMBaseIntentService extends IntentService {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            Context context = getApplicationContext();
            String action = intent.getAction();
            if (ACTION_REGISTRATION.equals(action)) {
                if (intent.getStringExtra(EXTRA_REGISTRATION_ID) != null) {
                    onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
                } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                    onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
                } else if (intent.getStringExtra(EXTRA_ERROR) != null) {
                    onError(context, intent.getStringExtra(EXTRA_ERROR));
                }
            } else if (ACTION_RECEIVE.equals(action)) {
                onMessage(context, intent);
            }
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
