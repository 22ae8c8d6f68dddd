/*
 * Holds one tracking position read from a JSON packet, with every value kept as a string. The
 * constructor copies the fields it needs and then derives a movement state from speed and
 * ignition. The state is one of "stopped", "idle", "overspeed" or "moving", or empty when no rule
 * matches.
 */
package io.valvaria.model;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LatLngPacket {
	private String speed;
	private String ac;
	private String address;
	private String door;
	private String fuel;
	private String lat; 
	private String lng;
	private String orientation;
	private String name;
	private String time;
	private String state;
	private String mileage;
	private String stopped;
	private String packet_time;
	private String ig;
	
	private final String LOG_NAME = LatLngPacket.class.getSimpleName();
	
	/**
	 * Any missing key makes getString throw JSONException, so the whole packet is rejected. The
	 * door value comes from the key "dor", and ac, fuel, name, time and mileage are left null.
	 */
	public LatLngPacket(JSONObject packet) throws JSONException {
		setSpeed(packet.getString("speed"));
		setAddress(packet.getString("address"));
		setDoor(packet.getString("dor"));
		setIg(packet.getString("ig"));
		setLat(packet.getString("lat"));
		setLng(packet.getString("lng"));
		setOrientation(packet.getString("orientation"));
		setStopped(packet.getString("stopped"));
		setPacket_time(packet.getString("packet_time"));
		
		// The state is worked out from the raw JSON strings, not from the copies stored by the
		// setters above.
		setState(packet.getString("speed"), packet.getString("ig"));
	}
	
	/**
	 * Rules are checked in order, with speed parsed as a double. An empty ignition with speed at
	 * or below zero gives "stopped", as does "false" or "null". "true" gives "idle". Otherwise a
	 * speed over 50 gives "overspeed" and a speed over 0 gives "moving". For example, speed "0"
	 * with ig "true" gives "idle", and "30" gives "moving".
	 */
	public void setState(String speed, String ig) {
		// Starting from the empty string means a non-numeric speed, which throws inside the try,
		// leaves the state empty.
		this.state = "";
		
		try {
			if (!TextUtils.isEmpty(speed)) {
				if (TextUtils.isEmpty(ig) && Double.valueOf(speed) <= 0) {
					this.state = "stopped";
				}
				else if((ig.equals("false") || ig.equals("null")) && Double.valueOf(speed) <= 0) {
					this.state = "stopped";
				}
				else if(ig.equals("true") && Double.valueOf(speed) <= 0){
					this.state = "idle";
				}
				else if(Double.valueOf(speed) > 50) {
					this.state = "overspeed";
				}
				else if(Double.valueOf(speed) > 0) {
					this.state = "moving";
				}
			}
		}
		catch (Exception e) {
			Log.d(LOG_NAME, e.getMessage());
		}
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
