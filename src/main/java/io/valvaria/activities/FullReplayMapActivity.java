/*
 * Loads a vehicle's recorded route for a chosen time window and draws it on a Google Map, then
 * replays it by animating a marker from point to point. onCreate reads the vehicle from the local
 * database and sends the replay request on a background task while the map loads asynchronously.
 * Whichever of the response and onMapReady arrives last calls showData, which fits the camera,
 * draws the segments and flags, and through addLine places the playback marker and wires the play,
 * pause, stop, next and previous buttons. Those handlers share listLatLngPacket (every point),
 * startPosition (absolute index where the played slice begins), listAnim (that slice), anims (one
 * chained animator per slice point) and isPlay (whether a run is active).
 */
package io.valvaria.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Property;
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
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import io.syletia.R;
import io.valvaria.adapter.CustomInfoWindowAdapter;
import io.valvaria.db.MySQLiteHelper;
import io.valvaria.model.LatLngPacket;
import io.valvaria.model.Truck;
import io.syletia.utility.Constant;
import io.syletia.utility.LatLngInterpolator;
import io.syletia.utility.PostData;
import io.syletia.utility.utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so the fragment found in initMap can hand its map to onMapReady
 * once loading completes.
 */
public class FullReplayMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    //toolbar
    private RelativeLayout lay_back;
    private TextView text_title;

    //Map
    private SupportMapFragment fm;
    private GoogleMap myMap;


    /**
     * True from play until pause, stop, a step while playing, or the end of a run resets it. next
     * and previous read it to choose between restarting the animation and moving the marker by
     * hand. The set's end listener in play rewinds only while it is still true.
     */
    private boolean isPlay;
    /**
     * Last row of getDatabaseDataForOne. It supplies the imei for the request and the name and
     * time copied onto every packet. The broadcast receiver replaces it.
     */
    private Truck truckModel;

    /**
     * The playback marker, created in initAnimation or, for a one-point route, in showData. Flag
     * markers from createMarker are not kept here.
     */
    private Marker marker;
    private AnimatorSet animatorSet;
    /**
     * Children of the current animatorSet in playback order, so anims.get(i) moves the marker
     * toward listAnim.get(i). pause, next and previous scan it for the running child.
     */
    List<Animator> anims = new ArrayList<>();
    /**
     * Every point of the route in server order. It is filled only on a 200 response and read by
     * drawing, stepping and playback.
     */
    private List<LatLngPacket> listLatLngPacket = new ArrayList<>();
    /**
     * Either listLatLngPacket itself or its subList from startPosition, so once play starts,
     * listAnim.get(i) is listLatLngPacket.get(startPosition + i).
     */
    private List<LatLngPacket> listAnim = new ArrayList<>();
    /**
     * Absolute index of the current or paused point. initAnimation sets it to 0, next and previous
     * move it, and pause advances it to the target of the step that was running.
     */
    private int startPosition;
    /**
     * Cleared at the end of the first initAnimation, so camera following starts only after that
     * and does not undo the bounds fit made in showData.
     */
    private boolean isFirst = true;
    private CustomInfoWindowAdapter infoWindowAdapter;

    private ImageView image_play, image_pause, image_stop, image_next, image_previous;
    //object
    private MySQLiteHelper mySQLiteHelper;

    //SharedPrefrences
    private SharedPreferences preferences;

    /**
     * Bounding box of the route, computed in showData. It stays null until a route of two or more
     * points is drawn.
     */
    private Double min_lat = null;
    private Double min_lon = null;
    private Double max_lat = null;
    private Double max_lon = null;
    private RelativeLayout lay_map;
    private TextView text_no_data;
    //timestamp selected
    private long selectedToTimeStamp, selectedFromTimeStamp;

    //ProgressDialog
    private ProgressDialog progressDialog;
    private final String LOG_NAME = FullReplayMapActivity.class.getSimpleName();

    /**
     * Order matters here: the dialog, extras, preferences and truckModel must all be set before
     * getData runs, because postData reads preferences, truckModel and both timestamps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_replay);
        // Adds this activity to a shared list; onDestroy removes it again.
        utils.activity_array.add(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            // The custom title bar replaces the default title, which is hidden just below.
            View view = LayoutInflater.from(this).inflate(R.layout.top_titlebar_layout, null);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowTitleEnabled(false);
            ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);
            lay_back = (RelativeLayout) view.findViewById(R.id.lay_back);
            text_title = (TextView) view.findViewById(R.id.text_title);
            text_title.setText("Replay Report");
            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        // Locale.setDefault changes the default locale for the whole process. The configuration
        // update makes resources loaded through the base context use "hi" from here on.
        Locale locale = new Locale("hi");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        // Not cancelable, so the user cannot dismiss it while the request runs; getData shows it
        // before the call and hides it after.
        progressDialog = new ProgressDialog(this, R.style.LoadingDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);


        // getExtras() must not be null; a missing key yields 0. Both values are sent unchanged as
        // "to" and "from" by postData.
        selectedToTimeStamp = getIntent().getExtras().getLong("selectedToTimeStamp");
        selectedFromTimeStamp = getIntent().getExtras().getLong("selectedFromTimeStamp");

        //filter
        IntentFilter filter = new IntentFilter("io.inditrack.activities.FullReplayMapActivity");
        // The broadcast field is initialised when the activity object is constructed, so it is
        // already set here. It stays registered until onDestroy.
        registerReceiver(broadcast, filter);

        mySQLiteHelper = new MySQLiteHelper(this);
        preferences = getSharedPreferences(getResources().getString(R.string.advancetracking_co), MODE_PRIVATE);

        // Takes the last row of the list; an empty result makes get(-1) throw
        // IndexOutOfBoundsException.
        truckModel = mySQLiteHelper.getDatabaseDataForOne()
                .get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);

        image_previous = (ImageView) findViewById(R.id.image_previous);
        image_play = (ImageView) findViewById(R.id.image_play);
        image_next = (ImageView) findViewById(R.id.image_next);
        image_pause = (ImageView) findViewById(R.id.image_pause);
        image_stop = (ImageView) findViewById(R.id.image_stop);
        text_no_data = (TextView) findViewById(R.id.text_no_data);
        lay_map = (RelativeLayout) findViewById(R.id.lay_map);

        // The map loads asynchronously and can finish before or after the request below; both
        // orders end in showData.
        initMap();

        // Without a network, no replay data is requested and only the error dialog is shown.
        if (utils.isNetworkAvailable(this)) {
            new getData().execute();
        } else {
            utils.errordlg_network(this);
        }

    }

    /**
     * Runs postData off the main thread and applies its result in onPostExecute on the main
     * thread, where views and the map may be touched.
     */
    private class getData extends AsyncTask<Void, Void, String> {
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
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            // Hidden before any branch, so every outcome, including the early return, dismisses
            // the dialog.
            utils.hideProgressDialog(progressDialog);
            // request failed without a response
            if (string == null) {
                Toast.makeText(FullReplayMapActivity.this,
                        getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG)
                        .show();
                return;
            }
            JSONObject jsonObject;
            // Stays 0 when parsing fails before the status is read. The catch block uses this to
            // tell an unreadable reply from a bad 200 payload.
            int status_code = 0;
            try {
                jsonObject = new JSONObject(string);
                status_code = jsonObject.getInt("status_code");
                if (status_code == 200) {
                    text_no_data.setVisibility(View.GONE);
                    lay_map.setVisibility(View.VISIBLE);
                    // Cleared before refilling, so a new response replaces the old route instead
                    // of appending to it.
                    listLatLngPacket.clear();
                    JSONArray jsonArray = jsonObject.getJSONArray("records");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each record must hold a "packet" object. A missing one throws
                        // JSONException, reaching the catch block with status_code already 200.
                        JSONObject jsonPacket = jsonArray.getJSONObject(i).getJSONObject("packet");

                        LatLngPacket latLngPacket = new LatLngPacket(jsonPacket);
                        // Name and time come from the stored vehicle, not from the packet, so
                        // every point carries the same values for both.
                        latLngPacket.setName(truckModel.getName());
                        latLngPacket.setTime(truckModel.getTime());
                        listLatLngPacket.add(latLngPacket);
                    }
                    // A 200 with an empty records array is shown the same way as a 404: the
                    // no-data text instead of the map.
                    if (listLatLngPacket.size() == 0) {
                        text_no_data.setVisibility(View.VISIBLE);
                        lay_map.setVisibility(View.GONE);
                    }else showData();

                } else {
                    if (jsonObject.getInt("status_code") == 404) {
                        text_no_data.setVisibility(View.VISIBLE);
                        lay_map.setVisibility(View.GONE);

                    } else {
                        // Any status other than 200 or 404 is reported with the same toast as a
                        // failed request.
                        Toast.makeText(FullReplayMapActivity.this,
                                getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // With status 200, a failure while reading records is shown as no data. A failure
                // before the status was read (status_code 0) gets the error toast.
                if (status_code != 0 && status_code == 200) {
                    text_no_data.setVisibility(View.VISIBLE);
                    lay_map.setVisibility(View.GONE);
                } else {
                    Toast.makeText(FullReplayMapActivity.this,
                            getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Returns the raw reply from JSON_POST, or null if building the body, forming the URL or the
     * I/O throws; onPostExecute reports null with a toast.
     */
    public String postData() {
        PostData post = new PostData();
        try {
            JSONObject jsonObjectPost = new JSONObject();

            // A missing token or server URL in preferences falls back to an empty string instead
            // of failing here.
            jsonObjectPost.put("token", preferences.getString(Constant.token, ""));
            jsonObjectPost.put("imei", truckModel.getImei());
            jsonObjectPost.put("from", selectedFromTimeStamp);
            jsonObjectPost.put("to", selectedToTimeStamp);
            // use_fix_gps is sent as the string "true", not as a JSON boolean.
            jsonObjectPost.put("use_fix_gps", "true");
            String url = preferences.getString(Constant.setting_sever_url, "") + Constant.replay_report;

            return post.JSON_POST(new URL(url), jsonObjectPost);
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
     * If the layout has no fragment with id map, fm is null and the NullPointerException is only
     * logged. onMapReady then never runs and nothing is drawn.
     */
    private void initMap() {
        try {
            fm = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            fm.getMapAsync(this);
        } catch (NullPointerException e) {
            Log.d(LOG_NAME, e.getMessage());
        }

    }

    /**
     * Reloads truckModel when the matching action arrives, so later reads use the newest stored
     * vehicle. Points already loaded keep the name and time they were given.
     */
    class Broadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("io.inditrack.activities.FullReplayMapActivity")) {
                truckModel = mySQLiteHelper.getDatabaseDataForOne()
                        .get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);

            }
        }
    }

    Broadcast broadcast = new Broadcast();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        utils.activity_array.remove(this);
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(broadcast);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        myMap = googleMap;
        // Any other preference value, including a missing one, gives the normal map type.
        if (preferences.getString(Constant.setting_map_type, "").equals("satellite")) {
            myMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        } else {
            myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        // Zoom buttons are hidden while pinch zoom and scrolling stay on; rotation is off.
        myMap.getUiSettings().setZoomControlsEnabled(false);
        myMap.getUiSettings().setScrollGesturesEnabled(true);
        myMap.getUiSettings().setZoomGesturesEnabled(true);
        myMap.getUiSettings().setRotateGesturesEnabled(false);

        if (myMap == null) {
            Toast.makeText(FullReplayMapActivity.this, "Sorry! unable to  maps", Toast.LENGTH_SHORT)
                    .show();
        }
        // A response that arrived before the map was ready is drawn now.
        if (listLatLngPacket.size() > 0) {
            showData();
        }

    }


    /**
     * A one-point route gets a zoomed marker. Two or more points get a bounds fit, segment lines,
     * flags and the playback marker through addLine. Called from both onPostExecute and
     * onMapReady; any exception is logged and drawing stops at that point.
     */
    private void showData() {
        try {
            // Returns without drawing when the response arrives before onMapReady has set myMap;
            // onMapReady draws it then.
            if (myMap == null) return;

            // Removes markers and lines from any earlier draw, so the route is not layered twice.
            myMap.clear();

            // A one-point route skips addLine, so the play, pause, stop, next and previous buttons
            // get no listeners.
            if (listLatLngPacket.size() == 1) {
                LatLng latLng = new LatLng(Double.valueOf(listLatLngPacket.get(0).getLat()),
                        Double.valueOf(listLatLngPacket.get(0).getLng()));
                myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                marker = myMap.addMarker(new MarkerOptions().position(latLng)
                        .draggable(true));
                updateInfoWindow(listLatLngPacket.get(0));
                updateMarkerColor(listLatLngPacket.get(0));
            } else {
                LatLngBounds.Builder bld = new LatLngBounds.Builder();
                // The first point seeds all four extremes and the loop starts at index 1. Example:
                // points (10, 20), (12, 18), (11, 25) end with min (10, 18) and max (12, 25).
                min_lat = Double.valueOf(listLatLngPacket.get(0).getLat());
                min_lon = Double.valueOf(listLatLngPacket.get(0).getLng());
                max_lat = Double.valueOf(listLatLngPacket.get(0).getLat());
                max_lon = Double.valueOf(listLatLngPacket.get(0).getLng());

                for (int i = 1; i < listLatLngPacket.size(); i++) {
                    if (min_lon > Double.valueOf(listLatLngPacket.get(i).getLng())) {
                        min_lon = Double.valueOf(listLatLngPacket.get(i).getLng());
                    }
                    if (min_lat > Double.valueOf(listLatLngPacket.get(i).getLat())) {
                        min_lat = Double.valueOf(listLatLngPacket.get(i).getLat());
                    }
                    if (max_lon < Double.valueOf(listLatLngPacket.get(i).getLng())) {
                        max_lon = Double.valueOf(listLatLngPacket.get(i).getLng());
                    }
                    if (max_lat < Double.valueOf(listLatLngPacket.get(i).getLat())) {
                        max_lat = Double.valueOf(listLatLngPacket.get(i).getLat());
                    }
                }

                // The two opposite corners are enough for the builder to span every point of the
                // route.
                bld.include(new LatLng(min_lat, min_lon));
                bld.include(new LatLng(max_lat, max_lon));
                /**
                 * Create the bounds from lat/lng bounds and target the bounds
                 * for showing all the map markers.
                 */
                LatLngBounds bounds = bld.build();
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                // Example: a 1080 x 1920 px screen gives a 324 px margin in either orientation. The
                // bounds are fitted to the full screen size passed here, not the map view's own size.
                int padding = (int) (Math.min(width, height) * 0.30); // offset from edges of the
                // map 30% of the screen's shorter side
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,
                        width, height, padding);
                myMap.animateCamera(cu);
                // Draws the segments and, at its last index, places the playback marker and wires
                // the buttons.
                addLine();
            }

            try {
                // Returning false keeps the map's default click handling, which also centres on
                // the marker and opens its info window.
                myMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        marker.showInfoWindow();
                        return false;
                    }
                });
            } catch (Exception e) {
                Log.d(LOG_NAME, e.getMessage());
            }

        } catch (Exception e) {
            Log.d(LOG_NAME, e.getMessage());
        }


    }


    /**
     * Walks the points once. Each index below the last draws the segment to the next point; index
     * 0 also drops the Start flag, and index size - 2 drops the End flag on the final point. The
     * last index calls initAnimation and binds the buttons. It needs at least two points, which
     * showData ensures. Example with three points: i = 0 draws Start and 0 to 1, i = 1 draws End
     * on point 2 and 1 to 2, i = 2 wires the controls.
     */
    private void addLine() {

        for (int i = 0; i < listLatLngPacket.size(); i++) {

            if (i == listLatLngPacket.size() - 1) {
                initAnimation();
                // setOnClickListener replaces any earlier listener, so repeated calls do not stack
                // handlers.
                image_play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Playback resumes from the paused point, also back at 0 after stepping
                        // there, as a view onto listLatLngPacket.
                        if (startPosition < listLatLngPacket.size()) {
                            listAnim = listLatLngPacket.subList(startPosition, listLatLngPacket.size());
                        }

                        LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Spherical();
                        play(marker, latLngInterpolator);

                    }
                });
                image_pause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pause();
                    }
                });
                image_stop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stop();
                    }
                });
                image_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        next();
                    }
                });
                image_previous.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        previous();
                    }
                });


            } else {
                if (i == 0) {
                    createMarker(Double.valueOf(listLatLngPacket.get(i).getLat()),
                            Double.valueOf(listLatLngPacket.get(i).getLng()), "Start", "beginning of trip", R.drawable.flag_blue);
                }
                if (i == listLatLngPacket.size() - 2) {
                    createMarker(Double.valueOf(listLatLngPacket.get(i + 1).getLat()),
                            Double.valueOf(listLatLngPacket.get(i + 1).getLng()), "End", "end of trip", R.drawable.flag_green);
                }
                LatLng srcLatlng = new LatLng(Double.valueOf(listLatLngPacket.get(i).getLat()),
                        Double.valueOf(listLatLngPacket.get(i).getLng()));
                LatLng destLatlng = new LatLng(Double.valueOf(listLatLngPacket.get(i + 1).getLat()),
                        Double.valueOf(listLatLngPacket.get(i + 1).getLng()));

                // Each segment is its own polyline, five pixels wide in app_red, so n points give
                // n - 1 polylines.
                PolylineOptions rectOptions = new PolylineOptions().add(srcLatlng, destLatlng).width(5)
                        .color(getResources().getColor(R.color.app_red));
                myMap.addPolyline(rectOptions);

            }
        }

    }


    /**
     * Adds a flag-style marker centred on the point, with its icon decoded and scaled to a _19sdp
     * square. Callers in this class ignore the returned marker.
     */
    protected Marker createMarker(double latitude, double longitude, String title, String snippet, int iconResID) {

        return myMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .anchor(0.5f, 0.5f)
                .title(title)
                .snippet(snippet)
                .icon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), iconResID),
                        (int) getResources().getDimension(R.dimen._19sdp),
                        (int) getResources().getDimension(R.dimen._19sdp)))));
    }


    private void updateInfoWindow(final LatLngPacket latLngPacket) {
        // While the window is closed the adapter is only replaced, so it opens on this packet;
        // while it is open, hiding and reshowing it makes the map render the new packet.
        if (marker == null || !marker.isInfoWindowShown()) {
            infoWindowAdapter = new CustomInfoWindowAdapter(this, latLngPacket);
            myMap.setInfoWindowAdapter(infoWindowAdapter);
        } else if (marker != null && marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
            infoWindowAdapter = new CustomInfoWindowAdapter(this, latLngPacket);
            myMap.setInfoWindowAdapter(infoWindowAdapter);
            marker.showInfoWindow();
        }


    }

    /**
     * Update the marker color according to vehicle state
     *
     * @param latLngPacket
     */
    private void updateMarkerColor(LatLngPacket latLngPacket) {
        // Does nothing before the playback marker exists. Otherwise the icon is decoded from
        // resources and scaled to a _28sdp square on every call.
        if (marker != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(
                    BitmapFactory.decodeResource(getResources(), getMarker(latLngPacket.getState())),
                    (int) getResources().getDimension(R.dimen._28sdp),
                    (int) getResources().getDimension(R.dimen._28sdp))));

        }

    }

    /**
     * Matches the state case-insensitively, and any unmatched state falls back to black_circle.
     * state must not be null, since equalsIgnoreCase is called on it.
     */
    private int getMarker(String state) {
        // pick the marker icon for the vehicle state
        return state.equalsIgnoreCase("moving") ? R.drawable.green_circle
                : state.equalsIgnoreCase("overspeed") ? R.drawable.blue_circle
                : state.equalsIgnoreCase("idle") ? R.drawable.yellow_circle
                : state.equalsIgnoreCase("stopped") ? R.drawable.red_circle
                : R.drawable.black_circle;
    }


    /**
     * Reads the currently visible box and pans, keeping the zoom, only when the point has left it.
     * A point exactly on an edge counts as outside because every check is strict.
     */
    private void changeCamera(LatLngPacket latLngPacket) {
        VisibleRegion vr = myMap.getProjection().getVisibleRegion();
        double left = vr.latLngBounds.southwest.longitude;
        double top = vr.latLngBounds.northeast.latitude;
        double right = vr.latLngBounds.northeast.longitude;
        double bottom = vr.latLngBounds.southwest.latitude;
        LatLng latLng = new LatLng(Double.valueOf(latLngPacket.getLat()), Double.valueOf(latLngPacket.getLng()));
        // Pans only when the point lies outside the visible box.
        if (!((top > latLng.latitude)
                && (bottom < latLng.latitude)
                && (left < latLng.longitude)
                && (right > latLng.longitude))) {

            myMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));


        }
    }


    /**
     * Rewinds playback to the first point: it detaches the previous run's listeners so they can no
     * longer move the window, icon or camera, sets startPosition to 0 and listAnim to the whole
     * list, and puts the marker on point 0. Called from addLine, stop, and the end of a completed
     * run.
     */
    private void initAnimation() {
        if (animatorSet != null) {
            // Only listeners are removed here; stop, the caller that may have a running set,
            // cancels it first.
            animatorSet.removeAllListeners();
        }
        if (anims != null) {
            for (int i = 0; i < anims.size(); i++) {
                anims.get(i).removeAllListeners();
            }
        }

        startPosition = 0;
        listAnim = listLatLngPacket;
        LatLng latlng = new LatLng(Double.valueOf(listLatLngPacket.get(0).getLat()),
                Double.valueOf(listLatLngPacket.get(0).getLng()));
        if (marker != null) {
            marker.setPosition(latlng);
        } else {
            // The marker is created only on the first call; later calls move the same marker.
            marker = myMap.addMarker(new MarkerOptions().position(latlng)
                    .draggable(true));
        }

        updateInfoWindow(listLatLngPacket.get(0));
        updateMarkerColor(listLatLngPacket.get(0));

        // Skipped on the first call so the bounds fit from showData is kept; later calls bring
        // point 0 back into view if needed.
        if (!isFirst) {
            changeCamera(listLatLngPacket.get(0));
        }
        isFirst = false;
        image_play.setVisibility(View.VISIBLE);
        image_pause.setVisibility(View.GONE);
    }

    /**
     * Builds one ObjectAnimator per point in listAnim, each setting the marker's position to that
     * point, and chains them to run one after another. setDuration on the set applies to every
     * child, so each point takes 400 ms and a ten-point slice lasts 4 s. Callers must set listAnim
     * and place the marker first.
     */
    private void play(final Marker marker, final LatLngInterpolator latLngInterpolator) {
        isPlay = true;
        image_play.setVisibility(View.GONE);
        image_pause.setVisibility(View.VISIBLE);

        // Wraps the spherical interpolator so the animator can blend two LatLng values at fraction
        // v from 0 to 1.
        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float v, LatLng startValue, LatLng endValue) {

                return latLngInterpolator.interpolate(v, startValue, endValue);
            }
        };


        ObjectAnimator previousObjectAnimator = null;
        animatorSet = new AnimatorSet();
        anims = new ArrayList<>();
        for (int i = 0; i < listAnim.size(); i++) {
            LatLng endValue = new LatLng(Double.valueOf(listAnim.get(i).getLat()), Double.valueOf(listAnim.get(i).getLng()));

            // Property.of finds getPosition and setPosition on Marker by reflection, and the
            // animator drives them.
            ObjectAnimator animator = ObjectAnimator.ofObject(marker,
                    Property.of(Marker.class, LatLng.class, "position"), typeEvaluator, endValue);

            // chain each step after the previous one
            if (previousObjectAnimator != null) {
                animatorSet.play(animator).after(previousObjectAnimator);
            } else animatorSet.play(animator);

            anims.add(animator);

            // Captured per child, so its callbacks refer to the same listAnim point it animates
            // toward.
            final int finalI = i;
            anims.get(i).addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Runs at both the start and end of a step, so the info window, icon and
                    // camera follow that step's target point.
                    updateInfoWindow(listAnim.get(finalI));
                    updateMarkerColor(listAnim.get(finalI));
                    if (!isFirst) {
                        changeCamera(listAnim.get(finalI));
                    }


                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    updateInfoWindow(listAnim.get(finalI));
                    updateMarkerColor(listAnim.get(finalI));
                    if (!isFirst) {
                        changeCamera(listAnim.get(finalI));
                    }

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            previousObjectAnimator = animator;
        }

        animatorSet.setDuration(400);
        animatorSet.start();
        // Registered after start(). The set's end callback fires when the last child finishes or
        // the set is cancelled; while isPlay is still true, it rewinds to the first point, so a
        // completed replay resets itself.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (isPlay) {
                    isPlay = false;
                    initAnimation();
                }

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

    }

    /**
     * Freezes playback at the target of the running step and stores that index in startPosition,
     * so the next play resumes from there.
     */
    private void pause() {

        if (animatorSet != null) {
            // Listeners are removed first, so the cancel below neither rewinds through the set's
            // end callback nor updates the window for the cancelled step.
            animatorSet.removeAllListeners();
        }

        if (anims != null) {
            for (int i = 0; i < anims.size(); i++) {
                anims.get(i).removeAllListeners();
            }
        }


        isPlay = false;
        image_play.setVisibility(View.VISIBLE);
        image_pause.setVisibility(View.GONE);

        // The first child reporting isStarted is taken as the running step. Its index is relative
        // to listAnim, hence the +=. Example: startPosition 3 with child 2 running gives 5. If no
        // child reports started, startPosition is unchanged.
        for (int i = 0; i < anims.size(); i++) {
            if (anims.get(i).isStarted()) {
                startPosition += i;
                break;
            }
        }

        if (animatorSet != null) {
            animatorSet.cancel();
        }
        LatLng latLng = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()),
                Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
        marker.setPosition(latLng);

    }

    /**
     * isPlay is cleared before cancelling so the set's end callback does nothing; this method then
     * rewinds with initAnimation itself.
     */
    private void stop() {
        isPlay = false;
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        initAnimation();
    }

    private void next() {
        if (isPlay) {
            // Converts the running child's offset into an absolute index before stepping, as pause
            // does. If the step is out of range, playback and startPosition continue untouched.
            int playing = startPosition;
            for (int i = 0; i < anims.size(); i++) {
                if (anims.get(i).isStarted()) {
                    playing = startPosition + i;
                    break;
                }
            }
            if (playing + 1 < listLatLngPacket.size()) {
                if (animatorSet != null) {
                    animatorSet.removeAllListeners();
                    animatorSet.cancel();
                }

                // Example: startPosition 2 with child 3 running gives playing 5, so play restarts
                // at point 6 with listAnim beginning there.
                startPosition = playing + 1;
                LatLng latLng = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
                marker.setPosition(latLng);
                listAnim = listLatLngPacket.subList(startPosition, listLatLngPacket.size());
                LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Spherical();
                play(marker, latLngInterpolator);

            }
        } else {

            // When not playing, moves one point forward without animation and refreshes the
            // window, icon and camera. At the last point nothing happens.
            if (startPosition + 1 < listLatLngPacket.size()) {

                startPosition += 1;
                LatLng latLng = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
                marker.setPosition(latLng);
                updateInfoWindow(listLatLngPacket.get(startPosition));
                updateMarkerColor(listLatLngPacket.get(startPosition));
                if (!isFirst) {
                    changeCamera(listLatLngPacket.get(startPosition));
                }
            }

        }
    }

    /**
     * Steps back one point. Unlike next, while playing it writes the running child's offset
     * straight into startPosition before the range check.
     */
    private void previous() {
        if (isPlay) {
            // Example: startPosition 2 with child 3 running gives 5, then 4, so playback restarts
            // from point 4.
            for (int i = 0; i < anims.size(); i++) {
                if (anims.get(i).isStarted()) {
                    startPosition += i;
                    break;
                }
            }
            // Only startPosition 0 with child 0 running fails this check. In that case the offset
            // added was 0, so startPosition is unchanged and playback continues.
            if (startPosition - 1 >= 0) {
                if (animatorSet != null) {
                    animatorSet.removeAllListeners();
                    animatorSet.cancel();
                }

                startPosition = startPosition - 1;
                LatLng latLng = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
                marker.setPosition(latLng);
                listAnim = listLatLngPacket.subList(startPosition, listLatLngPacket.size());
                LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Spherical();
                play(marker, latLngInterpolator);

            }
        } else {

            // When not playing, moves back one point without animation and refreshes the window,
            // icon and camera. At point 0 nothing happens.
            if (startPosition - 1 >= 0) {
                startPosition -= 1;
                LatLng latLng = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
                marker.setPosition(latLng);
                updateInfoWindow(listLatLngPacket.get(startPosition));
                updateMarkerColor(listLatLngPacket.get(startPosition));
                if (!isFirst) {
                    changeCamera(listLatLngPacket.get(startPosition));
                }
            }

        }
    }
}
