/*
 * Holds one position report of a tracked vehicle as strings read from a JSON object, and derives a
 * motion state from its speed and ignition values. The constructor copies the packet fields
 * through the setters and then calls setState. The name, time, ac, fuel and mileage fields stay
 * null unless their setters are called afterwards.
 */
package io.syletia.model;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LatLngPacket {
	private String time, name;
	private String speed, address, orientation, lat, lng, ac, door, fuel, ig, packet_time, stopped, mileage;
	private String state;
	private final String LOG_NAME = LatLngPacket.class.getSimpleName();

	/**
	 * Classifies by speed first and ignition second; state stays empty when speed is empty or does
	 * not parse, because the NumberFormatException is caught. Examples: speed "0" with ig "true"
	 * gives idle, "0" with "false" gives stopped, "75" gives overspeed, and "30" or exactly "50"
	 * gives moving.
	 */
	public void setState(String speed, String ig) {
		state = "";
		try {
			if (!TextUtils.isEmpty(speed)) {
				if ((TextUtils.isEmpty(ig) && Double.valueOf(speed) <= 0)) {
					state = "stopped";

				} else if ((ig.equals("false") || ig.equals("null")) && Double.valueOf(speed) <= 0) {
					state = "stopped";

				} else if (ig.equals("true") && Double.valueOf(speed) <= 0) {

					state = "idle";

				} else if (Double.valueOf(speed) > 50) {

					state = "overspeed";

				} else if (Double.valueOf(speed) > 0) {

					state = "moving";

				}

			}

		} catch (Exception e) {
			Log.d(LOG_NAME, e.getMessage());
		}

	}

	/**
	 * Each key read here must be present, or getString throws JSONException and no packet is
	 * built.
	 */
	public LatLngPacket(JSONObject jsonPacket) throws JSONException {
		setSpeed(jsonPacket.getString("speed"));
		setAddress(jsonPacket.getString("address"));
		setDoor(jsonPacket.getString("dor"));
		setIg(jsonPacket.getString("ig"));
		setLat(jsonPacket.getString("lat"));
		setLng(jsonPacket.getString("lng"));
		setOrientation(jsonPacket.getString("orientation"));
		setStopped(jsonPacket.getString("stopped"));
		setPacket_time(jsonPacket.getString("packet_time"));
		// State is derived from speed and ig here rather than read from the JSON, so it follows
		// the rules in setState.
		setState(jsonPacket.getString("speed"), jsonPacket.getString("ig"));

	}

	public void setMileage(String mileage) {
		this.mileage = mileage;
	}

	public void setStopped(String stopped) {
		this.stopped = stopped;
	}

	public void setPacket_time(String packet_time) {
		this.packet_time = packet_time;
	}

	public void setIg(String ig) {
		this.ig = ig;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAc(String ac) {
		this.ac = ac;
	}

	public void setDoor(String door) {
		this.door = door;
	}

	public void setFuel(String fuel) {
		this.fuel = fuel;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public String getState() {
		return state;
	}

	public String getTime() {
		return time;
	}

	public String getMileage() {
		return mileage;
	}

	public String getStopped() {
		return stopped;
	}

	public String getPacket_time() {
		return packet_time;
	}

	public String getIg() {
		return ig;
	}

	public String getSpeed() {
		return speed;
	}

	public String getAddress() {
		return address;
	}

	public String getAc() {
		return ac;
	}

	public String getDoor() {
		return door;
	}

	public String getFuel() {
		return fuel;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getOrientation() {
		return orientation;
	}
}
