/*
 * Shows and edits the settings kept in the app's private SharedPreferences: server URL, map and
 * main polling intervals, and map type. It also offers logout. Each edit opens a fresh
 * SettingDialog, checks the input, commits it through the shared editor, then re-reads the
 * preference to refresh its label. Logout runs an AsyncTask that posts the stored token to the
 * server URL plus the logout path. On status_code 200 it clears the login flag, removes local
 * database data, stops GetMainListService, finishes every activity in utils.activity_array and
 * opens LoginActivity. The activity registers in that list in onCreate and leaves it in onDestroy.
 */
package io.syletia.activities;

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
import io.syletia.db.MySQLiteHelper;
import io.syletia.dialogs.CustomDialogListener;
import io.syletia.dialogs.SettingDialog;
import io.syletia.services.GetMainListService;
import io.syletia.utility.Constant;
import io.syletia.utility.PostData;
import io.syletia.utility.utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity {
    private RelativeLayout lay_back, lay_logout;
    private TextView text_title, text_server_url, text_map_interval, text_main_interval, text_map_type;
    private Switch switch_map;
    private ImageView image_edit_server_url, image_edit_map_interval, image_edit_main_interval;

    /**
     * Both handles point at the preference file named by the app_name string; the one editor is
     * reused by every handler, and each change is written with commit().
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Created once in onCreate and not cancelable, so the user cannot dismiss it while the logout
     * request is running; the logout task shows and hides it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Registering here lets a successful logout finish this screen along with every other
        // registered activity; onDestroy undoes it.
        utils.activity_array.add(this);

        preferences = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        editor = preferences.edit();

        // Both cancel flags are off, so only hideProgressDialog in onPostExecute closes the
        // dialog.
        progressDialog = new ProgressDialog(SettingActivity.this, R.style.LoadingDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // When there is no action bar, the custom title bar is never inflated, lay_back and
        // text_title stay null, and the screen has no back button.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            View view = LayoutInflater.from(this).inflate(R.layout.top_titlebar_layout, null);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowTitleEnabled(false);

            // After setCustomView the inflated bar sits inside the support Toolbar; zeroing its
            // content insets lets the custom layout span the full width.
            Toolbar parent = (Toolbar)view.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            lay_back = (RelativeLayout)view.findViewById(R.id.lay_back);
            text_title = (TextView)view.findViewById(R.id.text_title);
            text_title.setText("Settings");

            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        text_server_url = (TextView)findViewById(R.id.text_server_url);
        text_map_interval = (TextView)findViewById(R.id.text_map_interval);
        text_main_interval = (TextView)findViewById(R.id.text_main_interval);
        text_map_type = (TextView)findViewById(R.id.text_map_type);

        image_edit_server_url = (ImageView)findViewById(R.id.image_edit_server_url);
        image_edit_map_interval = (ImageView)findViewById(R.id.image_edit_map_interval);
        image_edit_main_interval = (ImageView)findViewById(R.id.image_edit_main_interval);
        lay_logout = (RelativeLayout)findViewById(R.id.lay_logout);
        switch_map = (Switch)findViewById(R.id.switch_map);

        // Missing values default to "", so an interval never saved shows as just "(s)".
        text_server_url.setText(preferences.getString(Constant.setting_sever_url, ""));
        text_map_interval.setText(preferences.getString(Constant.setting_map_interval, "") + "(s)");
        text_main_interval.setText(preferences.getString(Constant.setting_main_interval, "") + "(s)");

        // The request is only started when a network is available; otherwise an error dialog is
        // shown and nothing is sent.
        lay_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (utils.isNetworkAvailable(SettingActivity.this)) {
                    new logout().execute();
                } else {
                    utils.errordlg_network(SettingActivity.this);
                }
            }
        });

        /**
         * edit server url
         */
        image_edit_server_url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every click. Because it is not cancelable, only the
                // cancel or OK button closes it.
                final SettingDialog settingDialog = new SettingDialog(SettingActivity.this);
                settingDialog.setCancelable(false);
                settingDialog.setCustomDialogListener(new CustomDialogListener() {
                    @Override
                    public void onDialogBtnClickListener(View v) {
                        switch(v.getId())
                        {
                            case R.id.lay_cancel:
                                settingDialog.dismiss();
                                break;
                            case R.id.lay_ok:
                                // On empty or malformed input a toast is shown and the dialog
                                // stays open so the user can correct it. Only input matching
                                // Patterns.WEB_URL is stored.
                                if(TextUtils.isEmpty(settingDialog.getBody()))
                                {
                                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.input_server_url), Toast.LENGTH_LONG).show();
                                }
                                else if(!Patterns.WEB_URL.matcher(settingDialog.getBody()).matches())
                                {
                                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.not_match_server_url), Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    // The text is stored exactly as typed. The logout request
                                    // later appends Constant.logout to this string to form its
                                    // address.
                                    editor.putString(Constant.setting_sever_url, settingDialog.getBody());
                                    editor.commit();

                                    // The label is read back from preferences rather than from the
                                    // dialog, so it shows what commit() actually stored.
                                    text_server_url.setText(preferences.getString(Constant.setting_sever_url, ""));

                                    settingDialog.dismiss();
                                }
                                break;
                        }
                    }
                });
                settingDialog.setTitle(getResources().getString(R.string.server_url));
                settingDialog.setBody(preferences.getString(Constant.setting_sever_url, ""));
                settingDialog.show();
            }
        });

        /**
         * edit map polling interval
         */
        image_edit_map_interval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SettingDialog settingDialog = new SettingDialog(SettingActivity.this);
                settingDialog.setCancelable(false);
                settingDialog.setCustomDialogListener(new CustomDialogListener() {
                    @Override
                    public void onDialogBtnClickListener(View v) {
                        switch(v.getId())
                        {
                            case R.id.lay_cancel:
                                settingDialog.dismiss();
                                break;
                            case R.id.lay_ok:
                                // isDigitsOnly rejects signs and decimal points, so "7.5" or "-3"
                                // gets the input toast before parseInt is reached.
                                if(TextUtils.isEmpty(settingDialog.getBody()) || !TextUtils.isDigitsOnly(settingDialog.getBody()))
                                {
                                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.input_map_interval), Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    int interval = Integer.parseInt(settingDialog.getBody());
                                    // Values below 6 are refused: 5 shows the above-five toast and
                                    // keeps the dialog open, 6 is accepted.
                                    if(interval < 6)
                                    {
                                        Toast.makeText(SettingActivity.this, getResources().getString(R.string.input_above_five), Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        // The typed string is stored rather than the parsed int,
                                        // so "06" is saved and shown as "06(s)".
                                        editor.putString(Constant.setting_map_interval, settingDialog.getBody());
                                        editor.commit();

                                        text_map_interval.setText(preferences.getString(Constant.setting_map_interval, "") + "(s)");

                                        settingDialog.dismiss();
                                    }
                                }
                                break;
                        }
                    }
                });
                settingDialog.setTitle(getResources().getString(R.string.map_polling_interval));
                settingDialog.setBody(preferences.getString(Constant.setting_map_interval, ""));
                settingDialog.show();
            }
        });

        /**
         * edit main polling interval
         */
        image_edit_main_interval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SettingDialog settingDialog = new SettingDialog(SettingActivity.this);
                settingDialog.setCancelable(false);
                settingDialog.setCustomDialogListener(new CustomDialogListener() {
                    @Override
                    public void onDialogBtnClickListener(View v) {
                        switch(v.getId())
                        {
                            case R.id.lay_cancel:
                                settingDialog.dismiss();
                                break;
                            case R.id.lay_ok:
                                // Same rules as the map interval: only digits, and the value must
                                // be at least 6.
                                if(TextUtils.isEmpty(settingDialog.getBody()) || !TextUtils.isDigitsOnly(settingDialog.getBody()))
                                {
                                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.input_main_url), Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    int interval = Integer.parseInt(settingDialog.getBody());
                                    if(interval < 6)
                                    {
                                        Toast.makeText(SettingActivity.this, getResources().getString(R.string.input_above_five), Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        // The value is stored as the typed string under the main
                                        // interval key and the dialog then closes.
                                        editor.putString(Constant.setting_main_interval, settingDialog.getBody());
                                        editor.commit();

                                        text_main_interval.setText(preferences.getString(Constant.setting_main_interval, "") + "(s)");

                                        settingDialog.dismiss();
                                    }
                                }
                                break;
                        }
                    }
                });
                settingDialog.setTitle(getResources().getString(R.string.main_polling_interval));
                settingDialog.setBody(preferences.getString(Constant.setting_main_interval, ""));
                settingDialog.show();
            }
        });

        /**
         * initial map type
         */
        if(preferences.getString(Constant.setting_map_type, "").equals("satellite")){
            text_map_type.setText("Satellite");
            switch_map.setChecked(true);
        } else{
            text_map_type.setText("Normal");
            switch_map.setChecked(false);
        }
        // Each toggle stores "satellite" or "normal" and commits at once, with no save button.
        switch_map.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    text_map_type.setText("Satellite");
                    editor.putString(Constant.setting_map_type,"satellite");
                } else{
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
        // Keeps the list from holding a destroyed activity that a later logout would try to finish
        // again.
        utils.activity_array.remove(this);
    }

    /**
     * Runs on the logout task's background thread. It sends a JSON body whose only field is
     * "token", holding the stored token or "" if none, and returns the raw response. Any JSON, URL
     * or IO exception is caught, and the method returns null, which onPostExecute reports as a
     * failed call.
     */
    public String postData() {
        PostData postData = new PostData();
        String result = null;
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("token", preferences.getString(Constant.token, ""));

            // The logout address is built from the server URL edited on this screen.
            String strUrl = preferences.getString(Constant.setting_sever_url, "") + Constant.logout;
            // An empty or invalid stored server URL makes this throw MalformedURLException, so the
            // method returns null.
            URL url = new URL(strUrl);
            result = postData.JSON_POST(url, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground does the network
     * post, and onPostExecute hides the dialog and acts on the response on the UI thread.
     */
    private class logout extends AsyncTask<Void, Void, String> {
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

            // The dialog is hidden before any branch, so it closes on success, on a null result
            // and on a parse error alike.
            utils.hideProgressDialog(progressDialog);
            // no response from the server
            if (result == null) {
                Toast.makeText(SettingActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // The response must be a JSON object with an integer status_code. Non-JSON text or
                // a missing field throws JSONException and shows the failure toast.
                JSONObject jsonObject = new JSONObject(result);
                int status_code = jsonObject.getInt("status_code");
                // Any code other than 200 leaves the login flag, database and service untouched
                // and only shows a toast.
                if(status_code == 200)
                {
                    // The login flag is cleared and committed first, so the stored state says
                    // logged out even though the activities are torn down afterwards.
                    editor.putBoolean(Constant.isLogin, false);
                    editor.commit();

                    MySQLiteHelper mySQLiteHelper = new MySQLiteHelper(SettingActivity.this);
                    mySQLiteHelper.removeData();

                    //stop service
                    stopService(new Intent(SettingActivity.this, GetMainListService.class));

                    // finish() only schedules destruction, so onDestroy removals do not happen
                    // during this loop. It therefore reaches every registered activity, including
                    // this one.
                    for(int i = 0; i < utils.activity_array.size(); i++)
                    {
                        utils.activity_array.get(i).finish();
                    }

                    // The login screen is started from this finishing activity, so after logout it
                    // is the screen the user sees.
                    Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();

                Toast.makeText(SettingActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
            }
        }
    }
}
