package io.syletia.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers shared by the screens. All times handed in are epoch seconds.
 */
public class utils {

    /**
     * The open screens, so that logging off can finish them all.
     */
    public static ArrayList<Activity> activity_array = new ArrayList<>();

    /**
     * Kilometres with one decimal: 152.3 stays "152.3", 125 becomes "125.0".
     */
    public static DecimalFormat decimalFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));

    /**
     * Formats epoch seconds with the pattern in the device's time zone and current locale.
     */
    public static String getDateTime(String pattern, long timeStamp) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date(timeStamp * 1000L));
    }

    /**
     * Seconds as hours:minutes:seconds, e.g. 3725 gives "01:02:05". Hours go past 24 (90000 gives
     * "25:00:00"); a negative span gets a leading "-".
     */
    public static String getHMS(long seconds) {
        String sign = "";
        if (seconds < 0) {
            sign = "-";
            seconds = -seconds;
        }
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return sign + String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
    }

    /**
     * The value of one Calendar field (Calendar.YEAR, Calendar.MONTH, ...) at the given epoch
     * seconds, in the device's time zone.
     */
    public static int getIndFromTimeStamp(int field, long timeStamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp * 1000L);
        return calendar.get(field);
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Hides the soft keyboard. With no EditText, the window of the focused view (or of the whole
     * screen) is used.
     */
    public static void hideKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        IBinder windowToken = null;
        if (editText != null) {
            windowToken = editText.getWindowToken();
        }
        if (windowToken == null) {
            View focus = activity.getCurrentFocus();
            if (focus != null) {
                windowToken = focus.getWindowToken();
            } else if (activity.getWindow() != null) {
                windowToken = activity.getWindow().getDecorView().getWindowToken();
            }
        }
        if (windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * Focuses the EditText and shows the soft keyboard for it.
     */
    public static void showKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View target = editText;
        if (target == null) {
            target = activity.getCurrentFocus();
        }
        if (target != null) {
            target.requestFocus();
            imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Tells the user there is no network connection.
     */
    public static void errordlg_network(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Network")
                .setMessage("No network connection. Please check your connection and try again.")
                .setPositiveButton("OK", null)
                .show();
    }

    public static void showProgressDialog(ProgressDialog progressDialog) {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public static void hideProgressDialog(ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
