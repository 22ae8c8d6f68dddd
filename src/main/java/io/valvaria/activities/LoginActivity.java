/*
 * Collects a user name and password, posts them with device identifiers to the login endpoint, and
 * on success stores the session in shared preferences and moves to MainActivity. onCreate asks for
 * READ_PHONE_STATE up front and sets up the title bar. It also routes both the login button and
 * the keyboard's done, search or Enter action to login. login checks the inputs, the permission
 * and the network in that order before starting the login task, whose postData runs off the UI
 * thread. The task's onPostExecute reads status_code from the reply to choose between saving the
 * token, a 205 message or a general error.
 */
package io.valvaria.activities;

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
    private SharedPreferences.Editor  editor;
    private SharedPreferences preferences;

    /**
     * Permissions needed before a login request; the same array is checked in onCreate, login and
     * postData.
     */
    private String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE};
    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private int  MY_PERMISSIONS_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The request is asynchronous: onCreate goes on setting up the screen without waiting for
        // the user's answer.
        if (!hasPermissions(this, PERMISSIONS)) {
            setPermission(PERMISSIONS);
        }

        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater mInflater = LayoutInflater.from(this);

            View mCustomView = mInflater.inflate(R.layout.top_titlebar_layout, null);
            mActionBar.setCustomView(mCustomView);
            mActionBar.setDisplayShowTitleEnabled(false);

            Toolbar parent = (Toolbar) mCustomView.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            RelativeLayout lay_back = (RelativeLayout) mCustomView.findViewById(R.id.lay_back);
            RelativeLayout lay_icon = (RelativeLayout)mCustomView.findViewById(R.id.lay_icon);
            RelativeLayout lay_space = (RelativeLayout)mCustomView.findViewById(R.id.lay_space);

            // The back area is hidden on this screen, and the icon and spacer are shown in its
            // place.
            lay_back.setVisibility(View.GONE);
            lay_icon.setVisibility(View.VISIBLE);
            lay_space.setVisibility(View.VISIBLE);

            TextView text_title = (TextView)mCustomView.findViewById(R.id.text_title);
            text_title.setText("Log on to your account");
        }

        progressDialog = new ProgressDialog(LoginActivity.this, R.style.LoadingDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // Same preference file that DistanceActivity reads the token from.
        preferences = LoginActivity.this.getSharedPreferences(LoginActivity.this.getResources().getString(R.string.advancetracking_co), Context.MODE_PRIVATE);
        editor = preferences.edit();

        edit_username = (EditText)findViewById(R.id.edit_username);
        edit_password = (EditText)findViewById(R.id.edit_password);
        text_login = (TextView)findViewById(R.id.text_login);

        edit_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // IME search or done, or a hardware Enter key-down, submits the form like the
                // login button; returning true consumes the event.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE) || ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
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
     * Returns false as soon as one permission is missing; below Android M, or with a null context
     * or array, it returns true without checking.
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

    /**
     * Requesting permission
     */
    private void setPermission(String[] permissions) {
        // The user's answer comes back through onRequestPermissionsResult with
        // MY_PERMISSIONS_REQUEST as the request code.
        ActivityCompat.requestPermissions(LoginActivity.this, permissions, MY_PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            String permissionsDenied = "";
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                permissionsDenied += "READ_PHONE_STATE";
            }
            if (!TextUtils.isEmpty(permissionsDenied) && !permissionsDenied.isEmpty()) {
            }
        }
    }

    private void login() {
        // The keyboard is hidden for both fields before any check runs.
        utils.hideKeyboard(LoginActivity.this, edit_username);
        utils.hideKeyboard(LoginActivity.this, edit_password);

        // The checks run in order and stop at the first failure: empty user name, empty password,
        // missing permission (which is asked for again), then no network.
        if (TextUtils.isEmpty(edit_username.getText().toString())) {
            Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.input_above_five), Toast.LENGTH_SHORT).show();
        }
        else if (TextUtils.isEmpty(edit_password.getText().toString())) {
            Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.input_main_url), Toast.LENGTH_SHORT).show();
        }
        else if (!hasPermissions(LoginActivity.this, PERMISSIONS)) {
            setPermission(PERMISSIONS);
        }
        else {
            if (utils.isNetworkAvailable(LoginActivity.this)) {
                // A new task is created for each attempt, since an AsyncTask instance can only be
                // executed once.
                new login().execute();
            }
            else {
                utils.errordlg_network(LoginActivity.this);
            }
        }

    }

    //json data
    private class login extends AsyncTask<Void, Void, String> {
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
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            utils.hideProgressDialog(progressDialog);

            // postData returns null when the request failed
            if (response == null) {
                Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(response);

                if (jsonObject.getInt("status_code") == 200) {
                    // On 200 the session token is read from data.token in the reply.
                    String token_string = (jsonObject.getJSONObject("data")).getString("token");
                    editor.putBoolean(Constant.isLogin, true);
                    editor.putString(Constant.token, token_string);
                    editor.putString(Constant.username, edit_username.getText().toString());
                    // The password is not kept on the device; one stored by an earlier version is removed.
                    editor.remove(Constant.password);
                    // commit writes synchronously, so the token and the isLogin flag are on disk
                    // before MainActivity is started.
                    editor.commit();

                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    // finish removes the login screen from the back stack, so Back from
                    // MainActivity does not return here.
                    finish();
                }
                else if (jsonObject.getInt("status_code") == 205) {
                    // 205 is a separate server answer with its own message; any other code shows
                    // the general error.
                    Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.input_search_key), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // A reply that isn't JSON, or that lacks status_code or data.token, ends here with
                // the general error.
                e.printStackTrace();
                Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.error_interval_timestamp), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the login request and returns the raw reply, or null when the JSON, the URL or the
     * request throws.
     */
    public String postData() {
        PostData mPost = new PostData();
        String response = null;
        String url_method = "";
        try {
            if (!hasPermissions(LoginActivity.this, PERMISSIONS)) {
                setPermission(PERMISSIONS);
            }

            if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            else {
                JSONObject postDataParams = new JSONObject();
                // Device identifiers come from Constant.imei and the stored deviceToken
                // preference; an empty string is sent when deviceToken is unset.
                postDataParams.put("imei", Constant.imei);
                postDataParams.put("imsi", preferences.getString(Constant.deviceToken, ""));
                postDataParams.put("login-name", edit_username.getText().toString());
                postDataParams.put("password", edit_password.getText().toString());
                // Login always uses the built-in default server URL, while DistanceActivity reads
                // its server URL from preferences.
                url_method = Constant.default_setting_sever_url + Constant.login;

                response = mPost.JSON_POST(new URL(url_method), postDataParams);
            }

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
