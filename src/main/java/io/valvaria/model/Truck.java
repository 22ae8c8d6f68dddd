/*
 * Holds one tracked device as built from a JSON record, with every value kept as a string.
 * Identity fields come from the top-level object and readings come from its nested "packet"
 * object. A few packet keys are optional and get defaults, while every other key must be present
 * or construction fails. The services store these objects in the local database.
 */
package io.valvaria.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Truck {
	private String imei;
	private String imsi;
	private String icon;
	private String protocol;
	private String name;
	private String speed;
	private String time;
	private String signal;
	private String address;
	private String ac;
	private String door;
	private String fuel;
	private String lat; 
	private String lng;
	private String orientation;
	private String state;
	private String mileage;
	private String mileage_yesterday;
	private String stopped;
	private String idle;
	private String moving;
	private String packet_time;
	private String temperature;
	private String ig;
	private String ps;
	
	/**
	 * Each getString and getJSONObject call throws JSONException when its key is absent. That
	 * aborts construction, so callers skip or drop the record.
	 */
	public Truck(JSONObject device) throws JSONException {
		setImei(device.getString("imei"));
		setImsi(device.getString("imsi"));
		setIcon(device.getString("icon"));
		setProtocol(device.getString("protocol"));
		setName(device.getString("name"));
		setTime(device.getString("time"));
		
		// All readings below come from this nested object, not from the top-level device record.
		JSONObject packet = device.getJSONObject("packet");
		setSpeed(packet.getString("speed"));
		setSignal(packet.getString("signal"));
		setAddress(packet.getString("address"));
		setAc(packet.getString("ac"));
		setPs(packet.getString("ps"));
		setDoor(packet.getString("door"));
		setIg(packet.getString("ig"));
		setFuel(packet.getString("fuel"));
		setLat(packet.getString("lat"));
		setLng(packet.getString("lng"));
		setOrientation(packet.getString("orientation"));
		// Unlike LatLngPacket, the state here is taken as given by the server rather than worked
		// out from speed and ignition. A packet without "state" is treated as "stopped".
		if (packet.has("state")) {
			setState(packet.getString("state"));
		}
		else {
			setState("stopped");
		}
		setTemperature(packet.getString("temperature"));
		setMileage(packet.getString("mileage"));
		setMileage_yesterday(packet.getString("mileage_yesterday"));
		// The stopped, moving and idle values default to the string "0" when their key is absent.
		// For example, a packet with only "moving" gets stopped "0" and idle "0".
		if (packet.has("stopped")) {
			setStopped(packet.getString("stopped"));
		}
		else {
			setStopped("0");
		}
		if (packet.has("moving")) {
			setMoving(packet.getString("moving"));
		}
		else {
			setMoving("0");
		}
		setPacket_time(packet.getString("packet_time"));
		if (packet.has("idle")) {
			setIdle(packet.getString("idle"));
		}
		else {
			setIdle("0");
		}
	}
	
	/**
	 * Builds an empty truck with every field null, for callers that fill it through the setters.
	 */
	public Truck() {
		
	}
	
	public void setPs(String ps) {
		this.ps = ps;
	}
	
	public String getPs() {
		return ps;
	}
	
	public void setMileage(String mileage) {
		this.mileage = mileage;
	}
	
	public void setMileage_yesterday(String mileage_yesterday) {
		this.mileage_yesterday = mileage_yesterday;
	}
	
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public String getIcon() {
		return icon;
	}
	
	public void setStopped(String stopped) {
		this.stopped = stopped;
	}
	
	public void setIdle(String idle) {
		this.idle = idle;
	}
	
	public void setMoving(String moving) {
		this.moving = moving;
	}
	
	public void setPacket_time(String packet_time) {
		this.packet_time = packet_time;
	}
	
	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}
	
	public void setIg(String ig) {
		this.ig = ig;
	}
	
	public void setImei(String imei) {
		this.imei = imei;
	}
	
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}
	
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setSpeed(String speed) {
		this.speed = speed;
	}
	
	public void setTime(String time) {
		this.time = time;
	}
	
	public void setSignal(String signal) {
		this.signal = signal;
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
	
	public void setState(String state) {
		this.state = state;
	}
	
	public String getMileage() {
		return mileage;
	}
	
	public String getMileage_yesterday() {
		return mileage_yesterday;
	}
	
	public String getStopped() {
		return stopped;
	}
	
	public String getIdle() {
		return idle;
	}
	
	public String getMoving() {
		return moving;
	}
	
	public String getPacket_time() {
		return packet_time;
	}
	
	public String getIg() {
		return ig;
	}
	
	public String getTemperature() {
		return temperature;
	}
	
	public String getImei() {
		return imei;
	}
	
	public String getImsi() {
		return imsi;
	}
	
	public String getProtocol() {
		return protocol;
	}
	
	public String getName() {
		return name;
	}
	
	public String getSpeed() {
		return speed;
	}
	
	public String getTime() {
		return time;
	}
	
	public String getSignal() {
		return signal;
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
	
	public String getState() {
		return state;
	}
}
