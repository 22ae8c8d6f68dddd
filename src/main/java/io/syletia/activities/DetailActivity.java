/*
 * Shows the latest status of one tracked device, picked by the "imei" extra of the launching
 * intent. onCreate saves that imei in shared preferences, clears MySQLiteHelper's single-device
 * cache and starts getDeviceData, which posts the token and imei to the server's device-location
 * path off the main thread. On a reply with status 200, the first location entry is cached as a
 * Truck row and GetOneDeviceService is restarted. initView then draws every widget from the newest
 * cached row, and the same redraw runs on each resume and on each broadcast with the matching
 * action. The map, replay and distance screens are opened from a button or the options menu.
 */
package io.syletia.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.syletia.R;
import io.syletia.db.MySQLiteHelper;
import io.syletia.model.Truck;
import io.syletia.services.GetOneDeviceService;
import io.syletia.utility.Constant;
import io.syletia.utility.PostData;
import io.syletia.utility.utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {
    private final String LOG_NAME = DetailActivity.class.getSimpleName();
    private MySQLiteHelper mySQLiteHelper;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Shown by getDeviceData before the request and hidden when its result arrives. It is made
     * non-cancelable below, so the user cannot dismiss it while the fetch runs.
     */
    private ProgressDialog progressDialog;
    private String imei;

    private RelativeLayout lay_back;
    private TextView text_title;
    private TextView text_net;
    private TextView text_state;
    private TextView text_address;
    private TextView text_last_update;
    private TextView text_gps_state;
    private TextView text_temperature;
    private TextView text_fuel;
    private TextView text_speed;
    private ImageView image_ignition;
    private ImageView image_conditioner;
    private ImageView image_door;
    private ImageView image_truck;
    private LinearLayout lay_body;
    /**
     * Both views live in the custom action bar view and are set only when an action bar exists.
     * initView swaps the image to match the device's icon type and state.
     */
    RelativeLayout lay_trucker;
    ImageView lay_trucker_img;
    /**
     * Filled by initView from the cached row and passed to the map screen. It stays null until a
     * row has been drawn.
     */
    String deviceName;
    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy. The two
     * calls must stay paired, because unregistering a receiver that was never registered throws.
     */
    BroadcastReceiver broadcast = new Broadcast();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // Adds this activity to the shared utils.activity_array list; onDestroy removes it again.
        utils.activity_array.add(this);

        progressDialog = new ProgressDialog(this, R.style.LoadingDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        preferences = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        editor = preferences.edit();
        mySQLiteHelper = new MySQLiteHelper(this);

        Bundle b = getIntent().getExtras();
        // The launching intent must carry extras, or b is null and this call throws.
        imei = b.getString("imei");
        editor.putString(Constant.imei, imei);
        // commit writes synchronously, so the imei is already in preferences when getDeviceData
        // runs and postData reads it back.
        editor.commit();

        //Action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            View view = LayoutInflater.from(this).inflate(R.layout.top_titlebar_layout, null);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowTitleEnabled(false);
            // Once setCustomView has run, the inflated view's parent is the support Toolbar.
            // Zeroing its content insets lets the custom bar reach both edges.
            Toolbar parent = (Toolbar)view.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            lay_trucker = (RelativeLayout) view.findViewById(R.id.lay_trucker);
            lay_trucker.setVisibility(View.VISIBLE);
            lay_trucker_img = (ImageView) view.findViewById(R.id.lay_trucker_img);

            lay_back = (RelativeLayout) view.findViewById(R.id.lay_back);
            text_title = (TextView) view.findViewById(R.id.text_title);
            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // The title stays blank until initView puts the device name here.
            text_title.setText("");
        }

        // The receiver is registered only for this action string, and Broadcast.onReceive checks
        // the action again before redrawing.
        IntentFilter intentFilter = new IntentFilter("io.inditrack.activities.DetailActivity");
        registerReceiver(broadcast, intentFilter);

        // Clearing the single-device cache first means initView and the replay and distance
        // actions find no row until this screen's own fetch inserts one. A row left over from
        // another device is never shown.
        mySQLiteHelper.removeDataForOne();

        text_gps_state = (TextView) findViewById(R.id.text_gps_state);
        text_address = (TextView) findViewById(R.id.text_address);
        text_last_update = (TextView) findViewById(R.id.text_last_update);
        text_state = (TextView) findViewById(R.id.text_state);
        text_temperature = (TextView) findViewById(R.id.text_temperature);
        text_fuel = (TextView) findViewById(R.id.text_fuel);
        text_net = (TextView) findViewById(R.id.text_net);
        text_speed = (TextView) findViewById(R.id.text_speed);
        image_ignition = (ImageView) findViewById(R.id.image_ignition);
        image_conditioner = (ImageView) findViewById(R.id.image_conditioner);
        image_door = (ImageView) findViewById(R.id.image_door);
        image_truck = (ImageView) findViewById(R.id.image_truck);
        lay_body = (LinearLayout) findViewById(R.id.lay_body);
        // The body stays hidden until a fetch succeeds. onPostExecute makes it visible only on a
        // status 200 reply.
        lay_body.setVisibility(View.GONE);

        // Without a network the fetch is never started, so the body stays hidden and no row is
        // cached.
        if (utils.isNetworkAvailable(this)) {
            new getDeviceData().execute();
        } else {
            utils.errordlg_network(this);
        }

        Button btn_view_on_map = (Button) findViewById(R.id.btn_view_on_map);
        btn_view_on_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go_show_map();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume this runs before the fetch returns and does nothing, because the cache
        // was cleared in onCreate; later resumes redraw from the cache.
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        utils.activity_array.remove(this);

        // Stops the service that a successful fetch started, releases the receiver registered in
        // onCreate, and clears the cache so no later screen sees this device's row.
        stopService(new Intent(DetailActivity.this, GetOneDeviceService.class));
        unregisterReceiver(broadcast);
        mySQLiteHelper.removeDataForOne();
    }

    /**
     * Runs on the getDeviceData background thread. It sends a JSON body with the stored token and
     * imei, and an empty string is sent for any missing preference. The result is the raw response
     * text, or null when building the JSON, the URL or the request throws.
     */
    public String postData() {
        PostData postData = new PostData();
        String response = null;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", preferences.getString(Constant.token, ""));
            jsonObject.put("imei", preferences.getString(Constant.imei, ""));

            // The URL is the saved server base plus Constant.device_location. If no base is saved,
            // only the path is left, new URL throws MalformedURLException for the missing
            // protocol, and the method returns null.
            String url = preferences.getString(Constant.setting_sever_url, "");
            url += Constant.device_location;
            response = postData.JSON_POST(new URL(url), jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null return reaches onPostExecute, which shows the failed-call toast.
        return response;
    }

    /**
     * One-shot fetch of this device's location. It shows the progress dialog before the request,
     * runs postData off the main thread, and parses, caches and draws the reply back on the main
     * thread.
     */
    private class getDeviceData extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            return postData();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            utils.showProgressDialog(progressDialog);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog is hidden before any check, so it is dismissed on every outcome: null,
            // non-200, bad JSON or success.
            utils.hideProgressDialog(progressDialog);

            if (result == null) {
                Toast.makeText(DetailActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(result);

                // A missing or non-integer status_code throws JSONException and lands in the catch
                // below, which shows the same failure toast.
                int status_code = jsonObject.getInt("status_code");
                if (status_code == 200) {
                    // Only the first element of "location" is used. A missing array or an empty
                    // one throws JSONException and is handled as a failure.
                    JSONArray jsonArray = jsonObject.getJSONArray("location");
                    JSONObject location = jsonArray.getJSONObject(0);

                    Truck truck = new Truck(location);
                    // The row is cached before initView runs, because initView reads only from the
                    // database, not from this response.
                    mySQLiteHelper.insertDataForOne(truck);
                    lay_body.setVisibility(View.VISIBLE);
                    initView();

                    // Stopping before starting means a service still running from an earlier fetch
                    // is stopped first, rather than only receiving another start command.
                    stopService(new Intent(DetailActivity.this, GetOneDeviceService.class));
                    startService(new Intent(DetailActivity.this, GetOneDeviceService.class));
                } else {
                    Toast.makeText(DetailActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(DetailActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Redraws every widget from the last row of the single-device cache and does nothing when the
     * cache is empty. It is called after a fetch, on resume and on each matching broadcast, so
     * each field first resets its colour and visibility before applying the new value.
     */
    private void initView() {
        if (mySQLiteHelper.getDatabaseDataForOne().size() > 0) {
            // The newest row is the last element, e.g. index 2 when three rows are cached.
            Truck data = mySQLiteHelper.getDatabaseDataForOne().get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);
            text_title.setText(data.getName());
            deviceName = data.getName();

            // The default is red "Not working". Only a signal equal to "A", ignoring case,
            // switches it to green "Working"; a null signal keeps the default.
            text_gps_state.setTextColor(ContextCompat.getColor(this, R.color.app_red));
            text_gps_state.setText("Not working");
            if (data.getSignal() != null && data.getSignal().equalsIgnoreCase("A")) {
                text_gps_state.setTextColor(ContextCompat.getColor(this, R.color.app_green));
                text_gps_state.setText("Working");
            }
            text_address.setText(data.getAddress());
            // The speed is joined to the unit with no space, e.g. 42 gives "42km/h".
            String speed = data.getSpeed() + "km/h";
            text_speed.setText(speed);
            // Empty or null temperature and fuel are shown as "-".
            if (!TextUtils.isEmpty(data.getTemperature())) {
                text_temperature.setText(data.getTemperature());
            } else {
                text_temperature.setText("-");
            }
            if (!TextUtils.isEmpty(data.getFuel())) {
                text_fuel.setText(data.getFuel());
            } else {
                text_fuel.setText("-");
            }
            // Ignition and AC use three states. "true", ignoring case, tints the icon green with
            // "On"; "false" tints it yellow with "Off"; any other value, empty or null hides the
            // icon and shows "-".
            TextView textIgnition = (TextView) findViewById(R.id.text_ignition);
            textIgnition.setTextColor(ContextCompat.getColor(this, R.color.black));
            image_ignition.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(data.getIg())) {
                if (data.getIg().equalsIgnoreCase("true")) {
                    image_ignition.setColorFilter(ContextCompat.getColor(this, R.color.app_green));
                    textIgnition.setText("On");
                } else if (data.getIg().equalsIgnoreCase("false")) {
                    image_ignition.setColorFilter(ContextCompat.getColor(this, R.color.app_yellow));
                    textIgnition.setText("Off");
                } else {
                    image_ignition.setVisibility(View.GONE);
                    textIgnition.setText("-");
                }
            } else {
                image_ignition.setVisibility(View.GONE);
                textIgnition.setText("-");
            }
            TextView textAC = (TextView) findViewById(R.id.text_ac);
            textAC.setTextColor(ContextCompat.getColor(this, R.color.black));
            image_conditioner.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(data.getAc())) {
                if (data.getAc().equalsIgnoreCase("true")) {
                    image_conditioner.setColorFilter(ContextCompat.getColor(this, R.color.app_green));
                    textAC.setText("On");
                } else if (data.getAc().equalsIgnoreCase("false")) {
                    image_conditioner.setColorFilter(ContextCompat.getColor(this, R.color.app_yellow));
                    textAC.setText("Off");
                } else {
                    image_conditioner.setVisibility(View.GONE);
                    textAC.setText("-");
                }
            } else {
                image_conditioner.setVisibility(View.GONE);
                textAC.setText("-");
            }
            // The door has only an icon and no label. It follows the same rule: green for "true",
            // yellow for "false", hidden otherwise.
            image_door.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(data.getDoor())) {
                if (data.getDoor().equalsIgnoreCase("true")) {
                    image_door.setColorFilter(ContextCompat.getColor(this, R.color.app_green));
                } else if (data.getDoor().equalsIgnoreCase("false")) {
                    image_door.setColorFilter(ContextCompat.getColor(this, R.color.app_yellow));
                } else {
                    image_door.setVisibility(View.GONE);
                }
            } else {
                image_door.setVisibility(View.GONE);
            }

            try {
                // The time field must parse as a long. If it does not, the NumberFormatException
                // skips everything left in this try (state, icon and mileage) and is only logged
                // by the catch at the end.
                String lastUpdate = utils.getDateTime("yyyy/MM/dd/ hh:mm:ss a", Long.parseLong(data.getTime()));
                text_last_update.setText(lastUpdate);
                if (!TextUtils.isEmpty(data.getState())) {
                    String since = "";
                    // Each state picks a colour and an icon drawable for the five known icon
                    // types. An unmatched icon leaves the previous image in place.
                    if (data.getState().equalsIgnoreCase("moving")) {
                        text_state.setTextColor(ContextCompat.getColor(this, R.color.app_green));
                        text_state.setText("Moving");
                        if (data.getIcon().equalsIgnoreCase("truck")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.green_marker_truck));
                        } else if (data.getIcon().equalsIgnoreCase("car")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_car_moving));
                        } else if (data.getIcon().equalsIgnoreCase("mobile")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_moving));
                        } else if (data.getIcon().equalsIgnoreCase("bus")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_moving));
                        } else if (data.getIcon().equalsIgnoreCase("2-wheeler")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_moving));
                        }
                        lay_trucker.setVisibility(View.VISIBLE);
                        try {
                            // The duration is the distance between the packet time and the state's
                            // own timestamp. For example, 1000 and 940 give getHMS(60), shown as "
                            // since " + getHMS(60) + " secs". Math.abs makes the order of the two
                            // values irrelevant, and a parse failure is caught here, leaving since
                            // empty while the state is still drawn.
                            long timelong = Long.parseLong(data.getPacket_time()) - Long.parseLong(data.getMoving());
                            since = " since " + utils.getHMS(Math.abs(timelong)) + " secs";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (data.getState().equalsIgnoreCase("overspeed")) {
                        text_state.setTextColor(ContextCompat.getColor(this, R.color.app_blue));
                        text_state.setText("Over speed");
                        if (data.getIcon().equalsIgnoreCase("truck")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.blue_marker_truck));
                        } else if (data.getIcon().equalsIgnoreCase("car")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_car_overspeed));
                        } else if (data.getIcon().equalsIgnoreCase("mobile")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_over_speed));
                        } else if (data.getIcon().equalsIgnoreCase("bus")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_overspeed));
                        } else if (data.getIcon().equalsIgnoreCase("2-wheeler")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_overspeed));
                        }
                        lay_trucker.setVisibility(View.VISIBLE);
                        try {
                            long timelong = Long.parseLong(data.getPacket_time()) - Long.parseLong(data.getMoving());
                            since = " since " + utils.getHMS(Math.abs(timelong)) + " secs";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (data.getState().equalsIgnoreCase("idle")) {
                        text_state.setTextColor(ContextCompat.getColor(this, R.color.app_yellow));
                        text_state.setText("Idle");
                        if (data.getIcon().equalsIgnoreCase("truck")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.yellow_marker_truck));
                        } else if (data.getIcon().equalsIgnoreCase("car")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_car_idle));
                        } else if (data.getIcon().equalsIgnoreCase("mobile")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_idle));
                        } else if (data.getIcon().equalsIgnoreCase("bus")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_idle));
                        } else if (data.getIcon().equalsIgnoreCase("2-wheeler")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_idle));
                        }
                        lay_trucker.setVisibility(View.VISIBLE);
                        try {
                            // Idle measures its duration from the idle timestamp instead of the
                            // moving one.
                            long timelong = Long.valueOf(data.getPacket_time()) - Long.valueOf(data.getIdle());
                            since = " since " + utils.getHMS(Math.abs(timelong)) + " secs";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (data.getState().equalsIgnoreCase("stopped")) {
                        // A stopped device gets the red look and a duration from its stopped
                        // timestamp only when ps is "true", ignoring case.
                        if (data.getPs().equalsIgnoreCase("true")) {
                            text_state.setTextColor(ContextCompat.getColor(this, R.color.app_red));
                            text_state.setText("Stopped");
                            if (data.getIcon().equalsIgnoreCase("truck")) {
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.red_marker_truck));
                            } else if (data.getIcon().equalsIgnoreCase("car")) {
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_car_stopped));
                            } else if (data.getIcon().equalsIgnoreCase("mobile")) {
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_stopped));
                            } else if (data.getIcon().equalsIgnoreCase("bus")) {
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_stopped));
                            } else if (data.getIcon().equalsIgnoreCase("2-wheeler")) {
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_stopped));
                            }
                            lay_trucker.setVisibility(View.VISIBLE);
                            try {
                                long timelong = Long.valueOf(data.getPacket_time()) - Long.valueOf(data.getStopped());
                                since = " since " + utils.getHMS(Math.abs(timelong)) + " secs";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // When ps is not "true", the stopped state gets the hint colour and
                            // the no-GPS style icons and no duration.
                            text_state.setTextColor(ContextCompat.getColor(this, R.color.text_hint));
                            if (data.getIcon().equalsIgnoreCase("truck")) {
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.black_marker_truck));
                            } else if (data.getIcon().equalsIgnoreCase("car")) {
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_gps));
                            } else if (data.getIcon().equalsIgnoreCase("mobile")) {
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_no_ps));
                            } else if (data.getIcon().equalsIgnoreCase("bus")) {
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_no_ps));
                            } else if (data.getIcon().equalsIgnoreCase("2-wheeler")) {
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_whleer_no_ps));
                            }
                            lay_trucker.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Any state outside the four named ones gets the primary colour and the
                        // no-GPS style icons, with no duration.
                        text_state.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                        if (data.getIcon().equalsIgnoreCase("truck")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.black_marker_truck));
                        } else if (data.getIcon().equalsIgnoreCase("car")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_gps));
                        } else if (data.getIcon().equalsIgnoreCase("mobile")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_no_ps));
                        } else if (data.getIcon().equalsIgnoreCase("bus")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_no_ps));
                        } else if (data.getIcon().equalsIgnoreCase("2-wheeler")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_whleer_no_ps));
                        }
                        lay_trucker.setVisibility(View.VISIBLE);
                    }
                    // This call sets the final label. With ps "true" it is the raw state string
                    // plus the suffix, e.g. "moving since …"; otherwise it is "Off" plus the
                    // suffix. The colours chosen above stay.
                    if (data.getPs().equalsIgnoreCase("true")) {
                        text_state.setText(data.getState() + since);
                    } else {
                        text_state.setText("Off" + since);
                    }
                } else {
                    // An empty or null state shows "-" with the primary colour and the no-GPS
                    // style icons.
                    text_state.setText("-");
                    text_state.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    if (data.getIcon().equalsIgnoreCase("truck")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.black_marker_truck));
                    } else if (data.getIcon().equalsIgnoreCase("car")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_gps));
                    } else if (data.getIcon().equalsIgnoreCase("mobile")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_no_ps));
                    } else if (data.getIcon().equalsIgnoreCase("bus")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_no_ps));
                    } else if (data.getIcon().equalsIgnoreCase("2-wheeler")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_whleer_no_ps));
                    }
                    lay_trucker.setVisibility(View.VISIBLE);
                }
                // Double.MIN_VALUE is the smallest positive double, so this test passes only for a
                // mileage above zero. The value is shown divided by 1000 through
                // utils.decimalFormat.
                if (Double.valueOf(data.getMileage()) > Double.MIN_VALUE) {
                    String mileageToday = utils.decimalFormat.format(Double.valueOf(data.getMileage()) / 1000);
                    if (Double.valueOf(data.getMileage_yesterday()) > Double.MIN_VALUE) {
                        double mileageDiff = Double.valueOf(data.getMileage())
                                - Double.valueOf(data.getMileage_yesterday());
                        // The difference from yesterday's mileage is appended only when it is
                        // positive. For example, 125400 today and 120000 yesterday give the
                        // formatted 125.4, then "/" and the formatted 5.4.
                        if (mileageDiff > 0) {
                            mileageToday += "/" + utils.decimalFormat.format(mileageDiff / 1000);
                        }
                    }
                    text_net.setText(mileageToday);
                } else {
                    text_net.setText("-");
                }
            } catch (Exception e) {
                Log.d(LOG_NAME, e.getMessage());
            }
        }
    }

    /**
     * Passes the name drawn by initView, which is null if no row has been shown yet.
     */
    private void go_show_map() {
        Intent intent = new Intent(this, DeviceMapActivity.class);
        intent.putExtra("name", deviceName);
        startActivity(intent);
    }

    // Replay and distance read this device from its cached row, which a failed fetch never wrote.
    private void go_replay() {
        if (mySQLiteHelper.getDatabaseDataForOne().size() > 0) {
            Intent intent = new Intent(this, ReplayActivity.class);
            startActivity(intent);
        }
    }

    private void go_distance() {
        if (mySQLiteHelper.getDatabaseDataForOne().size() > 0) {
            Intent intent = new Intent(this, DistanceActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Adds the detail menu, whose show-on-map, replay and distance items are handled in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The three known items return true once their action method has run, even when replay or
     * distance find no cached row and open nothing. Every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.show_on_map:
                go_show_map();
                return true;
            case R.id.replay:
                go_replay();
                return true;
            case R.id.distance:
                go_distance();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Opens the SMS app with the relay-off command for the device's protocol
    private boolean engineCutOff() {
        if (mySQLiteHelper.getDatabaseDataForOne().size() > 0) {
            Truck data = mySQLiteHelper.getDatabaseDataForOne().get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);
            String cutOffCmd;

            if (data.getProtocol()==null) {
                cutOffCmd = "<unknown-device-type-your-command-here>";
            }
            else if (data.getProtocol().equals("TK103") || data.getProtocol().equals("PT501") ||
                    data.getProtocol().equals("PT06")) {
                cutOffCmd = "STOPELEC123456";
            }
            else if (data.getProtocol().equals("GT06")) {
                cutOffCmd = "RELAY,1#";
            }
            else {
                cutOffCmd = "<unknown-device-type-your-command-here>";
            }

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + Uri.encode(data.getImsi())));
            intent.putExtra("sms_body", cutOffCmd);
            startActivity(intent);
            Toast.makeText(getApplicationContext(),"Kindly fill the information as per " + data.getProtocol()
                    + " and click send." , Toast.LENGTH_LONG).show();
            return true;
        } else
            return false;
    }

    // Opens the SMS app with the relay-on command for the device's protocol
    private boolean engineTurnOn() {
        if (mySQLiteHelper.getDatabaseDataForOne().size() > 0) {
            Truck data = mySQLiteHelper.getDatabaseDataForOne().get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);
            String turnOnCmd;

            if (data.getProtocol()==null) {
                turnOnCmd = "<unknown-device-type-your-command-here>";
            }
            else if (data.getProtocol().equals("TK103") || data.getProtocol().equals("PT501") ||
                    data.getProtocol().equals("PT06")) {
                turnOnCmd = "supplyelec123456";
            }
            else if (data.getProtocol().equals("GT06")) {
                turnOnCmd = "RELAY,2#";
            }
            else {
                turnOnCmd = "<unknown-device-type-your-command-here>";
            }

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + Uri.encode(data.getImsi())));
            intent.putExtra("sms_body", turnOnCmd);
            startActivity(intent);
            Toast.makeText(getApplicationContext(),"Kindly fill the information as per " + data.getProtocol()
                    + " and click send." , Toast.LENGTH_LONG).show();
            return true;
        } else
            return false;
    }

    /**
     * Inner receiver that redraws the screen from the cache. Because it is registered without a
     * handler, onReceive runs on the main thread, where initView may touch views.
     */
    class Broadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action this receiver was registered for triggers a redraw.
            if (intent.getAction().equals("io.inditrack.activities.DetailActivity")) {
                initView();
            }
        }
    }
}
