/*
 * Polls the server for the latest location of one device, chosen by the imei kept in preferences,
 * and stores it through the database helper. It follows the same pattern as GetMainListService:
 * one thread sleeps for the map interval, then starts an AsyncTask. That task posts the token and
 * imei in the background and, on the main thread, parses the reply and broadcasts to the detail,
 * device-map and both replay screens. The volatile serviceRunning flag ends the loop once
 * onDestroy clears it.
 */
package io.syletia.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import io.syletia.R;
import io.syletia.db.MySQLiteHelper;
import io.syletia.model.Truck;
import io.syletia.utility.Constant;
import io.syletia.utility.PostData;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOneDeviceService extends Service {

    private MySQLiteHelper mySQLiteHelper;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private final String LOG_NAME = GetOneDeviceService.class.getSimpleName();
    private Thread mThread;
    /**
     * Written on the main thread and read by the polling thread, so it is volatile and the loop
     * sees the change made in onDestroy.
     */
    private volatile boolean serviceRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        editor = preferences.edit();
        mySQLiteHelper = new MySQLiteHelper(getApplicationContext());
        serviceRunning = true;
        Log.d(LOG_NAME, "== start service");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mThread != null) {
            // SystemClock.sleep ignores interrupts, so the thread only notices shutdown when its
            // current interval ends and the flag is checked.
            mThread.interrupt();
            mThread = null;
        }
        serviceRunning = false;
        Log.d(LOG_NAME, "== destroy service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only the first start command creates the thread; later ones just return START_STICKY.
        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    while (serviceRunning) {
                        // The map interval is stored in seconds, so "10" sleeps 10000 ms; while it
                        // is unset the default applies. The first request waits a full interval,
                        // and none goes out once the service was destroyed meanwhile.
                        SystemClock.sleep(Integer.parseInt(preferences.getString(Constant.setting_map_interval, Constant.default_setting_map_interval)) * 1000);
                        if (!serviceRunning) break;
                        Log.d(LOG_NAME, "== start thread for detail page");
                        new getDeviceData().execute();
                    }
                }
            });
            mThread.start();
        }
        return START_STICKY;
    }

    /**
     * Runs on the worker thread and returns the reply text, or null on a JSON, URL or I/O failure.
     * An unset imei or token is posted as an empty string.
     */
    public String postData() {
        PostData postData = new PostData();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("token", preferences.getString(Constant.token, ""));
            // The imei is read again for each request, so changing the stored value switches the
            // polled device on the next tick.
            jsonObject.put("imei", preferences.getString(Constant.imei, ""));
            String url = preferences.getString(Constant.setting_sever_url, "") + Constant.device_location;
            return postData.JSON_POST(new URL(url), jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private class getDeviceData extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return postData();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // the request failed, nothing to parse
            if (s == null) {
                return;
            }
            try {
                JSONObject jsonDeviceData = new JSONObject(s);
                if (jsonDeviceData.getInt("status_code") == 200) {
                    JSONArray jsonLocation = jsonDeviceData.getJSONArray("location");
                    // Only the first entry is used; an empty array makes getJSONObject(0) throw,
                    // which is caught below, so nothing is stored or broadcast.
                    JSONObject jsonDevice = jsonLocation.getJSONObject(0);

                   // A record missing any key that Truck requires throws here, so the stored data
                   // and the screens are left unchanged for this tick.
                   Truck truck = new Truck(jsonDevice);
                    mySQLiteHelper.insertDataForOne(truck);
                    Log.d(LOG_NAME, "== detail data reload success");
                    // All four screens are notified by action name, whether or not any of them is
                    // open.
                    Intent intentDetail = new Intent("io.inditrack.activities.DetailActivity");
                    sendBroadcast(intentDetail);
                    Intent intentMap = new Intent("io.inditrack.activities.DeviceMapActivity");
                    sendBroadcast(intentMap);
                    Intent intentReplay = new Intent("io.inditrack.activities.ReplayActivity");
                    sendBroadcast(intentReplay);
                    Intent intentFull = new Intent("io.inditrack.activities.FullReplayMapActivity");
                    sendBroadcast(intentFull);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
