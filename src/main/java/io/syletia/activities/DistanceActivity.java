/*
 * Shows a distance report for one truck over a chosen time window. onCreate loads the last truck
 * row from the local database, builds the custom title bar and binds the views. initDateTime seeds
 * the window from today's midnight to now, and the picker callbacks rewrite the stored year,
 * month, day, hour and minute fields and recompute the second-based fromTimeStamp and toTimeStamp.
 * Apply checks the window and the network, then getData posts the token, IMEI and window off the
 * main thread. Its onPostExecute then fills the report labels through showData, shows the no-data
 * panel, or toasts a failure.
 */
package io.syletia.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import io.syletia.R;
import io.syletia.db.MySQLiteHelper;
import io.syletia.model.Truck;
import io.syletia.utility.Constant;
import io.syletia.utility.PostData;
import io.syletia.utility.utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DistanceActivity extends AppCompatActivity {

    private RelativeLayout lay_back;
    private TextView text_title;

    private ProgressDialog progressDialog;
    private SharedPreferences preferences;
    private Truck truckModel;
    private MySQLiteHelper mySQLiteHelper;

    private TextView text_from_date, text_to_date, text_from_time, text_to_time, text_rc_no,
                    text_start_location, text_start_time, text_finish_location, text_finish_time,
                    text_net_distance, text_net_time;
    private ImageView image_from_picker_date, image_from_picker_time, image_to_picker_date, image_to_picker_time;
    private LinearLayout lay_apply, lay_report_main;

    private RelativeLayout lay_no_data;
    /**
     * The picker callbacks store the month in DatePicker's zero-based form and the hour as 0–23,
     * and these fields are fed straight back into Calendar.set and into the next picker dialog.
     */
    private int fromYear, fromMonth, fromDay, toYear, toMonth, toDay, fromHour, fromMinute, toHour, toMinute;
    /**
     * Window bounds in whole seconds since the epoch (milliseconds divided by 1000); postData
     * sends them as "from" and "to", and getReportData requires from to be strictly below to.
     */
    private long fromTimeStamp, toTimeStamp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distance);
        // Registers this activity in the shared list held by utils; onDestroy removes it again, so
        // the two calls must stay paired.
        utils.activity_array.add(this);

        progressDialog = new ProgressDialog(this, R.style.LoadingDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        preferences = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        mySQLiteHelper = new MySQLiteHelper(this);
        // Takes the last row returned by the helper as the truck whose IMEI is sent and then
        // looked up in the response. The list must hold at least one row, since an empty one makes
        // this get(-1). The query runs twice here, once for the element and once for the size.
        truckModel = mySQLiteHelper.getDatabaseDataForOne().get(mySQLiteHelper.getDatabaseDataForOne().size() - 1);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflator = LayoutInflater.from(this);
            View v = inflator.inflate(R.layout.top_titlebar_layout, null);
            actionBar.setCustomView(v);
            actionBar.setDisplayShowTitleEnabled(false);
            Toolbar parent = (Toolbar) v.getParent();
            // Zeroing the toolbar's content insets lets the custom title view span the full width
            // instead of starting after the default left inset.
            parent.setContentInsetsAbsolute(0, 0);

            lay_back = (RelativeLayout) v.findViewById(R.id.lay_back);
            text_title = (TextView) v.findViewById(R.id.text_title);

            text_title.setText("Distance Report");

            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        lay_no_data = (RelativeLayout) findViewById(R.id.lay_no_data);
        lay_report_main = (LinearLayout) findViewById(R.id.lay_report_main);

        text_from_date = (TextView) findViewById(R.id.text_from_date);
        text_from_time = (TextView) findViewById(R.id.text_from_time);
        text_to_date = (TextView) findViewById(R.id.text_to_date);
        text_to_time = (TextView) findViewById(R.id.text_to_time);
        image_from_picker_date = (ImageView) findViewById(R.id.image_from_picker_date);
        image_from_picker_time = (ImageView) findViewById(R.id.image_from_picker_time);
        image_to_picker_date = (ImageView) findViewById(R.id.image_to_picker_date);
        image_to_picker_time = (ImageView) findViewById(R.id.image_to_picker_time);
        lay_apply = (LinearLayout) findViewById(R.id.lay_apply);

        text_rc_no = (TextView) findViewById(R.id.text_rc_no);
        text_start_location = (TextView) findViewById(R.id.text_start_location);
        text_start_time = (TextView) findViewById(R.id.text_start_time);
        text_finish_location = (TextView) findViewById(R.id.text_finish_location);
        text_finish_time = (TextView) findViewById(R.id.text_finish_time);
        text_net_distance = (TextView) findViewById(R.id.text_net_distance);
        text_net_time = (TextView) findViewById(R.id.text_net_time);

        // initDateTime must run before any picker can open, because every picker dialog starts
        // from the from/to fields it fills.
        initDateTime();
        initListener();

        lay_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getReportData();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        utils.activity_array.remove(this);
    }

    /**
     * Sets the default window: "to" is now and "from" is midnight at the start of today, both as
     * whole seconds, and writes both into the four date and time labels. For example, at 14:35:20
     * the window runs from 00:00:00 today to 14:35:20.
     */
    private void initDateTime() {
        long currentTimeStamp = System.currentTimeMillis();
        Timestamp timestamp = new Timestamp(currentTimeStamp);
        toTimeStamp = timestamp.getTime() / 1000;
        toYear = utils.getIndFromTimeStamp(Calendar.YEAR, toTimeStamp);
        toMonth = utils.getIndFromTimeStamp(Calendar.MONTH, toTimeStamp);
        toDay = utils.getIndFromTimeStamp(Calendar.DATE, toTimeStamp);
        toHour = utils.getIndFromTimeStamp(Calendar.HOUR_OF_DAY, toTimeStamp);
        toMinute = utils.getIndFromTimeStamp(Calendar.MINUTE, toTimeStamp);

        Calendar calendar = Calendar.getInstance();
        // set leaves the milliseconds of the current instant in place; the division by 1000 below
        // drops them, so fromTimeStamp lands on the midnight second.
        calendar.set(toYear, toMonth, toDay, 0, 0, 0);
        timestamp = new Timestamp(calendar.getTime().getTime());
        fromTimeStamp = timestamp.getTime() / 1000;
        // The from fields are read back from the computed timestamp through the same helper used
        // for the to fields, so both halves start consistent with their labels.
        fromYear = utils.getIndFromTimeStamp(Calendar.YEAR, fromTimeStamp);
        fromMonth = utils.getIndFromTimeStamp(Calendar.MONTH, fromTimeStamp);
        fromDay = utils.getIndFromTimeStamp(Calendar.DATE, fromTimeStamp);
        fromHour = utils.getIndFromTimeStamp(Calendar.HOUR_OF_DAY, fromTimeStamp);
        fromMinute = utils.getIndFromTimeStamp(Calendar.MINUTE, fromTimeStamp);

        text_from_date.setText(utils.getDateTime("yyyy/MM/dd", fromTimeStamp));
        text_from_time.setText(utils.getDateTime("hh:mm:ss a", fromTimeStamp));
        text_to_date.setText(utils.getDateTime("yyyy/MM/dd", toTimeStamp));
        text_to_time.setText(utils.getDateTime("hh:mm:ss a", toTimeStamp));
    }

    /**
     * Wires the four picker icons. Each dialog opens on the currently stored values, and its
     * callback updates only its own half (date or time) of one bound before recomputing that
     * bound. Changing the date therefore keeps the chosen time, and the other way round.
     */
    private void initListener() {
        image_from_picker_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(DistanceActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        fromYear = year;
                        fromMonth = monthOfYear;
                        fromDay = dayOfMonth;
                        setFromDateTime();
                    }
                }, fromYear, fromMonth, fromDay);

                datePickerDialog.show();
            }
        });

        image_from_picker_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(DistanceActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        fromHour = hourOfDay;
                        fromMinute = minute;
                        setFromDateTime();
                    }
                }, fromHour, fromMinute, false);

                timePickerDialog.show();
            }
        });

        image_to_picker_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(DistanceActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        toYear = year;
                        toMonth = monthOfYear;
                        toDay = dayOfMonth;
                        setToDateTime();
                    }
                }, toYear, toMonth, toDay);

                datePickerDialog.show();
            }
        });

        image_to_picker_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(DistanceActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        toHour = hourOfDay;
                        toMinute = minute;
                        setToDateTime();
                    }
                }, toHour, toMinute, false);

                timePickerDialog.show();
            }
        });
    }

    /**
     * Rebuilds fromTimeStamp from the five from fields in the device's default time zone, converts
     * it to whole seconds and refreshes both from labels. It does not compare against toTimeStamp;
     * ordering is checked only when Apply is pressed.
     */
    private void setFromDateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(fromYear, fromMonth, fromDay, fromHour, fromMinute);
        Timestamp timestamp = new Timestamp(calendar.getTime().getTime());
        fromTimeStamp = timestamp.getTime() / 1000;

        text_from_date.setText(utils.getDateTime("yyyy/MM/dd", fromTimeStamp));
        text_from_time.setText(utils.getDateTime("hh:mm:ss a",  fromTimeStamp));
    }

    /**
     * Same steps as setFromDateTime for the to bound, using the to fields and labels.
     */
    private void setToDateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(toYear, toMonth, toDay, toHour, toMinute);
        Timestamp timestamp = new Timestamp(calendar.getTime().getTime());
        toTimeStamp = timestamp.getTime() / 1000;

        text_to_date.setText(utils.getDateTime("yyyy/MM/dd", toTimeStamp));
        text_to_time.setText(utils.getDateTime("hh:mm:ss a",  toTimeStamp));
    }

    /**
     * An empty or reversed window (from equal to or after to) only shows a toast, and without a
     * network connection utils shows its error dialog; only otherwise is a request started. Each
     * tap creates a new getData, since an AsyncTask instance can be executed only once.
     */
    private void getReportData() {
        if (fromTimeStamp >= toTimeStamp) {
            Toast.makeText(this, getResources().getString(R.string.error_large_timestamp), Toast.LENGTH_LONG).show();
        } else {
            if (utils.isNetworkAvailable(this)) {
                new getData().execute();
            } else {
                utils.errordlg_network(this);
            }
        }
    }

    /**
     * Splits a second count into hours, minutes and seconds and pads each to at least two digits.
     * For example, 3725 gives 1 hour with 125 seconds left, then 2 minutes and 5 seconds, so
     * "01:02:05". Hours are not capped at 24 and can exceed two digits: 360000 gives "100:00:00".
     */
    public String formatSeconds(long timeInSeconds)
    {
        long hours = timeInSeconds / 3600;
        long secondsLeft = timeInSeconds - hours * 3600;
        long minutes = secondsLeft / 60;
        long seconds = secondsLeft - minutes * 60;

        String formattedTime = "";
        if (hours < 10)
            formattedTime += "0";
        formattedTime += hours + ":";

        if (minutes < 10)
            formattedTime += "0";
        formattedTime += minutes + ":";

        if (seconds < 10)
            formattedTime += "0";
        formattedTime += seconds ;

        return formattedTime;
    }

    /**
     * Copies the report record into the labels. net_movement_time is a second count turned into
     * HH:MM:SS by formatSeconds, and the start and finish times are read as strings, parsed to
     * long and formatted with the same utils.getDateTime used for the window bounds. A missing key
     * throws JSONException, which onPostExecute catches.
     */
    private void showData(JSONObject jsonObject) throws JSONException {
        text_rc_no.setText(jsonObject.getString("name"));
        text_net_distance.setText(jsonObject.getString("net_distance"));
        text_net_time.setText(formatSeconds(Long.parseLong(jsonObject.getString("net_movement_time"))));

        JSONObject startObject = jsonObject.getJSONObject("start_location");
        text_start_location.setText(startObject.getString("address"));
        text_start_time.setText(utils.getDateTime("yyyy/MM/dd hh:mm:ss a", Long.parseLong(startObject.getString("time"))));

        JSONObject finishObject = jsonObject.getJSONObject("finish_location");
        text_finish_location.setText(finishObject.getString("address"));
        text_finish_time.setText(utils.getDateTime("yyyy/MM/dd hh:mm:ss a", Long.parseLong(finishObject.getString("time"))));
    }

    /**
     * Builds and posts the request synchronously, so it is called from doInBackground rather than
     * the main thread. The URL is the saved server address followed by the distance_report path,
     * and use_fix_gps is sent as the string "true" rather than a boolean. Any JSON, URL or I/O
     * failure is printed and turned into null, which onPostExecute reports as a failed call.
     */
    public String postData() {
        PostData postData = new PostData();
        try {
            JSONObject jsonObject = new JSONObject();
            // The token saved at login; an empty string is sent if none is stored.
            jsonObject.put("token", preferences.getString(Constant.token, ""));
            jsonObject.put("imei", truckModel.getImei());
            jsonObject.put("from", fromTimeStamp);
            jsonObject.put("to", toTimeStamp);
            jsonObject.put("use_fix_gps", "true");
            String urlPath = preferences.getString(Constant.setting_sever_url, "") + Constant.distance_report;
            URL url = new URL(urlPath);

            return postData.JSON_POST(url, jsonObject);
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
     * Runs postData off the main thread while a non-cancelable progress dialog covers the screen.
     * The dialog is hidden before the result is examined, whatever that result is.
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            utils.hideProgressDialog(progressDialog);

            // request failed before any response arrived
            if (s == null) {
                Toast.makeText(DistanceActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                return;
            }

            // Stays 0 unless status_code was read. This lets the catch block tell a response that
            // could not be parsed at all from a failure inside a 200 response.
            int status_code = 0;
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(s);
                status_code = jsonObject.getInt("status_code");

                // On success the report panel is shown first. The record sits under "records",
                // then under the truck's IMEI, then under "records" again.
                if (status_code == 200) {
                    lay_no_data.setVisibility(View.GONE);
                    lay_report_main.setVisibility(View.VISIBLE);
                    jsonObject = jsonObject.getJSONObject("records").getJSONObject(truckModel.getImei()).getJSONObject("records");
                    showData(jsonObject);
                } else if (jsonObject.getInt("status_code") == 404) {
                    lay_no_data.setVisibility(View.VISIBLE);
                    lay_report_main.setVisibility(View.GONE);
                } else {
                    Toast.makeText(DistanceActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // If the status was 200 but the nested record or one of its fields could not be
                // read, the no-data panel replaces the partly filled report. Any earlier failure
                // gets the generic toast.
                if (status_code != 0 && status_code == 200) {
                    lay_no_data.setVisibility(View.VISIBLE);
                    lay_report_main.setVisibility(View.GONE);
                } else {
                    Toast.makeText(DistanceActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
