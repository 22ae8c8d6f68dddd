/*
 * Shows every vehicle stored in the local SQLite database as a rotated marker, with an icon chosen
 * by its state, on a Google map, and keeps those markers in step with the database. onCreate asks
 * for the map asynchronously. Once onMapReady stores it, showData loads the rows, frames the
 * camera on the first successful load, and either moves a single marker in place or hands the list
 * to addMarker, which matches markers to vehicles by the name kept in each marker's tag. Later
 * refreshes come from onResume and from a broadcast receiver that lives from onCreate to
 * onDestroy. The info window adapter reads the same loaded list to fill in a tapped vehicle's
 * details.
 */
package io.valvaria.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.syletia.R;
import io.valvaria.db.MySQLiteHelper;
import io.valvaria.model.Truck;
import io.syletia.utility.Constant;
import io.syletia.utility.utils;

import java.util.ArrayList;

public class ShowAllMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    private MySQLiteHelper mySQLiteHelper;
    private RelativeLayout lay_back;
    private TextView text_title;
    /**
     * Subtracted from each vehicle's orientation to get the marker rotation; for example, an
     * orientation of 180 gives a rotation of 90 and an orientation of 90 gives 0.
     */
    private final int orientationDeviation = 90;
    /**
     * Rows from the latest database load, replaced on each refresh; getInfoContents looks up the
     * tapped marker's vehicle here, so it always reflects the last refresh.
     */
    private ArrayList<Truck> list = new ArrayList<Truck>();
    /**
     * Bounding box of all vehicle positions, filled only on the first multi-vehicle load to frame
     * the camera.
     */
    private Double min_lat = null;
    private Double min_lon = null;
    private Double max_lat = null;
    private Double max_lon = null;

    private SupportMapFragment fm;
    private GoogleMap myMap;
    /**
     * Stays true until a refresh gets through its branch without returning early, so the camera is
     * framed only once; if framing or marker creation fails, the next refresh tries again.
     */
    private boolean isFirst = true;
    /**
     * Markers on the map after the previous refresh; each refresh compares against it to decide
     * which markers to move, add or take off.
     */
    private ArrayList<Marker> oldListMarkers = new ArrayList<Marker>();
    /**
     * Scratch list for the markers of the current refresh, rebuilt on each addMarker call.
     */
    private ArrayList<Marker> newListMarkers = new ArrayList<Marker>();
    /**
     * marker holds the last marker added or moved, and the single-vehicle branch reuses it;
     * selectedMarker is the marker whose info window was last built, and is cleared whenever that
     * marker leaves the map.
     */
    private Marker marker,selectedMarker;
    private final String LOG_NAME = ShowAllMapActivity.class.getSimpleName();
    /**
     * Read in onMapReady to choose between satellite and normal map types.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_all_map);

        // Added to the shared utils.activity_array here and taken out again in onDestroy.
        utils.activity_array.add(this);
        mySQLiteHelper = new MySQLiteHelper(this);
        preferences = getSharedPreferences(getResources().getString(R.string.advancetracking_co), Context.MODE_PRIVATE);

        ActionBar actionBar = getSupportActionBar();
        if ( actionBar!=null ){
            actionBar.setDisplayShowCustomEnabled(true);
            View view = LayoutInflater.from(this).inflate(R.layout.top_titlebar_layout, null);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowTitleEnabled(false);
            Toolbar parent =(Toolbar) view.getParent();
            // The custom view's parent is the toolbar, and zeroing its insets lets the title bar
            // fill the full width.
            parent.setContentInsetsAbsolute(0, 0);
            lay_back = (RelativeLayout)view.findViewById(R.id.lay_back);
            text_title = (TextView)view.findViewById(R.id.text_title);
            text_title.setText("Map");
            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        // Each broadcast with this action triggers a refresh; the receiver is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter("io.inditrack.activities.ShowAllMapActivity");
        registerReceiver(broadcast, filter);
        initMap();
    }

    /**
     * If the map fragment is not found, the NullPointerException is only logged; the map then
     * never arrives and every showData call returns at once.
     */
    private void initMap() {
        try {
            fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            fm.getMapAsync(this);
        }catch (NullPointerException e) {
            Log.d(LOG_NAME,e.getMessage());
        }
    }

    /**
     * keepInfoWindow is true for refreshes while the screen is in use (onResume, broadcast) and
     * false for the first draw from onMapReady; it decides whether an open info window is rebuilt
     * or the adapter is simply installed.
     */
    private void showData(boolean keepInfoWindow){
        try {
            // onResume can run before onMapReady delivers the map, so a refresh without a map does
            // nothing.
            if (myMap == null)
                return;
            // Coordinates, orientation and times come back as strings and are parsed below; a
            // value that does not parse throws and is logged by the outer catch, which leaves the
            // markers as they were.
            list  = mySQLiteHelper.getDatabaseData();

            // A single vehicle is updated in place; addMarker() is not used for it
            if(list.size() == 1){
                final LatLng latlon = new LatLng(Double.valueOf(list.get(0).getLat()), Double.valueOf(list.get(0).getLng()));
                // A single vehicle is centred at zoom 13 on the first load only; later refreshes
                // leave the camera where the user put it.
                if (isFirst){
//                zoom level 13 by default
                    myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlon, 13));
                }
                float direction = (Float.valueOf(list.get(0).getOrientation()) - orientationDeviation);

                // No markers from a previous refresh, so this is the first draw: the marker is
                // created and tagged with the vehicle name for later matching.
                if (oldListMarkers.size() == 0){
                    marker = myMap.addMarker(new MarkerOptions()
                            .position(latlon)
                            .anchor(0.5f, 0.5f)
                            .draggable(true)
                            .rotation(direction)
                            .icon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(list.get(0))), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._32sdp)))));
                    marker.setTag(list.get(0).getName());
                }else{
                    // Coming from the multi-vehicle branch, marker is the last one addMarker
                    // touched; it is taken out of the old list so removeMarkers leaves it on the
                    // map to be reused or replaced below.
                    oldListMarkers.remove(marker);
                    // The markers of the other vehicles, gone from the list, leave the map.
                    removeMarkers(oldListMarkers);
                    oldListMarkers.clear();
                    // Same vehicle name as before, so the existing marker is moved, turned and
                    // given a fresh state icon instead of being recreated.
                    if (marker.getTag().equals(list.get(0).getName())){
                        marker.setPosition(latlon);
                        marker.setRotation(direction);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(list.get(0))), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._32sdp))));
                    }else{
                        // A different vehicle replaces the old one, so the selection is dropped
                        // before its marker is removed, which keeps the info window refresh from
                        // using a marker that has left the map.
                        if(selectedMarker!=null &&selectedMarker == marker){
                            selectedMarker = null;
                        }
                        marker.remove();
                        marker = myMap.addMarker(new MarkerOptions()
                                .position(latlon)
                                .anchor(0.5f, 0.5f)
                                .draggable(true)
                                .rotation(direction)
                                .icon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(list.get(0))), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._32sdp)))));
                        marker.setTag(list.get(0).getName());
                    }
                }
                // Becomes the only entry, so the next refresh, in either branch, can find it by
                // tag.
                oldListMarkers.add(marker);

            }else {
                // The smallest and largest latitude and longitude over all rows give two opposite
                // corners of the framing box. An empty list fails at list.get(0) here and is
                // logged by the outer catch.
                if (isFirst){
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    min_lat = Double.valueOf(list.get(0).getLat());
                    min_lon = Double.valueOf(list.get(0).getLng());
                    max_lat = Double.valueOf(list.get(0).getLat());
                    max_lon = Double.valueOf(list.get(0).getLng());

                    for (int i = 1; i < list.size(); i++) {
                        if (min_lon > Double.valueOf(list.get(i).getLng()))
                            min_lon = Double.valueOf(list.get(i).getLng());
                        if (min_lat > Double.valueOf(list.get(i).getLat()))
                            min_lat = Double.valueOf(list.get(i).getLat());
                        if (max_lon < Double.valueOf(list.get(i).getLng()))
                            max_lon = Double.valueOf(list.get(i).getLng());
                        if (max_lat < Double.valueOf(list.get(i).getLat()))
                            max_lat = Double.valueOf(list.get(i).getLat());
                    }
                    LatLng corner = new LatLng(min_lat, min_lon);
                    builder.include(corner);

                    corner = new LatLng(max_lat, max_lon);
                    builder.include(corner);

                    LatLngBounds bounds = builder.build();
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    int screenHeight = getResources().getDisplayMetrics().heightPixels;
                    // Padding is 20% of the screen width on every side; for a 1080 px wide screen
                    // that is 216 px.
                    int MAP_BOUND_PADDING = (int)(screenWidth*0.20);
                    try {
                        // Passing the screen size lets the bounds be applied without waiting for
                        // the map view's own size. If it throws, the refresh stops before any
                        // markers are drawn and isFirst stays true.
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, screenHeight, MAP_BOUND_PADDING);
                        myMap.animateCamera(cu);
                    } catch (Exception e) {
                        Log.d(LOG_NAME,e.getMessage());
                        return;
                    }
                }
                // A failure here also returns before isFirst is cleared and before the click
                // listener and adapter are installed.
                try{
                    addMarker();
                }catch(Exception e){
                    Log.d(LOG_NAME,e.getMessage());
                    return;
                }
            }
            try{
                isFirst = false;
                // Returning false keeps the map's default click handling, which moves the camera
                // to the marker and opens its info window, on top of the explicit showInfoWindow
                // call.
                myMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        marker.showInfoWindow();
                        return false;
                    }
                });

                if (keepInfoWindow){
                    // Showing the info window again makes the adapter build its contents from the
                    // newly loaded list, so an open window shows current data; closed windows are
                    // left alone.
                    if (infoWindowAdapter!=null && selectedMarker!=null && selectedMarker.isInfoWindowShown()){
                        selectedMarker.hideInfoWindow();
                        myMap.setInfoWindowAdapter(infoWindowAdapter);
                        selectedMarker.showInfoWindow();
                    }
                }else{
                    myMap.setInfoWindowAdapter(infoWindowAdapter);
                }
            }catch(Exception e){
                Log.d(LOG_NAME,e.getMessage());
            }
        }catch(Exception e){
            Log.d(LOG_NAME,e.getMessage());
        }
    }

    /**
     * Matches vehicles to markers by name. On the first call every vehicle gets a new marker.
     * Later calls move a marker whose tag equals a vehicle name, add one for each new name, and
     * take off the map those whose names are gone. Afterwards oldListMarkers holds exactly the
     * markers of this refresh, and marker is the one for the last row.
     */
    private void addMarker(){
        newListMarkers.clear();
        if (oldListMarkers.size() == 0){
            oldListMarkers.clear();
            for (int i = 0; i < list.size(); i++) {
                final LatLng latlon = new LatLng(Double.valueOf(list.get(i).getLat()), Double.valueOf(list.get(i).getLng()));
                float direction = (Float.valueOf(list.get(i).getOrientation()) - orientationDeviation);
                marker = myMap.addMarker(new MarkerOptions()
                        .position(latlon)
                        .anchor(0.5f, 0.5f)
                        .draggable(true)
                        .rotation(direction)
                        .icon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(list.get(i))), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._32sdp)))));
                marker.setTag(list.get(i).getName());
                oldListMarkers.add(marker);
                newListMarkers.add(marker);
            }
        }else{
            // Each vehicle scans the old markers for a matching tag, so the cost grows with the
            // product of the two list sizes; only the first match is updated.
            for (int i = 0; i < list.size(); i++) {
                boolean isUpdateData = false;
                final LatLng latlon = new LatLng(Double.valueOf(list.get(i).getLat()), Double.valueOf(list.get(i).getLng()));
                float direction = (Float.valueOf(list.get(i).getOrientation()) - orientationDeviation);

                for (int j = 0; j < oldListMarkers.size(); j++) {
                    if (oldListMarkers.get(j).getTag().equals(list.get(i).getName())){
                        isUpdateData = true;
                        marker = oldListMarkers.get(j);
                        marker.setPosition(latlon);
                        marker.setRotation(direction);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(list.get(i))), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._32sdp))));
                        break;
                    }
                }
                if (!isUpdateData){
                    marker = myMap.addMarker(new MarkerOptions()
                            .position(latlon)
                            .anchor(0.5f, 0.5f)
                            .draggable(true)
                            .rotation(direction)
                            .icon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(list.get(i))), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._32sdp)))));
                    marker.setTag(list.get(i).getName());
                }
                newListMarkers.add(marker);
            }
            // The old list is replaced rather than merged, so it reflects only the names in this
            // refresh; markers whose name is no longer listed leave the map.
            oldListMarkers.removeAll(newListMarkers);
            removeMarkers(oldListMarkers);
            oldListMarkers.clear();
            // Copied back one by one so the two lists stay separate objects, since newListMarkers
            // is cleared on the next call.
            for (int i = 0; i < newListMarkers.size(); i++) {
                oldListMarkers.add(newListMarkers.get(i));
            }
        }
    }

    /** Takes these markers off the map, and drops the selection if it is one of them. */
    private void removeMarkers(ArrayList<Marker> markers){
        for (int i = 0; i < markers.size(); i++) {
            if (selectedMarker == markers.get(i)){
                selectedMarker = null;
            }
            markers.get(i).remove();
        }
    }

    /**
     * Picks the marker drawable from the vehicle state without regard to case: moving, overspeed,
     * idle and stopped each have their own icon, any other state falls back to the black marker,
     * and an empty or null state gets the tooltip frame drawable.
     */
    private int getMarker(Truck truck) {
        if (!TextUtils.isEmpty(truck.getState())){
            if (truck.getState().equalsIgnoreCase("moving"))
                return R.drawable.green_marker;
            else if (truck.getState().equalsIgnoreCase("overspeed"))
                return R.drawable.blue_marker;
            else if (truck.getState().equalsIgnoreCase("idle")) {
                return R.drawable.yellow_marker;
            } else if (truck.getState().equalsIgnoreCase("stopped")) {
                return R.drawable.red_marker;
            } else {
                return R.drawable.black_marker;
            }
        }else {
            return R.drawable.tooltip_frame_light;
        }
    }
    /**
     * getInfoWindow returns null, so the map draws its default frame around the view that
     * getInfoContents builds.
     */
    private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Records the tapped marker so later refreshes with keepInfoWindow can rebuild this
            // window.
            selectedMarker = marker;
            View view = getLayoutInflater().inflate(R.layout.info_window_layout, null);

            String name = (String) marker.getTag();
            Truck truck = null;
            // The loop does not break, so if two rows share a name the last one supplies the
            // details; if no row matches, null makes the map use its default contents.
            for (int i = 0; i < list.size(); i++) {
                if (name.equals(list.get(i).getName())) {
                    truck = list.get(i);
                }
            }
            if (truck != null) {
                TextView text_title = (TextView) view.findViewById(R.id.text_title);
                TextView text_addres = (TextView) view.findViewById(R.id.text_addres);
                TextView text_last_update = (TextView) view.findViewById(R.id.text_last_update);
                TextView text_temperature =(TextView) view.findViewById(R.id.text_temperature);
                TextView text_fuel = (TextView) view.findViewById(R.id.text_fuel);
                ImageView image_ignition = (ImageView) view.findViewById(R.id.image_ignition);
                ImageView image_conditioner =(ImageView) view.findViewById(R.id.image_conditioner);
                ImageView image_door = (ImageView) view.findViewById(R.id.image_door);
                TextView text_state = (TextView) view.findViewById(R.id.text_state);
                TextView text_speed = (TextView) view.findViewById(R.id.text_speed);
                TextView text_net = (TextView) view.findViewById(R.id.text_net);

                text_title.setText(truck.getName());
                text_addres.setText(truck.getAddress());
                text_speed.setText(truck.getSpeed()+"km/h");

                try {
                    // Everything in this block shares one catch, so a time or mileage that fails
                    // to parse stops the remaining state and mileage text from being set, while
                    // the temperature, fuel and icon steps below still run.
                    text_last_update.setText(utils.getDateTime("yyyy/MM/dd/ hh:mm:ss a", Long.parseLong(truck.getTime())));
                    if (!TextUtils.isEmpty(truck.getState())) {
                        String sinceText = "";
                        if (truck.getState().equalsIgnoreCase("moving")) {
                            text_state.setTextColor(ContextCompat.getColor(ShowAllMapActivity.this, R.color.app_green));
                            // Packet time minus the time the state began, passed to utils.getHMS;
                            // for example 5000 and 4400 give 600. Overspeed and unknown states get
                            // no since text.
                            long movingDiff = Long.valueOf(truck.getPacket_time()) - Long.valueOf(truck.getMoving());
                            sinceText = " since " + utils.getHMS(movingDiff) + " secs";
                        } else if (truck.getState().equalsIgnoreCase("overspeed")) {
                            text_state.setTextColor(ContextCompat.getColor(ShowAllMapActivity.this, R.color.app_blue));
                        } else if (truck.getState().equalsIgnoreCase("idle")) {
                            text_state.setTextColor(ContextCompat.getColor(ShowAllMapActivity.this, R.color.app_yellow));
                            long idleDiff = Long.valueOf(truck.getPacket_time()) - Long.valueOf(truck.getIdle());
                            sinceText = " since " + utils.getHMS(idleDiff) + " secs";
                        } else if (truck.getState().equalsIgnoreCase("stopped")) {
                            text_state.setTextColor(ContextCompat.getColor(ShowAllMapActivity.this, R.color.app_red));
                            long stoppedDiff = Long.valueOf(truck.getPacket_time()) - Long.valueOf(truck.getStopped());
                            sinceText = " since " + utils.getHMS(stoppedDiff) + " secs";
                        } else {
                            text_state.setTextColor(ContextCompat.getColor(ShowAllMapActivity.this, R.color.colorPrimary));
                        }
                        text_state.setText(truck.getState()+sinceText);
                    } else {
                        text_state.setText("-");
                        text_state.setTextColor(ContextCompat.getColor(ShowAllMapActivity.this, R.color.colorPrimary));
                    }
                    // Only a mileage above Double.MIN_VALUE, in practice a positive one, is shown;
                    // zero or negative shows a dash. The value is divided by 1000 before
                    // formatting, so 152300 shows as Net 152.3.
                    if (Double.valueOf(truck.getMileage()) > Double.MIN_VALUE) {
                        String mileage = "Net: " + utils.decimalFormat.format(Double.valueOf(truck.getMileage()) / 1000.0);
                        if (Double.valueOf(truck.getMileage_yesterday()) > Double.MIN_VALUE) {
                            // Today's figure is current minus yesterday's mileage and is added
                            // only when positive; for example 152300 minus 150000 gives 2300,
                            // shown as 2.3.
                            double todaysMileage = Double.valueOf(truck.getMileage()) - Double.valueOf(truck.getMileage_yesterday());
                            if(todaysMileage>0)
                                mileage += "   Today: " + utils.decimalFormat.format(todaysMileage / 1000.0);
                        }
                        text_net.setText(mileage);
                    } else {
                        text_net.setText("-");
                    }
                } catch (Exception e) {
                    Log.d(LOG_NAME, e.getMessage());
                }
                if (!TextUtils.isEmpty(truck.getTemperature())) {
                    text_temperature.setText(truck.getTemperature());
                } else {
                    text_temperature.setText("-");
                }
                if (!TextUtils.isEmpty(truck.getFuel())) {
                    text_fuel.setText(truck.getFuel());
                }else{
                    text_fuel.setText("-");
                }
                // Each of the three status icons follows the same rule: green tint for true,
                // yellow for false, and hidden for empty or any other value, so visibility is
                // reset first.
                image_ignition.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(truck.getIg())) {
                    if (truck.getIg().equalsIgnoreCase("true")) {
                        image_ignition.setColorFilter(ContextCompat.getColor(ShowAllMapActivity.this,R.color.app_green));
                    }else if (truck.getIg().equalsIgnoreCase("false")) {
                        image_ignition.setColorFilter(ContextCompat.getColor(ShowAllMapActivity.this,R.color.app_yellow));
                    }else{
                        image_ignition.setVisibility(View.GONE);
                    }
                }else{
                    image_ignition.setVisibility(View.GONE);
                }

                image_conditioner.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(truck.getAc())) {
                    if (truck.getAc().equalsIgnoreCase("true")) {
                        image_conditioner.setColorFilter(ContextCompat.getColor(ShowAllMapActivity.this,R.color.app_green));
                    }else if (truck.getAc().equalsIgnoreCase("false")) {
                        image_conditioner.setColorFilter(ContextCompat.getColor(ShowAllMapActivity.this,R.color.app_yellow));
                    }else{
                        image_conditioner.setVisibility(View.GONE);
                    }
                }else{
                    image_conditioner.setVisibility(View.GONE);
                }

                image_door.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(truck.getDoor())) {
                    if (truck.getDoor().equalsIgnoreCase("true")) {
                        image_door.setColorFilter(ContextCompat.getColor(ShowAllMapActivity.this, R.color.app_green));
                    } else if (truck.getDoor().equalsIgnoreCase("false")) {
                        image_door.setColorFilter(ContextCompat.getColor(ShowAllMapActivity.this, R.color.app_yellow));
                    } else {
                        image_door.setVisibility(View.GONE);
                    }
                } else {
                    image_door.setVisibility(View.GONE);
                }
                return view;
            }
            return null;

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes with keepInfoWindow true, so an info window left open while the screen was
        // away shows current data on return.
        showData(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        utils.activity_array.remove(this);
        // Paired with the registerReceiver call in onCreate.
        unregisterReceiver(broadcast);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Map type comes from the stored setting, with satellite only for the exact value
        // satellite and normal otherwise.
        myMap = googleMap;
        if(preferences.getString(Constant.setting_map_type, "").equals("satellite"))
            myMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        else
            myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        myMap.getUiSettings().setZoomControlsEnabled(true);
        myMap.getUiSettings().setScrollGesturesEnabled(true);
        myMap.getUiSettings().setZoomGesturesEnabled(true);
        // Rotation gestures are off, so the marker rotations stay tied to the north-up map.
        myMap.getUiSettings().setRotateGesturesEnabled(false);
        if (myMap == null){
            Toast.makeText(this, "Sorry! unable to  maps", Toast.LENGTH_SHORT).show();
        }
        // Installed here too, as a first load over an empty list ends before showData installs it.
        myMap.setInfoWindowAdapter(infoWindowAdapter);
        // First draw, with keepInfoWindow false so the adapter is installed directly.
        showData(false);
    }

    /**
     * Created as a field, so the same instance passed to registerReceiver in onCreate is the one
     * passed to unregisterReceiver in onDestroy.
     */
    BroadcastReceiver broadcast = new Broadcast();
    class Broadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each matching broadcast reloads the database and updates markers in place, keeping
            // any open info window current.
            if (intent.getAction().equals("io.inditrack.activities.ShowAllMapActivity")) {
                showData(true);
            }
        }
    }
}
