/*
 * Holds one tracked device and its latest packet, with every value kept as a string. It is built
 * from a JSON record whose device-level fields sit at the top and whose readings sit in a nested
 * "packet" object. The services build one from each server record and hand it to the database
 * helper. The no-argument constructor gives an empty instance to fill through the setters. State,
 * stopped, moving and idle are optional in the packet and fall back to defaults; every other key
 * the constructor reads is required.
 */
package io.syletia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Truck {
	private String  imei, imsi,ps;
    private  String speed,time,signal,address,ac,door,fuel,lat,lng,orientation,state;
    private String  temperature;
    private String   packet_time,stopped,idle,moving,ig;
    private String  mileage, mileage_yesterday;
    private String name, protocol,icon;


	/**
	 * A missing required key at either level makes getString or getJSONObject throw JSONException
	 * and aborts construction; GetMainListService catches that for each record and skips it.
	 */
	public Truck(JSONObject jsonDevice) throws JSONException {
		

        // Device-level keys are read first, so a failure here stops construction before the packet
        // is looked at.
        setImei(jsonDevice.getString("imei"));
        setImsi(jsonDevice.getString("imsi"));
        setIcon(jsonDevice.getString("icon"));
        setProtocol(jsonDevice.getString("protocol"));
        setName(jsonDevice.getString("name"));
        setTime(jsonDevice.getString("time"));
        // The readings below come from the nested packet object, not from the device record.
        JSONObject jsonPacket = jsonDevice.getJSONObject("packet");
        setSpeed(jsonPacket.getString("speed"));
        setSignal(jsonPacket.getString("signal"));
        setAddress(jsonPacket.getString("address"));
        setAc(jsonPacket.getString("ac"));
        setPs(jsonPacket.getString("ps"));
        setDoor(jsonPacket.getString("door"));
        setIg(jsonPacket.getString("ig"));
        setFuel(jsonPacket.getString("fuel"));
        setLat(jsonPacket.getString("lat"));
        setLng(jsonPacket.getString("lng"));
        setOrientation(jsonPacket.getString("orientation"));
       // Unlike LatLngPacket, state is taken as the server sends it when present; only an absent
       // key yields "stopped".
       if(jsonPacket.has("state")) setState(jsonPacket.getString("state"));
              else setState("stopped");
        // temperature, mileage and mileage_yesterday are required, even though state and the
        // counters have defaults.
        setTemperature(jsonPacket.getString("temperature"));
        setMileage(jsonPacket.getString("mileage"));
        setMileage_yesterday(jsonPacket.getString("mileage_yesterday"));
        // Absent counters default to the string "0", so stopped, moving and idle are never null
        // after this constructor.
        if(jsonPacket.has("stopped")) setStopped(jsonPacket.getString("stopped"));
              else setStopped("0");
        if(jsonPacket.has("moving")) setMoving(jsonPacket.getString("moving"));
              else setMoving("0");
        setPacket_time(jsonPacket.getString("packet_time"));
        if(jsonPacket.has("idle")) setIdle(jsonPacket.getString("idle"));
              else setIdle("0");
	}

	/**
	 * Leaves every field null; values must come from the setters.
	 */
	public Truck() {
		
	}

    public void setPs(String ps){
        this.ps=ps;
    }

    public String getPs() {
        return ps;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public void setMileage_yesterday(String mileage_yesterday){
        this.mileage_yesterday=mileage_yesterday;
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

    public void setSignal(String signal){
        this.signal=signal;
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

    /**
     * Stores any text as given; the JSON constructor passes either the server's value or
     * "stopped".
     */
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

    public String getTime(){
        return time;
    }

    public String getSignal(){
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
