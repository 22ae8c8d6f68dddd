/*
 * Shows a distance report for one truck over a chosen time window. onCreate loads the last truck
 * row from the local database and wires up the title bar and views. initDateTime then seeds the
 * window to run from local midnight today until now. The four picker icons edit the from/to year,
 * month, day, hour and minute fields, and setFromDateTime or setToDateTime turns those fields back
 * into second-precision timestamps and labels. Apply checks the window and the network, then
 * getData runs postData off the UI thread and sends the JSON reply either to showData or to the
 * no-data panel.
 */
package io.valvaria.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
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
import io.valvaria.db.MySQLiteHelper;
import io.valvaria.model.Truck;
import io.syletia.utility.Constant;
import io.syletia.utility.PostData;
import io.syletia.utility.utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DistanceActivity extends AppCompatActivity {
    private RelativeLayout lay_back, lay_no_data;
    private LinearLayout lay_report_main, lay_apply;
    private TextView text_title, text_from_date, text_from_time, text_to_date, text_to_time;
    private ProgressDialog progressDialog;
    private SharedPreferences  preferences;

    private MySQLiteHelper mySQLiteHelper;

    private ImageView image_from_picker_date, image_from_picker_time;
    private ImageView image_to_picker_date, image_to_picker_time;

    /**
     * Picker state for the end of the window; toMonth is zero-based like Calendar.MONTH and
     * DatePickerDialog, so it passes between them unchanged.
     */
    private int toYear,toMonth,toDay;
    private int toHour,toMinute;
    /**
     * End of the window in Unix seconds, not milliseconds; postData sends it as the "to"
     * parameter.
     */
    private long toTimeStamp;
    private int fromYear,fromMonth,fromDay;
    private int fromHour,fromMinute;
    /**
     * Start of the window in Unix seconds; getReportData only sends a request when this is
     * strictly less than toTimeStamp.
     */
    private long fromTimeStamp;

    private TextView text_rc_no, text_net_distance, text_net_time;
    private TextView text_start_location, text_start_time;
    private TextView text_finish_location, text_finish_time;
    /**
     * The truck the report is for; its IMEI is both sent in the request and used as the key into
     * the reply's records object.
     */
    private Truck truckModel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distance);
        // Registers this activity in the shared utils.activity_array list; onDestroy removes it
        // again, so the two calls must stay paired.
        utils.activity_array.add(DistanceActivity.this);
        // Not cancelable, so the user can't dismiss it while getData runs; onPreExecute shows it
        // and onPostExecute hides it.
        progressDialog = new ProgressDialog(DistanceActivity.this, R.style.LoadingDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // Uses the same preference file name as LoginActivity, which is where the token read by
        // postData is stored.
        preferences = getSharedPreferences(DistanceActivity.this.getResources().getString(R.string.advancetracking_co), Context.MODE_PRIVATE);

        mySQLiteHelper = new MySQLiteHelper(this);
        ArrayList<Truck> trucks = mySQLiteHelper.getDatabaseDataForOne();
        // Takes the last row of the list; the list must hold at least one truck, since an empty
        // one makes the index -1 and get throws.
        truckModel = trucks.get(trucks.size() - 1);

        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater mInflater = LayoutInflater.from(this);
            View mCustomView = mInflater.inflate(R.layout.top_titlebar_layout, null);
            mActionBar.setCustomView(mCustomView);
            mActionBar.setDisplayShowTitleEnabled(false);
            // The custom view's parent is the support Toolbar; zeroing its content insets lets the
            // custom title bar span the full width.
            Toolbar parent = (Toolbar) mCustomView.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            lay_back = (RelativeLayout) mCustomView.findViewById(R.id.lay_back);
            text_title = (TextView)mCustomView.findViewById(R.id.text_title);

            text_title.setText("Distance Report");

            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        lay_no_data = (RelativeLayout)findViewById(R.id.lay_no_data);
        lay_report_main = (LinearLayout)findViewById(R.id.lay_report_main);

        text_from_date = (TextView)findViewById(R.id.text_from_date);
        text_from_time = (TextView)findViewById(R.id.text_from_time);
        text_to_date = (TextView)findViewById(R.id.text_to_date);
        text_to_time = (TextView)findViewById(R.id.text_to_time);

        image_from_picker_date = (ImageView)findViewById(R.id.image_from_picker_date);
        image_from_picker_time = (ImageView)findViewById(R.id.image_from_picker_time);
        image_to_picker_date = (ImageView)findViewById(R.id.image_to_picker_date);
        image_to_picker_time = (ImageView)findViewById(R.id.image_to_picker_time);

        lay_apply = (LinearLayout)findViewById(R.id.lay_apply);

        text_rc_no = (TextView)findViewById(R.id.text_rc_no);
        text_start_location = (TextView)findViewById(R.id.text_start_location);
        text_start_time = (TextView)findViewById(R.id.text_start_time);
        text_finish_location = (TextView)findViewById(R.id.text_finish_location);
        text_finish_time = (TextView)findViewById(R.id.text_finish_time);
        text_net_distance = (TextView)findViewById(R.id.text_net_distance);
        text_net_time = (TextView)findViewById(R.id.text_net_time);

        // initDateTime fills the from/to fields and labels that the pickers later open with.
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

    private void initDateTime() {
        // Now in seconds: for example 1,700,000,123,456 ms becomes 1,700,000,123 after the
        // division by 1000.
        long timeStamp = System.currentTimeMillis();
        Timestamp currentTimeStamp = new Timestamp(timeStamp);
        toTimeStamp = currentTimeStamp.getTime()/1000;

        // Each field of the end time is taken from toTimeStamp through utils.getIndFromTimeStamp,
        // keyed by the Calendar field constant.
        toYear = utils.getIndFromTimeStamp(Calendar.YEAR, toTimeStamp);
        toMonth = utils.getIndFromTimeStamp(Calendar.MONTH, toTimeStamp);
        toDay = utils.getIndFromTimeStamp(Calendar.DATE, toTimeStamp);
        toHour = utils.getIndFromTimeStamp(Calendar.HOUR_OF_DAY, toTimeStamp);
        toMinute = utils.getIndFromTimeStamp(Calendar.MINUTE, toTimeStamp);

        Calendar cal = Calendar.getInstance();
        // Same date at 00:00:00 local time, so the default window runs from the start of today to
        // now; the millisecond part left from getInstance is dropped by the division below.
        cal.set(toYear, toMonth, toDay, 0, 0, 0);
        Timestamp fromStamp = new Timestamp(cal.getTime().getTime());
        fromTimeStamp = fromStamp.getTime()/1000;

        // The from fields are read back from the midnight timestamp, so fromHour and fromMinute
        // come out as 0.
        fromYear = utils.getIndFromTimeStamp(Calendar.YEAR, fromTimeStamp);
        fromMonth = utils.getIndFromTimeStamp(Calendar.MONTH, fromTimeStamp);
        fromDay = utils.getIndFromTimeStamp(Calendar.DATE, fromTimeStamp);
        fromHour = utils.getIndFromTimeStamp(Calendar.HOUR_OF_DAY, fromTimeStamp);
        fromMinute = utils.getIndFromTimeStamp(Calendar.MINUTE, fromTimeStamp);

        // Date and time are shown in separate views, the time in 12-hour form with AM/PM.
        text_from_date.setText(utils.getDateTime("yyyy/MM/dd", fromTimeStamp));
        text_from_time.setText(utils.getDateTime("hh:mm:ss a", fromTimeStamp));
        text_to_date.setText(utils.getDateTime("yyyy/MM/dd", toTimeStamp));
        text_to_time.setText(utils.getDateTime("hh:mm:ss a", toTimeStamp));
    }
    // region function about initListener
    private void initListener() {
        image_from_picker_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the current from date; on confirm the new fields are stored
                // and setFromDateTime rebuilds fromTimeStamp from them.
                DatePickerDialog datePicker = new DatePickerDialog(DistanceActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                                fromYear = year;
                                fromMonth = month;
                                fromDay = dayOfMonth;
                                setFromDateTime();
                            }
                        }, fromYear, fromMonth, fromDay);
                datePicker.show();
            }
        });

        image_from_picker_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // is24HourView is false to match the 12-hour labels; the chosen hour still arrives
                // as 0 to 23 and is stored in fromHour as is.
                TimePickerDialog timePicker = new TimePickerDialog(DistanceActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int minute) {

                                fromHour = hour;
                                fromMinute = minute;
                                setFromDateTime();
                            }
                        }, fromHour, fromMinute, false);
                timePicker.show();
            }
        });

        image_to_picker_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the from-date picker, but it writes the to fields and calls
                // setToDateTime.
                DatePickerDialog datePicker = new DatePickerDialog(DistanceActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                                toYear = year;
                                toMonth = month;
                                toDay = dayOfMonth;
                                setToDateTime();
                            }
                        }, toYear, toMonth, toDay);
                datePicker.show();
            }
        });

        image_to_picker_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the from-time picker, but for the end of the window.
                TimePickerDialog timePicker = new TimePickerDialog(DistanceActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int minute) {

                                toHour = hour;
                                toMinute = minute;
                                setToDateTime();
                            }
                        }, toHour, toMinute, false);
                timePicker.show();
            }
        });
    }
    // endregion

    private void setFromDateTime() {
        // Builds a local time from the five from fields; the Timestamp wrapper only carries the
        // millisecond value, which is divided down to seconds as in initDateTime.
        Calendar cal = Calendar.getInstance();
        cal.set(fromYear, fromMonth, fromDay, fromHour, fromMinute);
        Timestamp fromStamp = new Timestamp(cal.getTime().getTime());
        fromTimeStamp = fromStamp.getTime()/1000;

        text_from_date.setText(utils.getDateTime("yyyy/MM/dd", fromTimeStamp));
        text_from_time.setText(utils.getDateTime("hh:mm:ss a", fromTimeStamp));
    }

    private void setToDateTime() {

        // Mirror of setFromDateTime for the end of the window; it updates only the to fields and
        // labels.
        Calendar cal = Calendar.getInstance();
        cal.set(toYear, toMonth, toDay, toHour, toMinute);
        Timestamp toStamp = new Timestamp(cal.getTime().getTime());
        toTimeStamp = toStamp.getTime()/1000;

        text_to_date.setText(utils.getDateTime("yyyy/MM/dd", toTimeStamp));
        text_to_time.setText(utils.getDateTime("hh:mm:ss a", toTimeStamp));
    }

    private void getReportData() {
        // Equal timestamps are rejected too, so the window must be at least one second long; for
        // example from 1000 and to 1000 shows the toast and sends nothing.
        if (fromTimeStamp >= toTimeStamp) {
            Toast.makeText(DistanceActivity.this, DistanceActivity.this.getResources().getString(R.string.cut_off), Toast.LENGTH_LONG).show();
        }
        else {
            if (utils.isNetworkAvailable(DistanceActivity.this)) {
                // A new task is created on each apply, since an AsyncTask instance can only be
                // executed once.
                new getData().execute();
            }
            else {
                utils.errordlg_network(DistanceActivity.this);
            }
        }
    }

    //json data
    private class getData extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // Runs postData on a background thread; its string, or null, is handed to
            // onPostExecute on the UI thread.
            return postData();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            utils.showProgressDialog(progressDialog);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            utils.hideProgressDialog(progressDialog);
            // postData returns null when the request failed
            if (response == null) {
                Toast.makeText(DistanceActivity.this, DistanceActivity.this.getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();
                return;
            }
            // Declared outside the try so the catch block can tell whether a 200 status had
            // already been read before parsing failed.
            int status_code = 0;
            try {
                JSONObject jsonObject = new JSONObject(response);
                status_code = jsonObject.getInt("status_code");

                if (status_code == 200) {
                    lay_no_data.setVisibility(View.GONE);
                    lay_report_main.setVisibility(View.VISIBLE);

                    // The reply nests the data as records -> truck IMEI -> records, so the IMEI
                    // sent in postData must match a key here.
                    JSONObject records = (jsonObject.getJSONObject("records")).getJSONObject(truckModel.getImei());
                    JSONObject dataJson = records.getJSONObject("records");

                    showData(dataJson);
                }
                else if (jsonObject.getInt("status_code") == 404) {
                    lay_no_data.setVisibility(View.VISIBLE);
                    lay_report_main.setVisibility(View.GONE);
                }
                else {
                    Toast.makeText(DistanceActivity.this, DistanceActivity.this.getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON error after status 200 means the records couldn't be read, so the no-data
                // panel is shown; an earlier failure, such as an unparsable reply, leaves
                // status_code at 0 and shows the error toast instead.
                if (status_code != 0 && status_code == 200) {
                    lay_no_data.setVisibility(View.VISIBLE);
                    lay_report_main.setVisibility(View.GONE);
                }
                else {
                    Toast.makeText(DistanceActivity.this, DistanceActivity.this.getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Formats a duration in seconds as HH:MM:SS, each part zero-padded to two digits; for example
     * 3725 gives 1 hour with 125 seconds left, then 2 minutes and 5 seconds, so "01:02:05". Hours
     * are not capped, so 360000 gives "100:00:00".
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
     * Fills the report views from the inner records object; net_movement_time and both time fields
     * must be numeric strings, and the times are formatted with utils.getDateTime in the same way
     * as the window bounds.
     */
    private void showData(JSONObject records) throws JSONException {
        text_rc_no.setText(records.getString("name"));
        // The distance is shown exactly as the server sends it, with no unit or formatting added.
        text_net_distance.setText(records.getString("net_distance"));
        text_net_time.setText(formatSeconds(Long.parseLong(records.getString("net_movement_time"))));

        JSONObject start_location = records.getJSONObject("start_location");
        text_start_location.setText(start_location.getString("address"));
        text_start_time.setText(utils.getDateTime("yyyy/MM/dd hh:mm:ss a", Long.parseLong(start_location.getString("time"))));

        JSONObject finish_location = records.getJSONObject("finish_location");
        text_finish_location.setText(finish_location.getString("address"));
        text_finish_time.setText(utils.getDateTime("yyyy/MM/dd hh:mm:ss a", Long.parseLong(finish_location.getString("time"))));
    }

    /**
     * Sends the window to the report endpoint and returns the raw reply, or null when building the
     * JSON, the URL or the request throws; onPostExecute treats null as a failed request.
     */
    public String postData() {
        PostData mPost = new PostData();
        String response = null;
        String url_method;
        try {
            JSONObject postDataParams = new JSONObject();
            // The login token saved by LoginActivity; an empty string is sent when none is stored.
            postDataParams.put("token", preferences.getString(Constant.token, ""));
            postDataParams.put("imei", truckModel.getImei());
            // Both bounds go out as Unix seconds.
            postDataParams.put("from", fromTimeStamp);
            postDataParams.put("to", toTimeStamp);
            postDataParams.put("use_fix_gps", "true");
            // The server base URL is read from preferences and the endpoint path from Constant.
            url_method = preferences.getString(Constant.setting_sever_url, "") + Constant.distance_report;
            response = mPost.JSON_POST(new URL(url_method), postDataParams);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }
}
