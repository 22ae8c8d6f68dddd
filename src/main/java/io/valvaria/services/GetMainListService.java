/*
 * Background service that reloads the full device list on a repeating timer. One worker thread
 * sleeps for the configured interval and then starts an AsyncTask that posts the token, search
 * filter and sort key to the server. A 200 reply replaces the local table with the new records and
 * broadcasts two actions so listening screens can refresh. The volatile flag shared between
 * lifecycle callbacks and the worker thread is what ends the loop.
 */
package io.valvaria.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import io.syletia.R;
import io.valvaria.db.MySQLiteHelper;
import io.valvaria.model.Truck;
import io.syletia.utility.Constant;
import io.syletia.utility.PostData;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMainListService extends Service {
	
	private Thread mThread;
	private SharedPreferences preferences;
	private MySQLiteHelper mySQLiteHelper;
	
	private final String LOG_NAME = GetMainListService.class.getSimpleName();
	/**
	 * Written on the main thread in onCreate and onDestroy and read by the worker thread, so it is
	 * volatile to make the change visible.
	 */
	private volatile boolean serviceRunning = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		preferences = getSharedPreferences(getResources().getString(R.string.advancetracking_co), Context.MODE_PRIVATE);
		mySQLiteHelper = new MySQLiteHelper(getApplicationContext());
		
		serviceRunning = true;
		
		Log.d(LOG_NAME, "== start service");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// SystemClock.sleep ignores interrupts. The thread therefore ends only after its current
		// sleep, when it sees serviceRunning false at the check after sleeping.
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
		
		serviceRunning = false;
		
		Log.d(LOG_NAME, "== destroy service");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Later start commands find the thread already set and start no second loop.
		if (mThread == null) {
			mThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					while (serviceRunning) {
						// The interval is stored as seconds in a string, e.g. "30" sleeps 30000
						// ms; a missing setting takes the default. The sleep comes first, so the
						// first refresh arrives one interval after start, if still running.
						SystemClock.sleep(Integer.parseInt(preferences.getString(Constant.setting_main_interval, Constant.default_setting_main_interval)) * 1000);
						if (!serviceRunning) break;
						
						Log.d(LOG_NAME, "== start thread for main list");
						
						// The loop does not wait for this task, so the next sleep begins at once
						// whatever the request takes.
						new getDeviceListData().execute();
					}
				}
			});
			
			mThread.start();
		}
		
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	private class getDeviceListData extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return postData();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			
			// postData() returns null when the request failed
			if (res == null) {
				return;
			}
			
			try {
				JSONObject response_data = new JSONObject(res);
				int status_code = response_data.getInt("status_code");

				// Replies with any other status are ignored and the stored list stays as it was.
				if (status_code == 200) {
					JSONObject page = response_data.getJSONObject("page");
					JSONArray records = page.getJSONArray("records");
					// Only a 200 list replaces the table, so a failed request keeps it.
					mySQLiteHelper.removeData();
					for (int i = 0; i < records.length(); i ++) {
						try {
							JSONObject row = records.getJSONObject(i);
							// A record missing a required key throws and is skipped.
							Truck truck = new Truck(row);
							mySQLiteHelper.insertData(truck);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					Log.d(LOG_NAME, "== main list reload success");
					
					// These broadcasts carry only an action string; receivers are expected to
					// reread the database.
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
	
	/**
	 * Builds the request body from saved preferences and appends the list path to the saved server
	 * address. It returns the response text, or null when building the JSON, forming the URL or
	 * the network call throws.
	 */
	public String postData() {
		PostData postData = new PostData();
		try {
			JSONObject data = new JSONObject();
			
			data.put("token", preferences.getString(Constant.token, ""));
			data.put("filter_device_name", preferences.getString(Constant.search_key, ""));
			data.put("sort_by", preferences.getString(Constant.sort_key, ""));
			
			String url = preferences.getString(Constant.setting_sever_url, "");
			URL finalUrl = new URL(url + Constant.device_list);
			
			return postData.JSON_POST(finalUrl, data);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
