/*
 * Shows every truck stored in the local database as a rotated, state-coloured marker on a Google
 * map and keeps those markers in step with the data. Control starts in onCreate, which registers a
 * broadcast receiver and asks for the map asynchronously. onMapReady stores the map and runs the
 * first showData pass, and onResume and each matching broadcast run further passes. Each pass
 * reloads the truck list, frames the camera on the first completed pass, and updates, adds or
 * removes markers, matched to trucks by the name stored as each marker's tag. The info window
 * adapter reads the same list to fill in the details of the chosen truck.
 */
package io.syletia.activities;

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
import io.syletia.db.MySQLiteHelper;
import io.syletia.model.Truck;
import io.syletia.utility.Constant;
import io.syletia.utility.utils;

import java.util.ArrayList;

public class ShowAllMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    private RelativeLayout lay_back;
    private TextView text_title;
    private GoogleMap myMap;
    /**
     * Marker handled most recently. In the single-truck branch of showData it is the one marker on
     * the map, and its tag is compared with the truck's name to decide between moving it and
     * replacing it.
     */
    private Marker marker;
    /**
     * Marker whose info window the adapter last built. It is cleared whenever that marker is taken
     * off the map, so a later refresh never reopens a removed marker.
     */
    private Marker selectedMarker;
    /**
     * Degrees subtracted from each truck's orientation to get the marker rotation: an orientation
     * of 180 gives a rotation of 90.
     */
    private final int orientationDeviation =90;
    private MySQLiteHelper mySQLiteHelper;
    private SharedPreferences preferences;
    private SupportMapFragment fm;

    /**
     * Truck rows from the latest showData pass. The info window adapter looks trucks up here by
     * name, so it shows the data of the last pass.
     */
    private ArrayList<Truck> list = new ArrayList<>();

    /**
     * Bounding box of all trucks, filled only on the first completed multi-truck pass.
     */
    private Double min_lat = null, min_lon = null, max_lat = null, max_lon = null;
    /**
     * True until a pass gets through its marker step. While it is true, each pass moves the camera
     * to fit the trucks.
     */
    private boolean isFirst = true;

    /**
     * Markers on the map after the previous pass, one per listed truck, so the next pass can reuse
     * them by tag.
     */
    private ArrayList<Marker> oldListMarkers = new ArrayList<>();
    /**
     * Markers kept or created in the current addMarker pass. They become the new contents of
     * oldListMarkers.
     */
    private ArrayList<Marker> newListMarkers = new ArrayList<>();

    private final String LOG_NAME = ShowAllMapActivity.class.getSimpleName();

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver broadcast = new Broadcast();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_all_map);
        // Added here and removed again in onDestroy.
        utils.activity_array.add(this);

        mySQLiteHelper = new MySQLiteHelper(this);
        // Read in onMapReady for the map type setting.
        preferences = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflator = LayoutInflater.from(this);
            View view = inflator.inflate(R.layout.top_titlebar_layout, null);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowTitleEnabled(false);
            // Once the inflated bar is set as the custom view, its parent is the support Toolbar.
            // Zeroing the Toolbar's content insets lets the bar start at the left edge.
            Toolbar parent = (Toolbar) view.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            lay_back = (RelativeLayout) view.findViewById(R.id.lay_back);
            text_title = (TextView) view.findViewById(R.id.text_title);

            text_title.setText("Map");

            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Any broadcast with this action triggers a refresh pass through showData(true).
        IntentFilter intentFilter = new IntentFilter("io.inditrack.activities.ShowAllMapActivity");
        registerReceiver(broadcast, intentFilter);

        initMap();

    }

    private void initMap() {
        try {
            // If the layout has no map fragment, the NullPointerException is caught and logged.
            // myMap then stays null, so every showData call returns at once.
            fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            fm.getMapAsync(this);
        } catch (NullPointerException e) {
            Log.d(LOG_NAME, e.getMessage());
        }
    }

    private void showData(boolean change) {
        try {

            // onResume and broadcasts can arrive before onMapReady, and such passes do nothing.
            if (myMap == null) {
                return;
            }

            // Reloaded on each pass. A single truck is handled in this branch, and any other
            // count, including none, goes to the branch that calls addMarker.
            list = mySQLiteHelper.getDatabaseData();

            if(list.size()==1){
                LatLng latLng = new LatLng(Double.valueOf(list.get(0).getLat()), Double.valueOf(list.get(0).getLng()));
                if (isFirst) {
                    // Centres on the lone truck at zoom 13 only on the first completed pass, so
                    // later refreshes keep the view the user has set.
                    myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
                }
                Float orientation = Float.valueOf(list.get(0).getOrientation()) - orientationDeviation;

                // With no earlier markers, the single marker is created and tagged with the truck
                // name, which is the key used for reuse and for the info window lookup.
                if (oldListMarkers.size() == 0) {
                    marker = myMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .anchor(0.5f, 0.5f)
                            .draggable(true)
                            .rotation(orientation)
                            .icon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(list.get(0))), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._32sdp)))));
                    marker.setTag(list.get(0).getName());
                } else {
                    // Taken out here and added back below, so the single marker is never listed
                    // twice. The markers of the other trucks, gone from the list, leave the map.
                    oldListMarkers.remove(marker);
                    removeMarkers(oldListMarkers);
                    oldListMarkers.clear();
                    // For the same truck as before, the marker is moved, turned and given the icon
                    // for its current state rather than recreated.
                    if (marker.getTag().equals(list.get(0).getName())) {
                        marker.setPosition(latLng);
                        marker.setRotation(orientation);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(list.get(0))), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._32sdp))));
                    } else {
                        // For a different truck, the old marker goes, and the selection is cleared
                        // if it pointed at that marker.
                        if (selectedMarker != null && selectedMarker == marker) {
                            selectedMarker = null;
                        }
                        marker.remove();
                        marker = myMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .anchor(0.5f, 0.5f)
                                .draggable(true)
                                .rotation(orientation)
                                .icon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(list.get(0))), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._32sdp)))));
                        marker.setTag(list.get(0).getName());
                    }
                }
                // After this, oldListMarkers holds just the one marker, so a later multi-truck
                // pass can reuse it.
                oldListMarkers.add(marker);
            }else {
                // With several trucks, the first completed pass fits the camera to the box of all
                // positions. An empty list throws on list.get(0) here; the exception is logged and
                // the rest of the pass is skipped.
                if (isFirst) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    min_lat = Double.valueOf(list.get(0).getLat());
                    min_lon = Double.valueOf(list.get(0).getLng());
                    max_lat = Double.valueOf(list.get(0).getLat());
                    max_lon = Double.valueOf(list.get(0).getLng());
                    // Latitude and longitude extremes are tracked separately, so the two corners
                    // need not be truck positions. Trucks at (10, 20) and (12, 18) give corners
                    // (10, 18) and (12, 20).
                    for (int i = 1; i < list.size(); i++) {
                        if (min_lon > Double.valueOf(list.get(i).getLng())) {
                            min_lon = Double.valueOf(list.get(i).getLng());
                        }
                        if (min_lat > Double.valueOf(list.get(i).getLat())) {
                            min_lat = Double.valueOf(list.get(i).getLat());
                        }
                        if (max_lon < Double.valueOf(list.get(i).getLng())) {
                            max_lon = Double.valueOf(list.get(i).getLng());
                        }
                        if (max_lat < Double.valueOf(list.get(i).getLat())) {
                            max_lat = Double.valueOf(list.get(i).getLat());
                        }
                    }
                    builder.include(new LatLng(min_lat, min_lon));
                    builder.include(new LatLng(max_lat, max_lon));
                    LatLngBounds latLngBounds = builder.build();
                    int width = getResources().getDisplayMetrics().widthPixels;
                    int height = getResources().getDisplayMetrics().heightPixels;
                    // The padding is a fifth of the screen width on each side, so a screen 1080
                    // pixels wide gives 216 pixels.
                    int padding = (int) (width * 0.2);
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, padding);
                    myMap.animateCamera(cameraUpdate);
                }
                addMarker();
            }
            // Reached only when the pass ran without an exception. If an exception occurs earlier,
            // for example a coordinate that does not parse, isFirst stays true and the next pass
            // frames the camera again.
            isFirst = false;
            // Returning false keeps the map's default click handling as well as showing the info
            // window.
            myMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    marker.showInfoWindow();
                    return false;
                }
            });
            // On a refresh, an open info window is closed and reopened so getInfoContents rebuilds
            // it from the new list. The map draws an info window once and does not redraw it by
            // itself.
            if (change) {
                if (infoWindowAdapter != null && selectedMarker != null && selectedMarker.isInfoWindowShown()) {
                    selectedMarker.hideInfoWindow();
                    myMap.setInfoWindowAdapter(infoWindowAdapter);
                    selectedMarker.showInfoWindow();
                }
            } else {
                // On the first pass from onMapReady, the adapter is simply installed.
                myMap.setInfoWindowAdapter(infoWindowAdapter);
            }
        }catch (Exception e){
            Log.d(LOG_NAME, e.getMessage());
        }
    }

    /**
     * Syncs the markers with list when it holds a number of trucks other than one. With no earlier
     * markers, it creates one per truck. Otherwise it reuses the marker whose tag equals each
     * truck's name, creates markers for the rest, and removes earlier markers that no truck
     * claimed. Two trucks with the same name match the same marker, and the later truck sets its
     * position.
     */
    private void addMarker() {
        newListMarkers.clear();
        LatLng latLng;
        Float rotation;
        if (oldListMarkers.size() == 0) {
            oldListMarkers.clear();
            for (int i = 0; i < list.size(); i++) {
                latLng = new LatLng(Double.valueOf(list.get(i).getLat()), Double.valueOf((list.get(i)).getLng()));
                rotation = Float.valueOf(list.get(i).getOrientation()) - orientationDeviation;

                marker = myMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .anchor(0.5f, 0.5f)
                        .draggable(true)
                        .rotation(rotation)
                        .icon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(list.get(i))), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._32sdp)))));
                marker.setTag(list.get(i).getName());
                oldListMarkers.add(marker);
                newListMarkers.add(marker);
            }
        } else {
            boolean isExist;
            for (int j = 0; j < list.size(); j++) {
                latLng = new LatLng(Double.valueOf((list.get(j)).getLat()), Double.valueOf((list.get(j)).getLng()));
                rotation = Float.valueOf(list.get(j).getOrientation()) - orientationDeviation;

                isExist = false;
                // A linear search by tag, so each pass makes up to old-marker-count times
                // truck-count comparisons.
                for (int k = 0; k < oldListMarkers.size(); k++) {
                    if (oldListMarkers.get(k).getTag().equals(list.get(j).getName())) {
                        marker = oldListMarkers.get(k);
                        marker.setPosition(latLng);
                        marker.setRotation(rotation);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(list.get(j))), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._32sdp))));
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    marker = myMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .anchor(0.5f, 0.5f)
                            .draggable(true)
                            .rotation(rotation)
                            .icon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(list.get(j))), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._32sdp)))));
                    marker.setTag(list.get(j).getName());
                }
                newListMarkers.add(marker);
            }
            // Markers whose truck is no longer listed leave the map.
            oldListMarkers.removeAll(newListMarkers);
            removeMarkers(oldListMarkers);
            oldListMarkers.clear();
            // Copied rather than shared, because newListMarkers is cleared at the start of the
            // next pass.
            for (int z = 0; z < newListMarkers.size(); z++) {
                oldListMarkers.add(newListMarkers.get(z));
            }
        }
    }

    /** Takes these markers off the map, and drops the selection if it is one of them. */
    private void removeMarkers(ArrayList<Marker> markers) {
        for (int z = 0; z < markers.size(); z++) {
            if (selectedMarker == markers.get(z)) {
                selectedMarker = null;
            }
            markers.get(z).remove();
        }
    }

    /**
     * Chooses the icon by state, ignoring case: moving is green, overspeed blue, idle yellow and
     * stopped red. Any other text gives a black marker, and a null or empty state gives a separate
     * black truck image.
     */
    private int getMarker(Truck truck) {
        if (!TextUtils.isEmpty(truck.getState())) {
            if (truck.getState().equalsIgnoreCase("moving")) {
                return R.drawable.green_marker_truck;
            } else if (truck.getState().equalsIgnoreCase("overspeed")) {
                return R.drawable.blue_marker_truck;
            } else if (truck.getState().equalsIgnoreCase("idle")) {
                return R.drawable.yellow_marker_truck;
            } else if (truck.getState().equalsIgnoreCase("stopped")) {
                return R.drawable.red_marker_truck;
            } else {
                return R.drawable.black_marker_truck;
            }
        } else {
            return R.drawable.truck_black;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the markers each time the screen returns. Before the map is ready, this call
        // returns at once.
        showData(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        utils.activity_array.remove(this);
        // Paired with the registration in onCreate.
        unregisterReceiver(broadcast);
    }

    /**
     * Only getInfoContents supplies content. getInfoWindow returns null, so the map keeps its
     * default frame around that content.
     */
    private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {

        @Override
        public View getInfoContents(Marker marker) {

            // Records which marker has its window open, so showData can refresh it.
            selectedMarker = marker;

            View view = getLayoutInflater().inflate(R.layout.info_window_layout, null);
            final String name = (String) marker.getTag();
            Truck truck = null;

            // Looks the truck up by the marker's tag. With duplicate names the last match wins.
            // With no match the method returns null, and the map falls back to its default window.
            for (int p = 0; p < list.size(); p++) {
                if (name.equals(list.get(p).getName())) {
                    truck = list.get(p);
                }
            }

            if(truck!=null){
                final TextView textTitle = (TextView) view.findViewById(R.id.text_title);
                final TextView textAddress = (TextView) view.findViewById(R.id.text_addres);
                final TextView textLastUpdate = (TextView) view.findViewById(R.id.text_last_update);
                final TextView textTemperature = (TextView) view.findViewById(R.id.text_temperature);
                final TextView textFuel = (TextView) view.findViewById(R.id.text_fuel);
                final ImageView imgIgnition = (ImageView)view.findViewById(R.id.image_ignition);
                final ImageView imgConditioner = (ImageView)view.findViewById(R.id.image_conditioner);
                final ImageView imgDoor = (ImageView)view.findViewById(R.id.image_door);
                final TextView textState = (TextView)view.findViewById(R.id.text_state);
                final TextView textSpeed = (TextView)view.findViewById(R.id.text_speed);
                final TextView textNet = (TextView)view.findViewById(R.id.text_net);

                textTitle.setText(truck.getName());
                textAddress.setText(truck.getAddress());
                textSpeed.setText(truck.getSpeed()+"km/h");

                try{
                    // The last-update, state and mileage fields share this try. A time or counter
                    // that does not parse is logged, and the remaining fields in this block keep
                    // their layout defaults, while the fields after the block are still set.
                    textLastUpdate.setText(utils.getDateTime("yyyy/MM/dd/ hh:mm:ss a",Long.parseLong(truck.getTime())));

                    if(!TextUtils.isEmpty(truck.getState())){
                        String time = "";
                        if (truck.getState().equalsIgnoreCase("moving")) {
                            textState.setTextColor(ContextCompat.getColor(ShowAllMapActivity.this, R.color.app_green));
                            // The time in the current state is the packet time minus that state's
                            // counter, formatted by utils.getHMS. Overspeed and unknown states
                            // show no time.
                            time=" since "+utils.getHMS((Long.valueOf(truck.getPacket_time())-Long.valueOf(truck.getMoving())))+" secs";
                        } else if (truck.getState().equalsIgnoreCase("overspeed")) {
                            textState.setTextColor(ContextCompat.getColor(ShowAllMapActivity.this, R.color.app_blue));
                        } else if (truck.getState().equalsIgnoreCase("idle")) {
                            textState.setTextColor(ContextCompat.getColor(ShowAllMapActivity.this, R.color.app_yellow));
                            time=" since "+utils.getHMS((Long.valueOf(truck.getPacket_time())-Long.valueOf(truck.getIdle())))+" secs";
                        } else if (truck.getState().equalsIgnoreCase("stopped")) {
                            textState.setTextColor(ContextCompat.getColor(ShowAllMapActivity.this, R.color.app_red));
                            time=" since "+utils.getHMS((Long.valueOf(truck.getPacket_time())-Long.valueOf(truck.getStopped())))+" secs";
                        } else {
                            textState.setTextColor(ContextCompat.getColor(ShowAllMapActivity.this, R.color.colorPrimary));
                        }
                        textState.setText(truck.getState()+time);
                    }else{
                        textState.setText("-");
                        textState.setTextColor(ContextCompat.getColor(ShowAllMapActivity.this, R.color.colorPrimary));
                    }

                    String value="";
                    // Double.MIN_VALUE is the smallest positive double, so only a mileage above
                    // zero is shown. Figures are divided by 1000: a mileage of 152300 with 150000
                    // yesterday gives Net 152.3 and Today 2.3 before formatting.
                    if(Double.valueOf(truck.getMileage())>Double.MIN_VALUE){
                        value+="Net: "+ utils.decimalFormat.format((Double.valueOf(truck.getMileage())/1000));
                        if(Double.valueOf(truck.getMileage_yesterday())>Double.MIN_VALUE){
                            double today=Double.valueOf(truck.getMileage())-Double.valueOf(truck.getMileage_yesterday());
                            // Today's figure appears only when it is positive.
                            if(today>0){
                                value+="   Today: "+ utils.decimalFormat.format(today/1000);
                            }
                        }
                        textNet.setText(value);
                    }else{
                        textNet.setText("-");
                    }
                }catch (Exception e){
                    Log.d(LOG_NAME, e.getMessage());
                }

                if (!TextUtils.isEmpty(truck.getTemperature())) {
                    textTemperature.setText(truck.getTemperature());
                }else{
                    textTemperature.setText("-");
                }

                if(!TextUtils.isEmpty(truck.getFuel())){
                    textFuel.setText(truck.getFuel());
                }else{
                    textFuel.setText("-");
                }

                // The ignition, air conditioning and door icons follow one rule: the text "true"
                // tints the icon green, "false" tints it yellow, and any other or empty value
                // hides it.
                imgIgnition.setVisibility(View.VISIBLE);
                if(!TextUtils.isEmpty(truck.getIg())){
                    if(truck.getIg().equalsIgnoreCase("true")){
                        imgIgnition.setColorFilter(ContextCompat.getColor(ShowAllMapActivity.this, R.color.app_green));
                    }else if(truck.getIg().equalsIgnoreCase("false")){
                        imgIgnition.setColorFilter(ContextCompat.getColor(ShowAllMapActivity.this, R.color.app_yellow));
                    }else{
                        imgIgnition.setVisibility(View.GONE);
                    }
                }else{
                    imgIgnition.setVisibility(View.GONE);
                }

                imgConditioner.setVisibility(View.VISIBLE);
                if(!TextUtils.isEmpty(truck.getAc())){
                    if(truck.getAc().equalsIgnoreCase("true")){
                        imgConditioner.setColorFilter(ContextCompat.getColor(ShowAllMapActivity.this, R.color.app_green));
                    }else if(truck.getAc().equalsIgnoreCase("false")){
                        imgConditioner.setColorFilter(ContextCompat.getColor(ShowAllMapActivity.this, R.color.app_yellow));
                    }else{
                        imgConditioner.setVisibility(View.GONE);
                    }
                }else{
                    imgConditioner.setVisibility(View.GONE);
                }

                imgDoor.setVisibility(View.VISIBLE);
                if(!TextUtils.isEmpty(truck.getDoor())){
                    if(truck.getDoor().equalsIgnoreCase("true")){
                        imgDoor.setColorFilter(ContextCompat.getColor(ShowAllMapActivity.this, R.color.app_green));
                    }else if(truck.getDoor().equalsIgnoreCase("false")){
                        imgDoor.setColorFilter(ContextCompat.getColor(ShowAllMapActivity.this, R.color.app_yellow));
                    }else{
                        imgDoor.setVisibility(View.GONE);
                    }
                }else{
                    imgDoor.setVisibility(View.GONE);
                }
                return view;
            }
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.myMap = googleMap;
        // The map type comes from the saved setting. Any value other than satellite, including no
        // value, gives the normal map.
        if (preferences.getString(Constant.setting_map_type, "").equals("satellite")) {
            this.myMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            this.myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        this.myMap.getUiSettings().setZoomControlsEnabled(true);
        this.myMap.getUiSettings().setScrollGesturesEnabled(true);
        this.myMap.getUiSettings().setZoomGesturesEnabled(true);
        this.myMap.getUiSettings().setRotateGesturesEnabled(false);

        if (this.myMap == null) {
            Toast.makeText(this, "Sorry! unable to  maps", Toast.LENGTH_SHORT).show();
        }
        // Installed here too, as a first pass over an empty list ends before showData installs it.
        this.myMap.setInfoWindowAdapter(infoWindowAdapter);
        showData(false);
    }

    /**
     * An inner class, so it can call showData on this activity. Registered without a handler, it
     * receives on the main thread, which is the thread that owns the map.
     */
    class Broadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A matching broadcast refreshes the markers and rebuilds any open info window.
            if (intent.getAction().equals("io.inditrack.activities.ShowAllMapActivity")) {
                showData(true);
            }
        }
    }
}
