/*
 * Background service that keeps one device's data current on a repeating timer. A worker thread
 * sleeps for the map interval and then starts an AsyncTask that posts the saved token and IMEI to
 * the server. On a 200 reply the first location record is parsed into a Truck and saved, and four
 * broadcasts tell detail, map and replay screens to refresh. The volatile flag set in onCreate and
 * cleared in onDestroy ends the loop.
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

public class GetOneDeviceService extends Service {
	
	private Thread mThread;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private MySQLiteHelper mySQLiteHelper;
	
	private final String LOG_NAME = GetOneDeviceService.class.getSimpleName();
	/**
	 * Shared between the main thread and the worker thread, hence volatile.
	 */
	private volatile boolean serviceRunning = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		preferences = getSharedPreferences(getResources().getString(R.string.advancetracking_co), Context.MODE_PRIVATE);
		editor = preferences.edit();
		mySQLiteHelper = new MySQLiteHelper(getApplicationContext());
		
		serviceRunning = true;
		
		Log.d(LOG_NAME, "== start service");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The interrupt does not cut SystemClock.sleep short, so the loop exits after its current
		// sleep when it sees the flag cleared.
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
		
		// A repeated start command reuses the running thread instead of starting another.
		if (mThread == null) {
			mThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					while (serviceRunning) {
						// The interval is seconds in a string, e.g. "10" sleeps 10000 ms; a missing
						// setting takes the default. The first fetch happens only after one
						// interval, if still running.
						SystemClock.sleep(Integer.parseInt(preferences.getString(Constant.setting_map_interval, Constant.default_setting_map_interval)) * 1000);
						if (!serviceRunning) break;
						
						Log.d(LOG_NAME, "== start thread for detail page");
						
						// Each tick starts a new task without waiting for the previous one to
						// finish.
						new getDeviceData().execute();
					}
				}
			});
			
			mThread.start();
		}
		
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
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
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			
			// postData() returns null when the request failed
			if (res == null) {
				return;
			}
			
			try {
				JSONObject response_data = new JSONObject(res);
				int status_code = response_data.getInt("status_code");

				// Other status codes leave the stored device data untouched.
				if (status_code == 200) {
					JSONArray location = response_data.getJSONArray("location");
					// Only the first entry is used. An empty array throws JSONException here,
					// which is caught below, so nothing is saved or broadcast.
					JSONObject row = location.getJSONObject(0);
					
					Truck truck = new Truck(row);
					// Saved through the single-device insert, not the list table that
					// GetMainListService replaces.
					mySQLiteHelper.insertDataForOne(truck);
					
					Log.d(LOG_NAME, "== detail data reload success");
					
					// Each broadcast carries only an action string; listeners must reload the
					// stored data themselves.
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
	
	/**
	 * The device is chosen by the IMEI saved in preferences, so the screen that selects a device
	 * must store it before this runs. Returns the response text, or null if any step throws.
	 */
	public String postData() {
		PostData postData = new PostData();
		try {
			JSONObject data = new JSONObject();
			
			data.put("token", preferences.getString(Constant.token, ""));
			data.put("imei", preferences.getString(Constant.imei, ""));
			
			String url = preferences.getString(Constant.setting_sever_url, "");
			// If the saved address joined with the location path is not a valid URL,
			// MalformedURLException leads to a null result.
			URL finalUrl = new URL(url + Constant.device_location);
			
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
