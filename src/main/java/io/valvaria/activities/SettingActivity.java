/*
 * Shows and edits the app's stored settings and handles logout. The settings are a server URL, two
 * intervals in seconds and a map type, all kept as strings in one private SharedPreferences file.
 * onCreate fills the labels from preferences and attaches handlers: each edit icon opens a
 * SettingDialog, checks the input, commits it and reloads its label, and the switch writes the map
 * type. Logout runs an AsyncTask that posts the stored token to the server URL plus
 * Constant.logout. On a 200 status it clears the session, closes every activity listed in
 * utils.activity_array and opens LoginActivity.
 */
package io.valvaria.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import io.syletia.R;
import io.valvaria.db.MySQLiteHelper;
import io.valvaria.dialogs.CustomDialogListener;
import io.valvaria.dialogs.SettingDialog;
import io.valvaria.services.GetMainListService;
import io.syletia.utility.Constant;
import io.syletia.utility.PostData;
import io.syletia.utility.utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity {
    private Switch switch_map;
    /**
     * Opened in onCreate and shared by every handler below; the editor is created once and reused
     * for all writes.
     */
    private SharedPreferences preferences;
    /**
     * Every write goes through commit(), which is synchronous, so a getString right after a commit
     * reads the new value.
     */
    private SharedPreferences.Editor editor;
    private RelativeLayout lay_back, lay_logout;
    private TextView text_title, text_server_url, text_map_interval, text_main_interval, text_map_type;
    private ImageView image_edit_server_url, image_edit_map_interval, image_edit_main_interval;
    /**
     * Shown only while the logout request runs; made non-cancelable in onCreate so the user cannot
     * dismiss it mid-request.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Registers this screen so a successful logout can finish it along with the others;
        // onDestroy removes it again.
        utils.activity_array.add(this);
        preferences = getSharedPreferences(getResources().getString(R.string.advancetracking_co), Context.MODE_PRIVATE);
        editor = preferences.edit();

        progressDialog = new ProgressDialog(this, R.style.LoadingDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, depending on the theme; then there is no custom
        // title bar and no back button.
        if (null != actionBar) {
            actionBar.setDisplayShowCustomEnabled(true);
            View actionBarView = LayoutInflater.from(this).inflate(R.layout.top_titlebar_layout, null);
            actionBar.setCustomView(actionBarView);
            actionBar.setDisplayShowTitleEnabled(false);
            // The custom view's parent is the Toolbar, and its content insets are set to zero so
            // the inflated layout starts at the left edge.
            Toolbar parent = (Toolbar) actionBarView.getParent();
            parent.setContentInsetsAbsolute(0, 0);
            lay_back = (RelativeLayout) actionBarView.findViewById(R.id.lay_back);
            text_title = (TextView) actionBarView.findViewById(R.id.text_title);
            text_title.setText("Settings");
            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        text_server_url = (TextView) findViewById(R.id.text_server_url);
        text_map_interval = (TextView) findViewById(R.id.text_map_interval);
        text_main_interval = (TextView) findViewById(R.id.text_main_interval);
        text_map_type = (TextView) findViewById(R.id.text_map_type);
        image_edit_server_url = (ImageView) findViewById(R.id.image_edit_server_url);
        image_edit_map_interval = (ImageView) findViewById(R.id.image_edit_map_interval);
        image_edit_main_interval = (ImageView) findViewById(R.id.image_edit_main_interval);
        lay_logout = (RelativeLayout) findViewById(R.id.lay_logout);
        switch_map = (Switch) findViewById(R.id.switch_map);

        //set data
        text_server_url.setText(preferences.getString(Constant.setting_sever_url, ""));
        // Intervals are shown with a "(s)" suffix: a stored "30" displays as "30(s)", and a
        // missing value displays "(s)" alone.
        text_map_interval.setText(preferences.getString(Constant.setting_map_interval, "") + "(s)");
        text_main_interval.setText(preferences.getString(Constant.setting_main_interval, "") + "(s)");

        lay_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks connectivity before starting the request; with no network only the error
                // dialog appears and nothing is sent.
                if (utils.isNetworkAvailable(SettingActivity.this)) {
                    // A new task is created on every tap because an AsyncTask instance can be
                    // executed only once.
                    new logout().execute();
                } else {
                    utils.errordlg_network(SettingActivity.this);
                }
            }
        });

        image_edit_server_url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a fresh dialog; it is final so the listener below can dismiss
                // that same instance.
                final SettingDialog settingDialog = new SettingDialog(SettingActivity.this);
                settingDialog.setCancelable(false);
                settingDialog.setCustomDialogListener(new CustomDialogListener() {
                    @Override
                    public void onDialogBtnClickListener(View v) {
                        switch (v.getId()) {
                            case R.id.lay_cancel:
                                settingDialog.dismiss();
                                break;
                            case R.id.lay_ok:
                                // Empty input is rejected first, then anything Patterns.WEB_URL
                                // does not match; the text is stored exactly as typed.
                                if (TextUtils.isEmpty(settingDialog.getBody())) {
                                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.input_name), Toast.LENGTH_LONG).show();
                                } else if (!Patterns.WEB_URL.matcher(settingDialog.getBody()).matches()) {
                                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.name), Toast.LENGTH_LONG).show();
                                } else {
                                    editor.putString(Constant.setting_sever_url, settingDialog.getBody());
                                    editor.commit();
                                    // The label is reloaded from preferences rather than from the
                                    // dialog, so it shows what was actually committed.
                                    text_server_url.setText(preferences.getString(Constant.setting_sever_url, ""));
                                    settingDialog.dismiss();
                                }
                                break;
                        }
                    }
                });

                settingDialog.setTitle(getResources().getString(R.string.s2));
                // The dialog starts with the current stored value, or empty if none was saved.
                settingDialog.setBody(preferences.getString(Constant.setting_sever_url, ""));
                settingDialog.show();
            }
        });
        image_edit_map_interval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SettingDialog settingDialog = new SettingDialog(SettingActivity.this);
                settingDialog.setCancelable(false);
                settingDialog.setCustomDialogListener(new CustomDialogListener() {
                    @Override
                    public void onDialogBtnClickListener(View v) {
                        switch (v.getId()) {
                            case R.id.lay_cancel:
                                settingDialog.dismiss();
                                break;
                            case R.id.lay_ok:

                                // The isEmpty test is needed because TextUtils.isDigitsOnly
                                // returns true for an empty string. The digits test also rejects
                                // "-6" and "6.5" before parseInt sees them.
                                if (TextUtils.isEmpty(settingDialog.getBody()) || !TextUtils.isDigitsOnly(settingDialog.getBody())) {
                                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.gps), Toast.LENGTH_LONG).show();
                                } else if (Integer.parseInt(settingDialog.getBody()) < 6) {
                                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.gcm_fallback_notification_channel_label), Toast.LENGTH_LONG).show();
                                } else {
                                    // The value is stored as the typed string, not as an int,
                                    // matching how onCreate reads it back with getString.
                                    editor.putString(Constant.setting_map_interval, settingDialog.getBody());
                                    editor.commit();
                                    text_map_interval.setText(preferences.getString(Constant.setting_map_interval, "") + "(s)");
                                    settingDialog.dismiss();
                                }
                                break;
                        }
                    }
                });

                settingDialog.setTitle(getResources().getString(R.string.last_update));
                settingDialog.setBody(preferences.getString(Constant.setting_map_interval, ""));
                settingDialog.show();
            }
        });
        image_edit_main_interval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SettingDialog settingDialog = new SettingDialog(SettingActivity.this);
                settingDialog.setCancelable(false);
                settingDialog.setCustomDialogListener(new CustomDialogListener() {
                    @Override
                    public void onDialogBtnClickListener(View v) {
                        switch (v.getId()) {
                            case R.id.lay_cancel:
                                settingDialog.dismiss();
                                break;
                            case R.id.lay_ok:
                                // The same rules as the map interval apply (digits only, at least
                                // 6), but with its own key and error message.
                                if (TextUtils.isEmpty(settingDialog.getBody()) || !TextUtils.isDigitsOnly(settingDialog.getBody())) {
                                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.google_api_key), Toast.LENGTH_LONG).show();
                                } else if (Integer.parseInt(settingDialog.getBody()) < 6) {
                                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.gcm_fallback_notification_channel_label), Toast.LENGTH_LONG).show();
                                } else {
                                    editor.putString(Constant.setting_main_interval, settingDialog.getBody());
                                    editor.commit();
                                    text_main_interval.setText(preferences.getString(Constant.setting_main_interval, "") + "(s)");
                                    settingDialog.dismiss();
                                }
                                break;
                        }
                    }
                });

                settingDialog.setTitle(getResources().getString(R.string.input_server_url));
                settingDialog.setBody(preferences.getString(Constant.setting_main_interval, ""));
                settingDialog.show();
            }
        });

        // Only the exact stored value "satellite" turns the switch on; a missing key or any other
        // string shows "Normal".
        if (preferences.getString(Constant.setting_map_type, "").equals("satellite")) {
            text_map_type.setText("Satellite");
            // The checked state is set before the listener is attached, so this initial setting
            // does not trigger a preference write.
            switch_map.setChecked(true);
        } else {
            text_map_type.setText("Normal");
            switch_map.setChecked(false);
        }
        // Each toggle updates the label and commits "satellite" or "normal", the two values
        // onCreate recognises.
        switch_map.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    text_map_type.setText("Satellite");
                    editor.putString(Constant.setting_map_type, "satellite");
                } else {
                    text_map_type.setText("Normal");
                    editor.putString(Constant.setting_map_type, "normal");
                }
                editor.commit();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the finished screen keeps the shared list to live activities only.
        utils.activity_array.remove(this);
    }

    /**
     * Builds {"token": stored token} and posts it through PostData.JSON_POST. It returns the
     * response text, or null if the JSON build, the URL or the I/O fails. It is called from
     * doInBackground, so it runs off the main thread.
     */
    public String postData() {
        PostData postData = new PostData();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", preferences.getString(Constant.token, ""));
            // The path is appended directly with no separator added, so the stored URL and
            // Constant.logout must fit together as they are.
            String urlStr = preferences.getString(Constant.setting_sever_url, "") + Constant.logout;
            URL url = new URL(urlStr);
            return postData.JSON_POST(url, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null is the failure signal that onPostExecute checks before parsing anything.
        return null;
    }

    /**
     * Runs the logout request in the background and applies the result on the UI thread.
     */
    private class logout extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return postData();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts, so the blocking dialog is
            // already visible while the request runs.
            utils.showProgressDialog(progressDialog);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is hidden before any branch, so every outcome below leaves it closed.
            utils.hideProgressDialog(progressDialog);
            // request failed without a response
            if (s == null) {
                Toast.makeText(SettingActivity.this, getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // The reply must be a JSON object with an integer status_code. Non-JSON text or a
                // missing key throws JSONException and shows the same error toast as the other
                // failures.
                JSONObject jsonObject = new JSONObject(s);

                int statusCode = jsonObject.getInt("status_code");
                // Only 200 logs out; any other code leaves the login flag, database and service
                // untouched.
                if (statusCode == 200) {
                    // Clears the login flag first, then the local database, then stops
                    // GetMainListService.
                    editor.putBoolean(Constant.isLogin, false);
                    editor.commit();
                    MySQLiteHelper mySQLiteHelper = new MySQLiteHelper(SettingActivity.this);
                    mySQLiteHelper.removeData();
                    stopService(new Intent(SettingActivity.this, GetMainListService.class));
                    // Finishes every registered activity, including this one. Their onDestroy
                    // removals run only after this callback returns, so the list does not change
                    // during the loop.
                    for (int i = 0; i < utils.activity_array.size(); i++) {
                        utils.activity_array.get(i).finish();
                    }

                    // LoginActivity is started from this finishing activity, so it is opened after
                    // the closed screens.
                    Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(SettingActivity.this, getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();
            }
        }
    }

}
