/*
 * Shows the list of devices. On create it clears the local database, fills in missing preference
 * defaults and shows the main title bar, which clears the stored search key and starts a
 * background POST for the device list. On a successful response, each record becomes a Truck
 * inserted through MySQLiteHelper, then the adapter is refreshed and GetMainListService is
 * restarted. Broadcasts carrying the activity's action string also refresh the adapter. Menu
 * actions such as search and sort first write a shared preference and then call getData, because
 * postData reads the token, search key, sort key and server URL from preferences on every request.
 */
package io.syletia.activities;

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
import io.syletia.adapter.MainListAdapter;
import io.syletia.db.MySQLiteHelper;
import io.syletia.model.Truck;
import io.syletia.services.GetMainListService;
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

    private ListView listView;
    private EditText edit_search_key;
    private TextView text_no_data;
    private ProgressDialog progressDialog;
    private SharedPreferences preferences;
    /**
     * One editor is shared by all writes, and every put is followed by commit, so the value is
     * stored before the next request reads it back in postData.
     */
    private SharedPreferences.Editor editor;
    private MainListAdapter adapter;
    private MySQLiteHelper mySQLiteHelper;
    /**
     * True while the normal title bar is shown and false while the search field occupies the
     * action bar; onBackPressed and the search menu item both branch on it.
     */
    private boolean isShowMainSearchBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Adding this activity to the shared list lets a successful logout finish it together with
        // the other listed activities.
        utils.activity_array.add(this);

        progressDialog = new ProgressDialog(this, R.style.LoadingDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        preferences = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        editor = preferences.edit();

        mySQLiteHelper = new MySQLiteHelper(MainActivity.this);

        // The same action string is checked again in Broadcast.onReceive, and onDestroy
        // unregisters this receiver.
        IntentFilter filter = new IntentFilter("io.inditrack.activities.MainActivity");
        this.registerReceiver(broadcast, filter);

        listView = (ListView) findViewById(R.id.listView);
        text_no_data = (TextView) findViewById(R.id.text_no_data);

        // Stored rows are cleared so the list starts empty until the first response arrives.
        mySQLiteHelper.removeData();

        // initData must run before show_main_bar, because show_main_bar calls getData and postData
        // builds the request URL from the server URL preference that initData fills in.
        initData();

        show_main_bar();
    }


    /**
     * The request starts only when the network is available; otherwise a network error dialog is
     * shown and the stored rows stay as they are.
     */
    private void getData() {
        if (utils.isNetworkAvailable(this)) {
            new getDeviceListData().execute();
        } else {
            utils.errordlg_network(this);
        }
    }

    /**
     * The custom title view is rebuilt on every call, and the search key is cleared so the
     * following request lists all devices; returning from search by back arrow or back press
     * therefore reloads the unfiltered list.
     */
    private void show_main_bar() {
        isShowMainSearchBar = true;

        utils.hideKeyboard(MainActivity.this, edit_search_key);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            View view = LayoutInflater.from(this).inflate(R.layout.top_titlebar_layout, null);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowTitleEnabled(false);
            // setCustomView attaches the inflated view to the Toolbar, so its parent is the
            // Toolbar, and zero insets let the custom view use the full width.
            Toolbar parent = (Toolbar) view.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            RelativeLayout lay_back = (RelativeLayout) view.findViewById(R.id.lay_back);
            RelativeLayout lay_icon = (RelativeLayout) view.findViewById(R.id.lay_icon);
            RelativeLayout lay_space = (RelativeLayout) view.findViewById(R.id.lay_space);

            lay_back.setVisibility(View.GONE);
            lay_space.setVisibility(View.VISIBLE);
            lay_icon.setVisibility(View.VISIBLE);

            TextView text_title = (TextView) view.findViewById(R.id.text_title);
            text_title.setText("All devices");
        }

        // An empty search key is sent as an empty filter_device_name, so the server receives no
        // name filter.
        editor.putString(Constant.search_key, "");
        editor.commit();

        getData();
    }

    /**
     * Only swaps in the search field and shows the keyboard; no request is made until the keyboard
     * search action or the search menu item calls performSearch.
     */
    private void show_search_bar() {
        isShowMainSearchBar = false;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            View view = LayoutInflater.from(this).inflate(R.layout.search_top_titlebar_layout, null);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowTitleEnabled(false);
            Toolbar parent = (Toolbar) view.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            RelativeLayout lay_back = (RelativeLayout) view.findViewById(R.id.lay_back);
            edit_search_key = (EditText) view.findViewById(R.id.edit_search_key);
            edit_search_key.requestFocus();
            utils.showKeyboard(MainActivity.this, edit_search_key);

            lay_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    show_main_bar();
                }
            });

            edit_search_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the search action is consumed; returning false for any other action
                    // leaves it to the default handling.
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

        // A new adapter replaces the old one on every resume, so the list is rebuilt each time the
        // activity comes back to the foreground.
        setAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        utils.activity_array.remove(this);

        // Stops the polling service started after a successful load, unregisters the receiver
        // registered in onCreate and clears the stored rows.
        stopService(new Intent(MainActivity.this, GetMainListService.class));
        this.unregisterReceiver(broadcast);
        mySQLiteHelper.removeData();
    }

    /**
     * Refreshes the list when a matching broadcast arrives; the null check covers a broadcast
     * received before onResume has created the adapter.
     */
    class Broadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("io.inditrack.activities.MainActivity")) {
                if (adapter != null)
                    adapter.refresh();
            }
        }
    }

    /**
     * As a field initializer this runs before onCreate, so the receiver already exists when
     * registerReceiver is called.
     */
    BroadcastReceiver broadcast = new Broadcast();

    private void setAdapter() {
        adapter = new MainListAdapter(this);
        listView.setAdapter(adapter);
    }

    /**
     * Each default is written only when its key is missing or empty, so values the user has set
     * are kept; for example, an empty sort key becomes "time" and an empty map type becomes
     * "normal".
     */
    private void initData() {
        //initialize some datas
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
     * Builds a JSON body from the token, search key and sort key, all read fresh from preferences,
     * and posts it to the server URL plus the given path. It returns the response string, or null
     * if building the JSON, forming the URL or the I/O fails, and both callers treat null as a
     * failed API call. It is called from doInBackground, off the UI thread.
     */
    public String postData(String path) {
        PostData data = new PostData();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", preferences.getString(Constant.token, ""));
            jsonObject.put("filter_device_name", preferences.getString(Constant.search_key, ""));
            jsonObject.put("sort_by", preferences.getString(Constant.sort_key, ""));

            // The stored server URL and the path (Constant.device_list or logout) are joined by plain concatenation,
            // with no separator added.
            String url = preferences.getString(Constant.setting_sever_url, "") + path;

            return data.JSON_POST(new URL(url), jsonObject);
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
     * Shows the progress dialog before the request and hides it after, then turns the response
     * into database rows.
     */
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            utils.hideProgressDialog(progressDialog);

            //delete before data
            mySQLiteHelper.removeData();

            if (s == null) {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(s);
                // A status_code of 200 shows the list, 404 shows the no-data text and any other
                // code shows a failure toast; a missing status_code makes getInt throw
                // JSONException, which the outer catch turns into the same toast.
                if (jsonObject.getInt("status_code") == 200) {
                    text_no_data.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    JSONArray records = jsonObject.getJSONObject("page").getJSONArray("records");
                    // The record count is shown as text, for example "3" for three records, and
                    // the notification layout is made visible; any error here is caught so that
                    // the records are still stored.
                    TextView msg=(TextView) findViewById(R.id.theMessage);
                    try{
                        msg.setText(String.valueOf(records.length()));
                        LinearLayout notificationLayout = (LinearLayout) findViewById(R.id.showload);
                        notificationLayout.setVisibility(View.VISIBLE);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                    // Each record is parsed and inserted on its own, so a record that throws is
                    // skipped and the remaining ones are still stored.
                    for (int i = 0; i < records.length(); i++) {
                        try {
                            JSONObject record = records.getJSONObject(i);
                            Truck truck = new Truck(record);
                            mySQLiteHelper.insertData(truck);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    adapter.refresh();

                    //restart get list service
                    stopService(new Intent(MainActivity.this, GetMainListService.class));
                    startService(new Intent(MainActivity.this, GetMainListService.class));

                } else if (jsonObject.getInt("status_code") == 404) {
                    text_no_data.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);

                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void go_show_all_map() {
        startActivity(new Intent(MainActivity.this, ShowAllMapActivity.class));
    }

    private void go_setting() {
        startActivity(new Intent(MainActivity.this, SettingActivity.class));
    }

    private void show_sort_dialog() {
        // The keyboard is hidden first so that it does not stay over the dialog.
        utils.hideKeyboard(MainActivity.this, edit_search_key);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] sortlist = {"Name", "Time", "Device", "Speed"};

        // The stored key is mapped to a dialog index: name 0, time 1, icon 2, speed 3; any other
        // value keeps index 0. The "Device" label corresponds to the "icon" key.
        int checkedSort = 0;
        if (preferences.getString(Constant.sort_key, "").equals("name")) {
            checkedSort = 0;
        } else if (preferences.getString(Constant.sort_key, "").equals("time")) {
            checkedSort = 1;
        } else if (preferences.getString(Constant.sort_key, "").equals("icon")) {
            checkedSort = 2;
        } else if (preferences.getString(Constant.sort_key, "").equals("speed")) {
            checkedSort = 3;
        }

        builder.setSingleChoiceItems(sortlist, checkedSort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The chosen index is written back as its key, and the list is fetched again at
                // once with the new sort before the dialog closes.
                if (i == 0) {
                    editor.putString(Constant.sort_key, "name");
                    editor.commit();
                } else if (i == 1) {
                    editor.putString(Constant.sort_key, "time");
                    editor.commit();
                } else if (i == 2) {
                    editor.putString(Constant.sort_key, "icon");
                    editor.commit();
                } else if (i == 3) {
                    editor.putString(Constant.sort_key, "speed");
                    editor.commit();
                }

                getData();
                dialogInterface.dismiss();
            }
        });

        builder.setTitle("Sort by");
        builder.show();
    }


    @Override
    public void onBackPressed() {
        // In search mode, back returns to the main bar, which also clears the filter and reloads,
        // instead of leaving the activity.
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
            case R.id.search:
                // The first press opens the search field; a press while the field is showing runs
                // the search.
                if (isShowMainSearchBar) {
                    show_search_bar();
                } else {
                    performSearch();
                }
                return true;
            case R.id.reload:

                // The progress dialog is replaced by a new one with the same non-cancelable
                // settings before the reload starts.
                progressDialog = new ProgressDialog(this, R.style.LoadingDialogTheme);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                getData();

                return true;
            case R.id.sort:
                show_sort_dialog();
                return true;
            case R.id.show_all_on_map:
                go_show_all_map();
                return true;
            case R.id.settings:
                go_setting();
                return true;
            case R.id.log_off:
                // Logout needs the network, just like the list request.
                if (utils.isNetworkAvailable(MainActivity.this)) {
                    new logout().execute();
                } else {
                    utils.errordlg_network(MainActivity.this);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only non-empty text is stored as the search key and sent as filter_device_name, for example
     * "ab"; empty text shows a toast and makes no request.
     */
    private void performSearch() {
        //perform search job here
        if (!TextUtils.isEmpty(edit_search_key.getText().toString())) {
            editor.putString(Constant.search_key, edit_search_key.getText().toString());
            editor.commit();
            utils.hideKeyboard(MainActivity.this, edit_search_key);
            getData();

        } else {
            Toast.makeText(this, getResources().getString(R.string.input_search_key), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the same JSON body as the list request (token, search key and sort key) to the logout
     * path, with the same progress dialog handling.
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            utils.hideProgressDialog(progressDialog);

            if (s == null) {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(s);
                // On success the login flag is cleared, the stored rows are removed, the polling
                // service is stopped, every listed activity including this one is finished, and
                // then the login screen is opened.
                if (jsonObject.getInt("status_code") == 200) {
                    editor.putBoolean(Constant.isLogin, false);
                    editor.commit();

                    new MySQLiteHelper(MainActivity.this).removeData();
                    stopService(new Intent(MainActivity.this, GetMainListService.class));

                    for (int i = 0; i < utils.activity_array.size(); i++) {
                        utils.activity_array.get(i).finish();
                    }
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    // Any status other than 200 keeps the user logged in and shows the failure
                    // toast.
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this, getResources().getString(R.string.failed_call_api), Toast.LENGTH_LONG).show();
            }
        }
    }

}
