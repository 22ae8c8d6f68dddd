/*
 * Shows the live status of one tracked device, picked by the "imei" extra, and offers map, replay
 * and distance screens for it. onCreate saves the imei to preferences, and getDeviceData then
 * posts it with the saved token to the server. A successful reply is stored as a Truck row through
 * MySQLiteHelper, the body is revealed, initView renders it, and GetOneDeviceService is restarted.
 * initView always renders the last cached row and runs from onResume, after the fetch, and on each
 * matching broadcast. onDestroy stops the service, unregisters the receiver and calls
 * removeDataForOne, as onCreate does before fetching.
 */
package io.valvaria.activities;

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
import io.valvaria.db.MySQLiteHelper;
import io.valvaria.model.Truck;
import io.valvaria.services.GetOneDeviceService;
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

        /**
         * Tag used only by the Log.d call in initView's outer catch.
         */
        private final String LOG_NAME = DetailActivity.class.getSimpleName();
    /**
     * Null until initView has rendered a row; go_show_map passes it as the "name" extra, so
     * opening the map earlier sends null.
     */
    String deviceName;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Registered in onCreate and unregistered in onDestroy; each matching broadcast re-runs
     * initView.
     */
    BroadcastReceiver broadcast = new Broadcast();

    private MySQLiteHelper mySQLiteHelper;
    private String imei;
    /**
     * Created once in onCreate and shown and hidden around the fetch by getDeviceData.
     */
    private ProgressDialog progressDialog;

    RelativeLayout lay_trucker;
    ImageView lay_trucker_img;

    private RelativeLayout lay_back;

    private TextView text_title, text_gps_state, text_address, text_last_update, text_state,
            text_temperature, text_fuel, text_net, text_speed;
    private ImageView image_ignition, image_conditioner, image_door, image_truck;
    private LinearLayout lay_body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Added here and removed in onDestroy, so the list holds this activity only while it
        // exists.
        utils.activity_array.add(this);
        progressDialog = new ProgressDialog(DetailActivity.this, R.style.LoadingDialogTheme);
        // Cancelling is off both ways, so the dialog stays up until onPostExecute hides it,
        // whatever the fetch outcome.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The same preference file supplies the token and the server URL that postData reads.
        preferences = getSharedPreferences(getResources().getString(R.string.advancetracking_co), MODE_PRIVATE);
        editor = preferences.edit();

        mySQLiteHelper = new MySQLiteHelper(this);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The launching intent must carry extras; getExtras returns null without them and this
        // line throws, ending onCreate.
        imei = extras.getString("imei");
        editor.putString(Constant.imei, imei);
        // commit writes synchronously, so the imei is in preferences before getDeviceData runs
        // postData, which reads it from there rather than from this field.
        editor.commit();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflator = LayoutInflater.from(DetailActivity.this);
            View v = inflator.inflate(R.layout.top_titlebar_layout, null);
            actionBar.setCustomView(v);
            actionBar.setDisplayShowTitleEnabled(false);
            Toolbar parent = (Toolbar) v.getParent();
            // The custom view's parent is the support Toolbar; zeroing its insets lets the custom
            // title bar span the full width.
            parent.setContentInsetsAbsolute(0, 0);

            lay_trucker = (RelativeLayout) v.findViewById(R.id.lay_trucker);
            // Made visible here; initView later swaps its image to match the device state and icon
            // type.
            lay_trucker.setVisibility(View.VISIBLE);
            lay_trucker_img = (ImageView) v.findViewById(R.id.lay_trucker_img);

            lay_back = (RelativeLayout) v.findViewById(R.id.lay_back);
            text_title = (TextView) v.findViewById(R.id.text_title);
            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DetailActivity.this.finish();
                }
            });

            // Blank until initView finds a cached row and writes the device name.
            text_title.setText("");
        }

        // Registered before the fetch starts, so a broadcast that arrives during or after it
        // re-renders the view.
        IntentFilter broad = new IntentFilter("io.inditrack.activities.DetailActivity");
        registerReceiver(broadcast, broad);

        // Called before any fetch and again in onDestroy, bracketing the rows that
        // insertDataForOne adds during this visit.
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
        // Hidden until a fetch returns status 200. initView, which onResume runs right after
        // onCreate, may still fill these views while they are hidden.
        lay_body.setVisibility(View.GONE);

        // get device data
        if (utils.isNetworkAvailable(DetailActivity.this)) {
            // AsyncTask keeps the network call off the main thread. Without a connection no fetch
            // runs and the body stays hidden.
            new getDeviceData().execute();
        } else {
            utils.errordlg_network(DetailActivity.this);
        }


        // when click view_on_map , view map
        Button btn_view_on_map = (Button) findViewById(R.id.btn_view_on_map);
        btn_view_on_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                go_show_map();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        initView();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        utils.activity_array.remove(this);
        stopService(new Intent(DetailActivity.this, GetOneDeviceService.class));
        unregisterReceiver(broadcast);
        mySQLiteHelper.removeDataForOne();
    }


    /**
     * Runs on the background thread. Builds {"token", "imei"} from preferences (empty strings when
     * absent) and posts it to the saved server URL with Constant.device_location appended. It
     * returns PostData's response text, or null when building the JSON or URL, or the I/O, throws.
     * getDeviceData reports null as a failed request.
     */
    public String postData() {
        PostData postData = new PostData();

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", preferences.getString(Constant.token, ""));
            jsonObject.put("imei", preferences.getString(Constant.imei, ""));

            // The URL is plain concatenation, so the saved server URL must already hold whatever
            // separator Constant.device_location needs.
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


    /**
     * Renders the most recent cached row into every status view. When the list is empty nothing
     * changes and the views keep their previous content. Any exception thrown from the time parse
     * onward lands in the outer catch, which leaves the state, icon and mileage fields as they
     * were.
     */
    private void initView() {
        if (mySQLiteHelper.getDatabaseDataForOne().size()>0) {

                // The last element is treated as the newest reading; the list is fetched once for
                // the size check and twice more here.
                Truck truck = mySQLiteHelper.getDatabaseDataForOne().get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);
                text_title.setText(truck.getName());
                deviceName = truck.getName();

                // Red "Not working" is the default; only a signal equal to "A", in any case, turns
                // it green, so a null or other signal stays red.
                text_gps_state.setTextColor(ContextCompat.getColor(DetailActivity.this, R.color.app_red));
                text_gps_state.setText("Not working");

                if (truck.getSignal() != null) {
                    if (truck.getSignal().equalsIgnoreCase("A")) {
                        text_gps_state.setTextColor(ContextCompat.getColor(DetailActivity.this, R.color.app_green));
                        text_gps_state.setText("Working");
                    }
                }

                text_address.setText(truck.getAddress());
                text_speed.setText(truck.getSpeed() + "km/h");

                // TextUtils.isEmpty covers both null and "", so either shows "-".
                if (!TextUtils.isEmpty(truck.getTemperature()))
                    text_temperature.setText(truck.getTemperature());
                else
                    text_temperature.setText("-");

                if (!TextUtils.isEmpty(truck.getFuel()))
                    text_fuel.setText(truck.getFuel());
                else
                    text_fuel.setText("-");

                // Ignition and the air-conditioner block below share a three-way rule. "true"
                // gives a green icon and On, "false" a yellow icon and Off. Empty, null or any
                // other value hides the icon and shows "-". The icon is made visible first so a
                // value that was previously hidden can reappear.
                TextView text_ignition = (TextView) findViewById(R.id.text_ignition);
                text_ignition.setTextColor(ContextCompat.getColor(DetailActivity.this, R.color.black));
                image_ignition.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(truck.getIg())) {
                    if (truck.getIg().equalsIgnoreCase("true")) {
                        image_ignition.setColorFilter(ContextCompat.getColor(DetailActivity.this, R.color.app_green));
                        text_ignition.setText("On");
                    } else if (truck.getIg().equalsIgnoreCase("false")) {
                        image_ignition.setColorFilter(ContextCompat.getColor(DetailActivity.this, R.color.app_yellow));
                        text_ignition.setText("Off");
                    } else {
                        image_ignition.setVisibility(View.GONE);
                        text_ignition.setText("-");
                    }
                } else {
                    image_ignition.setVisibility(View.GONE);
                    text_ignition.setText("-");
                }

                TextView text_ac = (TextView) findViewById(R.id.text_ac);
                text_ac.setTextColor(ContextCompat.getColor(DetailActivity.this, R.color.black));
                image_conditioner.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(truck.getAc())) {
                    if (truck.getAc().equalsIgnoreCase("true")) {
                        image_conditioner.setColorFilter(ContextCompat.getColor(DetailActivity.this, R.color.app_green));
                        text_ac.setText("On");
                    } else if (truck.getAc().equalsIgnoreCase("false")) {
                        image_conditioner.setColorFilter(ContextCompat.getColor(DetailActivity.this, R.color.app_yellow));
                        text_ac.setText("Off");
                    } else {
                        image_conditioner.setVisibility(View.GONE);
                        text_ac.setText("-");
                    }
                } else {
                    image_conditioner.setVisibility(View.GONE);
                    text_ac.setText("-");
                }

                // The door uses the same true/false/other rule but shows only the tinted icon,
                // with no text.
                image_door.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(truck.getDoor())) {
                    if (truck.getDoor().equalsIgnoreCase("true")) {
                        image_door.setColorFilter(ContextCompat.getColor(DetailActivity.this, R.color.app_green));
                    } else if (truck.getDoor().equalsIgnoreCase("false")) {
                        image_door.setColorFilter(ContextCompat.getColor(DetailActivity.this, R.color.app_yellow));
                    } else {
                        image_door.setVisibility(View.GONE);
                    }
                } else {
                    image_door.setVisibility(View.GONE);
                }


                try {
                    // The time must be a numeric string; a null or non-numeric value throws here
                    // and skips everything down to the mileage block.
                    String date = utils.getDateTime("yyyy/MM/dd/ hh:mm:ss a", Long.parseLong(truck.getTime()));
                    text_last_update.setText(date);


                    if (!TextUtils.isEmpty(truck.getState())) {
                        // Stays empty unless a branch below computes the elapsed part, so a parse
                        // failure there still renders the state without " since ...".
                        String since = "";
                        if (truck.getState().equalsIgnoreCase("moving")) {
                            text_state.setTextColor(ContextCompat.getColor(DetailActivity.this, R.color.app_green));
                            text_state.setText("Moving");
                            // Each state branch picks a drawable by icon type: truck, car, mobile,
                            // bus or 2-wheeler. Any other type leaves the previous image in place.
                            // A null icon throws into the outer catch.
                            if (truck.getIcon().equalsIgnoreCase("truck"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.green_marker));
                            else if (truck.getIcon().equalsIgnoreCase("car"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_stopped));
                            else if (truck.getIcon().equalsIgnoreCase("mobile"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_stop_light));
                            else if (truck.getIcon().equalsIgnoreCase("bus"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_audiotrack_light));
                            else if (truck.getIcon().equalsIgnoreCase("2-wheeler"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.gt2));
                            lay_trucker.setVisibility(View.VISIBLE);

                            try {
                                // Elapsed value is the absolute difference between the packet time
                                // and the moving timestamp. For example, a packet at 5000 and
                                // moving at 3800 pass 1200 to utils.getHMS. Any parse error leaves
                                // since empty.
                                long calculateTime = Math.abs(Long.parseLong(truck.getPacket_time()) - Long.parseLong(truck.getMoving()));
                                since = " since " + utils.getHMS(calculateTime) + " secs";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (truck.getState().equalsIgnoreCase("overspeed")) {
                            text_state.setTextColor(ContextCompat.getColor(DetailActivity.this, R.color.app_blue));
                            text_state.setText("Over speed");
                            if (truck.getIcon().equalsIgnoreCase("truck"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.blue_marker));
                            else if (truck.getIcon().equalsIgnoreCase("car"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_car_idle));
                            else if (truck.getIcon().equalsIgnoreCase("mobile"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_moving));
                            else if (truck.getIcon().equalsIgnoreCase("bus"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_moving));
                            else if (truck.getIcon().equalsIgnoreCase("2-wheeler"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_idle));
                            lay_trucker.setVisibility(View.VISIBLE);
                            try {
                                long calculateTime = Math.abs(Long.parseLong(truck.getPacket_time()) - Long.parseLong(truck.getMoving()));
                                since = " since " + utils.getHMS(calculateTime) + " secs";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (truck.getState().equalsIgnoreCase("idle")) {
                            text_state.setTextColor(ContextCompat.getColor(DetailActivity.this, R.color.app_yellow));
                            text_state.setText("Idle");
                            if (truck.getIcon().equalsIgnoreCase("truck"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.yellow_marker));
                            else if (truck.getIcon().equalsIgnoreCase("car"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_overspeed));
                            else if (truck.getIcon().equalsIgnoreCase("mobile"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_stop_dark));
                            else if (truck.getIcon().equalsIgnoreCase("bus"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_audiotrack_dark));
                            else if (truck.getIcon().equalsIgnoreCase("2-wheeler"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.green_marker_truck_old));
                            lay_trucker.setVisibility(View.VISIBLE);
                            try {
                                // Idle measures from the idle timestamp instead of the moving one,
                                // with the same absolute difference.
                                long calculateTime = Math.abs(Long.valueOf(truck.getPacket_time()) - Long.valueOf(truck.getIdle()));
                                since = " since " + utils.getHMS(calculateTime) + " secs";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (truck.getState().equalsIgnoreCase("stopped")) {
                            // A stopped device is drawn in red with a since-time only when ps is
                            // "true". Otherwise it gets the hint colour and the same fallback
                            // icons as an unknown state, with no elapsed time.
                            if(truck.getPs().equalsIgnoreCase("true")){
                                text_state.setTextColor(ContextCompat.getColor(DetailActivity.this, R.color.app_red));
                                text_state.setText("Stopped");
                                if (truck.getIcon().equalsIgnoreCase("truck"))
                                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.red_marker));
                                else if (truck.getIcon().equalsIgnoreCase("car"))
                                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_car_moving));
                                else if (truck.getIcon().equalsIgnoreCase("mobile"))
                                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_no_ps));
                                else if (truck.getIcon().equalsIgnoreCase("bus"))
                                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_no_ps));
                                else if (truck.getIcon().equalsIgnoreCase("2-wheeler"))
                                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_moving));
                                lay_trucker.setVisibility(View.VISIBLE);
                                try {
                                    // Measured from the stopped timestamp; the absolute difference
                                    // keeps the value non-negative whichever timestamp is larger.
                                    long calculateTime = Math.abs(Long.valueOf(truck.getPacket_time()) - Long.valueOf(truck.getStopped()));
                                    since = " since " + utils.getHMS(calculateTime) + " secs";
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                text_state.setTextColor(ContextCompat.getColor(DetailActivity.this, R.color.text_hint));
                                if (truck.getIcon().equalsIgnoreCase("truck"))
                                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.black_marker));
                                else if (truck.getIcon().equalsIgnoreCase("car"))
                                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mr_button_disconnected_light));
                                else if (truck.getIcon().equalsIgnoreCase("mobile"))
                                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_idle));
                                else if (truck.getIcon().equalsIgnoreCase("bus"))
                                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_idle));
                                else if (truck.getIcon().equalsIgnoreCase("2-wheeler"))
                                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_overspeed));
                                lay_trucker.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Any state other than moving, overspeed, idle or stopped lands here,
                            // in the primary colour with the fallback icons and no since-time.
                            text_state.setTextColor(ContextCompat.getColor(DetailActivity.this, R.color.colorPrimary));
                            if (truck.getIcon().equalsIgnoreCase("truck"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.black_marker));
                            else if (truck.getIcon().equalsIgnoreCase("car"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mr_button_disconnected_light));
                            else if (truck.getIcon().equalsIgnoreCase("mobile"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_idle));
                            else if (truck.getIcon().equalsIgnoreCase("bus"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_idle));
                            else if (truck.getIcon().equalsIgnoreCase("2-wheeler"))
                                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_overspeed));
                            lay_trucker.setVisibility(View.VISIBLE);
                        }

                        // Overrides the label each branch set above. With ps "true" the raw state
                        // string plus since is shown, for example "moving since ... secs".
                        // Otherwise it reads "Off" plus since, which is plain "Off" for a stopped
                        // device. A null ps throws into the outer catch.
                        if (truck.getPs().equalsIgnoreCase("true")) {
                            text_state.setText(truck.getState() + since);
                        } else {
                            text_state.setText("Off" + since);
                        }


                    } else {
                        text_state.setText("-");
                        text_state.setTextColor(ContextCompat.getColor(DetailActivity.this, R.color.colorPrimary));
                        if (truck.getIcon().equalsIgnoreCase("truck"))
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.black_marker));
                        else if (truck.getIcon().equalsIgnoreCase("car"))
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mr_button_disconnected_light));
                        else if (truck.getIcon().equalsIgnoreCase("mobile"))
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_idle));
                        else if (truck.getIcon().equalsIgnoreCase("bus"))
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_idle));
                        else if (truck.getIcon().equalsIgnoreCase("2-wheeler"))
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_overspeed));
                        lay_trucker.setVisibility(View.VISIBLE);
                    }

                    // Double.MIN_VALUE is the smallest positive double, so this test means mileage
                    // is strictly positive; zero, negative or unparsable values show "-" or jump
                    // to the catch.
                    if (Double.valueOf(truck.getMileage()) > Double.MIN_VALUE) {
                        // Mileage is divided by 1000 before formatting. For example, 152300 with
                        // yesterday's 150000 gives 152.3 and a difference of 2.3, shown as the two
                        // formatted values joined by "/".
                        String net = "" + utils.decimalFormat.format(Double.valueOf(truck.getMileage()) / 1000d);
                        if (Double.valueOf(truck.getMileage_yesterday()) > Double.MIN_VALUE) {
                            double sub_mileage = Double.valueOf(truck.getMileage()) - Double.valueOf(truck.getMileage_yesterday());
                            // The daily part is added only when yesterday's reading is positive
                            // and today's is larger; otherwise only the total is shown.
                            if (sub_mileage > 0)
                                net += "/" + utils.decimalFormat.format(sub_mileage / 1000d);
                        }

                        text_net.setText(net);
                    } else {
                        text_net.setText("-");
                    }

                } catch (Exception e) {
                    Log.d(LOG_NAME, e.getMessage());
                }

        }
    }

    /**
     * Sends the cached device name, which is null if no row has been rendered yet.
     */
    private void go_show_map() {
        Intent intent = new Intent(DetailActivity.this, DeviceMapActivity.class);
        intent.putExtra("name",deviceName);
        startActivity(intent);

    }

    // Replay and distance read this device from its cached row, which a failed fetch never wrote.
    private void go_replay() {
        if (mySQLiteHelper.getDatabaseDataForOne().size() > 0)
            startActivity(new Intent(DetailActivity.this, ReplayActivity.class));
    }

    private void go_distance() {
        if (mySQLiteHelper.getDatabaseDataForOne().size() > 0)
            startActivity(new Intent(DetailActivity.this, DistanceActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * All three menu ids are consumed and return true even when replay or distance finds no cached
     * row and opens nothing.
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
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the SMS composer addressed to the cached row's imsi, with a command body picked by
     * protocol string. The three listed protocols share one body and the fourth gets another. A
     * null or unlisted protocol keeps the initial body. Nothing is sent until the user presses
     * send, which the toast asks for. Returns false, doing nothing, when no row is cached.
     */
    private boolean engineCutOff() {

        if (mySQLiteHelper.getDatabaseDataForOne().size() > 0) {
            Truck truck = mySQLiteHelper.getDatabaseDataForOne().get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);

            String protocol = truck.getProtocol();

            String engineCutOffCmd = "<unknown-device-type-your-command-here>";

            if (protocol != null) {
                if (protocol.equals("TK103") || protocol.equals("PT501") || protocol.equals("PT06")) {
                    engineCutOffCmd = "STOPELEC123456";
                } else if (protocol != null && protocol.equals("GT06")) {
                    engineCutOffCmd = "RELAY,1#";
                }
            }

            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            // Uri.encode keeps characters in the imsi from breaking the smsto: URI.
            smsIntent.setData(Uri.parse("smsto:" + Uri.encode(truck.getImsi())));
            smsIntent.putExtra("sms_body", engineCutOffCmd);
            startActivity(smsIntent);

            Toast.makeText(getApplicationContext(), "Kindly fill the information as per " + truck.getProtocol() + " and click send.",
                    Toast.LENGTH_LONG).show();

            return true;
        } else {
            return false;
        }

    }

    /**
     * Mirrors engineCutOff with the opposite command bodies for the same protocol groups, and the
     * same false return when the cache is empty.
     */
    private boolean engineTurnOn() {
        if (mySQLiteHelper.getDatabaseDataForOne().size() > 0) {
            Truck truck = mySQLiteHelper.getDatabaseDataForOne().get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);

            String protocol = truck.getProtocol();

            String engineTurnOnCmd = "<unknown-device-type-your-command-here>";

            if (protocol != null) {
                if (protocol.equals("TK103") || protocol.equals("PT501") || protocol.equals("PT06")) {
                    engineTurnOnCmd = "supplyelec123456";
                } else if (protocol != null && protocol.equals("GT06")) {
                    engineTurnOnCmd = "RELAY,2#";
                }
            }

            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            smsIntent.setData(Uri.parse("smsto:" + Uri.encode(truck.getImsi())));
            smsIntent.putExtra("sms_body", engineTurnOnCmd);
            startActivity(smsIntent);

            Toast.makeText(getApplicationContext(), "Kindly fill the information as per " + truck.getProtocol() + " and click send.",
                    Toast.LENGTH_LONG).show();

            return true;
        } else {
            return false;
        }
    }


    /**
     * Inner class so it can call initView directly. The action check matches the filter registered
     * in onCreate, so only that broadcast triggers a redraw.
     */
    class Broadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("io.inditrack.activities.DetailActivity")) {
                initView();
            }
        }
    }

    /**
     * One-shot fetch of this device's location. The dialog is shown on the UI thread, postData
     * runs in the background, and the reply is parsed back on the UI thread. Each failure path
     * hides the dialog and shows the same error toast.
     */
    private class getDeviceData extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return postData();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before doInBackground starts and hidden first in onPostExecute, so every
            // outcome below dismisses it.
            utils.showProgressDialog(progressDialog);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            utils.hideProgressDialog(progressDialog);

            // request failed without a response body
            if (result == null) {
                Toast.makeText(DetailActivity.this, getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(result);
                // A missing or non-integer status_code throws JSONException and is reported by the
                // catch like any bad reply.
                int status_code = jsonObject.getInt("status_code");

                if (status_code == 200) {
                    JSONArray jsonArray_data = jsonObject.getJSONArray("location");
                    // Only the first location entry is used. An empty array makes getJSONObject(0)
                    // throw, which falls into the catch.
                    JSONObject data = jsonArray_data.getJSONObject(0);

                    Truck truck = new Truck(data);
                    // The row must be inserted before initView, which reads the newest cached row
                    // rather than this local Truck.
                    mySQLiteHelper.insertDataForOne(truck);

                    lay_body.setVisibility(View.VISIBLE);
                    initView();

                    // Stopping before starting means an already running instance is ended first,
                    // so the service begins fresh after each successful fetch.
                    stopService(new Intent(DetailActivity.this, GetOneDeviceService.class));
                    startService(new Intent(DetailActivity.this, GetOneDeviceService.class));
                } else {
                    // Any status other than 200 leaves the body hidden and nothing cached from
                    // this reply.
                    Toast.makeText(DetailActivity.this, getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(DetailActivity.this, getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();
            }
        }
    }
}
