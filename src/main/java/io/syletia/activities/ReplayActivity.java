/*
 * Replays one vehicle's recorded positions on a map for a chosen time range. onCreate takes the
 * vehicle from the last database row and sets the default range from midnight to now. The apply
 * button checks the range and runs getData, whose background postData call returns the route JSON
 * that onPostExecute parses into listLatLngPacket. showData then fits the camera, addLine draws
 * the segments and the start and end flags and binds the playback buttons, and initAnimation
 * places the marker on the first point. play, pause, stop, next and previous share startPosition,
 * listAnim, anims, animatorSet and isPlay, and the map can become ready before or after the data,
 * so both paths end in showData.
 */
package io.syletia.activities;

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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplayActivity extends AppCompatActivity implements OnMapReadyCallback {

    private RelativeLayout lay_back, lay_map;
    private TextView text_title, text_from_date, text_from_time, text_to_date, text_to_time;
    private ImageView image_expand, image_from_picker_date, image_from_picker_time, image_to_picker_date, image_to_picker_time, image_previous, image_play, image_next, image_pause, image_stop;
    private LinearLayout lay_apply;
    private TextView text_no_data;
    /**
     * Calendar fields that seed and receive the picker dialogs. Months are zero-based as both
     * Calendar and DatePickerDialog use them, so January is 0.
     */
    private int fromYear, fromMonth, fromDay, fromHour, fromMinute, toYear, toMonth, toDay, toHour, toMinute;
    /**
     * Range ends in seconds since the epoch. from and to follow the pickers. The selected pair is
     * copied only when a range passes the checks in getReportData, and it is what the expand
     * button passes on; both selected values are 0 until then.
     */
    private long fromTimeStamp, toTimeStamp, selectedToTimeStamp, selectedFromTimeStamp;
    private SharedPreferences preferences;
    private MySQLiteHelper mySQLiteHelper;
    /**
     * Corners of the route's bounding box, seeded again from the first packet on every multi-point
     * showData call.
     */
    private Double min_lat = null;
    private Double min_lon = null;
    private Double max_lat = null;
    private Double max_lon = null;
    /**
     * listLatLngPacket is the loaded route; listAnim is the part play animates, either the whole
     * list or a subList view of it starting at startPosition.
     */
    private List<LatLngPacket> listLatLngPacket = new ArrayList<>();
    private List<LatLngPacket> listAnim = new ArrayList<>();
    /**
     * While true, changeCamera is skipped so the camera stays on the bounds fitted by showData;
     * initAnimation sets it to false, and the apply button sets it back to true before each
     * request.
     */
    private boolean isFirst = true;
    private Marker marker;
    private CustomInfoWindowAdapter infoWindowAdapter;
    private AnimatorSet animatorSet;
    /**
     * Index into listLatLngPacket where the next playback starts; animator i in anims moves the
     * marker to point startPosition + i.
     */
    private int startPosition;
    private ProgressDialog progressDialog;
    private SupportMapFragment fm;
    private GoogleMap myMap;
    private final String LOG_NAME = ReplayActivity.class.getSimpleName();
    /**
     * Set by play and cleared by pause, stop or a finished run; next and previous read it to
     * choose between restarting playback and stepping the paused marker.
     */
    private boolean isPlay;
    private Truck truckModel;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver broadcast = new Broadcast();
    /**
     * One animator per point of listAnim, in order; pause, next and previous scan it for the first
     * started animator to find the point being played.
     */
    List<Animator> anims = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replay);
        // Paired with the removal in onDestroy.
        utils.activity_array.add(this);
        // Shown in getData.onPreExecute and hidden in onPostExecute; back presses and outside taps
        // cannot dismiss it, so the screen waits for the request.
        progressDialog = new ProgressDialog(this, R.style.LoadingDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Preferences file named after the app_name string; it supplies the map type, the token
        // and the server URL used below.
        preferences = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        mySQLiteHelper = new MySQLiteHelper(this);
        // Uses the last element of the list from the database helper; an empty list makes get(-1)
        // throw IndexOutOfBoundsException here. Broadcast refreshes the same field later.
        truckModel = mySQLiteHelper.getDatabaseDataForOne().get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);
        // force to activate hindi.
        String languageToLoad = "hi";
        Locale locale = new Locale(languageToLoad);
        // Changes the default locale and the resource configuration; resources looked up after
        // this point use the Hindi configuration.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater mInflater = LayoutInflater.from(this);
            View mCustomView = mInflater.inflate(R.layout.top_titlebar_layout, null);

            mActionBar.setCustomView(mCustomView);
            mActionBar.setDisplayShowTitleEnabled(false);
            // The custom view's parent is the support Toolbar; zero insets let the custom title
            // bar span its whole width.
            Toolbar parent = (Toolbar) mCustomView.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            lay_back = (RelativeLayout) mCustomView.findViewById(R.id.lay_back);
            text_title = (TextView) mCustomView.findViewById(R.id.text_title);

            text_title.setText("Replay Report");
            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        // The same action string is checked again in Broadcast.onReceive.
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
        // initMap only requests the map; onMapReady arrives later, possibly after a result has
        // already loaded.
        initMap();
        initDateTime();
        initListener();
        lay_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting isFirst back to true stops the first setup from panning away from the
                // fitted bounds.
                isFirst = true;
                getReportData();
            }
        });

        image_expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the last checked range in seconds; before any apply press passes the
                // checks, both extras are 0.
                Intent i = new Intent(ReplayActivity.this, FullReplayMapActivity.class);
                i.putExtra("selectedToTimeStamp",selectedToTimeStamp);
                i.putExtra("selectedFromTimeStamp",selectedFromTimeStamp);
                startActivity(i);
            }
        });

    }

    private void initMap() {
        try {
            // If no fragment has the map id, the cast gives null and getMapAsync throws
            // NullPointerException, which is caught and logged, leaving myMap null so showData
            // draws nothing.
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

    @Override
    public void onMapReady(GoogleMap googleMap) {
        myMap = googleMap;
        // Any stored value other than "satellite", including the empty default for a missing key,
        // gives the normal map type.
        if (preferences.getString(Constant.setting_map_type, "").equals("satellite"))
            myMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        else
            myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        myMap.getUiSettings().setZoomControlsEnabled(true);
        myMap.getUiSettings().setScrollGesturesEnabled(true);
        myMap.getUiSettings().setZoomGesturesEnabled(true);
        myMap.getUiSettings().setRotateGesturesEnabled(false);
        if (myMap == null) {
            Toast.makeText(this,
                    "Sorry! unable to  maps", Toast.LENGTH_SHORT)
                    .show();
        }
        // A result that came before the map was ready is drawn now.
        if (listLatLngPacket.size() > 0) {
            showData();
        }
    }

    private void initDateTime() {
        // The to end defaults to the current time, truncated to whole seconds.
        long timeInMilli = System.currentTimeMillis();
        Timestamp timestamp = new Timestamp(timeInMilli);
        toTimeStamp = timestamp.getTime() / 1000;
        toYear = utils.getIndFromTimeStamp(Calendar.YEAR, toTimeStamp);
        toMonth = utils.getIndFromTimeStamp(Calendar.MONTH, toTimeStamp);
        toDay = utils.getIndFromTimeStamp(Calendar.DAY_OF_MONTH, toTimeStamp);
        toHour = utils.getIndFromTimeStamp(Calendar.HOUR_OF_DAY, toTimeStamp);
        toMinute = utils.getIndFromTimeStamp(Calendar.MINUTE, toTimeStamp);
        // start of today
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Midnight in the device's default time zone; at 14:35 local time the default range spans
        // 14 h 35 min.
        fromTimeStamp = (c.getTimeInMillis() / 1000);
        fromYear = utils.getIndFromTimeStamp(Calendar.YEAR, fromTimeStamp);
        fromMonth = utils.getIndFromTimeStamp(Calendar.MONTH, fromTimeStamp);
        fromDay = utils.getIndFromTimeStamp(Calendar.DAY_OF_MONTH, fromTimeStamp);
        fromHour = utils.getIndFromTimeStamp(Calendar.HOUR_OF_DAY, fromTimeStamp);
        fromMinute = utils.getIndFromTimeStamp(Calendar.MINUTE, fromTimeStamp);
        text_from_date.setText(utils.getDateTime("yyyy/MM/dd", fromTimeStamp));
        // hh with a gives a 12-hour clock, e.g. 02:35:00 PM for 14:35.
        text_from_time.setText(utils.getDateTime("hh:mm:ss a", fromTimeStamp));
        text_to_date.setText(utils.getDateTime("yyyy/MM/dd", toTimeStamp));
        text_to_time.setText(utils.getDateTime("hh:mm:ss a", toTimeStamp));
    }

    private void initListener() {
        image_from_picker_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the current from fields, and its zero-based month goes
                // straight back into fromMonth.
                DatePickerDialog dialog = new DatePickerDialog(ReplayActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        fromYear = year;
                        fromMonth = monthOfYear;
                        fromDay = dayOfMonth;
                        setFromDateTime();
                    }
                }, fromYear, fromMonth, fromDay);
                dialog.show();
            }
        });

        image_from_picker_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last argument false opens a 12-hour picker; the hour it returns is still 0
                // to 23.
                TimePickerDialog dialog = new TimePickerDialog(ReplayActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        fromHour = hourOfDay;
                        fromMinute = minute;
                        setFromDateTime();
                    }
                }, fromHour, fromMinute, false);
                dialog.show();
            }
        });

        image_to_picker_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the from-date picker for the to end.
                DatePickerDialog dialog = new DatePickerDialog(ReplayActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        toYear = year;
                        toMonth = monthOfYear;
                        toDay = dayOfMonth;
                        setToDateTime();
                    }
                }, toYear, toMonth, toDay);
                dialog.show();
            }
        });

        image_to_picker_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the from-time picker for the to end.
                TimePickerDialog dialog = new TimePickerDialog(ReplayActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        toHour = hourOfDay;
                        toMinute = minute;
                        setToDateTime();
                    }
                }, toHour, toMinute, false);
                dialog.show();
            }
        });

    }

    /**
     * Rebuilds fromTimeStamp from the five fields. Calendar.set with year to minute keeps the
     * seconds and milliseconds of the current time, so choosing 10:15 while the clock shows 42
     * seconds gives 10:15:42; the division by 1000 drops only the milliseconds.
     */
    private void setFromDateTime() {
        Calendar c = Calendar.getInstance();
        c.set(fromYear, fromMonth, fromDay, fromHour, fromMinute);
        Timestamp ts = new Timestamp(c.getTime().getTime());
        fromTimeStamp = ts.getTime() / 1000;
        text_from_date.setText(utils.getDateTime("yyyy/MM/dd", fromTimeStamp));
        text_from_time.setText(utils.getDateTime("hh:mm:ss a", fromTimeStamp));
    }

    /**
     * Same as setFromDateTime for the to end, including the carried-over seconds.
     */
    private void setToDateTime() {
        Calendar c = Calendar.getInstance();
        c.set(toYear, toMonth, toDay, toHour, toMinute);
        Timestamp ts = new Timestamp(c.getTime().getTime());
        toTimeStamp = ts.getTime() / 1000;
        text_to_date.setText(utils.getDateTime("yyyy/MM/dd", toTimeStamp));
        text_to_time.setText(utils.getDateTime("hh:mm:ss a", toTimeStamp));
    }

    /**
     * Checks run in order: an end not after the start is rejected first, including equal values,
     * then a span larger than Constant.intervalTimes seconds; only a range passing both is sent.
     */
    private void getReportData() {
        if (fromTimeStamp >= toTimeStamp) {
            //to ts must be large than from ts
            Toast.makeText(this, getResources().getString(R.string.error_large_timestamp), Toast.LENGTH_LONG).show();
        } else if ((toTimeStamp - fromTimeStamp) > Constant.intervalTimes) {
            //to ts and from ts must be less than Constant.intervalTimes
            Toast.makeText(this, getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();
        } else {
            // The selected range is recorded before the request runs, so the expand button uses it
            // even if the request later fails.
            selectedToTimeStamp = toTimeStamp;
            selectedFromTimeStamp = fromTimeStamp;
            if (utils.isNetworkAvailable(this))
                new getData().execute();
            else {
                utils.errordlg_network(this);
            }
        }
    }

    /**
     * Callers reach it only with a non-empty list: onMapReady checks the size and onPostExecute
     * skips an empty result, so index 0 below exists.
     */
    private void showData() {
        try {
            // Until the map is ready, a loaded result is not drawn; onMapReady draws it then.
            if (myMap == null) {
                return;
            }
            // Removes every marker, polyline and flag of an earlier result before drawing this
            // one.
            myMap.clear();
            // The marker went with the map's contents, so initAnimation adds a new one.
            marker = null;
            // With a single point, addLine is never called. No polyline or flags are drawn, and
            // the playback buttons are not bound here; those bound for an earlier route start
            // again from this point.
            if (listLatLngPacket.size() == 1) {
                startPosition = 0;
                // A lone point is shown at zoom 17 with the state-coloured marker and its info
                // window.
                LatLng current_pos = new LatLng(Double.valueOf(listLatLngPacket.get(0).getLat()), Double.valueOf(listLatLngPacket.get(0).getLng()));
                // changing the position of the map
                myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(current_pos, 17.0f));
                //add marker
                marker = myMap.addMarker(new MarkerOptions().position(current_pos).draggable(true));
                updateInfoWindow(listLatLngPacket.get(0));
                updateMarkerColor(listLatLngPacket.get(0));
            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // Seeds the box with the first point and widens it in the loop; e.g. points (10.0,
                // 76.5) and (10.2, 76.3) give southwest (10.0, 76.3) and northeast (10.2, 76.5).
                min_lat = Double.valueOf(listLatLngPacket.get(0).getLat());
                min_lon = Double.valueOf(listLatLngPacket.get(0).getLng());
                max_lat = Double.valueOf(listLatLngPacket.get(0).getLat());
                max_lon = Double.valueOf(listLatLngPacket.get(0).getLng());
                for (int i = 1; i < listLatLngPacket.size(); i++) {
                    if (min_lon > Double.valueOf(listLatLngPacket.get(i).getLng()))
                        min_lon = Double.valueOf(listLatLngPacket.get(i).getLng());
                    if (min_lat > Double.valueOf(listLatLngPacket.get(i).getLat()))
                        min_lat = Double.valueOf(listLatLngPacket.get(i).getLat());
                    if (max_lon < Double.valueOf(listLatLngPacket.get(i).getLng()))
                        max_lon = Double.valueOf(listLatLngPacket.get(i).getLng());
                    if (max_lat < Double.valueOf(listLatLngPacket.get(i).getLat()))
                        max_lat = Double.valueOf(listLatLngPacket.get(i).getLat());
                }
                builder.include(new LatLng(min_lat, min_lon));
                builder.include(new LatLng(max_lat, max_lon));

                LatLngBounds bounds = builder.build();

                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                // For example, a 1080 x 1920 px screen gives 432 px of padding in either orientation.
                int padding = (int) (Math.min(width, height) * 0.4); // offset from edges of the map 40% of the screen's shorter side

                try {
                    // This overload fits the bounds to the width and height given here, the screen
                    // size, rather than to the map view's measured size. If the update or addLine
                    // throws, the error is logged and the method returns before the marker click
                    // listener is set.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                    myMap.animateCamera(cu);
                    // draw polylines
                    addLine();
                } catch (Exception e) {
                    Log.d(LOG_NAME, e.getMessage());
                    return;
                }
            }
            try {

                // Returning false keeps the map's default handling as well, which moves the camera
                // to the marker and shows its info window.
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
     * Walks the points once: each index below the last draws the segment to the next point, index
     * 0 adds the start flag, index n - 2 adds the end flag at point n - 1, and the last index
     * resets playback and binds the buttons. With 3 points, i = 0 draws the start flag and segment
     * 0 to 1, i = 1 draws segment 1 to 2 and the end flag at point 2, and i = 2 binds.
     */
    private void addLine() {
        for (int i = 0; i < listLatLngPacket.size(); i++) {
            if (i == listLatLngPacket.size() - 1) {
                // Runs after every segment and flag is drawn, since the loop reaches the last
                // index last; the listeners below replace those of any earlier route.
                initAnimation();

                image_play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Playback runs from startPosition, also back at 0 after stepping there.
                        if (startPosition < listLatLngPacket.size())
                            listAnim = listLatLngPacket.subList(startPosition, listLatLngPacket.size());

                        LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Spherical();
                        // The marker passed is the one initAnimation created for this route.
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
                    //mark the first location in a map
                    createMarker(Double.valueOf(listLatLngPacket.get(i).getLat()), Double.valueOf(listLatLngPacket.get(i).getLng()), "Start", "beginning of trip", R.drawable.flag_green);
                }
                if (i == listLatLngPacket.size() - 2) {
                    //mark the last location in a map
                    createMarker(Double.valueOf(listLatLngPacket.get(i + 1).getLat()), Double.valueOf(listLatLngPacket.get(i + 1).getLng()), "End", "end of trip", R.drawable.flag_red);
                }
                LatLng src = new LatLng(Double.valueOf(listLatLngPacket.get(i).getLat()), Double.valueOf(listLatLngPacket.get(i).getLng()));
                LatLng dest = new LatLng(Double.valueOf(listLatLngPacket.get(i + 1).getLat()), Double.valueOf(listLatLngPacket.get(i + 1).getLng()));
                // Each pair of neighbouring points gets its own two-point polyline, 5 px wide, so
                // a route of n points adds n - 1 polylines.
                PolylineOptions mMyPolyline = new PolylineOptions().add(src, dest).width(5).color(getResources().getColor(R.color.app_red));
                myMap.addPolyline(mMyPolyline);
            }
        }
    }

    /**
     * Centres the icon on the position through the 0.5 anchor and scales the drawable to a _19sdp
     * square.
     */
    protected Marker createMarker(double latitude, double longitude, String title, String snippet, int iconResID) {

        return myMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .anchor(0.5f, 0.5f)
                .title(title)
                .snippet(snippet)
                .icon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), iconResID), (int) getResources().getDimension(R.dimen._19sdp), (int) getResources().getDimension(R.dimen._19sdp)))));
    }

    /**
     * Runs on getData's background thread. It sends the token, the vehicle's imei and the range in
     * seconds as a JSON body to the server URL from preferences joined with
     * Constant.replay_report, and returns the response text from PostData.JSON_POST; a JSON, URL
     * or IO exception is printed and null is returned, which onPostExecute reports as a failed
     * call.
     */
    public String postData() {
        PostData postData = new PostData();
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", preferences.getString(Constant.token, ""));
            jsonObject.put("imei", truckModel.getImei());
            jsonObject.put("from", fromTimeStamp);
            jsonObject.put("to", toTimeStamp);
            // Sent as the string "true", not as a JSON boolean.
            jsonObject.put("use_fix_gps", "true");
            return postData.JSON_POST(new URL(preferences.getString(Constant.setting_sever_url, "") + Constant.replay_report), jsonObject);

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
     * Runs postData off the main thread; onPreExecute and onPostExecute handle the dialog and
     * views on the main thread around it.
     */
    private class getData extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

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
            // The dialog is hidden before any branch, so a failed or unparsable response does not
            // leave the screen blocked.
            utils.hideProgressDialog(progressDialog);
            if (result == null) {
                // request failed, nothing to parse
                Toast.makeText(ReplayActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                return;
            }
            // Stays 0 if the text is not JSON or has no status_code, so the catch block can tell a
            // failure before the status was read from one after it.
            int status = 0;
            try {
                JSONObject json = new JSONObject(result);
                status = json.getInt("status_code");
                if (status == 200) {
                    text_no_data.setVisibility(View.GONE);
                    lay_map.setVisibility(View.VISIBLE);
                    // The list is cleared only on a 200 response. Other responses leave the
                    // previous replay data in place. A replay still playing reads the list, so it
                    // is paused first.
                    if (isPlay) pause();
                    listLatLngPacket.clear();
                    JSONArray json_records = json.getJSONArray("records");
                    for (int i = 0; i < json_records.length(); i++) {
                        // Each record holds its position data under "packet"; a record without it
                        // throws JSONException and ends the loop, leaving the catch block to
                        // handle a 200 status.
                        JSONObject json_packet = json_records.getJSONObject(i).getJSONObject("packet");
                        LatLngPacket latLngPacket = new LatLngPacket(json_packet);
                        // Name and time are taken from the vehicle row, so every packet of one
                        // result carries the same two values.
                        latLngPacket.setName(truckModel.getName());
                        latLngPacket.setTime(truckModel.getTime());
                        listLatLngPacket.add(latLngPacket);
                    }
                    // With no records, showData is not called. The emptied list leaves the map's
                    // route and playback buttons nothing to play, so the no-data text replaces them.
                    if (listLatLngPacket.size() == 0) {
                        text_no_data.setVisibility(View.VISIBLE);
                        lay_map.setVisibility(View.GONE);
                        Toast.makeText(ReplayActivity.this, "No Size Here", Toast.LENGTH_LONG).show();
                    } else {
                        showData();
                    }
                } else if (json.getInt("status_code") == 404) {
                    // A 404 shows the map again and keeps the previous route and playback state.
                    text_no_data.setVisibility(View.GONE);
                    lay_map.setVisibility(View.VISIBLE);
                    Toast.makeText(ReplayActivity.this, "STATUS 404", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ReplayActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("somethinglight", e.toString());
                if (status != 0) {
                    // Reached when status_code read as 200 but the records then failed: the list
                    // has been cleared and may hold the packets parsed before the failure, while
                    // the map still shows the earlier drawing.
                    if (status == 200) {
                        text_no_data.setVisibility(View.GONE);
                        lay_map.setVisibility(View.VISIBLE);
                        Toast.makeText(ReplayActivity.this, "STATUS 202", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ReplayActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ReplayActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    private void updateInfoWindow(LatLngPacket current) {
        // While the info window is closed, the adapter is only replaced, so the window opens on
        // this packet. While it is visible, it is also hidden and shown again because a shown info
        // window does not redraw by itself.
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
     * Swaps the marker icon for the packet's state, scaled to a _28sdp square; while marker is
     * null nothing changes.
     */
    private void updateMarkerColor(LatLngPacket current) {
        if (marker != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(utils.getResizedBitmap(BitmapFactory.decodeResource(getResources(), getMarker(current.getState())), (int) getResources().getDimension(R.dimen._28sdp), (int) getResources().getDimension(R.dimen._28sdp))));
        }
    }

    /**
     * Matches the state case-insensitively; any other state gets the black marker.
     */
    private int getMarker(String state) {
        if (state.equalsIgnoreCase("moving")) {
            return R.drawable.green_marker;
        } else if (state.equalsIgnoreCase("overspeed")) {
            return R.drawable.blue_marker;
        } else if (state.equalsIgnoreCase("idle")) {
            return R.drawable.yellow_marker;
        } else if (state.equalsIgnoreCase("stopped")) {
            return R.drawable.red_marker;
        }
        return R.drawable.black_marker;
    }

    /**
     * Pans the camera to the packet only when it lies outside the visible region. For example,
     * with the view spanning latitude 10 to 11 and longitude 76 to 77, a point at latitude 11.2
     * pans the camera.
     */
    private void changeCamera(LatLngPacket latLngPacket) {
        VisibleRegion vr = myMap.getProjection().getVisibleRegion();
        double left = vr.latLngBounds.southwest.longitude;
        double top = vr.latLngBounds.northeast.latitude;
        double right = vr.latLngBounds.northeast.longitude;
        double bottom = vr.latLngBounds.southwest.latitude;
        LatLng coordinate = new LatLng(Double.valueOf(latLngPacket.getLat()), Double.valueOf(latLngPacket.getLng()));
        // A point lying exactly on an edge counts as outside because the comparisons include
        // equality.
        if (top <= coordinate.latitude || bottom >= coordinate.latitude || left >= coordinate.longitude || right <= coordinate.longitude) {
            //outside
            myMap.animateCamera(CameraUpdateFactory.newLatLng(coordinate));
        }
    }

    /**
     * Resets playback to the first point. Listeners are removed first so that an earlier run being
     * cancelled or finishing cannot move the info window or restart playback. A kept marker is
     * moved back; after showData cleared the map, marker is null and a new one is added.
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
        // listAnim becomes the whole list again, dropping any subList view from an earlier start.
        listAnim = listLatLngPacket;
        LatLng current = new LatLng(Double.valueOf(listLatLngPacket.get(0).getLat()), Double.valueOf(listLatLngPacket.get(0).getLng()));

        if (marker != null)
            marker.setPosition(current);
        else
            marker = myMap.addMarker(new MarkerOptions().position(current).draggable(true));
        updateInfoWindow(listLatLngPacket.get(0));
        updateMarkerColor(listLatLngPacket.get(0));
        // Skipped on the first call after apply so the fitted camera stays; later calls, from stop
        // or a finished playback, pan to the first point if it is off screen.
        if (!isFirst) {
            changeCamera(listLatLngPacket.get(0));
        }
        isFirst = false;
        image_play.setVisibility(View.VISIBLE);
        image_pause.setVisibility(View.GONE);
    }


    /**
     * Chains one ObjectAnimator per listAnim point, each moving the marker to that point through
     * the spherical interpolator and starting after the previous one ends. With a single end
     * value, each animator reads the marker's position when it starts, so a leg runs from wherever
     * the previous leg left the marker, and the first leg heads to the point the marker already
     * sits on.
     */
    private void play(final Marker marker, final LatLngInterpolator latLngInterpolator) {
        isPlay = true;
        image_play.setVisibility(View.GONE);
        image_pause.setVisibility(View.VISIBLE);
        TypeEvaluator<LatLng> latLngTypeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return latLngInterpolator.interpolate(fraction, startValue, endValue);
            }
        };

        animatorSet = new AnimatorSet();
        anims = new ArrayList<>();
        Animator prevAnim = null;
        for (int i = 0; i < listAnim.size(); i++) {
            LatLng end = new LatLng(Double.valueOf(listAnim.get(i).getLat()), Double.valueOf(listAnim.get(i).getLng()));
            // Property.of looks up the marker's position getter and setter by the name "position".
            final Animator anim = ObjectAnimator.ofObject(marker, Property.of(Marker.class, LatLng.class, "position"), latLngTypeEvaluator, end);
            if (prevAnim != null) animatorSet.play(anim).after(prevAnim);
            else animatorSet.play(anim);
            prevAnim = anim;
            anims.add(prevAnim);
            final int finalI = i;
            anims.get(i).addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Start and end both refresh the info window, icon and camera for this leg's
                    // target point, so the window shows the point the marker is heading to.
                    updateInfoWindow(listAnim.get(finalI));
                    updateMarkerColor(listAnim.get(finalI));
                    if (!isFirst) changeCamera(listAnim.get(finalI));
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    updateInfoWindow(listAnim.get(finalI));
                    updateMarkerColor(listAnim.get(finalI));
                    if (!isFirst) changeCamera(listAnim.get(finalI));
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        // On an AnimatorSet the duration applies to every child, so each leg takes 400 ms whatever
        // its length; 50 points play in about 20 s.
        animatorSet.setDuration(400);
        animatorSet.start();
        // cancel also calls onAnimationEnd, so the isPlay check lets only a run that was not
        // stopped reset to the first point; pause, next and previous remove this listener before
        // cancelling.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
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
     * Stops playback and leaves the marker on the point the running leg was heading to. Listeners
     * come off before cancel so the cancellation neither refreshes the window nor resets to the
     * first point. E.g. with startPosition 3 and anims[2] running, startPosition becomes 5 and the
     * marker jumps there; play then resumes from 5.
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
        // The first started animator is the running one, as finished animators no longer report
        // started and later ones have not begun; if none is started, startPosition is unchanged.
        for (int i = 0; i < anims.size(); i++) {
            if (anims.get(i).isStarted()) {
                startPosition += i;
                break;
            }
        }
        if (animatorSet != null)
            animatorSet.cancel();
        LatLng current = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
        marker.setPosition(current);
    }

    /**
     * Setting isPlay false first makes the set's end callback, which cancel triggers, skip its own
     * reset, so initAnimation runs once here.
     */
    private void stop() {
        isPlay = false;
        if (animatorSet != null)
            animatorSet.cancel();
        initAnimation();
    }

    /**
     * While playing, cancels and restarts play one point past the one being animated, e.g.
     * anims[4] running from startPosition 0 restarts from point 5; at the last point nothing
     * happens. While not playing, moves the marker one point on and refreshes its window, icon and
     * camera.
     */
    private void next() {
        if (isPlay) {
            // Works out the point currently being animated before stepping, the same way pause()
            // does, leaving startPosition as it is until playback restarts.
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
                startPosition = playing + 1;
                LatLng current = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
                // The marker jumps straight to the new start, so the first leg of play has no
                // distance to cover.
                marker.setPosition(current);
                // A view from the new start keeps anims index i matched to point startPosition +
                // i.
                listAnim = listLatLngPacket.subList(startPosition, listLatLngPacket.size());
                LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Spherical();
                play(marker, latLngInterpolator);
            }
        } else {
            if (startPosition + 1 < listLatLngPacket.size()) {
                startPosition += 1;
                LatLng current = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
                marker.setPosition(current);
                updateInfoWindow(listLatLngPacket.get(startPosition));
                updateMarkerColor(listLatLngPacket.get(startPosition));
                if (!isFirst) changeCamera(listLatLngPacket.get(startPosition));
            }
        }
    }

    /**
     * While playing, folds the running index into startPosition as pause does and restarts from
     * one point earlier, e.g. startPosition 2 with anims[3] running restarts from point 4; when
     * the folded point is 0, playback continues untouched. While not playing, steps the marker
     * back one point.
     */
    private void previous() {
        if (isPlay) {
            for (int i = 0; i < anims.size(); i++) {
                if (anims.get(i).isStarted()) {
                    startPosition += i;
                    break;
                }
            }
            if (startPosition - 1 >= 0) {
                if (animatorSet != null) {
                    animatorSet.removeAllListeners();
                    animatorSet.cancel();
                }
                startPosition -= 1;
                LatLng current = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
                marker.setPosition(current);
                listAnim = listLatLngPacket.subList(startPosition, listLatLngPacket.size());
                LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Spherical();
                play(marker, latLngInterpolator);
            }
        } else {
            if (startPosition - 1 >= 0) {
                startPosition -= 1;
                LatLng current = new LatLng(Double.valueOf(listLatLngPacket.get(startPosition).getLat()), Double.valueOf(listLatLngPacket.get(startPosition).getLng()));
                marker.setPosition(current);
                updateInfoWindow(listLatLngPacket.get(startPosition));
                updateMarkerColor(listLatLngPacket.get(startPosition));
                if (!isFirst) changeCamera(listLatLngPacket.get(startPosition));
            }
        }
    }

    /**
     * Listens for the action registered in onCreate and reloads the vehicle from the last database
     * row, so later requests use its imei, name and time; a replay already loaded keeps its data.
     */
    class Broadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("io.inditrack.activities.ReplayActivity")) {
                //refresh truck imei
                truckModel = mySQLiteHelper.getDatabaseDataForOne().get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);
            }
        }
    }
}
