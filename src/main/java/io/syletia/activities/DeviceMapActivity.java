/*
 * Shows one tracked vehicle on a Google Map, using the rows that
 * MySQLiteHelper.getDatabaseDataForOne returns from the local database. onCreate restores the
 * satellite and traffic switches from SharedPreferences, forces the "hi" locale, builds a custom
 * title bar, registers a receiver for a fixed action string and then asks for the map
 * asynchronously. The map only exists after onMapReady, which applies the saved settings and calls
 * showData(false). onResume and each matching broadcast call showData(true). showData places or
 * moves a single reused marker; with several rows it hands off to addLine, which also draws red
 * segments between consecutive rows. getMarker picks the marker image from the row's state and
 * icon type, and also refreshes the distance labels and the title bar image.
 */
package io.syletia.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import io.syletia.R;
import io.syletia.adapter.CustomInfoWindowAdapter;
import io.syletia.db.MySQLiteHelper;
import io.syletia.model.Truck;
import io.syletia.utility.Constant;
import io.syletia.utility.utils;

import java.util.ArrayList;
import java.util.Locale;

public class DeviceMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Subtracted from the row's orientation before it becomes the marker rotation; for example, an
     * orientation of "180" gives a rotation of 90 and "90" gives 0.
     */
    private final int orientationDeviation = 90;
    /**
     * Hidden in onCreate; the lay_trucker block is shown in the title bar instead.
     */
    private RelativeLayout lay_back;
    RelativeLayout lay_trucker;
    /**
     * Title bar image that getMarker sets to the same drawable it returns for the marker, so the
     * header and the map icon stay in step.
     */
    ImageView lay_trucker_img;
    private final String LOG_NAME = DeviceMapActivity.class.getSimpleName();
    private MySQLiteHelper mySQLiteHelper;
    private GoogleMap myMap;
    /**
     * The only marker this screen adds. It is created on the first draw and then moved, rotated
     * and re-iconed on later refreshes instead of being added again.
     */
    private Marker marker;
    /**
     * Replaced by showData on every refresh; addLine reads the rows from this field rather than
     * querying again.
     */
    private ArrayList<Truck> list = new ArrayList<>();
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it only calls showData
     * while the activity exists.
     */
    BroadcastReceiver broadcast = new Broadcast();
    /**
     * True until the first showData pass that has a map, so only that pass zooms to level 17;
     * later passes pan and keep the user's zoom.
     */
    private boolean isFirst = true;

    /**
     * Stays null until showData(false) runs from onMapReady. showData(true) replaces it only when
     * it is already set and the marker's window is open.
     */
    private CustomInfoWindowAdapter infoWindowAdapter;
    TextView net_km, text_net;
    private SupportMapFragment fm;
    Switch trafficate, satelliter;
    /**
     * Holds both map settings under Constant.setting_map_type and Constant.setting_map_traffic;
     * onCreate and onMapReady read them, and the switch listeners write them through editor.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_map);
        utils.activity_array.add(this);
        mySQLiteHelper = new MySQLiteHelper(this);
        // The file name is the app_name string, so every screen using that name shares these settings.
        preferences = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        editor = preferences.edit();

        trafficate = (Switch) findViewById(R.id.trafficate);
        satelliter = (Switch) findViewById(R.id.satelliter);
        // myMap is still null here because it is only assigned in onMapReady, so the map calls in
        // this block are skipped and only the switch state is restored. setChecked runs before the
        // listener is attached, so restoring the switch does not write the preference back.
        if (preferences.getString(Constant.setting_map_type, "").equals("satellite")) {
            satelliter.setChecked(true);
            if (myMap != null) {
                myMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        } else {
            satelliter.setChecked(false);
            if (myMap != null) {
                myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
        // Sets the JVM default locale and the base context's configuration to "hi". This runs
        // after setContentView, so it only affects resources resolved after this point.
        final Locale locale = new Locale("hi");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources()
                .updateConfiguration(config, getBaseContext()
                        .getResources().getDisplayMetrics());
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.theLayout);
        ImageView showornot = (ImageView) findViewById(R.id.showornot);
        // Toggles the panel between VISIBLE and GONE. GONE also removes its space from the layout,
        // so the map area can use it.
        showornot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linearLayout.getVisibility() == View.VISIBLE) {
                    linearLayout.setVisibility(View.GONE);
                } else {
                    linearLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        satelliter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // These strings must match the checks in onCreate and onMapReady. Only
                    // "satellite" selects satellite; any other stored value, or none, gives the
                    // normal map.
                    editor.putString(Constant.setting_map_type, "satellite");
                    if (myMap != null) {
                        myMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }
                } else {
                    editor.putString(Constant.setting_map_type, "normal");
                    if (myMap != null) {
                        myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                }
                // commit writes synchronously, so the choice is stored before the next onCreate or
                // onMapReady reads it.
                editor.commit();
            }
        });
        // Same pattern as the map type: only the exact string "traffic" enables the layer, and the
        // listener is attached after setChecked so restoring does not rewrite the value.
        if (preferences.getString(Constant.setting_map_traffic, "").equals("traffic")) {
            trafficate.setChecked(true);
            if (myMap != null) {
                myMap.setTrafficEnabled(true);
            }
        } else {
            trafficate.setChecked(false);
            if (myMap != null) {
                myMap.setTrafficEnabled(false);
            }
        }
        trafficate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putString(Constant.setting_map_traffic, "traffic");
                    if (myMap != null) {
                        myMap.setTrafficEnabled(true);
                    }
                } else {
                    // "notraffic" differs from "traffic", so onMapReady reads it as disabled, the
                    // same as a missing key.
                    editor.putString(Constant.setting_map_traffic, "notraffic");
                    if (myMap != null) {
                        myMap.setTrafficEnabled(false);
                    }
                }
                editor.commit();
            }
        });
        // The custom header, including lay_trucker_img, is bound only when the theme provides an
        // action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflator = LayoutInflater.from(this);
            View v = inflator.inflate(R.layout.top_titlebar_layout, null);
            actionBar.setCustomView(v);
            actionBar.setDisplayShowTitleEnabled(false);
            // The inflated view's parent is treated as the Toolbar hosting it. Zeroing its content
            // insets removes the default start and end gaps, so the custom view spans the full
            // width.
            Toolbar parent = (Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            lay_back = (RelativeLayout) v.findViewById(R.id.lay_back);
            lay_back.setVisibility(View.GONE);

            lay_trucker = (RelativeLayout) v.findViewById(R.id.lay_trucker);
            lay_trucker.setVisibility(View.VISIBLE);

            lay_trucker_img = (ImageView) v.findViewById(R.id.lay_trucker_img);

            // Takes the last row as the current vehicle. With none cached yet (the detail's fetch
            // failed), the title stays empty.
            ArrayList<Truck> dataArrayList = mySQLiteHelper.getDatabaseDataForOne();
            if (dataArrayList.size() > 0) {
                Truck truck = dataArrayList.get(dataArrayList.size() - 1);

                TextView headerTitle = (TextView) v.findViewById(R.id.text_title);
                headerTitle.setText(truck.getName());
            }

            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        // text_net shows today's distance and net_km the total. Both are filled by getMarker each
        // time a marker icon is chosen.
        text_net = (TextView) findViewById(R.id.today_Km);
        net_km = (TextView) findViewById(R.id.net_Km);
        LinearLayout checkHistory = (LinearLayout) findViewById(R.id.check_History);
        checkHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replay reads the device from its cached row, so it opens only once there is one.
                if (mySQLiteHelper.getDatabaseDataForOne().size() > 0) {
                    Intent intent = new Intent(DeviceMapActivity.this, ReplayActivity.class);
                    startActivity(intent);
                }
            }
        });
        // The receiver below checks for the same action string again. Broadcasts that arrive
        // before the map is ready reach showData, which does nothing while myMap is null.
        IntentFilter intentFilter = new IntentFilter("io.inditrack.activities.DeviceMapActivity");
        registerReceiver(broadcast, intentFilter);
        // Runs last so the preferences, views and receiver are all set up before onMapReady can
        // fire.
        initMap();
    }

    /**
     * getMapAsync later calls onMapReady on this activity. If the R.id.map fragment is not found,
     * the NullPointerException is caught and logged, no map is requested, and every showData call
     * stays a no-op.
     */
    private void initMap() {
        try {
            fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            fm.getMapAsync(this);
        } catch (NullPointerException e) {
            Log.d(LOG_NAME, e.getMessage());
        }
    }

    /**
     * Refreshes the map from the database. notify is false only on the first call from onMapReady,
     * which installs the info window adapter. It is true for onResume and broadcasts, which
     * rebuild the adapter only when the marker's window is currently open, so a closed window is
     * not popped open.
     */
    private void showData(boolean notify) {
        try {
            if (myMap != null) {
                // A single row means a current position only. Zero or several rows go to addLine.
                // With zero rows addLine draws nothing, and the get(size - 1) further down throws
                // into the catch, so the adapter is left unchanged.
                list = mySQLiteHelper.getDatabaseDataForOne();
                if (list.size() == 1) {
                    // Coordinates are stored as strings. A value that does not parse throws
                    // NumberFormatException, which the catch at the end logs, and this refresh
                    // stops there.
                    LatLng latLng = new LatLng(Double.valueOf(list.get(0).getLat()), Double.valueOf(list.get(0).getLng()));
                    if (isFirst) {
                        // Level 17 is used only on the first draw. newLatLng later re-centres on
                        // the vehicle but keeps whatever zoom the user chose.
                        myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                    } else {
                        myMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                    }
                    // For example, an orientation of "270" gives a rotation of 180.
                    Float angle = Float.valueOf(list.get(0).getOrientation()) - orientationDeviation;
                    // The icon is rebuilt on each refresh, not just on creation, because the
                    // state-based drawable from getMarker can change between updates.
                    if (marker == null) {
                        // The 0.5/0.5 anchor centres the icon on the position, so the rotation
                        // turns the icon about its middle. The bitmap is scaled to the _28sdp by
                        // _32sdp dimensions.
                        marker = myMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .anchor(0.5f, 0.5f)
                                .draggable(true)
                                .rotation(angle)
                                .icon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(
                                        BitmapFactory.decodeResource(getResources(), getMarker(list.get(0))),
                                        (int) getResources().getDimension(R.dimen._28sdp),
                                        (int) getResources().getDimension(R.dimen._32sdp)))));
                    } else {
                        marker.setPosition(latLng);
                        marker.setRotation(angle);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(
                                BitmapFactory.decodeResource(getResources(), getMarker(list.get(0))),
                                (int) getResources().getDimension(R.dimen._28sdp),
                                (int) getResources().getDimension(R.dimen._32sdp))));
                    }
                } else {
                    addLine();
                }
                // Cleared after the first pass with a map, whichever branch drew it.
                isFirst = false;
                // Set again on every refresh. Returning false keeps the map's default marker
                // behaviour: it centres on the marker and opens its info window.
                myMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        marker.showInfoWindow();
                        return false;
                    }
                });
                // The last row here is the same row the marker was drawn from in either branch.
                // With one row it is index 0; otherwise it is the last index, as in addLine.
                ArrayList<Truck> dataArrayList = mySQLiteHelper.getDatabaseDataForOne();
                Truck truck = dataArrayList.get(dataArrayList.size() - 1);
                if (notify) {
                    if (infoWindowAdapter != null) {
                        // Hiding and reshowing forces the window to render again from the new
                        // adapter, since a window that is already open does not redraw by itself.
                        if (marker != null && marker.isInfoWindowShown()) {
                            marker.hideInfoWindow();
                            infoWindowAdapter = new CustomInfoWindowAdapter(this, truck);
                            myMap.setInfoWindowAdapter(infoWindowAdapter);
                            marker.showInfoWindow();
                        }
                    }
                } else {
                    // First call from onMapReady: installs the adapter for the current row without
                    // opening the window.
                    infoWindowAdapter = new CustomInfoWindowAdapter(this, truck);
                    myMap.setInfoWindowAdapter(infoWindowAdapter);
                }

            }
        } catch (Exception e) {
            Log.d(LOG_NAME, e.getMessage());
        }
    }

    /**
     * Walks the rows in order. Each row except the last adds one red segment, 5 pixels wide, to
     * the next row. The last row gets the marker and camera move, like the single-row case. For
     * example, three rows give segments 0–1 and 1–2 and a marker at row 2.
     */
    private void addLine() {
        for (int i = 0; i < list.size(); i++) {
            if (i == list.size() - 1) {
                LatLng latLng = new LatLng(Double.valueOf(list.get(i).getLat()), Double.valueOf(list.get(i).getLng()));
                Float angle = Float.valueOf(list.get(i).getOrientation()) - orientationDeviation;//90 for correct angle
                if (isFirst) {
                    myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                } else {
                    myMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                }
                if (marker == null) {
                    marker = myMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .anchor(0.5f, 0.5f)
                            .draggable(true)
                            .rotation(angle)
                            .icon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(
                                    BitmapFactory.decodeResource(getResources(), getMarker(list.get(i))),
                                    (int) getResources().getDimension(R.dimen._28sdp),
                                    (int) getResources().getDimension(R.dimen._32sdp)))));
                } else {
                    marker.setPosition(latLng);
                    marker.setRotation(angle);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(
                            BitmapFactory.decodeResource(getResources(), getMarker(list.get(i))),
                            (int) getResources().getDimension(R.dimen._28sdp),
                            (int) getResources().getDimension(R.dimen._32sdp))));
                }
            } else {
                // Reading i + 1 is within range because this branch never runs for the last index.
                LatLng latLng1 = new LatLng(Double.valueOf(list.get(i).getLat()), Double.valueOf(list.get(i).getLng()));
                LatLng latLng2 = new LatLng(Double.valueOf(list.get(i + 1).getLat()), Double.valueOf(list.get(i + 1).getLng()));
                PolylineOptions options = new PolylineOptions().add(latLng1, latLng2).width(5).color(getResources().getColor(R.color.app_red));
                myMap.addPolyline(options);
            }
        }
    }

    /**
     * Returns the drawable resource for the row's state and icon type. It also updates the two
     * distance labels and lay_trucker_img as side effects. Every branch below assigns a drawable,
     * so the result is never 0.
     */
    private int getMarker(Truck truck) {
        int drawable = 0;
        // Double.MIN_VALUE is the smallest positive double, so this test passes only for a
        // strictly positive mileage. Zero or a negative value shows "-" in both labels.
        if (Double.valueOf(truck.getMileage()) > Double.MIN_VALUE) {
            // The value is divided by 1000 before formatting. For example, a mileage of 152300
            // becomes 152.3 and is then formatted by utils.decimalFormat.
            double d_km = Double.valueOf(truck.getMileage()) / 1000;
            String km = utils.decimalFormat.format(d_km);
            net_km.setText(km);
            if (Double.valueOf(truck.getMileage_yesterday()) > Double.MIN_VALUE) {
                // For example, a mileage of 152300 and a yesterday mileage of 150000 give 2300,
                // shown as 2.3. A zero or negative difference leaves today's label unchanged
                // rather than resetting it to "-".
                double today_net = (Double.valueOf(truck.getMileage()) - Double.valueOf(truck.getMileage_yesterday()));
                if (today_net > 0.00d) {
                    String Today_km = utils.decimalFormat.format(today_net / 1000);
                    text_net.setText(Today_km);
                }
            } else {
                this.text_net.setText("-");
            }
        } else {
            text_net.setText("-");
            net_km.setText("-");
        }
        // States and icon names are compared ignoring case. In each state, an unknown icon name
        // falls back to the truck drawable of that state's colour. A null or empty state goes to
        // the final else branch.
        if (!TextUtils.isEmpty(truck.getState())) {
            if (truck.getState().equalsIgnoreCase("moving")) {
                if (truck.getIcon().equalsIgnoreCase("truck")) {
                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.green_marker_truck));
                    drawable = R.drawable.green_marker_truck;
                } else {
                    if (truck.getIcon().equalsIgnoreCase("car")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_car_moving));
                        drawable = R.drawable.ic_car_moving;
                    } else if (truck.getIcon().equalsIgnoreCase("mobile")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_moving));
                        drawable = R.drawable.ic_mobile_moving;
                    } else if (truck.getIcon().equalsIgnoreCase("bus")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_moving));
                        drawable = R.drawable.ic_bus_moving;
                    } else if (truck.getIcon().equalsIgnoreCase("2-wheeler")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_moving));
                        drawable = R.drawable.ic_2_wheeler_moving;
                    } else {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.green_marker_truck));
                        drawable = R.drawable.green_marker_truck;
                    }

                }
            } else if (truck.getState().equalsIgnoreCase("overspeed")) {
                if (truck.getIcon().equalsIgnoreCase("truck")) {
                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.blue_marker_truck));
                    drawable = R.drawable.blue_marker_truck;
                } else {
                    if (truck.getIcon().equalsIgnoreCase("car")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_car_overspeed));
                        drawable = R.drawable.ic_car_overspeed;
                    } else if (truck.getIcon().equalsIgnoreCase("mobile")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_over_speed));
                        drawable = R.drawable.ic_mobile_over_speed;
                    } else if (truck.getIcon().equalsIgnoreCase("bus")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_overspeed));
                        drawable = R.drawable.ic_bus_overspeed;
                    } else if (truck.getIcon().equalsIgnoreCase("2-wheeler")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_overspeed));
                        drawable = R.drawable.ic_2_wheeler_overspeed;
                    } else {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.blue_marker_truck));
                        drawable = R.drawable.blue_marker_truck;
                    }

                }
            } else if (truck.getState().equalsIgnoreCase("idle")) {
                if (truck.getIcon().equalsIgnoreCase("truck")) {
                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.yellow_marker_truck));
                    drawable = R.drawable.yellow_marker_truck;
                } else {
                    if (truck.getIcon().equalsIgnoreCase("car")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_car_idle));
                        drawable = R.drawable.ic_car_idle;
                    } else if (truck.getIcon().equalsIgnoreCase("mobile")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_idle));
                        drawable = R.drawable.ic_mobile_idle;
                    } else if (truck.getIcon().equalsIgnoreCase("bus")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_idle));
                        drawable = R.drawable.ic_bus_idle;
                    } else if (truck.getIcon().equalsIgnoreCase("2-wheeler")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_idle));
                        drawable = R.drawable.ic_2_wheeler_idle;
                    } else {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.yellow_marker_truck));
                        drawable = R.drawable.yellow_marker_truck;
                    }

                }
            } else if (truck.getState().equalsIgnoreCase("stopped")) {
                // For a stopped row, the ps flag picks between the stopped drawables (ps equal to
                // "true") and the same no-ps drawables that unknown states use.
                if (truck.getPs().equalsIgnoreCase("true")) {
                    if (truck.getIcon().equalsIgnoreCase("truck")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.red_marker_truck));
                        drawable = R.drawable.red_marker_truck;
                    } else {
                        if (truck.getIcon().equalsIgnoreCase("car")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_car_stopped));
                            drawable = R.drawable.ic_car_stopped;
                        } else if (truck.getIcon().equalsIgnoreCase("mobile")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_stopped));
                            drawable = R.drawable.ic_mobile_stopped;
                        } else if (truck.getIcon().equalsIgnoreCase("bus")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_stopped));
                            drawable = R.drawable.ic_bus_stopped;
                        } else if (truck.getIcon().equalsIgnoreCase("2-wheeler")) {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_stopped));
                            drawable = R.drawable.ic_2_wheeler_stopped;
                        } else {
                            lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.red_marker_truck));
                            drawable = R.drawable.red_marker_truck;
                        }

                    }
                } else {
                    if (truck.getIcon().equalsIgnoreCase("truck")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.black_marker_truck));
                        drawable = R.drawable.black_marker_truck;
                    } else if (truck.getIcon().equalsIgnoreCase("car")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_gps));
                        drawable = R.drawable.ic_no_gps;
                    } else if (truck.getIcon().equalsIgnoreCase("mobile")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_no_ps));
                        drawable = R.drawable.ic_mobile_no_ps;
                    } else if (truck.getIcon().equalsIgnoreCase("bus")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_no_ps));
                        drawable = R.drawable.ic_bus_no_ps;
                    } else if (truck.getIcon().equalsIgnoreCase("2-wheeler")) {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_whleer_no_ps));
                        drawable = R.drawable.ic_2_whleer_no_ps;
                    } else {
                        lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.black_marker_truck));
                        drawable = R.drawable.black_marker_truck;
                    }

                }
            } else {
                // any other state is shown like a stopped vehicle without power supply
                if (truck.getIcon().equalsIgnoreCase("truck")) {
                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.black_marker_truck));
                    drawable = R.drawable.black_marker_truck;
                } else if (truck.getIcon().equalsIgnoreCase("car")) {
                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_gps));
                    drawable = R.drawable.ic_no_gps;
                } else if (truck.getIcon().equalsIgnoreCase("mobile")) {
                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_no_ps));
                    drawable = R.drawable.ic_mobile_no_ps;
                } else if (truck.getIcon().equalsIgnoreCase("bus")) {
                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_no_ps));
                    drawable = R.drawable.ic_bus_no_ps;
                } else if (truck.getIcon().equalsIgnoreCase("2-wheeler")) {
                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_whleer_no_ps));
                    drawable = R.drawable.ic_2_whleer_no_ps;
                } else {
                    lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.black_marker_truck));
                    drawable = R.drawable.black_marker_truck;
                }
            }
        } else {
            if (truck.getIcon().equalsIgnoreCase("truck")) {
                drawable = R.drawable.black_marker_truck;
            } else if (truck.getIcon().equalsIgnoreCase("car")) {
                drawable = R.drawable.ic_no_gps;
            } else if (truck.getIcon().equalsIgnoreCase("mobile")) {
                drawable = R.drawable.ic_mobile_no_ps;
            } else if (truck.getIcon().equalsIgnoreCase("bus")) {
                drawable = R.drawable.ic_bus_no_ps;
            } else if (truck.getIcon().equalsIgnoreCase("2-wheeler")) {
                drawable = R.drawable.ic_2_whleer_no_ps;
            } else {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.black_marker_truck));
                drawable = R.drawable.black_marker_truck;
            }
            lay_trucker_img.setImageDrawable(getResources().getDrawable(drawable));
        }
        return drawable;
    }

    /**
     * On the first resume the map is usually not ready yet, so this does nothing and onMapReady
     * does the first draw. On later resumes it redraws from the database without opening the info
     * window.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showData(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        utils.activity_array.remove(this);
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(broadcast);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Once assigned, showData and the switch listeners start acting on the map.
        myMap = googleMap;
        // Re-applies the saved map type and traffic setting, since the switch handling in onCreate
        // ran before the map existed.
        if (preferences.getString(Constant.setting_map_type, "").equals("satellite")) {
            myMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        myMap.setTrafficEnabled(preferences.getString(Constant.setting_map_traffic, "").equals("traffic"));
        // Zoom buttons and gestures are turned on here because the map object did not exist when
        // the switches were set up.
        myMap.getUiSettings().setZoomControlsEnabled(true);
        myMap.getUiSettings().setScrollGesturesEnabled(true);
        myMap.getUiSettings().setZoomGesturesEnabled(true);
        myMap.getUiSettings().setAllGesturesEnabled(true);
        // Coming after all gestures are enabled, this keeps rotation off, so north stays up as the
        // marker rotation expects.
        myMap.getUiSettings().setRotateGesturesEnabled(false);
        if (myMap == null) {
            Toast.makeText(this, "Sorry! unable to  maps", Toast.LENGTH_SHORT).show();
        }
        // The first real draw: it positions the camera at zoom 17 and installs the info window
        // adapter.
        showData(false);
    }

    /**
     * A non-static inner class, so it can call showData on this activity. Its onReceive runs on
     * the main thread, where the map calls in showData are made.
     */
    class Broadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action it was registered for triggers a refresh; any other action is
            // ignored.
            if (intent.getAction().equals("io.inditrack.activities.DeviceMapActivity")) {
                showData(true);
            }
        }
    }

}
