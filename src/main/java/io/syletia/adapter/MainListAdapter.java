/*
 * Shows the Truck rows loaded from the local SQLite database as a list, with one row per vehicle.
 * The constructor and refresh both load the whole list from MySQLiteHelper.getDatabaseData, and
 * refresh also calls notifyDataSetChanged so the ListView rebinds. getView reuses rows through a
 * ViewHolder stored as the view's tag. It chooses an image by the row's state and icon type, and
 * it sets a status label whose text and color follow the state. Tapping a row starts
 * DetailActivity with that truck's imei.
 */
package io.syletia.adapter;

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
import io.syletia.activities.DetailActivity;
import io.syletia.db.MySQLiteHelper;
import io.syletia.model.Truck;
import io.syletia.utility.utils;

import java.util.ArrayList;

public class MainListAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private Context context;
    /**
     * Replaced as a whole on each refresh rather than edited in place. getCount and getView both
     * read it, so they always see the same snapshot.
     */
    private ArrayList<Truck> list = new ArrayList<Truck>();
    private MySQLiteHelper mySQLiteHelper;
    private final String LOG_NAME = MainListAdapter.class.getSimpleName();

    /**
     * The database is read on the calling thread during construction, so the adapter holds data
     * before it is attached to a list.
     */
    public MainListAdapter(Context context) {
        this.context = context;
        mySQLiteHelper = new MySQLiteHelper(context);
        list = mySQLiteHelper.getDatabaseData();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the Truck at that position, so callers of getItem get
        // back the index they passed.
        return i;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so row ids cannot tell rows apart.
        return 0;
    }

    /**
     * Rereads the full table and tells the attached list to redraw every visible row from the new
     * data.
     */
    public void refresh(){
        list = mySQLiteHelper.getDatabaseData();
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        for (int j = 0; j < list.size(); j++) {

            System.out.println(list.get(j).getIcon());
        }
        final ViewHolder holder;
        // A new row is inflated only when there is no recycled view. Its looked-up widgets are
        // kept in the tag so later binds skip findViewById.
        if (view == null){
            view = inflater.inflate(R.layout.item_main_list, null);
            holder = new ViewHolder();
            holder.lay_truck = (RelativeLayout) view.findViewById(R.id.lay_truck);
            holder.image_truck = (ImageView) view.findViewById(R.id.image_truck);
            holder.text_device_name = (TextView) view.findViewById(R.id.text_device_name);
            holder.text_speed = (TextView) view.findViewById(R.id.text_speed);
            holder.text_update_time = (TextView) view.findViewById(R.id.text_update_time);
            holder.text_address = (TextView) view.findViewById(R.id.text_address);
            holder.text_status = (TextView) view.findViewById(R.id.text_device_status);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // These two resets undo what an earlier bind may have done to a recycled row. The status
        // label can be hidden by the unknown-state branches, and the black circle background can
        // be set by the empty-state branch.
        holder.text_status.setVisibility(View.VISIBLE);
        holder.lay_truck.setBackgroundDrawable(null);

        // The state picks the image set and status label. Moving is green, overspeed is blue, idle
        // is yellow, stopped with ps "true" is red, and stopped otherwise is "Off" in hint color.
        // Within each set the icon value "truck", "car", "mobile", "bus" or "2-wheeler" picks the
        // image. Any other icon leaves the image view as it was.
        if (!TextUtils.isEmpty(list.get(i).getState())) {
            if (list.get(i).getState().equalsIgnoreCase("moving")){
                if (list.get(i).getIcon().equalsIgnoreCase("truck")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.green_marker_truck));
                } else if (list.get(i).getIcon().equalsIgnoreCase("car")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_car_moving));
                } else if (list.get(i).getIcon().equalsIgnoreCase("mobile")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mobile_moving));
                } else if (list.get(i).getIcon().equalsIgnoreCase("bus")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bus_moving));
                } else if (list.get(i).getIcon().equalsIgnoreCase("2-wheeler")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_2_wheeler_moving));
                }
                holder.text_status.setText("Moving");
                holder.text_status.setTextColor(context.getResources().getColor(R.color.app_green));
            } else if (list.get(i).getState().equalsIgnoreCase("overspeed")){
                if (list.get(i).getIcon().equalsIgnoreCase("truck")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.blue_marker_truck));
                } else if (list.get(i).getIcon().equalsIgnoreCase("car")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_car_overspeed));
                } else if (list.get(i).getIcon().equalsIgnoreCase("mobile")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mobile_over_speed));
                } else if (list.get(i).getIcon().equalsIgnoreCase("bus")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bus_overspeed));
                } else if (list.get(i).getIcon().equalsIgnoreCase("2-wheeler")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_2_wheeler_overspeed));
                }
                holder.text_status.setText("Over speed");
                holder.text_status.setTextColor(context.getResources().getColor(R.color.app_blue));
            } else if (list.get(i).getState().equalsIgnoreCase("idle")){
                if (list.get(i).getIcon().equalsIgnoreCase("truck")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.yellow_marker_truck));
                } else if (list.get(i).getIcon().equalsIgnoreCase("car")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_car_idle));
                } else if (list.get(i).getIcon().equalsIgnoreCase("mobile")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mobile_idle));
                } else if (list.get(i).getIcon().equalsIgnoreCase("bus")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bus_idle));
                } else if (list.get(i).getIcon().equalsIgnoreCase("2-wheeler")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_2_wheeler_idle));
                }
                holder.text_status.setText("Idle");
                holder.text_status.setTextColor(context.getResources().getColor(R.color.app_yellow));
            } else if (list.get(i).getState().equalsIgnoreCase("stopped")){
                // A stopped vehicle is split by ps. Only "true" (any case) counts as stopped, and
                // any other value is shown as "Off" with the black/no-ps images.
                if (list.get(i).getPs().equalsIgnoreCase("true")) {
                    if (list.get(i).getIcon().equalsIgnoreCase("truck")) {
                        holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.red_marker_truck));
                    } else if (list.get(i).getIcon().equalsIgnoreCase("car")) {
                        holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_car_stopped));
                    } else if (list.get(i).getIcon().equalsIgnoreCase("mobile")) {
                        holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mobile_stopped));
                    } else if (list.get(i).getIcon().equalsIgnoreCase("bus")) {
                        holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bus_stopped));
                    } else if (list.get(i).getIcon().equalsIgnoreCase("2-wheeler")) {
                        holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_2_wheeler_stopped));
                    }
                    holder.text_status.setText("Stopped");
                    holder.text_status.setTextColor(context.getResources().getColor(R.color.app_red));
                } else {
                    if (list.get(i).getIcon().equalsIgnoreCase("truck")) {
                        holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.black_marker_truck));
                    } else if (list.get(i).getIcon().equalsIgnoreCase("car")) {
                        holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_gps));
                    } else if (list.get(i).getIcon().equalsIgnoreCase("mobile")) {
                        holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mobile_no_ps));
                    } else if (list.get(i).getIcon().equalsIgnoreCase("bus")) {
                        holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bus_no_ps));
                    } else if (list.get(i).getIcon().equalsIgnoreCase("2-wheeler")) {
                        holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_2_whleer_no_ps));
                    }
                    holder.text_status.setText("Off");
                    holder.text_status.setTextColor(context.getResources().getColor(R.color.text_hint));
                }
            }  else {
                if (list.get(i).getIcon().equalsIgnoreCase("truck")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.black_marker_truck));
                } else if (list.get(i).getIcon().equalsIgnoreCase("car")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_gps));
                } else if (list.get(i).getIcon().equalsIgnoreCase("mobile")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mobile_no_ps));
                } else if (list.get(i).getIcon().equalsIgnoreCase("bus")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bus_no_ps));
                } else if (list.get(i).getIcon().equalsIgnoreCase("2-wheeler")) {
                    holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_2_whleer_no_ps));
                }
                holder.text_address.setText(list.get(i).getAddress());
                holder.text_status.setVisibility(View.GONE);
            }
        } else {
            // With no state at all, the row gets a black circle background and a generic black
            // truck image, and the icon type is not consulted.
            holder.lay_truck.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.black_circle));
            holder.image_truck.setImageDrawable(context.getResources().getDrawable(R.drawable.truck_black));
            holder.text_status.setVisibility(View.GONE);
        }
        // Name, speed, time and address are set for every row whatever its state, so recycled rows
        // never keep the previous vehicle's text.
        holder.text_device_name.setText(list.get(i).getName());
        holder.text_speed.setText("Speed: " + list.get(i).getSpeed() + "km/h");
        // The time is parsed as a long. A non-numeric value is logged and the update text is
        // cleared.
        try {
            String dateString = utils.getDateTime("yyyy/MM/dd hh:mm:ss a", Long.parseLong(list.get(i).getTime()));
            holder.text_update_time.setText(" "+dateString);
        } catch (Exception e){
            holder.text_update_time.setText("");
            Log.d(LOG_NAME, e.getMessage());
        }
        holder.text_address.setText(list.get(i).getAddress());

        // A new listener is attached on every bind, replacing the old one. The captured position i
        // therefore always matches the row being shown, even after recycling.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, DetailActivity.class);
                // The imei is read from the list when the row is tapped, not when it was bound, so
                // a refresh in between can change which truck the position points to.
                intent.putExtra("imei", list.get(i).getImei());
                context.startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Caches the row's child views. The ignition, conditioner and door fields are never assigned
     * in getView.
     */
    private class ViewHolder{
        private RelativeLayout lay_truck;
        private ImageView image_truck;
        private TextView text_device_name, text_speed, text_update_time, text_address, text_status;
        private ImageView image_ignition, image_conditioner, image_door;
    }
}
