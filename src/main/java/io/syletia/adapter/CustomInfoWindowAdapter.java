/*
 * Builds the popup shown when a map marker is tapped, filled from either one Truck or one
 * LatLngPacket given at construction. Google Maps calls getInfoWindow first, and because it
 * returns null the map keeps its default frame and calls getInfoContents for the inner view.
 * getInfoContents inflates a new layout on every call and fills it from the truck if one was
 * given, otherwise from the packet. The truck path shows state, mileage and temperature rows that
 * the packet path hides. Both paths color the ignition, AC and door icons by the same
 * "true"/"false" rule.
 */
package io.syletia.adapter;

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
import io.syletia.model.LatLngPacket;
import io.syletia.model.Truck;
import io.syletia.utility.utils;

/**
 * The map asks this adapter for the popup content of any marker it is set on, but the content
 * comes from the stored truck or packet and not from the Marker argument.
 */
public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{
    private final String LOG_NAME = CustomInfoWindowAdapter.class.getSimpleName();

    /**
     * Obtained once in each constructor and reused by every getInfoContents call.
     */
    private LayoutInflater inflater = null;
    private Context context;
    /**
     * Each constructor sets only one of these two fields and leaves the other null, which decides
     * which branch of getInfoContents runs.
     */
    private LatLngPacket latLngPacket;
    private Truck truck;

    public CustomInfoWindowAdapter(Context context, LatLngPacket latLngPacket){
        this.context = context;
        this.latLngPacket = latLngPacket;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public CustomInfoWindowAdapter(Context context, Truck truck){
        this.context = context;
        this.truck = truck;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null makes the map draw its standard bubble and fill it with the view from
        // getInfoContents.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // A new view is inflated on each call and nothing is recycled, so every widget starts from
        // the layout's own defaults.
        View v = inflater.inflate(R.layout.info_window_layout, null);
        TextView title = (TextView) v.findViewById(R.id.text_title);
        TextView address = (TextView) v.findViewById(R.id.text_addres);
        TextView lastUpdate = (TextView) v.findViewById(R.id.text_last_update);
        TextView temperature = (TextView) v.findViewById(R.id.text_temperature);
        TextView fuel = (TextView) v.findViewById(R.id.text_fuel);
        ImageView image_ignition = (ImageView) v.findViewById(R.id.image_ignition);
        ImageView image_ac = (ImageView) v.findViewById(R.id.image_conditioner);
        ImageView image_door = (ImageView) v.findViewById(R.id.image_door);
        TextView state = (TextView) v.findViewById(R.id.text_state);
        TextView speed = (TextView) v.findViewById(R.id.text_speed);
        TextView text_net = (TextView) v.findViewById(R.id.text_net);
        LinearLayout lay_net = (LinearLayout) v.findViewById(R.id.lay_net);
        LinearLayout lay_fuel = (LinearLayout) v.findViewById(R.id.lay_fuel);
        LinearLayout lay_temperature = (LinearLayout) v.findViewById(R.id.lay_temperature);
        LinearLayout lay_speed = (LinearLayout) v.findViewById(R.id.lay_speed);
        LinearLayout lay_state = (LinearLayout) v.findViewById(R.id.lay_state);
        LinearLayout lay_last_update = (LinearLayout) v.findViewById(R.id.lay_update);
        LinearLayout lay_address = (LinearLayout) v.findViewById(R.id.lay_address);
        LinearLayout lay_title = (LinearLayout) v.findViewById(R.id.lay_name);

        // The truck is checked first, so if both fields were somehow set the packet would be
        // ignored.
        if (truck != null){
            title.setText((truck.getName()));
            address.setText(truck.getAddress());
            speed.setText(truck.getSpeed()+ "km/h");
            // Everything in this block shares one catch, so a non-numeric time, packet_time,
            // moving, idle, stopped, mileage or mileage_yesterday stops the block at that point
            // and leaves the later state or net fields unset.
            try {
                lastUpdate.setText(utils.getDateTime("yyyy/MM/dd/ hh:mm:ss a", Long.parseLong(truck.getTime())));
                String stateString = "";
                if (!TextUtils.isEmpty(truck.getState())) {
                    // Only moving, idle and stopped get a " since ... secs" suffix, built from
                    // packet_time minus that state's own timestamp and passed to getHMS. For
                    // example, packet_time 1000 and moving 880 pass 120. Overspeed and unknown
                    // states show the state name alone.
                    if (truck.getState().equalsIgnoreCase("moving")) {
                        state.setTextColor(ContextCompat.getColor(context, R.color.app_green));
                        stateString = " since " + utils.getHMS(Long.valueOf(truck.getPacket_time()) - Long.valueOf(truck.getMoving())) + " secs";
                    } else if (truck.getState().equalsIgnoreCase("overspeed")){
                        state.setTextColor(ContextCompat.getColor(context, R.color.app_blue));
                    } else if (truck.getState().equalsIgnoreCase("idle")){
                        state.setTextColor(ContextCompat.getColor(context, R.color.app_yellow));
                        stateString = " since " + utils.getHMS(Long.valueOf(truck.getPacket_time()) - Long.valueOf(truck.getIdle())) + " secs";
                    } else if (truck.getState().equalsIgnoreCase("stopped")){
                        state.setTextColor(ContextCompat.getColor(context, R.color.app_red));
                        stateString = " since " + utils.getHMS(Long.valueOf(truck.getPacket_time()) - Long.valueOf(truck.getStopped())) + " secs";
                    } else {
                        state.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    }
                    state.setText(truck.getState() + stateString);
                } else {
                    state.setText("-");
                    state.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                }

                // Double.MIN_VALUE is the smallest positive double, so this test passes only for a
                // positive mileage. Zero or a negative value shows "-". Mileage is divided by 1000
                // before formatting, so 125000 is formatted as 125.0.
                if (Double.valueOf(truck.getMileage()) > Double.MIN_VALUE) {
                    String net = "Net: "+utils.decimalFormat.format(Double.valueOf(truck.getMileage()) / 1000);
                    if (Double.valueOf(truck.getMileage_yesterday()) > Double.MIN_VALUE) {
                        // Today's distance is the current mileage minus yesterday's, added only
                        // when positive. For example, 125000 and 120000 give 5000, which is
                        // formatted as 5.0.
                        double today = Double.valueOf(truck.getMileage()) - Double.valueOf(truck.getMileage_yesterday());
                        if (today > 0) {
                            net += "   Today: "+utils.decimalFormat.format(today / 1000);
                        }
                    }
                    text_net.setText(net);
                } else {
                    text_net.setText("-");
                }
            } catch (Exception e){
                // Only logged, so the popup still appears with whatever fields were set before the
                // failure.
                Log.d(LOG_NAME, e.getMessage());
            }
            // An empty or null value shows "-" rather than a blank.
            if (!TextUtils.isEmpty(truck.getTemperature())){
                temperature.setText(truck.getTemperature());
            } else {
                temperature.setText("-");
            }

            if (!TextUtils.isEmpty(truck.getFuel())){
                fuel.setText(truck.getFuel());
            } else {
                fuel.setText("-");
            }

            // Each icon is made visible first. "true" (any case) tints it green, "false" tints it
            // yellow, and any other value, empty or null hides it.
            image_ignition.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(truck.getIg())){
                if (truck.getIg().equalsIgnoreCase("true")){
                    image_ignition.setColorFilter(ContextCompat.getColor(context, R.color.app_green));
                } else if (truck.getIg().equalsIgnoreCase("false")){
                    image_ignition.setColorFilter(ContextCompat.getColor(context, R.color.app_yellow));
                } else {
                    image_ignition.setVisibility(View.GONE);
                }
            } else {
                image_ignition.setVisibility(View.GONE);
            }

            image_ac.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(truck.getAc())){
                if (truck.getAc().equalsIgnoreCase("true")){
                    image_ac.setColorFilter(ContextCompat.getColor(context, R.color.app_green));
                } else if (truck.getAc().equalsIgnoreCase("false")){
                    image_ac.setColorFilter(ContextCompat.getColor(context, R.color.app_yellow));
                }  else {
                    image_ac.setVisibility(View.GONE);
                }
            } else {
                image_ac.setVisibility(View.GONE);
            }

            image_door.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(truck.getDoor())){
                if (truck.getDoor().equalsIgnoreCase("true")){
                    image_door.setColorFilter(ContextCompat.getColor(context, R.color.app_green));
                } else if (truck.getDoor().equalsIgnoreCase("false")){
                    image_door.setColorFilter(ContextCompat.getColor(context, R.color.app_yellow));
                } else {
                    image_door.setVisibility(View.GONE);
                }
            } else {
                image_door.setVisibility(View.GONE);
            }
        } else if (latLngPacket != null){
            title.setText(latLngPacket.getName());
            address.setText(latLngPacket.getAddress());
            speed.setText(latLngPacket.getSpeed() + "km/h");
            try {
                // Here only the time parse is inside the try, so a bad time leaves the rest of the
                // packet popup unaffected.
                lastUpdate.setText(utils.getDateTime("yyyy/MM/dd/ hh:mm:ss a", Long.parseLong(latLngPacket.getPacket_time())));
            } catch (Exception e){
                Log.d(LOG_NAME, e.getMessage());
            }

            // A packet has no state, mileage or temperature to show, so those rows are hidden
            // instead of showing "-".
            lay_state.setVisibility(View.GONE);
            lay_net.setVisibility(View.GONE);
            lay_temperature.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(latLngPacket.getFuel())){
                fuel.setText(latLngPacket.getFuel());
            } else {
                fuel.setText("-");
            }

            image_ignition.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(latLngPacket.getIg())){
                if (latLngPacket.getIg().equalsIgnoreCase("true")){
                    image_ignition.setColorFilter(ContextCompat.getColor(context, R.color.app_green));
                } else if (latLngPacket.getIg().equalsIgnoreCase("false")){
                    image_ignition.setColorFilter(ContextCompat.getColor(context, R.color.app_yellow));
                } else {
                    image_ignition.setVisibility(View.GONE);
                }
            } else {
                image_ignition.setVisibility(View.GONE);
            }

            image_ac.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(latLngPacket.getAc())){
                if (latLngPacket.getAc().equalsIgnoreCase("true")){
                    image_ac.setColorFilter(ContextCompat.getColor(context, R.color.app_green));
                } else if (latLngPacket.getAc().equalsIgnoreCase("false")){
                    image_ac.setColorFilter(ContextCompat.getColor(context, R.color.app_yellow));
                }  else {
                    image_ac.setVisibility(View.GONE);
                }
            } else {
                image_ac.setVisibility(View.GONE);
            }

            image_door.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(latLngPacket.getDoor())){
                if (latLngPacket.getDoor().equalsIgnoreCase("true")){
                    image_door.setColorFilter(ContextCompat.getColor(context, R.color.app_green));
                } else if (latLngPacket.getDoor().equalsIgnoreCase("false")){
                    image_door.setColorFilter(ContextCompat.getColor(context, R.color.app_yellow));
                } else {
                    image_door.setVisibility(View.GONE);
                }
            } else {
                image_door.setVisibility(View.GONE);
            }

        }
        // If neither a truck nor a packet was given, the layout is returned with none of its
        // fields filled.
        return v;
    }
}
