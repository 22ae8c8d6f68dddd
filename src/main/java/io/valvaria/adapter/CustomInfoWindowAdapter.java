/*
 * Builds the Google Maps info-window content for a marker from one of two sources: a Truck or a
 * LatLngPacket, whichever was given to the constructor. getInfoWindow returns null, so the map
 * keeps its default frame and calls getInfoContents, which inflates info_window_layout and fills
 * it. The Truck branch fills name, address, speed, update time, a colored state with duration, net
 * and today mileage, temperature, fuel and three on/off icons. The packet branch fills the same
 * header fields, fuel and icons, and hides the state, mileage and temperature rows. Parse failures
 * are logged and leave the affected views as inflated.
 */
package io.valvaria.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import io.syletia.R;
import io.valvaria.model.LatLngPacket;
import io.valvaria.model.Truck;
import io.syletia.utility.utils;

public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Used for the ContextCompat color lookups that tint the state text and the status icons.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Only the Truck constructor sets this, and getInfoContents checks it before latLngPacket, so
     * a non-null truck decides the layout.
     */
    private Truck truck;
    private final String LOG_NAME = CustomInfoWindowAdapter.class.getSimpleName();
    private LatLngPacket latLngPacket;


    /**
     * Packet-backed adapter: truck stays null, so getInfoContents takes the latLngPacket branch.
     */
    public CustomInfoWindowAdapter(Context context, LatLngPacket latLngPacket) {
        this.context = context;
        this.latLngPacket = latLngPacket;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Truck-backed adapter: latLngPacket stays null, and the richer Truck branch is used.
     */
    public CustomInfoWindowAdapter(Context context, Truck truck) {
        this.context = context;
        this.truck = truck;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // This defines the contents within the info window
    @Override
    public View getInfoContents(Marker marker) {
        // Getting view from the layout file info_window_layout
        View v = inflater.inflate(R.layout.info_window_layout, null);

        // A new view is inflated on every call, so nothing carries over between markers. The
        // marker argument is never read, so one adapter shows the same data for every marker it
        // serves.
        TextView text_title = (TextView) v.findViewById(R.id.text_title);
        TextView text_addres = (TextView) v.findViewById(R.id.text_addres);
        // Truck last update time
        TextView text_last_update = (TextView) v.findViewById(R.id.text_last_update);
        // Temperature of truck
        TextView text_temperature = (TextView) v.findViewById(R.id.text_temperature);
        // Fuel in tank
        TextView text_fuel = (TextView) v.findViewById(R.id.text_fuel);
        // Ignition on/off
        ImageView image_ignition = (ImageView) v.findViewById(R.id.image_ignition);
        // A/C on/off
        ImageView image_conditioner = (ImageView) v.findViewById(R.id.image_conditioner);
        // Door closed/opened
        ImageView image_door = (ImageView) v.findViewById(R.id.image_door);
        // Truck status (moving, idle, stopped, overspeed)
        TextView text_state = (TextView) v.findViewById(R.id.text_state);
        // Truck speed
        TextView text_speed = (TextView) v.findViewById(R.id.text_speed);
        // Truck total mileage and todays mileage covered
        TextView text_net = (TextView) v.findViewById(R.id.text_net);
        // Of these rows, only lay_state, lay_net and lay_temperature are changed, and only in the
        // packet branch.
        LinearLayout lay_net = (LinearLayout) v.findViewById(R.id.lay_net);
        LinearLayout lay_fuel = (LinearLayout) v.findViewById(R.id.lay_fuel);
        LinearLayout lay_temperature = (LinearLayout) v.findViewById(R.id.lay_temperature);
        LinearLayout lay_speed = (LinearLayout) v.findViewById(R.id.lay_speed);
        LinearLayout lay_state = (LinearLayout) v.findViewById(R.id.lay_state);
        LinearLayout lay_update = (LinearLayout) v.findViewById(R.id.lay_update);
        LinearLayout lay_address = (LinearLayout) v.findViewById(R.id.lay_address);
        LinearLayout lay_name = (LinearLayout) v.findViewById(R.id.lay_name);
        // if truck is not null then fill the popup view from it
        if (truck != null) {
            // truck name
            text_title.setText(truck.getName());
            // truck last location address
            text_addres.setText(truck.getAddress());
            // truck speed
            text_speed.setText(truck.getSpeed() + "km/h");

            // A failure anywhere in this block skips every later step in it, leaving the state and
            // mileage views as inflated. A non-numeric time or duration field is one such failure.
            try {
                // convert last update time to date format
                text_last_update.setText(utils.getDateTime("yyyy/MM/dd/ hh:mm:ss a", Long.parseLong(truck.getTime())));
                // check truck state is available or not
                if (!TextUtils.isEmpty(truck.getState())) {
                    // Stays empty for overspeed and unknown states, so only moving, idle and
                    // stopped get a duration suffix.
                    String since = "";
                    // set truck status color according to truck status like
                    // moving (green), stopped(red), idle(yellow), overspeed(blue)
                    if (truck.getState().equalsIgnoreCase("moving")) {
                        // Moving is shown in green. The duration is packet_time minus the moving
                        // start. For example, 5000 and 3200 pass 1800 to utils.getHMS, giving
                        // "moving since <result> secs".
                        text_state.setTextColor(ContextCompat.getColor(context, R.color.app_green));
                        // compute time duration for how long truck is moving
                        since = " since " + utils.getHMS(Long.valueOf(truck.getPacket_time()) - Long.valueOf(truck.getMoving())) + " secs";
                    } else if (truck.getState().equalsIgnoreCase("overspeed")) {
                        // Overspeed is shown in blue with no duration.
                        text_state.setTextColor(ContextCompat.getColor(context, R.color.app_blue));
                    } else if (truck.getState().equalsIgnoreCase("idle")) {
                        // Idle is shown in yellow, with the duration measured from the idle
                        // timestamp.
                        text_state.setTextColor(ContextCompat.getColor(context, R.color.app_yellow));
                        // compute time duration for how long truck is idle
                        since = " since " + utils.getHMS(Long.valueOf(truck.getPacket_time()) - Long.valueOf(truck.getIdle())) + " secs";
                    } else if (truck.getState().equalsIgnoreCase("stopped")) {
                        // Stopped is shown in red, with the duration measured from the stopped
                        // timestamp.
                        text_state.setTextColor(ContextCompat.getColor(context, R.color.app_red));
                        // compute time duration for how long truck is stopped
                        since = " since " + utils.getHMS(Long.valueOf(truck.getPacket_time()) - Long.valueOf(truck.getStopped())) + " secs";
                    } else {
                        // Any other non-empty state is shown as received, in the primary color.
                        text_state.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    }
                    // The state keeps the case it arrived in; the comparisons above only ignore
                    // case.
                    text_state.setText(truck.getState() + since);
                } else {
                    // A null or empty state shows "-" in the primary color.
                    text_state.setText("-");
                    text_state.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                }

                // Double.MIN_VALUE is the smallest positive double, so this passes only for
                // positive mileage. Zero or negative mileage shows "-".
                if (Double.valueOf(truck.getMileage()) > Double.MIN_VALUE) {
                    String text = "Net: " + utils.decimalFormat.format(Double.valueOf(truck.getMileage()) / 1000);
                    if (Double.valueOf(truck.getMileage_yesterday()) > Double.MIN_VALUE) {
                        // For example, mileage 15000 and yesterday 12000 give Net from 15.0 and
                        // Today from 3.0, each passed through utils.decimalFormat.
                        double today = Double.valueOf(truck.getMileage()) - Double.valueOf(truck.getMileage_yesterday());
                        // A zero or negative difference leaves only the Net part.
                        if (today > 0) {
                            text = text + "   Today: " + utils.decimalFormat.format(today / 1000);
                        }
                    }
                    text_net.setText(text);
                } else {
                    text_net.setText("-");
                }

            } catch (Exception e) {
                // Only logs the error; the view is still returned with whatever was filled before
                // the failure.
                Log.d(LOG_NAME, e.getMessage());
            }
            // set temperature status
            if (!TextUtils.isEmpty(truck.getTemperature())) {
                // Temperature is shown exactly as received, with "-" for null or empty.
                text_temperature.setText(truck.getTemperature());
            } else {
                text_temperature.setText("-");
            }
            // set fuel status
            if (!TextUtils.isEmpty(truck.getFuel())) {
                text_fuel.setText(truck.getFuel());
            } else {
                text_fuel.setText("-");
            }
            // set ignition status
            image_ignition.setVisibility(View.VISIBLE);
            // "true" tints green and "false" tints yellow, ignoring case. Any other value, or null
            // or empty, hides the icon.
            if (!TextUtils.isEmpty(truck.getIg())) {
                if (truck.getIg().equalsIgnoreCase("true")) {
                    image_ignition.setColorFilter(ContextCompat.getColor(context, R.color.app_green));
                } else if (truck.getIg().equalsIgnoreCase("false")) {
                    image_ignition.setColorFilter(ContextCompat.getColor(context, R.color.app_yellow));
                } else {
                    image_ignition.setVisibility(View.GONE);
                }
            } else {
                image_ignition.setVisibility(View.GONE);
            }

            // Set A/C status on truck
            image_conditioner.setVisibility(View.VISIBLE);
            // Uses the same true/false/other mapping as the ignition icon.
            if (!TextUtils.isEmpty(truck.getAc())) {
                if (truck.getAc().equalsIgnoreCase("true")) {
                    image_conditioner.setColorFilter(ContextCompat.getColor(context, R.color.app_green));
                } else if (truck.getAc().equalsIgnoreCase("false")) {
                    image_conditioner.setColorFilter(ContextCompat.getColor(context, R.color.app_yellow));
                } else {
                    image_conditioner.setVisibility(View.GONE);
                }
            } else {
                image_conditioner.setVisibility(View.GONE);
            }
            // Set door status
            image_door.setVisibility(View.VISIBLE);
            // Uses the same mapping again, for the door icon.
            if (!TextUtils.isEmpty(truck.getDoor())) {
                if (truck.getDoor().equalsIgnoreCase("true")) {
                    image_door.setColorFilter(ContextCompat.getColor(context, R.color.app_green));
                } else if (truck.getDoor().equalsIgnoreCase("false")) {
                    image_door.setColorFilter(ContextCompat.getColor(context, R.color.app_yellow));
                } else {
                    image_door.setVisibility(View.GONE);
                }
            } else {
                image_door.setVisibility(View.GONE);
            }
        } else if (latLngPacket != null) {
            // Set truck name on popup
            text_title.setText(latLngPacket.getName());
            // Set truck last location address on popup
            text_addres.setText(latLngPacket.getAddress());
            // Set truck speed on popup
            text_speed.setText(latLngPacket.getSpeed() + "km/h");

            // Packets carry their time in packet_time, parsed as a long. A bad value is only
            // logged and the update text stays as inflated.
            try {
                // Set truck packet time in date format
                text_last_update.setText(utils.getDateTime("yyyy/MM/dd/ hh:mm:ss a", Long.parseLong(latLngPacket.getPacket_time())));
            } catch (Exception e) {
                Log.d(LOG_NAME, e.getMessage());
            }

            // These three rows are hidden for packets, so no state, mileage or temperature appears
            // in this branch.
            lay_state.setVisibility(View.GONE);
            lay_net.setVisibility(View.GONE);
            lay_temperature.setVisibility(View.GONE);

            // set fuel status
            if (!TextUtils.isEmpty(latLngPacket.getFuel())) {
                // Fuel follows the Truck rule: shown raw, or "-" when null or empty.
                text_fuel.setText(latLngPacket.getFuel());
            } else {
                text_fuel.setText("-");
            }

            image_ignition.setVisibility(View.VISIBLE);
            // set ignition status
            if (!TextUtils.isEmpty(latLngPacket.getIg())) {
                // Uses the same tint mapping as the Truck branch.
                if (latLngPacket.getIg().equalsIgnoreCase("true")) {
                    image_ignition.setColorFilter(ContextCompat.getColor(context, R.color.app_green));
                } else if (latLngPacket.getIg().equalsIgnoreCase("false")) {
                    image_ignition.setColorFilter(ContextCompat.getColor(context, R.color.app_yellow));
                } else {
                    image_ignition.setVisibility(View.GONE);
                }
            } else {
                image_ignition.setVisibility(View.GONE);
            }

            image_conditioner.setVisibility(View.VISIBLE);
            // set a/c status
            if (!TextUtils.isEmpty(latLngPacket.getAc())) {
                if (latLngPacket.getAc().equalsIgnoreCase("true")) {
                    image_conditioner.setColorFilter(ContextCompat.getColor(context, R.color.app_green));
                } else if (latLngPacket.getAc().equalsIgnoreCase("false")) {
                    image_conditioner.setColorFilter(ContextCompat.getColor(context, R.color.app_yellow));
                } else {
                    image_conditioner.setVisibility(View.GONE);
                }
            } else {
                image_conditioner.setVisibility(View.GONE);
            }

            image_door.setVisibility(View.VISIBLE);
            // set door status
            if (!TextUtils.isEmpty(latLngPacket.getDoor())) {
                if (latLngPacket.getDoor().equalsIgnoreCase("true")) {
                    image_door.setColorFilter(ContextCompat.getColor(context, R.color.app_green));
                } else if (latLngPacket.getDoor().equalsIgnoreCase("false")) {
                    image_door.setColorFilter(ContextCompat.getColor(context, R.color.app_yellow));
                } else {
                    image_door.setVisibility(View.GONE);
                }
            } else {
                image_door.setVisibility(View.GONE);
            }
        }
        // Returning the view containing InfoWindow contents
        return v;

    }

    /**
     * Returning null tells the map to draw its default window frame and ask getInfoContents for
     * the content.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }
}
