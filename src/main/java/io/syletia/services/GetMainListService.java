/*
 * Polls the server for the device list in the background while the service runs and mirrors the
 * result into the local database. A single thread sleeps for the interval stored in preferences,
 * then starts an AsyncTask. Its background step posts the token, search filter and sort key; its
 * main-thread step replaces the stored rows and broadcasts to the list and all-devices map
 * screens. The volatile serviceRunning flag, set in onCreate and cleared in onDestroy, is what
 * ends the loop.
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

public class GetMainListService extends Service {

    private MySQLiteHelper mySQLiteHelper;
    private final String LOG_NAME = GetMainListService.class.getSimpleName();
    private SharedPreferences preferences;
    /**
     * Null until the first start command; while a thread exists, later start commands do not
     * create another.
     */
    private Thread mThread;
    /**
     * Read by the polling thread and written on the main thread, so it is volatile and the loop
     * sees the change made in onDestroy.
     */
    private volatile boolean serviceRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        mySQLiteHelper = new MySQLiteHelper(getApplicationContext());
        serviceRunning = true;
        Log.d(LOG_NAME, "== start service");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mThread != null) {
            // SystemClock.sleep ignores interrupts, so the thread still wakes only at the end of
            // its interval and then leaves on the cleared flag.
            mThread.interrupt();
            mThread = null;
        }
        serviceRunning = false;
        Log.d(LOG_NAME, "== destroy service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Starts one polling thread per service instance; repeated startService calls only return
        // START_STICKY.
        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    while (serviceRunning) {
                        // The preference holds seconds, so "30" sleeps 30000 ms; while it is
                        // unset the default applies. Sleeping first means the first request goes
                        // out one interval after start, unless the service was destroyed meanwhile.
                        SystemClock.sleep(Integer.parseInt(preferences.getString(Constant.setting_main_interval, Constant.default_setting_main_interval)) * 1000);
                        if (!serviceRunning) break;
                        Log.d(LOG_NAME, "== start thread for main list");
                        new getDeviceListData().execute();
                    }
                }
            });
            mThread.start();
        }

        // The system may recreate the service after killing it and call this with a null intent;
        // the intent is never read here, so that case needs no handling.
        return START_STICKY;
    }

    /**
     * Runs on the AsyncTask worker thread. Returns the response body, or null when building the
     * JSON, the URL or the request fails, which onPostExecute treats as nothing to do. Missing
     * preferences are sent as empty strings.
     */
    public String postData() {
        PostData postData = new PostData();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("token", preferences.getString(Constant.token, ""));
            jsonObject.put("filter_device_name", preferences.getString(Constant.search_key, ""));
            jsonObject.put("sort_by", preferences.getString(Constant.sort_key, ""));
            String url = preferences.getString(Constant.setting_sever_url, "") + Constant.device_list;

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

    private class getDeviceListData extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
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
                JSONObject jsonMainList = new JSONObject(s);
                // Stored rows are replaced only by a 200 list, so a failed poll keeps them. Rows
                // are inserted one record at a time; a record that throws is skipped.
                if (jsonMainList.getInt("status_code") == 200) {
                    // A missing page or records key throws here, before removeData, so the stored
                    // list is left as it was.
                    JSONObject jsonPages = jsonMainList.getJSONObject("page");
                    JSONArray jsonDevices = jsonPages.getJSONArray("records");
                    mySQLiteHelper.removeData();
                    for (int i = 0; i < jsonDevices.length(); i++) {
                        try {
                            JSONObject jsonDevice = jsonDevices.getJSONObject(i);
                            Truck truck =  new Truck(jsonDevice);
                            mySQLiteHelper.insertData(truck);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d(LOG_NAME, "== main list reload success");
                    // These are broadcasts by action name; only receivers registered for these
                    // exact strings are told to reload.
                    Intent intentMain = new Intent("io.inditrack.activities.MainActivity");
                    sendBroadcast(intentMain);
                    Intent intentAll = new Intent("io.inditrack.activities.ShowAllMapActivity");
                    sendBroadcast(intentAll);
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
