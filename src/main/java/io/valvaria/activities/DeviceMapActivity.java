/*
 * Shows one tracked device on a Google map, reading its rows from the local SQLite cache through
 * MySQLiteHelper.getDatabaseDataForOne. onCreate binds the switches, title bar and receiver, then
 * asks for the map. onMapReady stores the map, applies the saved map type and traffic settings and
 * draws once with showData(false); onResume and a broadcast carrying the activity's action string
 * redraw with showData(true). showData places one reused marker, or through addLine a red route
 * ending at that marker, and getMarker picks the marker drawable from the row's state and icon
 * while also filling the distance texts and the title-bar image. The satellite and traffic choices
 * persist in SharedPreferences between visits.
 */
package io.valvaria.activities;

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
import io.valvaria.adapter.CustomInfoWindowAdapter;
import io.valvaria.db.MySQLiteHelper;
import io.valvaria.model.Truck;
import io.syletia.utility.Constant;
import io.syletia.utility.utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements OnMapReadyCallback so initMap can pass the activity itself to getMapAsync; the
 * drawing methods depend on myMap having been set by onMapReady.
 */
public class DeviceMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Subtracted from each row's orientation before it becomes the marker rotation, so an
     * orientation of 180 gives a rotation of 90 degrees.
     */
    private final int orientationDeviation = 90;
    private final String LOG_NAME = DeviceMapActivity.class.getSimpleName();

    /**
     * Rows loaded by the latest showData call; addLine reads this field, so showData must fill it
     * before calling addLine.
     */
    private ArrayList<Truck> list = new ArrayList<>();
    private SharedPreferences preferences;
    /**
     * Null until onMapReady runs; showData does nothing while it is null.
     */
    private GoogleMap myMap;
    /**
     * The single marker for the device, created on the first draw and afterwards moved, rotated
     * and given a new icon rather than replaced.
     */
    private Marker marker;
    /**
     * True until the first draw, which zooms to level 17; later draws only pan, so a zoom the user
     * chose is kept.
     */
    private boolean isFirst = true;
    private SupportMapFragment fm;
    private RelativeLayout lay_back;

    TextView text_net, net_km;
    private MySQLiteHelper mySQLiteHelper;
    Switch trafficate, satelliter;
    /**
     * Shared by both switch listeners; each change is committed at once with commit().
     */
    private SharedPreferences.Editor editor;

    RelativeLayout lay_trucker;
    ImageView lay_trucker_img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_map);

        // Added to a shared activity list for the activity's lifetime and removed again in
        // onDestroy.
        utils.activity_array.add(this);

        mySQLiteHelper = new MySQLiteHelper(this);
        preferences = getSharedPreferences(getResources().getString(R.string.advancetracking_co), MODE_PRIVATE);
        editor = preferences.edit();

        trafficate = (Switch) this.findViewById(R.id.trafficate);
        satelliter = (Switch) this.findViewById(R.id.satelliter);

        // The checked state is restored before the listeners below are attached, so restoring it
        // writes nothing back to preferences. The map is not ready yet at this point, and
        // onMapReady applies the same setting to it.
        if ((preferences.getString(Constant.setting_map_type, "")).equals("satellite")) {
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
        // Sets the process default locale and this context's resource configuration to the "hi"
        // locale, so resources resolved after this point use it.
        Locale locale = new Locale("hi");
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.theLayout);

        ImageView showornot = (ImageView)findViewById(R.id.showornot);
        // Toggles the theLayout panel between VISIBLE and GONE on each tap.
        showornot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(linearLayout.getVisibility()==View.VISIBLE){
                    linearLayout.setVisibility(View.GONE);
                }else{
                    linearLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        satelliter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Any stored value other than "satellite" is read back as the normal map type,
                    // both here on the next visit and in onMapReady.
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
                editor.commit();
            }
        });


        // Same restore-before-listener order as the map type switch, so restoring the traffic
        // state does not trigger a preference write.
        if ((preferences.getString(Constant.setting_map_traffic, "")).equals("traffic")) {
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
                    editor.putString(Constant.setting_map_traffic, "notraffic");
                    if (myMap != null) {
                        myMap.setTrafficEnabled(false);
                    }
                }
                editor.commit();
            }
        });

        // Replaces the action bar title with the custom title bar layout; the block is skipped
        // when the activity has no support action bar.
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater mInflater = LayoutInflater.from(this);
            View mCustomView = mInflater.inflate(R.layout.top_titlebar_layout, null);
            mActionBar.setCustomView(mCustomView);
            mActionBar.setDisplayShowTitleEnabled(false);
            // The custom view's parent is the support Toolbar; zeroing its insets lets the custom
            // view span the full bar width.
            Toolbar parent = (Toolbar) mCustomView.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            lay_back = (RelativeLayout) mCustomView.findViewById(R.id.lay_back);
            // The back area is hidden on this screen, while the truck icon area is shown and later
            // updated by getMarker.
            lay_back.setVisibility(View.GONE);

            lay_trucker = (RelativeLayout) mCustomView.findViewById(R.id.lay_trucker);
            lay_trucker.setVisibility(View.VISIBLE);
            // getMarker sets this image for most state and icon combinations on each draw.
            lay_trucker_img = (ImageView) mCustomView.findViewById(R.id.lay_trucker_img);

            // The title uses the last row returned; with no row cached yet the title stays empty.
            if (mySQLiteHelper.getDatabaseDataForOne().size() > 0) {
                // Uses the last row of the list, the same row showData later passes to the info
                // window adapter.
                Truck truck = mySQLiteHelper.getDatabaseDataForOne().get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);

                TextView title = (TextView) mCustomView.findViewById(R.id.text_title);
                title.setText(truck.getName());
            }

            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceMapActivity.this.finish();
                }
            });
        }

        // today_Km shows the distance since yesterday's reading and net_Km the total; getMarker
        // fills both.
        text_net = (TextView) findViewById(R.id.today_Km);
        net_km = (TextView) findViewById(R.id.net_Km);

        LinearLayout check_History = (LinearLayout) findViewById(R.id.check_History);
        check_History.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replay reads the device from its cached row, so it opens only once there is one.
                if (mySQLiteHelper.getDatabaseDataForOne().size() > 0) {
                    Intent mIntent = new Intent(DeviceMapActivity.this, ReplayActivity.class);
                    startActivity(mIntent);
                }
            }
        });

        // Action string must match the check in Broadcast.onReceive; the receiver stays registered
        // until onDestroy.
        IntentFilter intentFilter = new IntentFilter("io.inditrack.activities.DeviceMapActivity");
        registerReceiver(broadcast, intentFilter);

        // initMap runs after all views are bound; the map callback later writes to text_net,
        // net_km and lay_trucker_img through getMarker.
        initMap();
    }

    /**
     * Looks up the map fragment by id and registers this activity for the asynchronous onMapReady
     * callback.
     */
    private void initMap() {
        try {
            fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            fm.getMapAsync(this);
        } catch (NullPointerException npe) {
            Log.d(LOG_NAME, npe.getMessage());
        }
    }

    /**
     * notify selects how the info window adapter is handled: false installs a new one, true
     * refreshes only a window already shown.
     */
    private void showData(boolean notify) {
        try {
            if (myMap != null) {
                // Reloaded on every call so the marker follows the newest cached rows.
                list = mySQLiteHelper.getDatabaseDataForOne();
                // we haven't moved the device, we only have it's last location
                if (list.size() == 1) {
                    // Lat, lng and orientation are stored as strings; a value that does not parse
                    // throws NumberFormatException, which the catch at the end logs, and the draw
                    // stops there.
                    final LatLng latLng = new LatLng(Double.valueOf(list.get(0).getLat()), Double.valueOf(list.get(0).getLng()));
                    final float rotation = Float.valueOf(list.get(0).getOrientation()) - orientationDeviation;

                    // if it is first time, calc zoom level, otherwise use the current one
                    if (isFirst) {
                        myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                    } else myMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));

                    if (marker == null) {
                        // Anchoring at the centre (.5, .5) makes the rotation turn the arrow about
                        // the position itself rather than about its bottom edge.
                        marker = myMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .anchor(.5f, .5f)
                                .draggable(true)
                                .rotation(rotation)
                                .icon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(list.get(0))), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._32sdp)))));
                    } else {
                        // Each refresh decodes and resizes a new bitmap, and the getMarker call
                        // inside also refreshes the distance texts.
                        marker.setPosition(latLng);
                        marker.setRotation(rotation);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(list.get(0))), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._32sdp))));
                    }
                    // more than one locations
                } else {
                    // Two or more rows go through addLine; an empty result also lands here, where
                    // addLine draws nothing and the last-row lookup below then throws into the
                    // catch, leaving the adapter as it was.
                    addLine();
                }
                // Cleared after either path, so every later refresh only pans the camera.
                isFirst = false;

                // Set again on each call, replacing the earlier listener; returning false keeps
                // the map's default click handling as well.
                myMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(final Marker marker) {
                        marker.showInfoWindow();
                        return false;
                    }
                });

                //Set custom info window adapter
                Truck truck = mySQLiteHelper.getDatabaseDataForOne().get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);
                // notify is false only on the first draw from onMapReady, which always installs an
                // adapter. onResume and the broadcast pass true and only refresh a window that is
                // already open.
                if (notify) {
                    // Hiding and showing again makes the map ask the new adapter for the window
                    // content, so an open window shows the newest row; a closed window stays
                    // closed.
                    if (infoWindowAdapter != null && marker != null && marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                        infoWindowAdapter = new CustomInfoWindowAdapter(this, truck);
                        myMap.setInfoWindowAdapter(infoWindowAdapter);
                        marker.showInfoWindow();
                    }
                } else {
                    // The first draw always installs an adapter built from the last row, before
                    // any marker is clicked.
                    infoWindowAdapter = new CustomInfoWindowAdapter(this, truck);
                    myMap.setInfoWindowAdapter(infoWindowAdapter);
                }
            }
        } catch (Exception e) {
            // Any failure while reading rows or drawing is only logged, so the screen keeps
            // whatever was drawn before the failure.
            Log.d(LOG_NAME, e.getMessage());
        }
    }

    /**
     * Draws the route through the loaded list and places the marker on its last point
     */
    private void addLine() {
        // For four rows the loop adds segments 0–1, 1–2 and 2–3 as separate 5-pixel red polylines
        // and, at index 3, places or moves the marker. Each call adds a fresh set of segments to
        // the map.
        for (int i = 0; i < list.size(); i++) {
            // Only the last row gets the marker and the camera move, so the view follows the
            // newest position.
            if (i == list.size() - 1) {
                final LatLng latLng = new LatLng(Double.valueOf(list.get(i).getLat()), Double.valueOf(list.get(i).getLng()));
                final float rotation = Float.valueOf(list.get(i).getOrientation()) - orientationDeviation;

                // if it is first time, calc zoom level, otherwise use the current one
                if (isFirst) {
                    myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                } else myMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));

                if (marker == null) {
                    marker = myMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .anchor(.5f, .5f)
                            .draggable(true)
                            .rotation(rotation)
                            .icon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(list.get(i))), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._32sdp)))));
                } else {
                    // Moving the existing marker keeps a single marker on the map however many
                    // refreshes arrive.
                    marker.setPosition(latLng);
                    marker.setRotation(rotation);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(list.get(i))), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._32sdp))));
                }

            } else {
                final LatLng start = new LatLng(Double.valueOf(list.get(i).getLat()), Double.valueOf(list.get(i).getLng()));
                // i + 1 stays in range because the last index always takes the branch above.
                final LatLng end = new LatLng(Double.valueOf(list.get(i + 1).getLat()), Double.valueOf(list.get(i + 1).getLng()));

                PolylineOptions rectOptions = new PolylineOptions()
                        .add(start, end)
                        .width(5)
                        .color(getResources().getColor(R.color.app_red));

                myMap.addPolyline(rectOptions);
            }
        }
    }

    /**
     * Get the drawable of "arrow", according to the data we have.
     * Also updates the distance texts and the title bar icon.
     */
    private int getMarker(Truck truck) {

        // Double.MIN_VALUE is the smallest positive double, so this tests for a mileage above
        // zero; zero or below shows "-" in both fields. For mileage 125000 and yesterday 120000,
        // net_km shows 125000 / 1000 = 125 and text_net shows 5000 / 1000 = 5, each through
        // utils.decimalFormat.
        if (Double.valueOf(truck.getMileage()) > Double.MIN_VALUE) {
            String totalDistance = utils.decimalFormat.format(Double.valueOf(truck.getMileage()) / 1000);
            net_km.setText(totalDistance);
            if (Double.valueOf(truck.getMileage_yesterday()) > Double.MIN_VALUE) {
                double todayDistance = Double.valueOf(truck.getMileage()) - Double.valueOf(truck.getMileage_yesterday());
                // A difference of zero or less leaves text_net showing whatever an earlier draw
                // put there.
                if (todayDistance > 0) {
                    String dailyDistance = utils.decimalFormat.format(todayDistance / 1000);
                    text_net.setText(dailyDistance);
                }
            } else {
                text_net.setText("-");
            }
        } else {
            text_net.setText("-");
            net_km.setText("-");
        }

        // Every branch below assigns its own drawable, so this starting value is never returned.
        int markerID = R.drawable.ic_mobile_moving;

        // State picks the group and icon the drawable within it, both compared ignoring case. A
        // row with no state gets the same drawables as a stopped row with ps "false", but here
        // only the fallback icon also updates the title-bar image.
        if (TextUtils.isEmpty(truck.getState())) {
            if (truck.getIcon().equalsIgnoreCase("truck"))
            {
                markerID = R.drawable.black_marker;
            } else if (truck.getIcon().equalsIgnoreCase("car"))
            {
                markerID = R.drawable.ic_mr_button_disconnected_light;
            } else if (truck.getIcon().equalsIgnoreCase("mobile"))
            {
                markerID = R.drawable.ic_mobile_idle;
            } else if (truck.getIcon().equalsIgnoreCase("bus"))
            {
                markerID = R.drawable.ic_bus_idle;
            } else if (truck.getIcon().equalsIgnoreCase("2-wheeler"))
            {
                markerID = R.drawable.ic_2_wheeler_overspeed;
            } else {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.black_marker));
                markerID = R.drawable.black_marker;
            }
            return markerID;
        } else if (truck.getState().equalsIgnoreCase("moving")) {
            if (truck.getIcon().equalsIgnoreCase("truck"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.green_marker));
                markerID = R.drawable.green_marker;
            } else if (truck.getIcon().equalsIgnoreCase("car"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_stopped));
                markerID = R.drawable.ic_bus_stopped;
            } else if (truck.getIcon().equalsIgnoreCase("mobile"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_stop_light));
                markerID = R.drawable.ic_media_stop_light;
            } else if (truck.getIcon().equalsIgnoreCase("bus"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_audiotrack_light));
                markerID = R.drawable.ic_audiotrack_light;
            } else if (truck.getIcon().equalsIgnoreCase("2-wheeler"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.gt2));
                markerID = R.drawable.gt2;
            } else {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.green_marker));
                markerID = R.drawable.green_marker;
            }
            return markerID;
        } else if (truck.getState().equalsIgnoreCase("overspeed")) {
            if (truck.getIcon().equalsIgnoreCase("truck"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.blue_marker));
                markerID = R.drawable.blue_marker;
            } else if (truck.getIcon().equalsIgnoreCase("car"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_car_idle));
                markerID = R.drawable.ic_car_idle;
            } else if (truck.getIcon().equalsIgnoreCase("mobile"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_moving));
                markerID = R.drawable.ic_mobile_moving;
            } else if (truck.getIcon().equalsIgnoreCase("bus"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_moving));
                markerID = R.drawable.ic_bus_moving;
            } else if (truck.getIcon().equalsIgnoreCase("2-wheeler"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_idle));
                markerID = R.drawable.ic_2_wheeler_idle;
            } else {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.blue_marker));
                markerID = R.drawable.blue_marker;
            }
            return markerID;
        } else if (truck.getState().equalsIgnoreCase("idle")) {
            if (truck.getIcon().equalsIgnoreCase("truck"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.yellow_marker));
                markerID = R.drawable.yellow_marker;
            } else if (truck.getIcon().equalsIgnoreCase("car"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_overspeed));
                markerID = R.drawable.ic_bus_overspeed;
            } else if (truck.getIcon().equalsIgnoreCase("mobile"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_stop_dark));
                markerID = R.drawable.ic_media_stop_dark;
            } else if (truck.getIcon().equalsIgnoreCase("bus"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_audiotrack_dark));
                markerID = R.drawable.ic_audiotrack_dark;
            } else if (truck.getIcon().equalsIgnoreCase("2-wheeler"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.green_marker_truck_old));
                markerID = R.drawable.green_marker_truck_old;
            } else {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.yellow_marker));
                markerID = R.drawable.yellow_marker;
            }
            return markerID;
        } else if (truck.getState().equalsIgnoreCase("stopped") && truck.getPs().equalsIgnoreCase("true")) {
            if (truck.getIcon().equalsIgnoreCase("truck"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.red_marker));
                markerID = R.drawable.red_marker;
            } else if (truck.getIcon().equalsIgnoreCase("car"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_car_moving));
                markerID = R.drawable.ic_car_moving;
            } else if (truck.getIcon().equalsIgnoreCase("mobile"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_no_ps));
                markerID = R.drawable.ic_mobile_no_ps;
            } else if (truck.getIcon().equalsIgnoreCase("bus"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_no_ps));
                markerID = R.drawable.ic_bus_no_ps;
            } else if (truck.getIcon().equalsIgnoreCase("2-wheeler"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_moving));
                markerID = R.drawable.ic_2_wheeler_moving;
            } else {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.red_marker));
                markerID = R.drawable.red_marker;
            }
            return markerID;
        } else if (truck.getState().equalsIgnoreCase("stopped") && truck.getPs().equalsIgnoreCase("false")) {
            if (truck.getIcon().equalsIgnoreCase("truck"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.black_marker));
                markerID = R.drawable.black_marker;
            } else if (truck.getIcon().equalsIgnoreCase("car"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mr_button_disconnected_light));
                markerID = R.drawable.ic_mr_button_disconnected_light;
            } else if (truck.getIcon().equalsIgnoreCase("mobile"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_idle));
                markerID = R.drawable.ic_mobile_idle;
            } else if (truck.getIcon().equalsIgnoreCase("bus"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_idle));
                markerID = R.drawable.ic_bus_idle;
            } else if (truck.getIcon().equalsIgnoreCase("2-wheeler"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_overspeed));
                markerID = R.drawable.ic_2_wheeler_overspeed;
            } else {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.black_marker));
                markerID = R.drawable.black_marker;
            }
            return markerID;
        } else {
            if (truck.getIcon().equalsIgnoreCase("truck"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.black_marker));
                markerID = R.drawable.black_marker;
            } else if (truck.getIcon().equalsIgnoreCase("car"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mr_button_disconnected_light));
                markerID = R.drawable.ic_mr_button_disconnected_light;
            } else if (truck.getIcon().equalsIgnoreCase("mobile"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_mobile_idle));
                markerID = R.drawable.ic_mobile_idle;
            } else if (truck.getIcon().equalsIgnoreCase("bus"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_idle));
                markerID = R.drawable.ic_bus_idle;
            } else if (truck.getIcon().equalsIgnoreCase("2-wheeler"))
            {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_2_wheeler_overspeed));
                markerID = R.drawable.ic_2_wheeler_overspeed;
            } else {
                lay_trucker_img.setImageDrawable(getResources().getDrawable(R.drawable.black_marker));
                markerID = R.drawable.black_marker;
            }
            return markerID;
        }
    }

    /**
     * Null until showData(false) first installs one; a refresh with an open window replaces it
     * with a new adapter holding the newest row.
     */
    private CustomInfoWindowAdapter infoWindowAdapter;

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the map is usually not ready and this draws nothing; after returning
        // to the screen it refreshes the marker and any open info window.
        showData(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        utils.activity_array.remove(this);
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(broadcast);
    }

    BroadcastReceiver broadcast = new Broadcast();

    /**
     * An inner class, so onReceive calls showData on this activity instance.
     */
    class Broadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Compares with the same string the filter was built from, so only that action
            // triggers a redraw.
            if (action.equals("io.inditrack.activities.DeviceMapActivity")) {
                showData(true);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // From here on showData can draw; calls made before this point drew nothing.
        myMap = googleMap;

        // The map exists only from this callback, so the saved type and traffic settings are
        // applied to it here.
        if ((preferences.getString(Constant.setting_map_type, "")).equals("satellite")) {
            myMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        myMap.setTrafficEnabled((preferences.getString(Constant.setting_map_traffic, "")).equals("traffic"));

        myMap.getUiSettings().setZoomControlsEnabled(true);
        myMap.getUiSettings().setScrollGesturesEnabled(true);
        myMap.getUiSettings().setZoomGesturesEnabled(true);
        // setAllGesturesEnabled(true) also turns rotation on, so rotation is disabled after it;
        // swapping these two lines would leave rotation enabled.
        myMap.getUiSettings().setAllGesturesEnabled(true);
        myMap.getUiSettings().setRotateGesturesEnabled(false);

        if (myMap == null) {
            Toast.makeText(this, "Sorry! unable to  maps", Toast.LENGTH_SHORT).show();
        }
        // Passing false makes this first draw install the info window adapter.
        showData(false);
    }
}
