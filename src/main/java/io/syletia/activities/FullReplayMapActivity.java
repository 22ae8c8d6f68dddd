/*
 * Fetches one vehicle's recorded positions for a time range from a server, draws them as a route
 * on a Google map, and replays the trip by moving a single marker through the points. onCreate
 * reads the range from the launching intent, takes the last stored vehicle record, and starts the
 * map load and the network task together; the response and the map can arrive in either order, and
 * showData runs once both exist. showData fits the camera to the route, addLine draws the route
 * with start and end flags and wires the playback buttons, and initAnimation parks the marker on
 * the first point. play, pause, stop, next and previous share startPosition, listAnim, anims,
 * animatorSet and isPlay, which together describe where the current run started and which step is
 * playing.
 */
package io.syletia.activities;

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
import io.syletia.adapter.CustomInfoWindowAdapter;
import io.syletia.db.MySQLiteHelper;
import io.syletia.model.LatLngPacket;
import io.syletia.model.Truck;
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

public class FullReplayMapActivity extends AppCompatActivity implements OnMapReadyCallback {


    private RelativeLayout lay_back, lay_map;
    private TextView text_title;
    private ProgressDialog progressDialog;
    private ImageView image_play, image_previous, image_next, image_pause, image_stop;
    /**
     * Every point from the latest response, in response order; startPosition and each marker move
     * index into this list.
     */
    private List<LatLngPacket> listLatLngPacket = new ArrayList<>();
    /**
     * Points the current run animates: either listLatLngPacket itself or a subList view starting
     * at startPosition, so index i here is point startPosition + i overall.
     */
    private List<LatLngPacket> listAnim = new ArrayList<>();
    private SupportMapFragment fm;
    private GoogleMap myMap;
    /**
     * Cleared by the first initAnimation call, so only that call skips changeCamera and leaves
     * showData's route-fitting view in place; after that the camera follows the marker.
     */
    private boolean isFirst = true;
    private AnimatorSet animatorSet;
    /**
     * True from play until pause, stop or the natural end; the set's end listener resets playback
     * only while this is still true.
     */
    private boolean isPlay;
    /**
     * Index in listLatLngPacket where the current or next run begins; pause, next and previous
     * move it, and initAnimation resets it to 0.
     */
    private int startPosition;
    private CustomInfoWindowAdapter infoWindowAdapter;
    /**
     * The moving vehicle marker, created once (in showData for a single point or in initAnimation)
     * and then only repositioned.
     */
    private Marker marker;
    private Double min_lat = null, min_lon = null, max_lat = null, max_lon = null;
    private final String LOG_NAME = FullReplayMapActivity.class.getSimpleName();
    private long selectedFromTimeStamp, selectedToTimeStamp;
    BroadcastReceiver broadcast = new Broadcast();
    /**
     * One animator per point of listAnim, in the same order; the position of the started one gives
     * how far the run has got.
     */
    List<Animator> anims = new ArrayList<>();
    private MySQLiteHelper mySQLiteHelper;
    private Truck truckModel;
    private TextView text_no_data;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_replay);
        // Adds this activity to a shared list; onDestroy removes it again.
        utils.activity_array.add(FullReplayMapActivity.this);
        //--------------------Custom Tool Bar-----------------------------------------
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater mInflator = LayoutInflater.from(this);
            View mCustomView = mInflator.inflate(R.layout.top_titlebar_layout, null);
            mActionBar.setCustomView(mCustomView);
            mActionBar.setDisplayShowTitleEnabled(false);
            Toolbar parent = (Toolbar) mCustomView.getParent();
            parent.setContentInsetsAbsolute(0, 0);
            lay_back = mCustomView.findViewById(R.id.lay_back);
            text_title = mCustomView.findViewById(R.id.text_title);
            text_title.setText("Replay Report");
            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FullReplayMapActivity.this.finish();
                }
            });
        }

        //---------------------------------------------------------------------------------
        Locale locale = new Locale("hi");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources()
                .updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());


        // Not cancelable by back press or outside touch, so it stays up until getData hides it
        // after the response.
        progressDialog = new ProgressDialog(FullReplayMapActivity.this, R.style.LoadingDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The launching intent must carry extras; a missing key reads as 0.
        selectedToTimeStamp = getIntent().getExtras().getLong("selectedToTimeStamp");
        selectedFromTimeStamp = getIntent().getExtras().getLong("selectedFromTimeStamp");


        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        IntentFilter intentFilter = new IntentFilter("io.inditrack.activities.FullReplayMapActivity");
        registerReceiver(broadcast, intentFilter);


        mySQLiteHelper = new MySQLiteHelper(this);
        preferences = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        // Requires at least one stored record; the last entry of the returned list is the vehicle
        // whose route is requested and whose name and time label each point.
        truckModel = mySQLiteHelper.getDatabaseDataForOne().get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);

        image_previous = findViewById(R.id.image_previous);
        image_play = findViewById(R.id.image_play);
        image_next = findViewById(R.id.image_next);
        image_pause = findViewById(R.id.image_pause);
        image_stop = findViewById(R.id.image_stop);
        text_no_data = findViewById(R.id.text_no_data);
        lay_map = findViewById(R.id.lay_map);


        // The map is requested before the network call so both load at the same time; either may
        // finish first.
        initMap();
        // Without a network connection no request is sent and an error dialog is shown, so the map
        // stays empty.
        if (utils.isNetworkAvailable(FullReplayMapActivity.this))
            new getData().execute();
        else
            utils.errordlg_network(FullReplayMapActivity.this);
    }

    /**
     * Runs on getData's background thread because it performs network I/O, which Android forbids
     * on the main thread. It posts the token, IMEI, time range and GPS flag as JSON to the saved
     * server URL plus the replay path and returns the response body; any JSON, URL or I/O
     * exception is printed and yields null, which onPostExecute reports as a failed call.
     */
    public String postData() {
        PostData request = new PostData();
        try {
            JSONObject object = new JSONObject();
            object.put("token", preferences.getString(Constant.token, ""));
            object.put("imei", truckModel.getImei());
            object.put("from", selectedFromTimeStamp);
            object.put("to", selectedToTimeStamp);
            // The flag is sent as the string "true", not as a JSON boolean.
            object.put("use_fix_gps", "true");

            String url = preferences.getString(Constant.setting_sever_url, "") + Constant.replay_report;
            return request.JSON_POST(new URL(url), object);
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
     * Finds the map fragment in the layout and asks for the map asynchronously; onMapReady
     * receives it. If the fragment is absent, the exception is logged and no map ever arrives, so
     * showData keeps returning early.
     */
    private void initMap() {
        try {
            fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            fm.getMapAsync(this);

        } catch (NullPointerException e) {
            Log.d(LOG_NAME, e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        utils.activity_array.remove(this);
        unregisterReceiver(broadcast);
    }

    /**
     * Applies the saved map type ("satellite" or normal) and gesture settings: zoom buttons
     * hidden, pan and pinch zoom allowed, rotation off.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        myMap = googleMap;

        if (preferences.getString(Constant.setting_map_type, "").equals("satellite"))
            myMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        else
            myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        myMap.getUiSettings().setZoomControlsEnabled(false);
        myMap.getUiSettings().setScrollGesturesEnabled(true);
        myMap.getUiSettings().setZoomGesturesEnabled(true);
        myMap.getUiSettings().setRotateGesturesEnabled(false);
        if (myMap == null)
            Toast.makeText(this, "Sorry! unable to  maps", Toast.LENGTH_SHORT).show();
        // A response that came before the map was ready is drawn now.
        if (listLatLngPacket.size() > 0)
            showData();

    }

    /**
     * Callers only call this with a non-empty listLatLngPacket. One point zooms to it at level 17
     * and shows the vehicle marker; two or more fit the camera to the route's bounding box and
     * draw it through addLine.
     */
    private void showData() {

        try {
            // If the map is not ready yet, onMapReady draws this response.
            if (myMap == null)
                return;

            // Removes everything drawn for an earlier response before drawing this one.
            myMap.clear();
            if (listLatLngPacket.size() == 1) {
                // With a single point addLine never runs, so the playback buttons get no click
                // listeners.
                LatLng latlng = new LatLng(Double.valueOf(listLatLngPacket.get(0).getLat()), Double.valueOf(listLatLngPacket.get(0).getLng()));
                myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17f));
                marker = myMap.addMarker(new MarkerOptions().position(latlng).draggable(true));
                updateInfoWindow(listLatLngPacket.get(0));
                updateMarkerColor(listLatLngPacket.get(0));
            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // The extremes start at the first point so the loop can begin at index 1. Example:
                // points (10, 20), (12, 18), (11, 25) give min (10, 18) and max (12, 25).
                min_lat = Double.valueOf(listLatLngPacket.get(0).getLat());
                min_lon = Double.valueOf(listLatLngPacket.get(0).getLng());
                max_lat = Double.valueOf(listLatLngPacket.get(0).getLat());
                max_lon = Double.valueOf(listLatLngPacket.get(0).getLng());

                for (int i = 1; i < listLatLngPacket.size(); i++) {
                    if (min_lon > Double.valueOf(this.listLatLngPacket.get(i).getLng())) {
                        min_lon = Double.valueOf(this.listLatLngPacket.get(i).getLng());
                    }
                    if (min_lat > Double.valueOf(this.listLatLngPacket.get(i).getLat())) {
                        min_lat = Double.valueOf(this.listLatLngPacket.get(i).getLat());
                    }
                    if (max_lon < Double.valueOf(this.listLatLngPacket.get(i).getLng())) {
                        max_lon = Double.valueOf(this.listLatLngPacket.get(i).getLng());
                    }
                    if (max_lat < Double.valueOf(this.listLatLngPacket.get(i).getLat())) {
                        max_lat = Double.valueOf(this.listLatLngPacket.get(i).getLat());
                    }
                }
                // Including the two opposite corners is enough for the builder to produce the
                // whole bounding box.
                builder.include(new LatLng(min_lat, min_lon));
                builder.include(new LatLng(max_lat, max_lon));
                LatLngBounds bounds = builder.build();

                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                // Padding is applied on each side and taken from the shorter side, so the route
                // fits in either orientation: a 1080 x 1920 px screen gives 324 px.
                int padding = (int) (Math.min(width, height) * 0.30);
                try {
                    // Passing the screen size explicitly lets the update be built even before the
                    // map view has been laid out.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                    myMap.animateCamera(cu);
                    // If building or animating the camera throws, this is skipped, so neither the
                    // route nor the playback controls appear.
                    addLine();
                } catch (Exception e) {
                    Log.d(LOG_NAME, e.getMessage());
                    return;
                }
            }

        } catch (Exception e) {
            Log.d(LOG_NAME, e.getMessage());
            return;
        }
        try {
            // Returning false keeps the map's default click behaviour as well, which centres on
            // the marker and opens its window.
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


    }

    /**
     * For n points it draws n - 1 separate segments, i to i + 1, and wires the controls on the
     * last pass. With n = 3: i = 0 adds the start flag and segment 0-1; i = 1 adds the end flag at
     * point 2 and segment 1-2; i = 2 resets playback and sets the listeners. Each new response
     * sets the listeners again, replacing the earlier ones.
     */
    private void addLine() {
        for (int i = 0; i < this.listLatLngPacket.size(); i++) {
            // On the last point, set up the playback controls; every other point draws a segment to the next one
            if (i == this.listLatLngPacket.size() - 1)
            {
                initAnimation();
                image_play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // subList returns a view backed by listLatLngPacket, which must not be
                        // resized while playback uses it. Playback runs from startPosition, also
                        // back at 0 after stepping there.
                        if (startPosition < listLatLngPacket.size())
                            listAnim = listLatLngPacket.subList(startPosition, listLatLngPacket.size());
                        // Play is hidden while a run is active, because play shows pause instead,
                        // so each click starts exactly one new run.
                        LatLngInterpolator.Spherical latLngInterpolator = new LatLngInterpolator.Spherical();
                        play(marker, latLngInterpolator);

                    }
                });


                image_pause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pause();
                    }
                });

                image_stop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        stop();

                    }
                });

                image_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        next();

                    }
                });

                image_previous.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        previous();

                    }
                });

            } else {

                if (i == 0) {
                    // The start flag sits on the first point and the end flag, added one pass
                    // early, on the last.
                    createMarker(Double.valueOf(listLatLngPacket.get(i).getLat()), Double.valueOf(listLatLngPacket.get(i).getLng()), "Start", "beginning of trip", R.drawable.flag_green);
                }

                if (i == listLatLngPacket.size() - 2) {
                    createMarker(Double.valueOf(listLatLngPacket.get(i + 1).getLat()), Double.valueOf(listLatLngPacket.get(i + 1).getLng()), "End", "end of trip", R.drawable.flag_red);
                }


                    LatLng src = new LatLng(Double.valueOf(listLatLngPacket.get(i).getLat()), Double.valueOf(listLatLngPacket.get(i).getLng()));
                    LatLng dest = new LatLng(Double.valueOf(listLatLngPacket.get(i + 1).getLat()), Double.valueOf(listLatLngPacket.get(i + 1).getLng()));
                    PolylineOptions options = new PolylineOptions().add(src, dest).width(5).color(getResources().getColor(R.color.app_red));

                    myMap.addPolyline(options);



            }
        }
    }

    /**
     * Centre anchoring puts the middle of the icon on the coordinate; the icon is scaled to a
     * square of the _19sdp dimension. Callers here ignore the returned marker.
     */
    protected Marker createMarker(double latitude, double longitude, String title, String snippet, int iconResID) {

        return myMap.addMarker(new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .anchor(0.5f, 0.5f)
                        .title(title)
                        .snippet(snippet)
                        .icon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), iconResID), (int) getResources().getDimension(R.dimen._19sdp), (int) getResources().getDimension(R.dimen._19sdp))))
        );
    }


    private void updateInfoWindow(LatLngPacket latLngPacket) {

        // A new adapter is built per packet because the adapter carries the packet it renders.
        // While the window is closed it is only replaced, so the window opens on this packet;
        // while it is open, the hide/show pair makes the map redraw it.
        if (marker == null || !marker.isInfoWindowShown()) {
            infoWindowAdapter = new CustomInfoWindowAdapter(FullReplayMapActivity.this, latLngPacket);
            myMap.setInfoWindowAdapter(infoWindowAdapter);

        } else {
            if (marker != null && marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
                infoWindowAdapter = new CustomInfoWindowAdapter(FullReplayMapActivity.this, latLngPacket);
                myMap.setInfoWindowAdapter(infoWindowAdapter);
                marker.showInfoWindow();
            }
        }
    }

    /**
     * Maps a packet state to a marker icon, ignoring case: "Idle" gives yellow, "stopped" red,
     * "moving" green, "overspeed" blue and any other text black. state must not be null.
     */
    private int getMarker(String state) {

        int marker = R.drawable.blue_marker;
        if (state.equalsIgnoreCase("moving"))
            marker = R.drawable.green_marker;
        else if (state.equalsIgnoreCase("overspeed"))
            marker = R.drawable.blue_marker;
        else if (state.equalsIgnoreCase("idle"))
            marker = R.drawable.yellow_marker;
        else if (state.equalsIgnoreCase("stopped"))
            marker = R.drawable.red_marker;
        else
            marker = R.drawable.black_marker;
        return marker;
    }


    /**
     * Decodes and rescales the icon bitmap on every call, which happens at each step start and end
     * during playback; does nothing before the marker exists.
     */
    private void updateMarkerColor(LatLngPacket latLngPacket) {
        if (marker != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(latLngPacket.getState())),
                    (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._28sdp))));
        }
    }

    /**
     * Pans without changing zoom, and only when the point lies on or beyond an edge of the visible
     * area. Example: with visible latitudes 10 to 11, a point at latitude 11.2 or exactly 11 moves
     * the camera, while one at 10.5 does not.
     */
    private void changeCamera(LatLngPacket data) {


        VisibleRegion vr = myMap.getProjection().getVisibleRegion();
        double minLng = vr.latLngBounds.southwest.longitude;
        double maxLat = vr.latLngBounds.northeast.latitude;
        double maxLng = vr.latLngBounds.northeast.longitude;
        double minLat = vr.latLngBounds.southwest.latitude;

        LatLng latLng = new LatLng(Double.valueOf(data.getLat()), Double.valueOf(data.getLng()));

        if (maxLat <= latLng.latitude
                || minLat >= latLng.latitude
                || minLng >= latLng.longitude
                || maxLng <= latLng.longitude)
            myMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));


    }


    /**
     * Listeners of the previous run are detached first so a run that is still going or ends later
     * cannot update the window or call back into this reset. The animators themselves are not
     * cancelled here; stop cancels before calling this.
     */
    private void initAnimation() {

        if (animatorSet != null)
            animatorSet.removeAllListeners();
        if (anims != null) {
            for (int i = 0; i < anims.size(); i++) {
                anims.get(i).removeAllListeners();
            }
        }
        startPosition = 0;
        // Assigns the list itself rather than a copy, so the next run covers every point.
        listAnim = listLatLngPacket;

        LatLng src = new LatLng(Double.valueOf(listLatLngPacket.get(0).getLat()), Double.valueOf(listLatLngPacket.get(0).getLng()));
        if (marker != null)
            marker.setPosition(src);
        else
            marker = myMap.addMarker(new MarkerOptions().position(src).draggable(true));
        updateInfoWindow(listLatLngPacket.get(0));
        updateMarkerColor(listLatLngPacket.get(0));
        if (!isFirst)
            changeCamera(listLatLngPacket.get(0));
        isFirst = false;
        image_play.setVisibility(View.VISIBLE);
        image_pause.setVisibility(View.GONE);
    }


    /**
     * Builds one animator per point of listAnim, each moving the marker's position property (set
     * through Marker.setPosition) to that point, chained so the steps run one after another. With
     * a single target value, each animator takes the marker's current position as its start, so
     * the first step begins from wherever the marker stands.
     */
    private void play(Marker marker, final LatLngInterpolator latLngInterpolator) {
        isPlay = true;
        image_play.setVisibility(View.GONE);
        image_pause.setVisibility(View.VISIBLE);
        // Animate from one point to another on the map.
        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return latLngInterpolator.interpolate(fraction, startValue, endValue);
            }
        };
        animatorSet = new AnimatorSet();
        anims = new ArrayList<>();
        ObjectAnimator previousObjectAnimator = null;
        for (int i = 0; i < listAnim.size(); i++) {
            final int finalI = i;
            LatLng des = new LatLng(Double.valueOf(listAnim.get(i).getLat()), Double.valueOf(listAnim.get(i).getLng()));

            // Set up the animation
            ObjectAnimator objectAnimator = ObjectAnimator.ofObject(marker, Property.of(Marker.class, LatLng.class, "position"),
                    typeEvaluator, des);

            // Chain each animation after the previous one in the set
            if (previousObjectAnimator != null)
                animatorSet.play(objectAnimator).after(previousObjectAnimator);
            else
                animatorSet.play(objectAnimator);
            anims.add(objectAnimator);
            // At the start and end of each step the window, icon colour and camera are updated for
            // that step's point; the camera follows because isFirst is already false.
            anims.get(i).addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                    updateInfoWindow(listAnim.get(finalI));
                    updateMarkerColor(listAnim.get(finalI));
                    if (!isFirst)
                        changeCamera(listAnim.get(finalI));
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    updateInfoWindow(listAnim.get(finalI));
                    updateMarkerColor(listAnim.get(finalI));
                    if (!isFirst)
                        changeCamera(listAnim.get(finalI));

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            previousObjectAnimator = objectAnimator;
        }

        // An AnimatorSet duration applies to every child, so each step takes 400 ms and 50 points
        // take 20 seconds.
        animatorSet.setDuration(400);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A natural end puts the marker back on the first point with play showing; pause,
                // next and previous remove this listener before cancelling, so they never reach
                // it.
                if (isPlay) {
                    isPlay = false;
                    initAnimation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Keeps the marker on the point the running step was heading to, so the next play resumes
     * there.
     */
    private void pause() {
        // Listeners are removed before cancelling so the cancel neither resets playback nor
        // refreshes the window.
        if (animatorSet != null)
            animatorSet.removeAllListeners();
        if (anims != null) {
            for (int i = 0; i < anims.size(); i++) {
                anims.get(i).removeAllListeners();
            }
        }
        isPlay = false;
        image_play.setVisibility(View.VISIBLE);
        image_pause.setVisibility(View.GONE);

        // The first animator reporting isStarted is the running step; its index is an offset from
        // startPosition. Example: startPosition 3 with anims[2] running gives 5. If none is
        // started, startPosition stays.
        for (int i = 0; i < anims.size(); i++) {
            if (anims.get(i).isStarted()) {
                startPosition = startPosition + i;
                break;
            }
        }
        if (animatorSet != null)
            animatorSet.cancel();
        // The marker jumps to the target of the interrupted step rather than staying partway along
        // the segment.
        LatLng des = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
        marker.setPosition(des);
    }

    private void stop() {
        // isPlay is cleared before cancelling, so the set's end listener, which cancel still
        // triggers, skips its reset and initAnimation runs only once here.
        isPlay = false;
        if (animatorSet != null)
            animatorSet.cancel();
        initAnimation();
    }

    /**
     * While playing, this finds the running step, moves one point ahead and restarts playback from
     * there. At the last point nothing changes, startPosition included, and playback continues.
     */
    private void next() {
        if (isPlay) {
            int playing = startPosition;
            for (int i = 0; i < anims.size(); i++) {
                if (anims.get(i).isStarted()) {
                    playing = startPosition + i;
                    break;
                }
            }
            // Example: startPosition 2 with anims[1] running means point 3 is playing, so playback
            // restarts from point 4.
            if (playing + 1 < listLatLngPacket.size()) {
                if (animatorSet != null) {
                    // Listeners are removed before cancelling so the end listener does not send
                    // the marker back to the first point.
                    animatorSet.removeAllListeners();
                    animatorSet.cancel();
                }
                startPosition = playing + 1;
                LatLng des = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
                marker.setPosition(des);
                listAnim = listLatLngPacket.subList(startPosition, listLatLngPacket.size());
                LatLngInterpolator.Spherical latLngInterpolator = new LatLngInterpolator.Spherical();
                play(marker, latLngInterpolator);
            }
        } else {
            // While stopped or paused it steps the marker one point forward without starting
            // playback.
            if (startPosition + 1 < listLatLngPacket.size()) {
                startPosition = startPosition + 1;
                LatLng des = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
                marker.setPosition(des);
                updateInfoWindow(listLatLngPacket.get(startPosition));
                updateMarkerColor(listLatLngPacket.get(startPosition));
                if (!isFirst)
                    changeCamera(listLatLngPacket.get(startPosition));
            }
        }
    }

    /**
     * Steps back one point. While playing, startPosition first takes the running index, then
     * playback restarts one point earlier. Example: startPosition 2 with anims[3] running gives 5,
     * and playback restarts from 4. When the running point is 0, playback simply continues.
     */
    private void previous() {
        if (isPlay) {
            for (int i = 0; i < anims.size(); i++) {
                if (anims.get(i).isStarted()) {
                    startPosition = startPosition + i;
                    break;
                }
            }
            if (startPosition - 1 >= 0) {
                if (animatorSet != null) {
                    animatorSet.removeAllListeners();
                    animatorSet.cancel();
                }
                startPosition = startPosition - 1;
                LatLng des = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
                marker.setPosition(des);
                listAnim = listLatLngPacket.subList(startPosition, listLatLngPacket.size());
                LatLngInterpolator.Spherical latLngInterpolator = new LatLngInterpolator.Spherical();
                play(marker, latLngInterpolator);
            }
        } else {
            // While stopped or paused it steps the marker one point back without starting
            // playback; at point 0 nothing changes.
            if (startPosition - 1 >= 0) {
                startPosition = startPosition - 1;
                LatLng des = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
                marker.setPosition(des);
                updateInfoWindow(listLatLngPacket.get(startPosition));
                updateMarkerColor(listLatLngPacket.get(startPosition));
                if (!isFirst)
                    changeCamera(listLatLngPacket.get(startPosition));
            }
        }
    }

    /**
     * On its action, reloads the vehicle from the last stored record, so a response parsed
     * afterwards labels its points with the new name and time.
     */
    class Broadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("io.inditrack.activities.FullReplayMapActivity")) {
                truckModel = mySQLiteHelper.getDatabaseDataForOne().get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);
            }

        }
    }

    /**
     * Shows the loading dialog, posts the request off the main thread, then parses and draws on
     * the main thread. Status 200 with records draws the route; 200 with no records, or 404, shows
     * the no-data text and hides the map; any other outcome shows a failure toast.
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            utils.hideProgressDialog(progressDialog);
            // The request failed and returned no body
            if (s == null) {
                Toast.makeText(FullReplayMapActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                return;
            }
            int status_code = 0;
            try {
                JSONObject jsonObject = new JSONObject(s);
                status_code = jsonObject.getInt("status_code");
                if (status_code == 200) {
                    text_no_data.setVisibility(View.GONE);
                    lay_map.setVisibility(View.VISIBLE);
                    // Earlier points are dropped so a response replaces the route instead of
                    // extending it.
                    listLatLngPacket.clear();
                    JSONArray jsonArray = jsonObject.getJSONArray("records");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Every record must hold a "packet" object, or parsing stops in the catch
                        // below.
                        JSONObject object = jsonArray.getJSONObject(i).getJSONObject("packet");
                        LatLngPacket latLngPacket = new LatLngPacket(object);
                        // Name and time come from the stored vehicle record, not from the packet,
                        // so every point carries the same values.
                        latLngPacket.setName(truckModel.getName());
                        latLngPacket.setTime(truckModel.getTime());
                        listLatLngPacket.add(latLngPacket);
                    }
                    if (listLatLngPacket.size() == 0) {
                        text_no_data.setVisibility(View.VISIBLE);
                        lay_map.setVisibility(View.GONE);
                    } else {
                        showData();
                    }
                } else {
                    // Reads the same status_code again; 404 means no data for the range rather
                    // than a failed call.
                    if (jsonObject.getInt("status_code") == 404) {
                        text_no_data.setVisibility(View.VISIBLE);
                        lay_map.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(FullReplayMapActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // status_code stays 0 when the body is not JSON or has no status_code. A parse
                // error after a 200 shows the no-data view, and the points parsed before the error
                // are not drawn.
                if (status_code != 0) {
                    if (status_code == 200) {
                        text_no_data.setVisibility(View.VISIBLE);
                        lay_map.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(FullReplayMapActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(FullReplayMapActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
