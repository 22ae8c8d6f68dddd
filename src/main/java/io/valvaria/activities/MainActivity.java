/*
 * Drives the main device list screen. On creation it fills any missing settings with defaults,
 * clears the local SQLite table and shows the plain title bar, which starts the first fetch. Each
 * fetch runs on an AsyncTask that posts the token, search text and sort key held in shared
 * preferences to the stored server URL. Each record in a successful reply is stored through
 * MySQLiteHelper and the adapter is refreshed. Search and sort commit their value to preferences
 * before fetching, because postData reads it back from there. Logout posts the same fields and, on
 * success, finishes every activity in utils.activity_array and opens LoginActivity.
 */
package io.valvaria.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.syletia.R;
import io.valvaria.adapter.MainListAdapter;
import io.valvaria.db.MySQLiteHelper;
import io.valvaria.model.Truck;
import io.valvaria.services.GetMainListService;
import io.syletia.utility.Constant;
import io.syletia.utility.PostData;
import io.syletia.utility.utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private MainListAdapter adapter;
    private ListView listView;
    private MySQLiteHelper mySQLiteHelper;
    private ProgressDialog progressDialog;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private TextView text_no_data;
    private EditText edit_search_key;
    /**
     * True while the plain title bar is shown and false while the search field is shown. Both
     * onBackPressed and the search menu item branch on it.
     */
    private boolean isShowMainSearchBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registering here lets a successful logout finish this activity along with the others in
        // the list. onDestroy removes it again.
        utils.activity_array.add(this);
        // A single non-cancelable dialog is shared by both tasks, so the user cannot dismiss it
        // while a request is running.
        progressDialog = new ProgressDialog(MainActivity.this, R.style.LoadingDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        preferences =
                getSharedPreferences(getResources().getString(R.string.advancetracking_co),
                        Context.MODE_PRIVATE);
        editor = preferences.edit();
        mySQLiteHelper = new MySQLiteHelper(this);
        // Pairs with unregisterReceiver in onDestroy. The receiver is bound to this activity's
        // lifetime.
        IntentFilter filter = new IntentFilter("io.inditrack.activities.MainActivity");
        registerReceiver(broadcast, filter);
        listView = findViewById(R.id.listView);
        text_no_data = findViewById(R.id.text_no_data);
        // Empties the local table so the list starts blank until the first fetch stores fresh
        // records.
        mySQLiteHelper.removeData();
        // Must run before show_main_bar, because show_main_bar calls getData, which reads the
        // server URL and sort key from preferences.
        initData();
        show_main_bar();
    }

    /**
     * Starts a fetch only when a network is available. Otherwise it shows the network error dialog
     * and leaves the list as it is.
     */
    private void getData() {
        if (utils.isNetworkAvailable(MainActivity.this)) {
            new getDeviceListData().execute();
        } else {
            utils.errordlg_network(MainActivity.this);
        }
    }

    /**
     * Puts back the titled bar and clears the stored search key, so the fetch it triggers is
     * unfiltered. For example, after searching "abc", pressing back sends filter_device_name as ""
     * again.
     */
    private void show_main_bar() {
        isShowMainSearchBar = true;
        utils.hideKeyboard(MainActivity.this, edit_search_key);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Enable a custom view inside the action bar
            actionBar.setDisplayShowCustomEnabled(true);
            // Load the view from a layout resource
            LayoutInflater inflater = LayoutInflater.from(this);
            View customView =
                    inflater.inflate(R.layout.top_titlebar_layout, null);
            // Apply the custom view
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowTitleEnabled(false);
            // The inflated custom view is placed directly in the toolbar, so its parent is cast to
            // Toolbar. Zeroing the insets lets the layout span the full bar width.
            Toolbar parent = (Toolbar) customView.getParent();//first get parent toolbar of current action bar
            parent.setContentInsetsAbsolute(0, 0);// set padding programmatically to 0dp
            RelativeLayout lay_back = (RelativeLayout) customView.findViewById(R.id.lay_back);
            RelativeLayout lay_icon = (RelativeLayout) customView.findViewById(R.id.lay_icon);
            RelativeLayout lay_space = (RelativeLayout) customView.findViewById(R.id.lay_space);
            lay_back.setVisibility(View.GONE);
            lay_space.setVisibility(View.VISIBLE);
            lay_icon.setVisibility(View.VISIBLE);
            TextView text_title = (TextView) customView.findViewById(R.id.text_title);
            text_title.setText("All devices");
        }
        editor.putString(Constant.search_key, "");
        // commit writes synchronously, so the cleared key is already stored when the background
        // task reads it in postData.
        editor.commit();
        getData();
    }

    /**
     * Swaps in the search layout. edit_search_key is reassigned to the newly inflated field each
     * time, and performSearch later reads that field.
     */
    private void show_search_bar() {
        isShowMainSearchBar = false;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Enable a custom view inside the action bar
            actionBar.setDisplayShowCustomEnabled(true);
            // Load the view from a layout resource
            LayoutInflater inflater = LayoutInflater.from(this);
            View customView =
                    inflater.inflate(R.layout.search_top_titlebar_layout, null);
            // Apply the custom view
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowTitleEnabled(false);
            Toolbar parent =
                    (Toolbar) customView.getParent();//first get parent toolbar of current action bar
            parent.setContentInsetsAbsolute(0, 0);// set padding programmatically to 0dp
            RelativeLayout lay_back = (RelativeLayout) customView.findViewById(R.id.lay_back);
            edit_search_key = customView.findViewById(R.id.edit_search_key);
            edit_search_key.requestFocus();
            utils.showKeyboard(MainActivity.this, edit_search_key);
            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show_main_bar();
                }
            });
            edit_search_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action submits the query. Other actions return
                    // false, so the default handling still applies.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        performSearch();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new adapter is built on every resume, so the list shows the current table contents
        // after the user returns from another screen.
        setAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        utils.activity_array.remove(this);
        // Stops the list service, unregisters the receiver and empties the table when this screen
        // goes away.
        stopService(new Intent(this, GetMainListService.class));
        unregisterReceiver(broadcast);
        mySQLiteHelper.removeData();
    }

    private void setAdapter() {
        adapter = new MainListAdapter(this);
        listView.setAdapter(adapter);
    }

    /**
     * Writes a default only where the stored value is missing or empty, and existing settings stay
     * as they are. For example, an empty sort_key becomes "time", while a stored "speed" is kept.
     */
    private void initData() {
        if (TextUtils.isEmpty(preferences.getString(Constant.setting_sever_url, ""))) {
            editor.putString(Constant.setting_sever_url, Constant.default_setting_sever_url);
            editor.commit();
        }
        if (TextUtils.isEmpty(preferences.getString(Constant.setting_map_interval, ""))) {
            editor.putString(Constant.setting_map_interval, Constant.default_setting_map_interval);
            editor.commit();
        }
        if (TextUtils.isEmpty(preferences.getString(Constant.setting_main_interval, ""))) {
            editor.putString(Constant.setting_main_interval, Constant.default_setting_main_interval);
            editor.commit();
        }
        if (TextUtils.isEmpty(preferences.getString(Constant.sort_key, ""))) {
            editor.putString(Constant.sort_key, "time");
            editor.commit();
        }
        if (TextUtils.isEmpty(preferences.getString(Constant.setting_map_type, ""))) {
            editor.putString(Constant.setting_map_type, "normal");
            editor.commit();
        }
    }

    /**
     * Created as a field initializer, so it already exists when onCreate registers it.
     */
    BroadcastReceiver broadcast = new Broadcast();

    class Broadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes only for this action and only once an adapter exists. A broadcast that
            // arrives before the first onResume is ignored.
            if (intent.getAction().equals("io.inditrack.activities.MainActivity")) {
                if (adapter != null) {
                    adapter.refresh();
                }
            }
        }
    }
    /**
     * Builds the request from stored preferences: the token, the current search text as the name
     * filter and the sort key, all defaulting to empty strings. The URL is the stored server URL
     * plus the path, device list or logout. Returns null on any JSON, URL or I/O failure, and both
     * tasks treat null as a failed request.
     */
    public String postData(String path) {
        PostData postData = new PostData();
        try {
            JSONObject object = new JSONObject();
            object.put("token", preferences.getString(Constant.token, ""));
            object.put("filter_device_name", preferences.getString(Constant.search_key, ""));
            object.put("sort_by", preferences.getString(Constant.sort_key, ""));
            String urlStr =
                    preferences.getString(Constant.setting_sever_url, "") + path;
            URL url = new URL(urlStr);
            return postData.JSON_POST(url, object);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void go_show_all_map() {
        startActivity(new Intent(MainActivity.this, ShowAllMapActivity.class));
    }

    private void go_setting() {
        startActivity(new Intent(MainActivity.this, SettingActivity.class));
    }

    /**
     * Maps the stored sort key to a dialog index: name→0, time→1, icon→2 (labelled "Device") and
     * speed→3. Any other value falls back to index 0.
     */
    private void show_sort_dialog() {
        utils.hideKeyboard(MainActivity.this, edit_search_key);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        CharSequence[] item = new CharSequence[]{"Name", "Time", "Device", "Speed"};
        int position_check = 0;
        if (preferences.getString(Constant.sort_key, "").equals("name")) {
            position_check = 0;
        } else if (preferences.getString(Constant.sort_key, "").equals("time")) {
            position_check = 1;
        } else if (preferences.getString(Constant.sort_key, "").equals("icon")) {
            position_check = 2;
        } else if (preferences.getString(Constant.sort_key, "").equals("speed")) {
            position_check = 3;
        }
        // Picking an entry stores its key, refetches the list with the new order and closes the
        // dialog. Picking the entry that is already checked still refetches.
        builder.setSingleChoiceItems(item, position_check, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    editor.putString(Constant.sort_key, "name");
                    editor.commit();
                } else if (which == 1) {
                    editor.putString(Constant.sort_key, "time");
                    editor.commit();
                } else if (which == 2) {
                    editor.putString(Constant.sort_key, "icon");
                    editor.commit();
                } else if (which == 3) {
                    editor.putString(Constant.sort_key, "speed");
                    editor.commit();
                }
                getData();
                dialog.dismiss();
            }
        });
        builder.setTitle("Sort by");
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen only from the plain bar. From the search bar it returns to the
        // plain bar, which resets the filter and refetches.
        if (isShowMainSearchBar) {
            super.onBackPressed();
        } else {
            show_main_bar();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.log_off: {
                if (utils.isNetworkAvailable(MainActivity.this)) {
                    new logout().execute();
                } else {
                    utils.errordlg_network(MainActivity.this);
                }
                return true;
            }
            case R.id.reload: {
                // Replaces the shared dialog with a fresh non-cancelable one before refetching.
                // The tasks started afterwards use this new instance.
                progressDialog = new ProgressDialog(MainActivity.this, R.style.LoadingDialogTheme);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                getData();
                return true;
            }
            case R.id.search: {
                // The first press opens the search field. A press while the field is open submits
                // its text.
                if (isShowMainSearchBar) {
                    show_search_bar();
                } else {
                    performSearch();
                }
                return true;
            }
            case R.id.show_all_on_map: {
                go_show_all_map();
                return true;
            }
            case R.id.settings: {
                go_setting();
                return true;
            }
            case R.id.sort: {
                show_sort_dialog();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * A non-empty query is committed as the search key before the fetch, so postData sends it as
     * filter_device_name. An empty query shows a toast, and nothing is stored or fetched.
     */
    private void performSearch() {
        if (!TextUtils.isEmpty(edit_search_key.getText().toString())) {
            editor.putString(Constant.search_key, edit_search_key.getText().toString());
            editor.commit();
            utils.hideKeyboard(MainActivity.this, edit_search_key);
            getData();
        } else {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.input_map_interval),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts to the logout path with the same token, filter and sort fields as the list request.
     */
    private class logout extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            return postData(Constant.logout);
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
            // A failed request yields no response body
            if (result == null) {
                Toast.makeText(MainActivity.this,
                        MainActivity.this.getResources().getString(R.string.error_interval_timestamp),
                        Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Only a status_code of 200 logs out. Every other code, and any reply that is not
                // valid JSON, shows the error toast, and the session flag stays as it is.
                if (jsonObject.getInt("status_code") == 200) {
                    editor.putBoolean(Constant.isLogin, false);
                    editor.commit();
                    new MySQLiteHelper(MainActivity.this).removeData();
                    stopService(new Intent(MainActivity.this, GetMainListService.class));
                    // The list includes this activity, so the main screen closes too before
                    // LoginActivity starts.
                    for (int i = 0; i < utils.activity_array.size(); i++) {
                        utils.activity_array.get(i).finish();
                    }
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(MainActivity.this,
                            MainActivity.this.getResources().getString(R.string.error_interval_timestamp),
                            Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this,
                        MainActivity.this.getResources().getString(R.string.error_interval_timestamp),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private class getDeviceListData extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return postData(Constant.device_list);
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
            // The table is cleared before the result is checked. A null reply, an error code or
            // unparseable JSON therefore all leave the list empty.
            mySQLiteHelper.removeData();
            // A failed request yields no response body
            if (result == null) {
                Toast.makeText(MainActivity.this,
                        MainActivity.this.getResources().getString(R.string.error_interval_timestamp),
                        Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getInt("status_code") == 200) {
                    text_no_data.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    // Expects a reply shaped like {"status_code":200,"page":{"records":[...]}}. A
                    // missing "page" or "records" throws JSONException, which is caught below and
                    // shows the error toast.
                    JSONArray jsonArray =  jsonObject.getJSONObject("page").getJSONArray("records");

                    TextView msg = findViewById(R.id.theMessage);
                    // The record count is shown in the notification view. A failure while finding
                    // or updating these views is caught here, so storing the records still
                    // proceeds.
                    try {
                        msg.setText(String.valueOf(jsonArray.length()));
                        LinearLayout notificationLayout = findViewById(R.id.showload);
                        notificationLayout.setVisibility(View.VISIBLE);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each record is parsed and inserted inside its own try, so one bad record
                        // is skipped without stopping the loop. For example, five records with one
                        // malformed entry give four rows, while the message still shows 5.
                        try {
                            JSONObject object = jsonArray.getJSONObject(i);
                            Truck truck = new Truck(object);
                            mySQLiteHelper.insertData(truck);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    adapter.refresh();
                    // Stopping before starting restarts the service after every successful fetch.
                    stopService(new Intent(MainActivity.this, GetMainListService.class));
                    startService(new Intent(MainActivity.this, GetMainListService.class));
                } else if (jsonObject.getInt("status_code") == 404) {
                    text_no_data.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    Toast.makeText(MainActivity.this,
                            MainActivity.this.getResources().getString(R.string.error_interval_timestamp),
                            Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();

                Toast.makeText(MainActivity.this,
                        MainActivity.this.getResources().getString(R.string.error_interval_timestamp),
                        Toast.LENGTH_LONG).show();

            }

        }
    }


}
