/*
 * Lets the user choose a from/to date and time, fetches the selected vehicle's recorded positions
 * for that range from a server on a background task, and draws them on a Google Map as red
 * segments with start and end flags. A single marker then replays the trip through a chain of
 * ObjectAnimators, one per packet, with its icon coloured by each packet's state and an info
 * window built from it. listLatLngPacket holds the fetched packets, listAnim is the slice being
 * replayed, and startPosition is the absolute packet index where playback resumes. The map and the
 * data can arrive in either order: onMapReady and onPostExecute both call showData, which does
 * nothing until the map exists. The playback buttons get their listeners only when addLine
 * finishes drawing a trip of two or more packets.
 */
package io.valvaria.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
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
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) in initMap delivers the map to
 * onMapReady.
 */
public class ReplayActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Registered in onCreate and unregistered in onDestroy; on the matching action it reloads
     * truckModel from the database.
     */
    BroadcastReceiver broadcast = new Broadcast();
    private ProgressDialog progressDialog;
    private GoogleMap myMap;
    private SupportMapFragment fm;
    /**
     * Source of the map type, the request token and the server base URL.
     */
    private SharedPreferences preferences;
    private MySQLiteHelper mySQLiteHelper;

    private RelativeLayout lay_back;
    private TextView text_title;

    private TextView text_from_date, text_from_time, text_to_date, text_to_time;

    private ImageView image_from_picker_date, image_from_picker_time, image_to_picker_date, image_to_picker_time;

    private RelativeLayout lay_map;
    private LinearLayout lay_apply;

    private ImageView image_previous, image_play, image_pause, image_stop, image_next, image_expand;

    /**
     * Last row returned by getDatabaseDataForOne; its IMEI goes into each request, and its name
     * and time are copied onto every fetched packet.
     */
    private Truck truckModel;

    /**
     * Copies of the range taken only when a request passes validation in getReportData; the expand
     * button passes these, so picker changes made after Apply do not reach the full-screen map
     * until Apply is pressed again.
     */
    private long selectedFromTimeStamp, selectedToTimeStamp;

    /**
     * Range currently shown in the pickers, in whole seconds since the epoch (milliseconds divided
     * by 1000).
     */
    private long fromTimeStamp, toTimeStamp;
    private TextView text_no_data;

    private Marker marker;
    private CustomInfoWindowAdapter infoWindowAdapter;
    /**
     * Corners of the trip's bounding box, recomputed by showData for every trip of two or more
     * packets.
     */
    private Double min_lat = null, min_lon = null, max_lat = null, max_lon = null;

    /**
     * Scratch value reused by initDateTime, setFromDateTime and setToDateTime.
     */
    private Timestamp timestamp;

    /**
     * Packets of the last successful fetch, in server order; every playback index refers to this
     * list.
     */
    private List<LatLngPacket> listLatLngPacket = new ArrayList<>();
    /**
     * Either the whole packet list or a subList view of it starting at startPosition; animator i
     * in anims targets listAnim.get(i).
     */
    private List<LatLngPacket> listAnim = new ArrayList<>();
    /**
     * True from play() until pause, stop or the natural end of the animation set; the set's end
     * listener reads it to tell a natural end from a cancel.
     */
    private boolean isPlay;
    private boolean isFirst = true;

    /**
     * Picker state; months are zero-based as in Calendar, and these seed each dialog when it
     * opens.
     */
    private int fromYear, fromMonth, fromDay;
    private int toYear, toMonth, toDay;

    private int fromHour, fromMinute;
    private int toHour, toMinute;

    /**
     * Absolute index into listLatLngPacket; initAnimation resets it to 0 and pause, next and
     * previous move it.
     */
    private int startPosition;

    private final String LOG_NAME = ReplayActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replay);
        // Added here and removed in onDestroy, so the shared list holds this activity only while
        // it exists.
        utils.activity_array.add(this);

        // Not cancelable, so the user cannot dismiss it while getData is running; onPostExecute
        // hides it.
        progressDialog = new ProgressDialog(this, R.style.LoadingDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        preferences = getSharedPreferences(getResources().getString(R.string.advancetracking_co), MODE_PRIVATE);
        mySQLiteHelper = new MySQLiteHelper(this);
        // Requires at least one stored row, since it reads the element at size minus one.
        truckModel = mySQLiteHelper.getDatabaseDataForOne().get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);

        // Sets the process-wide default locale to "hi" and pushes it into the base context's
        // resource configuration before any view text is filled.
        Locale locale = new Locale("hi");
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

        // Replaces the action bar title with an inflated custom bar whose back area closes the
        // activity.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            View view = LayoutInflater.from(this).inflate(R.layout.top_titlebar_layout, null);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowTitleEnabled(false);
            ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);

            lay_back = (RelativeLayout) view.findViewById(R.id.lay_back);

            text_title = (TextView) view.findViewById(R.id.text_title);
            text_title.setText("Replay Report");

            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        // The action string here must match the one checked in Broadcast.onReceive, or reloads
        // will not happen.
        IntentFilter intentFilter = new IntentFilter("io.inditrack.activities.ReplayActivity");
        registerReceiver(broadcast, intentFilter);

        text_from_date = (TextView) findViewById(R.id.text_from_date);
        text_from_time = (TextView) findViewById(R.id.text_from_time);
        text_to_date = (TextView) findViewById(R.id.text_to_date);
        text_to_time = (TextView) findViewById(R.id.text_to_time);

        image_from_picker_date = (ImageView) findViewById(R.id.image_from_picker_date);
        image_from_picker_time = (ImageView) findViewById(R.id.image_from_picker_time);
        image_to_picker_date = (ImageView) findViewById(R.id.image_to_picker_date);
        image_to_picker_time = (ImageView) findViewById(R.id.image_to_picker_time);

        text_no_data = (TextView) findViewById(R.id.text_no_data);
        lay_map = (RelativeLayout) findViewById(R.id.lay_map);
        lay_apply = (LinearLayout) findViewById(R.id.lay_apply);

        image_previous = (ImageView) findViewById(R.id.image_previous);
        image_play = (ImageView) findViewById(R.id.image_play);
        image_next = (ImageView) findViewById(R.id.image_next);
        image_pause = (ImageView) findViewById(R.id.image_pause);
        image_expand = (ImageView) findViewById(R.id.image_expand);
        image_stop = (ImageView) findViewById(R.id.image_stop);

        // Requests the map asynchronously; onMapReady may arrive before or after the first fetch
        // completes.
        initMap();

        // Fills the default range before any picker is opened, so every dialog starts from valid
        // fields.
        initDateTime();
        initListener();
        lay_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isFirst stops the first reset from overriding the trip-wide camera.
                isFirst = true;
                getReportData();
            }
        });
        // Opens the full-screen replay with the last validated range, not with whatever the
        // pickers currently show.
        image_expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReplayActivity.this, FullReplayMapActivity.class);
                intent.putExtra("selectedToTimeStamp", selectedToTimeStamp);
                intent.putExtra("selectedFromTimeStamp", selectedFromTimeStamp);
                startActivity(intent);
            }
        });
    }

    /**
     * If the map fragment is missing, the null dereference is caught and logged, getMapAsync is
     * never called and myMap stays null, so showData never draws.
     */
    private void initMap() {
        try {
            fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            fm.getMapAsync(this);
        } catch (NullPointerException er) {
            Log.d(LOG_NAME, er.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        utils.activity_array.remove(this);
        unregisterReceiver(broadcast);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The gesture settings below are applied every time a map is delivered.
        myMap = googleMap;

        // A missing preference reads as "" and so falls through to the normal map type.
        if (preferences.getString(Constant.setting_map_type, "").equals("satellite")) {
            myMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        myMap.getUiSettings().setZoomControlsEnabled(true);
        myMap.getUiSettings().setScrollGesturesEnabled(true);
        myMap.getUiSettings().setZoomGesturesEnabled(true);
        // Rotation is off, so north stays up and changeCamera's southwest/northeast comparisons
        // match the screen edges.
        myMap.getUiSettings().setRotateGesturesEnabled(false);

        if (myMap == null) {
            Toast.makeText(this, "Sorry! unable to  maps", Toast.LENGTH_SHORT).show();
        }
        // Packets fetched before the map was ready are drawn now.
        if (listLatLngPacket.size() > 0) {
            showData();
        }
    }

    /**
     * Default range is the start of today up to now. For example, at 14:35 the range runs from
     * today 00:00:00 to today 14:35.
     */
    private void initDateTime() {
        timestamp = new Timestamp(System.currentTimeMillis());
        toTimeStamp = timestamp.getTime() / 1000;
        toYear = utils.getIndFromTimeStamp(Calendar.YEAR, toTimeStamp);
        toMonth = utils.getIndFromTimeStamp(Calendar.MONTH, toTimeStamp);
        toDay = utils.getIndFromTimeStamp(Calendar.DAY_OF_MONTH, toTimeStamp);
        toHour = utils.getIndFromTimeStamp(Calendar.HOUR_OF_DAY, toTimeStamp);
        toMinute = utils.getIndFromTimeStamp(Calendar.MINUTE, toTimeStamp);


        // A fresh Calendar in the device time zone with its time-of-day fields zeroed gives local
        // midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        fromTimeStamp = calendar.getTimeInMillis() / 1000;
        fromYear = utils.getIndFromTimeStamp(Calendar.YEAR, fromTimeStamp);
        fromMonth = utils.getIndFromTimeStamp(Calendar.MONTH, fromTimeStamp);
        fromDay = utils.getIndFromTimeStamp(Calendar.DAY_OF_MONTH, fromTimeStamp);
        fromHour = utils.getIndFromTimeStamp(Calendar.HOUR_OF_DAY, fromTimeStamp);
        fromMinute = utils.getIndFromTimeStamp(Calendar.MINUTE, fromTimeStamp);

        text_from_date.setText(utils.getDateTime("yyyy/MM/dd", fromTimeStamp));
        text_from_time.setText(utils.getDateTime("hh:mm:ss a", fromTimeStamp));
        text_to_date.setText(utils.getDateTime("yyyy/MM/dd", toTimeStamp));
        text_to_time.setText(utils.getDateTime("hh:mm:ss a", toTimeStamp));
    }

    /**
     * Each dialog opens on the current field values, and each callback stores the picked parts and
     * rebuilds the epoch seconds through setFromDateTime or setToDateTime.
     */
    private void initListener() {

        image_from_picker_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(ReplayActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        // Only the date parts change here; the hour and minute chosen earlier are
                        // kept.
                        fromYear = year;
                        fromMonth = monthOfYear;
                        fromDay = dayOfMonth;
                        setFromDateTime();
                    }
                }, fromYear, fromMonth, fromDay).show();
            }
        });

        image_from_picker_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The false argument opens the time picker in 12-hour mode, matching the "hh:mm:ss
                // a" display.
                new TimePickerDialog(ReplayActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        fromHour = hourOfDay;
                        fromMinute = minute;
                        setFromDateTime();
                    }
                }, fromHour, fromMinute, false).show();
            }
        });

        image_to_picker_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(ReplayActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        toYear = year;
                        toMonth = monthOfYear;
                        toDay = dayOfMonth;
                        setToDateTime();
                    }
                }, toYear, toMonth, toDay).show();
            }
        });

        image_to_picker_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TimePickerDialog(ReplayActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        toHour = hourOfDay;
                        toMinute = minute;
                        setToDateTime();
                    }
                }, toHour, toMinute, false).show();
            }
        });
    }

    /**
     * Combines the five stored picker fields into fromTimeStamp in seconds and refreshes both
     * "from" labels.
     */
    private void setFromDateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(fromYear, fromMonth, fromDay, fromHour, fromMinute);

        timestamp = new Timestamp(calendar.getTime().getTime());
        fromTimeStamp = timestamp.getTime() / 1000;

        text_from_date.setText(utils.getDateTime("yyyy/MM/dd", fromTimeStamp));
        text_from_time.setText(utils.getDateTime("hh:mm:ss a", fromTimeStamp));
    }

    /**
     * Mirror of setFromDateTime for the end of the range.
     */
    private void setToDateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(toYear, toMonth, toDay, toHour, toMinute);

        timestamp = new Timestamp(calendar.getTime().getTime());
        toTimeStamp = timestamp.getTime() / 1000;

        text_to_date.setText(utils.getDateTime("yyyy/MM/dd", toTimeStamp));
        text_to_time.setText(utils.getDateTime("hh:mm:ss a", toTimeStamp));
    }

    /**
     * Validates the range before fetching: an empty or reversed range (from greater than or equal
     * to to) and a span longer than Constant.intervalTimes seconds each show a toast and send
     * nothing. Only a range that passes is copied into the selected fields.
     */
    private void getReportData() {
        if (fromTimeStamp >= toTimeStamp) {
            Toast.makeText(this, getResources().getString(R.string.cut_off), Toast.LENGTH_LONG).show();
        } else if (toTimeStamp - fromTimeStamp > Constant.intervalTimes) {
            Toast.makeText(this, getResources().getString(R.string.common_signin_button_text_long), Toast.LENGTH_LONG).show();
        } else {
            selectedToTimeStamp = toTimeStamp;
            selectedFromTimeStamp = fromTimeStamp;
            if (utils.isNetworkAvailable(this)) {
                // A new task is created on each Apply, because an AsyncTask instance can be
                // executed only once.
                new getData().execute();
            } else {
                utils.errordlg_network(this);
            }
        }
    }

    private void showData() {
        try {
            // Before the map is ready nothing is drawn, but the fetched packets stay in
            // listLatLngPacket and onMapReady draws them.
            if (myMap == null) {
                return;
            }
            myMap.clear();
            // The clear removed the old marker, so the reference is dropped and initAnimation()
            // adds a new one.
            marker = null;

            // A single packet gives no segment to draw and a zero-size bounds box, so the camera
            // zooms straight to it. addLine() is not called here, so the playback buttons are not
            // wired for a one-point trip; those wired for an earlier trip start again from it.
            if (listLatLngPacket.size() == 1) {
                startPosition = 0;
                LatLng latLng = new LatLng(Double.valueOf(listLatLngPacket.get(0).getLat()), Double.valueOf(listLatLngPacket.get(0).getLng()));
                myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                marker = myMap.addMarker(new MarkerOptions().position(latLng).draggable(true));
                updateInfoWindow(listLatLngPacket.get(0));
                updateMarkerColor(listLatLngPacket.get(0));
            } else {
                // Bounds are built from the per-axis minimum and maximum rather than from every
                // point. For example, packets at (12.90, 77.50), (13.00, 77.60) and (12.95, 77.70)
                // give a southwest corner of (12.90, 77.50) and a northeast corner of (13.00,
                // 77.70).
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // Coordinates arrive as strings; a value Double.valueOf cannot parse throws
                // NumberFormatException, which the outer catch logs, leaving the map cleared.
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

                builder.include(new LatLng(min_lat, min_lon));
                builder.include(new LatLng(max_lat, max_lon));
                LatLngBounds bounds = builder.build();
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                // The padding applies on each side and comes from the shorter side. For example, a
                // 1080 x 1920 px screen gets 432 px per side in either orientation.
                int padding = (int) (Math.min(width, height) * 0.40);
                try {
                    // Passing explicit width and height lets the bounds update work even if the
                    // map view has not been laid out yet. If it or addLine throws, the method
                    // returns before the marker click listener is set.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                    myMap.animateCamera(cu);
                    addLine();
                } catch (Exception ex) {
                    Log.d(LOG_NAME, ex.getMessage());
                    return;
                }
            }

            try {
                // Returning false keeps the map's default click handling after the info window is
                // shown.
                myMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        marker.showInfoWindow();
                        return false;
                    }
                });
            } catch (Exception ex) {
                Log.d(LOG_NAME, ex.getMessage());
            }

        } catch (Exception ex) {
            Log.d(LOG_NAME, ex.getMessage());
        }
    }

    /**
     * Walks the packets once. Each index below the last draws the segment to the next packet;
     * index 0 adds the Start flag, the second-to-last adds the End flag at the final packet, and
     * the final index resets playback and wires the buttons. With 3 packets: i=0 adds Start and
     * segment 0 to 1, i=1 adds End at packet 2 and segment 1 to 2, and i=2 runs initAnimation.
     */
    private void addLine() {
        for (int i = 0; i < listLatLngPacket.size(); i++) {
            if (i == listLatLngPacket.size() - 1) {
                // Runs after every segment and flag is on the map, so the playback marker is added
                // last and appears above them.
                initAnimation();
                // setOnClickListener replaces any earlier listener, so applying a new range does
                // not stack handlers on the buttons.
                image_play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (startPosition < listLatLngPacket.size()) {
                            // subList is a view over listLatLngPacket, so it tracks that list and
                            // not a copy. With 10 packets and startPosition 4, packets 4 to 9 are
                            // replayed; back at 0, all of them.
                            listAnim = listLatLngPacket.subList(startPosition, listLatLngPacket.size());
                        }

                        // A spherical interpolator moves the marker along a great-circle path
                        // between points instead of a straight lat/lng blend.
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

                    // The returned marker is not kept; the flags stay until the next myMap.clear()
                    // in showData.
                    createMarker(Double.valueOf(listLatLngPacket.get(i).getLat()), Double.valueOf(listLatLngPacket.get(i).getLng()), "Start", "beginning of trip", R.drawable.flag_blue);
                }

                if (i == listLatLngPacket.size() - 2) {
                    createMarker(Double.valueOf(listLatLngPacket.get(i + 1).getLat()), Double.valueOf(listLatLngPacket.get(i + 1).getLng()), "End", "end of trip", R.drawable.flag_green);
                }

                LatLng fromPosition = new LatLng(Double.valueOf(listLatLngPacket.get(i).getLat()), Double.valueOf(listLatLngPacket.get(i).getLng()));
                LatLng toPosition = new LatLng(Double.valueOf(listLatLngPacket.get(i + 1).getLat()), Double.valueOf(listLatLngPacket.get(i + 1).getLng()));

                // Segment width 5 is in screen pixels.
                PolylineOptions rectOptions = new PolylineOptions()
                        .add(fromPosition, toPosition)
                        .width(5)
                        .color(getResources().getColor(R.color.app_red));
                myMap.addPolyline(rectOptions);
            }
        }
    }

    /**
     * Adds a marker centred on its point (anchor 0.5, 0.5) whose icon is the drawable scaled to a
     * _19sdp square.
     */
    protected Marker createMarker(double latitude, double longitude, String title, String snippet, int iconResID) {
        return myMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .anchor(0.5f, 0.5f)
                .title(title)
                .snippet(snippet)
                .icon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), iconResID), (int) getResources().getDimension(R.dimen._19sdp), (int) getResources().getDimension(R.dimen._19sdp)))));
    }

    //Web Service

    public String postData() {
        PostData service = new PostData();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", preferences.getString(Constant.token, ""));
            jsonObject.put("imei", truckModel.getImei());
            jsonObject.put("from", fromTimeStamp);
            jsonObject.put("to", toTimeStamp);
            // Sent as the string "true", not a JSON boolean.
            jsonObject.put("use_fix_gps", "true");

            URL url = new URL(preferences.getString(Constant.setting_sever_url, "") + Constant.replay_report);
            return service.JSON_POST(url, jsonObject);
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
     * onPreExecute and onPostExecute run on the UI thread and may touch views and the map; only
     * postData runs in the background.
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
            if (s == null) {
                Toast.makeText(ReplayActivity.this, getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();
                return;
            }

            // Stays 0 if parsing fails before the status is read, which the catch uses to tell an
            // unreadable body from a later failure. A body that cannot be parsed gives the generic
            // error toast; a 200 body without "records" throws after the status is read and gives
            // the "STATUS 202" toast.
            int status_code = 0;
            try {
                JSONObject json = new JSONObject(s);
                status_code = json.getInt("status_code");

                if (status_code == 200) {
                    text_no_data.setVisibility(View.GONE);
                    lay_map.setVisibility(View.VISIBLE);

                    // Cleared before repopulating so that results from an earlier range are not
                    // mixed into this one. A replay still playing reads the list, so it is paused
                    // first.
                    if (isPlay) {
                        pause();
                    }
                    listLatLngPacket.clear();
                    JSONArray records = json.getJSONArray("records");
                    for (int i = 0; i < records.length(); i++) {
                        // Each record must hold a "packet" object; the LatLngPacket constructor
                        // reads position and state from it.
                        JSONObject jsonPacket = records.getJSONObject(i).getJSONObject("packet");

                        LatLngPacket latLngPacket = new LatLngPacket(jsonPacket);
                        // Name and time come from the current truck row, not from the packet.
                        latLngPacket.setName(truckModel.getName());
                        latLngPacket.setTime(truckModel.getTime());
                        listLatLngPacket.add(latLngPacket);
                    }
                    // With zero records, showData() is not called, because it reads the first
                    // packet unconditionally. The no-data text replaces the old trip and its
                    // controls, which have nothing left to play.
                    if (listLatLngPacket.size() == 0) {
                        text_no_data.setVisibility(View.VISIBLE);
                        lay_map.setVisibility(View.GONE);
                        Toast.makeText(ReplayActivity.this, "No Size Here", Toast.LENGTH_LONG).show();
                    } else {
                        showData();
                    }
                } else if (json.getInt("status_code") == 404) {
                    text_no_data.setVisibility(View.GONE);
                    lay_map.setVisibility(View.VISIBLE);
                    Toast.makeText(ReplayActivity.this, "STATUS 404", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ReplayActivity.this, getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("somethinglight", e.toString());
                if (status_code == 0) {
                    Toast.makeText(ReplayActivity.this, getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();
                } else if (status_code == 200) {
                    text_no_data.setVisibility(View.GONE);
                    lay_map.setVisibility(View.VISIBLE);
                    Toast.makeText(ReplayActivity.this, "STATUS 202", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ReplayActivity.this, getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The map holds a single info window adapter, so a new one is built around the given packet
     * each time. An open info window does not redraw by itself, so it is hidden and shown again to
     * render the new contents.
     */
    private void updateInfoWindow(LatLngPacket current) {
        if (marker == null || !marker.isInfoWindowShown()) {
            infoWindowAdapter = new CustomInfoWindowAdapter(this, current);
            myMap.setInfoWindowAdapter(infoWindowAdapter);
        } else {
            if (marker != null && marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
                infoWindowAdapter = new CustomInfoWindowAdapter(this, current);
                myMap.setInfoWindowAdapter(infoWindowAdapter);
                marker.showInfoWindow();
            }
        }
    }

    /**
     * Does nothing until a playback marker exists; otherwise swaps its icon for the state's circle
     * scaled to a _28sdp square.
     */
    private void updateMarkerColor(LatLngPacket data) {
        if (marker != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(data.getState())), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._28sdp))));
        }
    }

    /**
     * Case-insensitive mapping of the four known states; any other string gets the black circle.
     */
    private int getMarker(String state) {
        int markerID = 0;
        if (state.equalsIgnoreCase("moving")) {
            markerID = R.drawable.green_circle;
        } else if (state.equalsIgnoreCase("overspeed")) {
            markerID = R.drawable.blue_circle;
        } else if (state.equalsIgnoreCase("idle")) {
            markerID = R.drawable.yellow_circle;
        } else if (state.equalsIgnoreCase("stopped")) {
            markerID = R.drawable.red_circle;
        } else {
            markerID = R.drawable.black_circle;
        }
        return markerID;
    }

    /**
     * Receives the action registered in onCreate and reloads truckModel, so the next fetch uses
     * the newly selected vehicle; packets already fetched keep the old name and time.
     */
    class Broadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("io.inditrack.activities.ReplayActivity")) {
                truckModel = mySQLiteHelper.getDatabaseDataForOne().get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);
            }
        }
    }

    /**
     * Pans only when the point is on or beyond an edge of the visible region, and keeps the zoom.
     * With a view spanning latitude 12.90 to 13.00 and longitude 77.50 to 77.70, a packet at
     * (13.02, 77.60) recentres the camera, while one at (12.95, 77.60) leaves it still.
     */
    private void changeCamera(LatLngPacket latLngPacket) {
        VisibleRegion visibleRegion = myMap.getProjection().getVisibleRegion();
        double minLng = visibleRegion.latLngBounds.southwest.longitude;
        double maxLat = visibleRegion.latLngBounds.northeast.latitude;
        double maxLng = visibleRegion.latLngBounds.northeast.longitude;
        double minLat = visibleRegion.latLngBounds.southwest.latitude;

        LatLng coordinate = new LatLng(Double.valueOf(latLngPacket.getLat()), Double.valueOf(latLngPacket.getLng()));
        if (maxLat <= coordinate.latitude
                ||
                minLat >= coordinate.latitude
                ||
                minLng >= coordinate.longitude
                ||
                maxLng <= coordinate.longitude) {

            myMap.animateCamera(CameraUpdateFactory.newLatLng(coordinate));
        }
    }

    /**
     * Set and child animators of the latest play() call; pause, next and previous look through
     * anims to find which step is running.
     */
    private AnimatorSet animatorSet;
    List<Animator> anims = new ArrayList<>();

    /**
     * Returns playback to the first packet. Listeners from the previous run are removed first so
     * their callbacks cannot move the marker or trigger another reset. Called from addLine after
     * drawing, from stop(), and from the set's end listener after a full replay.
     */
    private void initAnimation() {
        if (animatorSet != null) {
            animatorSet.removeAllListeners();
        }

        if (anims != null) {
            for (int i = 0; i < anims.size(); i++) {
                anims.get(i).removeAllListeners();
            }
        }

        startPosition = 0;
        // Points listAnim at the whole list, so the next play starts from packet 0.
        listAnim = listLatLngPacket;

        LatLng initialPos = new LatLng(Double.valueOf(listLatLngPacket.get(0).getLat()), Double.valueOf(listLatLngPacket.get(0).getLng()));
        // Reuses the marker if one exists; showData nulls it after clearing the map, so a new trip
        // gets a fresh marker here.
        if (marker != null) {
            marker.setPosition(initialPos);
        } else {
            marker = myMap.addMarker(new MarkerOptions().position(initialPos).draggable(true));
        }

        updateInfoWindow(listLatLngPacket.get(0));
        updateMarkerColor(listLatLngPacket.get(0));

        if (!isFirst) {
            changeCamera(listLatLngPacket.get(0));
        }

        isFirst = false;

        image_play.setVisibility(View.VISIBLE);
        image_pause.setVisibility(View.GONE);
    }

    /**
     * Builds one ObjectAnimator per packet in listAnim and chains them with play().after() so that
     * they run one after another. Each animator has only an end value, so its start is read from
     * the marker's position when it starts, which is where the previous step left it.
     */
    private void play(Marker marker, final LatLngInterpolator latLngInterpolator) {
        isPlay = true;
        image_play.setVisibility(View.GONE);
        image_pause.setVisibility(View.VISIBLE);

        final TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return latLngInterpolator.interpolate(fraction, startValue, endValue);
            }
        };
        animatorSet = new AnimatorSet();
        anims = new ArrayList<>();

        ObjectAnimator animator = null;

        for (int i = 0; i < listAnim.size(); i++) {
            final int finalI = i;
            LatLng latLng = new LatLng(Double.valueOf(listAnim.get(i).getLat()), Double.valueOf(listAnim.get(i).getLng()));
            // Property.of binds to the Marker's getPosition and setPosition, so each animation
            // frame moves the marker through setPosition.
            animator = ObjectAnimator.ofObject(marker, Property.of(Marker.class, LatLng.class, "position"), typeEvaluator, latLng);

            if (animator != null) {
                // each step starts after the previous one
                if (finalI != 0) {
                    animatorSet.play(animator).after(anims.get(finalI - 1));
                } else {
                    animatorSet.play(animator);
                }
                anims.add(animator);
                // Both callbacks show packet finalI, the target of the step, so the info window
                // and colour already describe where the marker is heading.
                anims.get(i).addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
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
            }

        }
        // The duration applies to each child, not to the whole set. For example, 10 packets replay
        // in 10 × 400 ms = 4 s.
        animatorSet.setDuration(400);
        animatorSet.start();

        // The listener is added after start(); it fires on completion and also on cancel, so pause
        // removes it and stop clears isPlay before cancelling to keep it from resetting playback.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // isPlay is still true only when the set ran to its end, which sends the marker
                // back to the first packet.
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
     * Stops playback at the step that is running. Listeners are removed first so the cancel does
     * not reset to the start. The first child still reporting isStarted() gives the offset added
     * to startPosition. For example, with startPosition 0 and animator 3 running, startPosition
     * becomes 3 and the marker jumps to packet 3, the target of that step.
     */
    private void pause() {
        if (animatorSet != null) {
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

        for (int i = 0; i < anims.size(); i++) {
            if (anims.get(i).isStarted()) {
                startPosition += i;
                break;
            }
        }

        // The cancel comes after the offset scan, because isStarted() no longer reports the
        // running child once the set is cancelled.
        if (animatorSet != null) {
            animatorSet.cancel();
        }

        LatLng latLng = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
        marker.setPosition(latLng);
    }

    /**
     * isPlay is cleared before the cancel so that the set's end listener skips its own reset;
     * initAnimation then returns the marker to the first packet.
     */
    private void stop() {
        isPlay = false;
        if (animatorSet != null) {
            animatorSet.cancel();
        }

        initAnimation();
    }

    /**
     * While playing, skips to the packet after the running step and restarts playback from there;
     * while paused, moves one packet forward without animation. For example, with 10 packets,
     * startPosition 2 and animator 3 running, the replay restarts from packet 6 and covers 6 to 9.
     * At the last packet nothing happens.
     */
    private void next() {
        if (isPlay) {
            int playing = startPosition;
            for (int i = 0; i < anims.size(); i++) {
                if (anims.get(i).isStarted()) {
                    // Same offset as in pause(). Animator i maps to packet startPosition + i, so
                    // the index is absolute before it is stepped. startPosition keeps its value
                    // until playback restarts.
                    playing = startPosition + i;
                    break;
                }
            }

            if (playing + 1 < listLatLngPacket.size()) {
                // Listeners are removed before the cancel so that the end listener does not reset
                // playback to packet 0.
                if (animatorSet != null) {
                    animatorSet.removeAllListeners();
                    animatorSet.cancel();
                }

                startPosition = playing + 1;
                LatLng latLng = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
                marker.setPosition(latLng);

                listAnim = listLatLngPacket.subList(startPosition, listLatLngPacket.size());
                LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Spherical();
                play(marker, latLngInterpolator);
            }
        } else {
            // Paused branch: steps forward one packet and updates the marker's position, info
            // window and colour directly.
            if (startPosition + 1 < listLatLngPacket.size()) {
                startPosition++;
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
     * Mirror of next(). While playing, it steps back from the running step and replays from there;
     * while paused, it moves one packet back. For example, with startPosition 2 and animator 3
     * running, startPosition becomes 5, then 4, and packets 4 to 9 are replayed.
     */
    private void previous() {
        if (isPlay) {
            for (int i = 0; i < anims.size(); i++) {
                if (anims.get(i).isStarted()) {
                    // The offset is added to startPosition before the bounds check, so
                    // startPosition already names the running packet even if no step back follows.
                    startPosition += i;
                    break;
                }
            }

            // At packet 0 there is nothing before it, so playback continues untouched.
            if (startPosition - 1 >= 0) {
                if (animatorSet != null) {
                    animatorSet.removeAllListeners();
                    animatorSet.cancel();
                }

                startPosition--;
                LatLng latLng = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
                marker.setPosition(latLng);

                listAnim = listLatLngPacket.subList(startPosition, listLatLngPacket.size());
                LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Spherical();
                play(marker, latLngInterpolator);
            }
        } else {
            // Paused branch: moves one packet back without animation; at packet 0 it does nothing.
            if (startPosition - 1 >= 0) {
                startPosition--;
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
