/*
 * Backs a list of vehicles loaded through MySQLiteHelper.getDatabaseData. Each row shows an icon
 * chosen by state and icon type, the name, speed, a formatted update time, the address and a
 * colored status label. Tapping a row opens DetailActivity with that vehicle's imei. refresh()
 * reloads the list from the database and notifies the view. Row views are recycled through a
 * ViewHolder kept in each view's tag, so getView resets the views it changes conditionally before
 * binding.
 */
package io.valvaria.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.syletia.R;
import io.valvaria.activities.DetailActivity;
import io.valvaria.db.MySQLiteHelper;
import io.valvaria.model.Truck;
import io.syletia.utility.utils;

import java.util.ArrayList;

public class MainListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The empty list is replaced in the constructor. getCount and getView index whatever list is
     * current.
     */
    private ArrayList<Truck> list = new ArrayList<>();
    private MySQLiteHelper mySQLiteHelper;
    private final String LOG_NAME = MainListAdapter.class.getSimpleName();

    /**
     * Loads the data once at construction. Later changes appear only after refresh().
     */
    public MainListAdapter(Context context) {
        this.context = context;
        mySQLiteHelper = new MySQLiteHelper(context);
        list = mySQLiteHelper.getDatabaseData();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Swaps in a fresh list, then notifyDataSetChanged makes the ListView query getCount and
     * getView again. As with any adapter, this must run on the main thread.
     */
    public void refresh() {
        list = mySQLiteHelper.getDatabaseData();
        notifyDataSetChanged();
    }


    /**
     * Binds one row. The state picks the status label and color, and the state together with the
     * icon type picks the drawable. Fields shared by all rows are then bound after the branches.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        for (int i = 0; i < list.size(); i++) {
            System.out.println(list.get(i).getIcon());
        }

        ViewHolder viewHolder = null;
        // With no view to recycle, the row is inflated and its children are looked up once. They
        // are stored in the tag so later calls skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_main_list,
                    null);
            viewHolder = new ViewHolder();
            viewHolder.lay_truck = (RelativeLayout) convertView.findViewById(R.id.lay_truck);
            viewHolder.image_truck = (ImageView) convertView.findViewById(R.id.image_truck);
            viewHolder.text_device_name = (TextView) convertView
                    .findViewById(R.id.text_device_name);
            viewHolder.text_speed = (TextView) convertView.findViewById(R.id.text_speed);
            viewHolder.text_update_time = (TextView) convertView.findViewById(R.id.text_update_time);
            viewHolder.text_address = (TextView) convertView.findViewById(R.id.text_address);
            viewHolder.text_status = (TextView) convertView.findViewById(R.id.text_device_status);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // a recycled row may have hidden the status before
        viewHolder.text_status.setVisibility(View.VISIBLE);
        // Clears the background that the empty-state branch may have set on this recycled view.
        viewHolder.lay_truck.setBackgroundDrawable(null);

        // States are matched without regard to case. Icon types are "truck", "car", "mobile",
        // "bus" and "2-wheeler". Any other icon type leaves image_truck unchanged.
        if (!TextUtils.isEmpty(list.get(position).getState())) {
            if (list.get(position).getState().equalsIgnoreCase("moving")) {
                if (list.get(position).getIcon().equalsIgnoreCase("truck")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.green_marker));
                } else if (list.get(position).getIcon().equalsIgnoreCase("car")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bus_stopped));
                } else if (list.get(position).getIcon().equalsIgnoreCase("mobile")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_media_stop_light));
                } else if (list.get(position).getIcon().equalsIgnoreCase("bus")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_audiotrack_light));
                } else if (list.get(position).getIcon().equalsIgnoreCase("2-wheeler")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.gt2));
                }
                // Moving shows the label "Moving" in green.
                viewHolder.text_status.setText("Moving");
                viewHolder.text_status.setTextColor(context.getResources().getColor(R.color.app_green));
            } else if (list.get(position).getState().equalsIgnoreCase("overspeed")) {
                if (list.get(position).getIcon().equalsIgnoreCase("truck")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.blue_marker));
                } else if (list.get(position).getIcon().equalsIgnoreCase("car")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_car_idle));
                } else if (list.get(position).getIcon().equalsIgnoreCase("mobile")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mobile_moving));
                } else if (list.get(position).getIcon().equalsIgnoreCase("bus")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bus_moving));
                } else if (list.get(position).getIcon().equalsIgnoreCase("2-wheeler")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_2_wheeler_idle));
                }

                // Overspeed shows the label "Over speed" in blue.
                viewHolder.text_status.setText("Over speed");
                viewHolder.text_status.setTextColor(context.getResources().getColor(R.color.app_blue));
            } else if (list.get(position).getState().equalsIgnoreCase("idle")) {
                if (list.get(position).getIcon().equalsIgnoreCase("truck")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.yellow_marker));
                } else if (list.get(position).getIcon().equalsIgnoreCase("car")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bus_overspeed));
                } else if (list.get(position).getIcon().equalsIgnoreCase("mobile")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_media_stop_dark));
                } else if (list.get(position).getIcon().equalsIgnoreCase("bus")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_audiotrack_dark));
                } else if (list.get(position).getIcon().equalsIgnoreCase("2-wheeler")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.green_marker_truck_old));
                }

                // Idle shows the label "Idle" in yellow.
                viewHolder.text_status.setText("Idle");
                viewHolder.text_status.setTextColor(context.getResources().getColor(R.color.app_yellow));
            } else if (list.get(position).getState().equalsIgnoreCase("stopped")) {

                // Stopped is split on getPs. Only "true" (ignoring case) shows "Stopped" in red.
                // Any other value shows "Off" in the hint color, with the same drawables used for
                // unknown states.
                if (list.get(position).getPs().equalsIgnoreCase("true")) {
                    if (list.get(position).getIcon().equalsIgnoreCase("truck")) {
                        viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.red_marker));
                    } else if (list.get(position).getIcon().equalsIgnoreCase("car")) {
                        viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_car_moving));
                    } else if (list.get(position).getIcon().equalsIgnoreCase("mobile")) {
                        viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mobile_no_ps));
                    } else if (list.get(position).getIcon().equalsIgnoreCase("bus")) {
                        viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bus_no_ps));
                    } else if (list.get(position).getIcon().equalsIgnoreCase("2-wheeler")) {
                        viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_2_wheeler_moving));
                    }
                    viewHolder.text_status.setText("Stopped");
                    viewHolder.text_status.setTextColor(context.getResources().getColor(R.color.app_red));
                } else {
                    if (list.get(position).getIcon().equalsIgnoreCase("truck")) {
                        viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.black_marker));
                    } else if (list.get(position).getIcon().equalsIgnoreCase("car")) {
                        viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mr_button_disconnected_light));
                    } else if (list.get(position).getIcon().equalsIgnoreCase("mobile")) {
                        viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mobile_idle));
                    } else if (list.get(position).getIcon().equalsIgnoreCase("bus")) {
                        viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bus_idle));
                    } else if (list.get(position).getIcon().equalsIgnoreCase("2-wheeler")) {
                        viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_2_wheeler_overspeed));
                    }
                    viewHolder.text_status.setText("Off");
                    viewHolder.text_status.setTextColor(context.getResources().getColor(R.color.text_hint));
                }

            } else {
                // A non-empty state matching none of the four above gets the "Off" drawables and
                // no status label.
                if (list.get(position).getIcon().equalsIgnoreCase("truck")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.black_marker));
                } else if (list.get(position).getIcon().equalsIgnoreCase("car")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mr_button_disconnected_light));
                } else if (list.get(position).getIcon().equalsIgnoreCase("mobile")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mobile_idle));
                } else if (list.get(position).getIcon().equalsIgnoreCase("bus")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bus_idle));
                } else if (list.get(position).getIcon().equalsIgnoreCase("2-wheeler")) {
                    viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_2_wheeler_overspeed));
                }
                viewHolder.text_address.setText(list.get(position).getAddress());
                viewHolder.text_status.setVisibility(View.GONE);
            }
        } else {
            // An empty state swaps the row background and the image, and hides the status.
            viewHolder.lay_truck.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background));
            viewHolder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.tooltip_frame_light));
            viewHolder.text_status.setVisibility(View.GONE);
        }

        // Name, speed, time, address and the click handler are bound for every row, whatever its
        // state. For example, a speed of 45 shows "Speed: 45km/h".
        viewHolder.text_device_name.setText(list.get(position).getName());
        viewHolder.text_speed.setText("Speed: " + list.get(position).getSpeed() + "km/h");
        // A missing or non-numeric time is logged and clears the update text. Name, speed, address
        // and the click handler are still bound.
        try {
            // Uses the same pattern as the map info window, but without the slash after the day.
            String update = utils.getDateTime("yyyy/MM/dd hh:mm:ss a", Long.parseLong(list.get(position).getTime()));
            viewHolder.text_update_time.setText(" " + update);
        } catch (Exception e) {
            viewHolder.text_update_time.setText("");
            Log.d(LOG_NAME, e.getMessage());
        }

        viewHolder.text_address.setText(list.get(position).getAddress());
        // A new listener is attached on each bind and captures this position. The list is read at
        // click time, so after a refresh the position indexes the reloaded list.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DetailActivity.class);
                // DetailActivity receives the vehicle's identity only through the "imei" extra.
                intent.putExtra("imei", list.get(position).getImei());
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Holds the child views of one row, so a recycled view can be rebound without repeating the
     * lookups.
     */
    private class ViewHolder {
        private ImageView image_truck;
        private RelativeLayout lay_truck;
        private TextView text_device_name;
        private TextView text_speed;
        private TextView text_update_time;
        private TextView text_address;
        private TextView text_status;
        private ImageView image_ignition;
        private ImageView image_conditioner;
        private ImageView image_door;
    }
}
