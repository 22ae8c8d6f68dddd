/*
 * Signs a user in with a name and password. It asks for the phone-state permission on start and
 * again before sending. login validates the fields, the permission and the network, then a login
 * task posts the credentials with device identifiers to the built-in server address. A 200 reply
 * saves the login flag, token and username in the app's shared preferences and hands over to
 * MainActivity; 205 reports a wrong account, and anything else reports a failed call.
 */
package io.syletia.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.syletia.R;
import io.syletia.utility.Constant;
import io.syletia.utility.PostData;
import io.syletia.utility.utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText edit_username, edit_password;
    private TextView text_login;
    private ProgressDialog progressDialog;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Permissions needed before the credentials are posted; the request code below is matched
     * again in onRequestPermissionsResult.
     */
    private String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};
    private int MY_PERMISSIONS_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Asks up front so the permission is usually settled before the first login tap; the
        // answer is not awaited here.
        if (!hasPermissions(this, PERMISSIONS)) {
            setPermission(PERMISSIONS);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflator = LayoutInflater.from(this);
            View v = inflator.inflate(R.layout.top_titlebar_layout, null);
            actionBar.setCustomView(v);
            actionBar.setDisplayShowTitleEnabled(false);
            Toolbar parent = (Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            RelativeLayout lay_back = (RelativeLayout) v.findViewById(R.id.lay_back);
            RelativeLayout lay_icon = (RelativeLayout) v.findViewById(R.id.lay_icon);
            RelativeLayout lay_space = (RelativeLayout) v.findViewById(R.id.lay_space);
            TextView text_title = (TextView) v.findViewById(R.id.text_title);

            // The back button is hidden on this screen, and the icon and spacer are shown in its
            // place.
            lay_back.setVisibility(View.GONE);
            lay_icon.setVisibility(View.VISIBLE);
            lay_space.setVisibility(View.VISIBLE);
            text_title.setText("Log on to your account");
        }

        progressDialog = new ProgressDialog(this, R.style.LoadingDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        preferences = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        editor = preferences.edit();

        edit_username = (EditText) findViewById(R.id.edit_username);
        edit_password = (EditText) findViewById(R.id.edit_password);
        text_login = (TextView) findViewById(R.id.text_login);

        edit_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so Enter counts only as a hardware key-down with a
                // non-null event, while the IME search and done actions trigger login whatever the
                // event. Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    login();
                    return true;
                }
                return false;
            }
        });

        text_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

    }

    /**
     * Below Android 6.0 permissions are granted at install, so the check is skipped and true is
     * returned; a null context or array also yields true. Otherwise a single denied permission is
     * enough to return false.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void setPermission(String[] permission) {
        ActivityCompat.requestPermissions(this,permission,MY_PERMISSIONS_REQUEST );
    }

    /**
     * Only the first grant result is read, since a single permission is requested; an empty array,
     * as when the prompt is dismissed, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == MY_PERMISSIONS_REQUEST ) {
            int count = 0;
            String msg = "";
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                msg = "";
            } else {
                msg = "READ_PHONE_STATE";
                count++;
            }

            if( !TextUtils.isEmpty(msg) && count > 0 ) {
            }
        }
    }

    /**
     * Checks run in this order: username, password, permission, network. If the permission is
     * missing it is requested and nothing is sent, so the user has to press login again after
     * granting it.
     */
    private void login() {
        utils.hideKeyboard(this, edit_username);
        utils.hideKeyboard(this, edit_password);

        if (TextUtils.isEmpty(edit_username.getText().toString())) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.input_name), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(edit_password.getText().toString())) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
        } else {
            if (!hasPermissions(this, PERMISSIONS)) {
                setPermission(PERMISSIONS);
            } else {
                if (utils.isNetworkAvailable(this)) {
                    new login().execute();
                } else {
                    utils.errordlg_network(this);
                }
            }
        }
    }

    public String postData() {
        PostData postData = new PostData();
        try {
            if (!hasPermissions(this, PERMISSIONS)) {
                setPermission(PERMISSIONS);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                String android_id = Settings.Secure.getString(this.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                return android_id;
            } else {
                // The body carries the IMEI held in Constant, the device token saved under
                // deviceToken as "imsi", and the typed name and password. It is posted to the
                // built-in default server URL, not the saved server setting that DistanceActivity
                // reads. Any JSON, URL or I/O failure ends in null.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("imei", Constant.imei);
                jsonObject.put("imsi", preferences.getString(Constant.deviceToken, ""));
                jsonObject.put("login-name", edit_username.getText().toString());
                jsonObject.put("password", edit_password.getText().toString());
                String urlPath = Constant.default_setting_sever_url + Constant.login;
                URL url = new URL(urlPath);

                return postData.JSON_POST(url, jsonObject);
            }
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
     * Shows the blocking progress dialog, runs postData off the main thread and interprets the
     * reply back on the main thread.
     */
    private class login extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... aVoid) {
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
            utils.hideProgressDialog(progressDialog);

            // request failed before any response arrived
            if (result == null) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                return;
            }

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(result);
                // A 200 reply carries the session token under data.token.
                if (jsonObject.getInt("status_code") == 200) {
                    jsonObject = jsonObject.getJSONObject("data");
                    String token = jsonObject.getString("token");
                    editor.putBoolean(Constant.isLogin, true);
                    editor.putString(Constant.token, token);
                    editor.putString(Constant.username, edit_username.getText().toString());
                    // The password is not kept on the device; one stored by an earlier version is removed.
                    editor.remove(Constant.password);
                    // commit writes synchronously, so the token and login flag are stored before
                    // MainActivity starts and reads them.
                    editor.commit();

                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finishing removes the login screen from the back stack, so pressing back in
                    // MainActivity does not return here.
                    finish();
                } else if (jsonObject.getInt("status_code") == 205) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_wrong_account), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // A reply that is not JSON, or that lacks status_code or the token, lands here and
                // gets the generic failure toast.
                e.printStackTrace();
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
            }
        }
    }
}
