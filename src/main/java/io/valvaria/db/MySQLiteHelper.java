/*
 * Caches Truck records in a local SQLite file, in two tables with the same layout: one holds the
 * truck list and the other a single device. Each insert method maps a Truck's getters onto a new
 * row. Each read method turns every row back into a new Truck by column position, and each remove
 * method empties its table. Every public method opens the database through getWritableDatabase
 * into the shared db field and closes it before returning. onCreate builds both tables the first
 * time the file is opened, and a version change drops and rebuilds them.
 */
package io.valvaria.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.valvaria.model.Truck;

import java.util.ArrayList;

public class MySQLiteHelper extends SQLiteOpenHelper {
    
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops both
     * tables and every cached row instead of migrating them.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "data.db";
    
    /**
     * Written only by insertData and read only by getDatabaseData.
     */
    private static final String MAIN_LIST_TABLE_NAME = "truck_list_info"; // 表名
    /**
     * Filled and read only by the ForOne methods, so rows never pass between the two tables.
     */
    private static final String ONE_DEVICE_TABLE_NAME = "one_truck_info"; // 表名
    
    /**
     * The order in which these columns appear in the create statements fixes the positions the
     * read loops use: id is 0, imei is 1, and so on through packet_time at 25.
     */
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_IMEI = "imei";
    private static final String COLUMN_IMSI = "imsi";
    private static final String COLUMN_ICON = "icon";
    private static final String COLUMN_PS = "ps";
    private static final String COLUMN_PROTOCOL = "protocol";
    private static final String COLUMN_DEVICE_NO = "device_no";
    private static final String COLUMN_SPEED = "speed";
    private static final String COLUMN_UPDATE_TIME = "update_time";
    private static final String COLUMN_IG = "ig";
    private static final String COLUMN_AC = "ac";
    private static final String COLUMN_DOOR = "door";
    private static final String COLUMN_SIGNAL = "signal";
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_ORIENTATION = "orientation";
    private static final String COLUMN_LAT = "lat";
    private static final String COLUMN_LNG = "lng";
    private static final String COLUMN_TEMPERATE = "temperate";
    private static final String COLUMN_FUEL = "fuel";
    private static final String COLUMN_MILEAGE = "mileage";
    private static final String COLUMN_MILEAGE_YESTERDAY = "mileage_yesterday";
    private static final String COLUMN_IDLE = "idle";
    private static final String COLUMN_STOPPED = "stopped";
    private static final String COLUMN_MOVING = "moving";
    private static final String COLUMN_PACKET_TIME = "packet_time";

    /**
     * Declares id plus 25 text columns. The readers fetch every non-id column with getString, so
     * values come back as strings. A new column must be added at the end, or the index reads in
     * both loops must be shifted to match.
     */
    private static final String CREATE_MAIN_LIST_TABLE = "create table "
			+ MAIN_LIST_TABLE_NAME + "(" 
			+ COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_IMEI + " text, " 
			+ COLUMN_IMSI + " text, " 
			+ COLUMN_ICON + " text, " 
			+ COLUMN_PS + " text, " 
			+ COLUMN_PROTOCOL + " text, " 
			+ COLUMN_DEVICE_NO + " text, " 
			+ COLUMN_SPEED + " text, " 
			+ COLUMN_UPDATE_TIME + " text, " 
			+ COLUMN_IG + " text, " 
			+ COLUMN_AC + " text, " 
			+ COLUMN_DOOR + " text, " 
			+ COLUMN_SIGNAL + " text, " 
			+ COLUMN_ADDRESS + " text, " 
			+ COLUMN_STATE + " text, " 
			+ COLUMN_ORIENTATION + " text, " 
			+ COLUMN_LAT + " text, " 
			+ COLUMN_LNG + " text, " 
			+ COLUMN_TEMPERATE + " text, " 
			+ COLUMN_FUEL + " text, " 
			+ COLUMN_MILEAGE + " text, " 
			+ COLUMN_MILEAGE_YESTERDAY + " text, " 
			+ COLUMN_IDLE + " text, " 
			+ COLUMN_STOPPED + " text, " 
			+ COLUMN_MOVING + " text, " 
			+ COLUMN_PACKET_TIME + " text);";
		
    /**
     * Must stay identical to the list table's statement, because both insert methods and both read
     * loops share the same column constants and positions.
     */
    private static final String CREATE_ONE_DEVICE_TABLE = "create table "
			+ ONE_DEVICE_TABLE_NAME + "(" 
			+ COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_IMEI + " text, " 
			+ COLUMN_IMSI + " text, " 
			+ COLUMN_ICON + " text, " 
			+ COLUMN_PS + " text, " 
			+ COLUMN_PROTOCOL + " text, " 
			+ COLUMN_DEVICE_NO + " text, " 
			+ COLUMN_SPEED + " text, " 
			+ COLUMN_UPDATE_TIME + " text, " 
			+ COLUMN_IG + " text, " 
			+ COLUMN_AC + " text, " 
			+ COLUMN_DOOR + " text, " 
			+ COLUMN_SIGNAL + " text, " 
			+ COLUMN_ADDRESS + " text, " 
			+ COLUMN_STATE + " text, " 
			+ COLUMN_ORIENTATION + " text, " 
			+ COLUMN_LAT + " text, " 
			+ COLUMN_LNG + " text, " 
			+ COLUMN_TEMPERATE + " text, " 
			+ COLUMN_FUEL + " text, " 
			+ COLUMN_MILEAGE + " text, " 
			+ COLUMN_MILEAGE_YESTERDAY + " text, " 
			+ COLUMN_IDLE + " text, " 
			+ COLUMN_STOPPED + " text, " 
			+ COLUMN_MOVING + " text, " 
			+ COLUMN_PACKET_TIME + " text);";
		
    /**
     * Reassigned by every public method and closed at the end of it, so between calls it holds a
     * closed handle.
     */
    private SQLiteDatabase db;

    public MySQLiteHelper(Context context) {
        // The null factory selects the default cursor. The file is not created or upgraded here,
        // but on the first getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {     
        // Runs only when the database file does not exist yet.
        db.execSQL(CREATE_MAIN_LIST_TABLE);
        db.execSQL(CREATE_ONE_DEVICE_TABLE);
    }
        
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Ignores oldVersion and newVersion: any version change throws away both tables, and
        // onCreate then leaves them empty.
        db.execSQL("drop table if exists " + MAIN_LIST_TABLE_NAME);
        db.execSQL("drop table if exists " + ONE_DEVICE_TABLE_NAME);
        onCreate(db);
    }
    
    public void insertData(Truck t) {
    	// Opened before the try, so a failure to open reaches the caller. Failures while building
    	// or inserting the row are only printed.
    	db = getWritableDatabase();
    	try {
	    	ContentValues values = new ContentValues();
	    	values.put(COLUMN_IMEI, t.getImei());
	    	values.put(COLUMN_IMSI, t.getImsi());
	    	values.put(COLUMN_ICON, t.getIcon());
	    	values.put(COLUMN_PS, t.getPs());
	    	values.put(COLUMN_PROTOCOL, t.getProtocol());
	    	// The Truck's name is stored in device_no, and the read loops put that column back
	    	// through setName.
	    	values.put(COLUMN_DEVICE_NO, t.getName());   	
	    	values.put(COLUMN_SPEED, t.getSpeed());
	    	values.put(COLUMN_UPDATE_TIME, t.getTime());
	    	values.put(COLUMN_IG, t.getIg());   	
	    	values.put(COLUMN_AC, t.getAc());
	    	values.put(COLUMN_DOOR, t.getDoor());
	    	values.put(COLUMN_SIGNAL, t.getSignal());
	    	values.put(COLUMN_ADDRESS, t.getAddress());   	
	    	values.put(COLUMN_STATE, t.getState());
	    	values.put(COLUMN_ORIENTATION, t.getOrientation());
	    	values.put(COLUMN_LAT, t.getLat());
	    	values.put(COLUMN_LNG, t.getLng());
	    	values.put(COLUMN_TEMPERATE, t.getTemperature());
	    	values.put(COLUMN_FUEL, t.getFuel());
	    	values.put(COLUMN_MILEAGE, t.getMileage());
	    	values.put(COLUMN_MILEAGE_YESTERDAY, t.getMileage_yesterday());
	    	values.put(COLUMN_IDLE, t.getIdle());
	    	values.put(COLUMN_STOPPED, t.getStopped());
	    	values.put(COLUMN_MOVING, t.getMoving());
	    	values.put(COLUMN_PACKET_TIME, t.getPacket_time());
	    	// Always appends a new row with a fresh autoincrement id, so inserting the same truck
	    	// twice gives two rows. insert returns -1 on an SQL error instead of throwing, so such
	    	// a failure does not reach the catch below.
	    	db.insert(MAIN_LIST_TABLE_NAME, null, values);
	    	values.clear();	    	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	// Runs whether or not the insert failed, and closes the handle this call opened.
    	db.close();
    }
    
    /**
     * Builds a new list on each call. An empty table gives an empty list, not null.
     */
    public ArrayList<Truck> getDatabaseData() {
    	ArrayList<Truck> myList = new ArrayList<Truck>();
    	
    	db = getWritableDatabase(); 
    	Cursor myCursor = db.rawQuery("select * from " + MAIN_LIST_TABLE_NAME + ";", null);     
    	 	
    	// On an empty result the cursor ends up after the last row, so the loop body never runs.
    	myCursor.moveToFirst();
    	while (!myCursor.isAfterLast()) {         	
    		String id = Integer.toString(myCursor.getInt(0));
    		// Reads by position, not by column name: index 6 is device_no and 25 is packet_time.
    		// Reordering the create statement would shift every value into the wrong field. A NULL
    		// column yields null.
    		String imei = myCursor.getString(1);
    		String imsi = myCursor.getString(2);
    		String icon = myCursor.getString(3);
    		String ps = myCursor.getString(4);
    		String protocol = myCursor.getString(5);
    		String name = myCursor.getString(6);
    		String speed = myCursor.getString(7);
    		String time = myCursor.getString(8);
    		String ig = myCursor.getString(9);
    		String ac = myCursor.getString(10);
    		String door = myCursor.getString(11);
    		String signal = myCursor.getString(12);
    		String address = myCursor.getString(13);
    		String state = myCursor.getString(14);
    		String orientation = myCursor.getString(15);
    		String lat = myCursor.getString(16);
    		String lng = myCursor.getString(17);
    		String temperature = myCursor.getString(18);
    		String fuel = myCursor.getString(19);
    		String mileage = myCursor.getString(20);
    		String mileage_yesterday = myCursor.getString(21);
    		String idle = myCursor.getString(22);
    		String stopped = myCursor.getString(23);
    		String moving = myCursor.getString(24);
    		String packet_time = myCursor.getString(25);

    		// Each setter gets the column that the matching put in insertData wrote, so the stored
    		// fields of a Truck come back one for one.
    		Truck t = new Truck();	
    		t.setImei(imei);
    		t.setImsi(imsi);
    		t.setIcon(icon);
    		t.setPs(ps);
    		t.setProtocol(protocol);
    		t.setName(name);
    		t.setSpeed(speed);
    		t.setTime(time);
    		t.setIg(ig);
    		t.setAc(ac);    		
    		t.setDoor(door);
    		t.setSignal(signal);
    		t.setAddress(address);
    		t.setState(state);
    		t.setOrientation(orientation);
    		t.setLat(lat);
    		t.setLng(lng);
    		t.setTemperature(temperature);
    		t.setFuel(fuel);
    		t.setMileage(mileage);
    		t.setMileage_yesterday(mileage_yesterday);
    		t.setIdle(idle);
    		t.setStopped(stopped);
    		t.setMoving(moving);
    		t.setPacket_time(packet_time);
    		myList.add(t);
    		myCursor.moveToNext();            
    	}
    	// The cursor is closed before the database that produced it.
    	myCursor.close(); 
        db.close();
        return myList;
    }
    
    public void removeData() {
        db = getWritableDatabase();
        // Empties the table but keeps it. Because of AUTOINCREMENT, later ids continue after the
        // highest id ever used instead of restarting at 1.
        db.execSQL("delete from " + MAIN_LIST_TABLE_NAME + ";");
        db.close();
    }
    
    // imei table for one
    public void insertDataForOne(Truck t) {
    	// Same steps as insertData, but against the one-device table. A failure to open likewise
    	// escapes, while insert errors are only printed.
    	db = getWritableDatabase();
    	try {
	    	ContentValues values = new ContentValues();
	    	values.put(COLUMN_IMEI, t.getImei());
	    	values.put(COLUMN_IMSI, t.getImsi());
	    	values.put(COLUMN_ICON, t.getIcon());
	    	values.put(COLUMN_PS, t.getPs());
	    	values.put(COLUMN_PROTOCOL, t.getProtocol());
	    	values.put(COLUMN_DEVICE_NO, t.getName());   	
	    	values.put(COLUMN_SPEED, t.getSpeed());
	    	values.put(COLUMN_UPDATE_TIME, t.getTime());
	    	values.put(COLUMN_IG, t.getIg());   	
	    	values.put(COLUMN_AC, t.getAc());
	    	values.put(COLUMN_DOOR, t.getDoor());
	    	values.put(COLUMN_SIGNAL, t.getSignal());
	    	values.put(COLUMN_ADDRESS, t.getAddress());   	
	    	values.put(COLUMN_STATE, t.getState());
	    	values.put(COLUMN_ORIENTATION, t.getOrientation());
	    	values.put(COLUMN_LAT, t.getLat());
	    	values.put(COLUMN_LNG, t.getLng());
	    	values.put(COLUMN_TEMPERATE, t.getTemperature());
	    	values.put(COLUMN_FUEL, t.getFuel());
	    	values.put(COLUMN_MILEAGE, t.getMileage());
	    	values.put(COLUMN_MILEAGE_YESTERDAY, t.getMileage_yesterday());
	    	values.put(COLUMN_IDLE, t.getIdle());
	    	values.put(COLUMN_STOPPED, t.getStopped());
	    	values.put(COLUMN_MOVING, t.getMoving());
	    	values.put(COLUMN_PACKET_TIME, t.getPacket_time());
	    	// Never replaces existing rows. If this table should hold only the latest state,
	    	// removeDataForOne has to run before this.
	    	db.insert(ONE_DEVICE_TABLE_NAME, null, values);
	    	values.clear();	    	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	db.close();
    }
    
    /**
     * Same as getDatabaseData but for the one-device table, with the same column positions, so
     * both loops must change along with the create statements.
     */
    public ArrayList<Truck> getDatabaseDataForOne() {
    	ArrayList<Truck> myList = new ArrayList<Truck>();
    	
    	db = getWritableDatabase(); 
    	Cursor myCursor = db.rawQuery("select * from " + ONE_DEVICE_TABLE_NAME + ";", null);     
    	 	
    	myCursor.moveToFirst();
    	while (!myCursor.isAfterLast()) {         	
    		String id = Integer.toString(myCursor.getInt(0));
    		String imei = myCursor.getString(1);
    		String imsi = myCursor.getString(2);
    		String icon = myCursor.getString(3);
    		String ps = myCursor.getString(4);
    		String protocol = myCursor.getString(5);
    		String name = myCursor.getString(6);
    		String speed = myCursor.getString(7);
    		String time = myCursor.getString(8);
    		String ig = myCursor.getString(9);
    		String ac = myCursor.getString(10);
    		String door = myCursor.getString(11);
    		String signal = myCursor.getString(12);
    		String address = myCursor.getString(13);
    		String state = myCursor.getString(14);
    		String orientation = myCursor.getString(15);
    		String lat = myCursor.getString(16);
    		String lng = myCursor.getString(17);
    		String temperature = myCursor.getString(18);
    		String fuel = myCursor.getString(19);
    		String mileage = myCursor.getString(20);
    		String mileage_yesterday = myCursor.getString(21);
    		String idle = myCursor.getString(22);
    		String stopped = myCursor.getString(23);
    		String moving = myCursor.getString(24);
    		String packet_time = myCursor.getString(25);

    		Truck t = new Truck();	
    		t.setImei(imei);
    		t.setImsi(imsi);
    		t.setIcon(icon);
    		t.setPs(ps);
    		t.setProtocol(protocol);
    		t.setName(name);
    		t.setSpeed(speed);
    		t.setTime(time);
    		t.setIg(ig);
    		t.setAc(ac);    		
    		t.setDoor(door);
    		t.setSignal(signal);
    		t.setAddress(address);
    		t.setState(state);
    		t.setOrientation(orientation);
    		t.setLat(lat);
    		t.setLng(lng);
    		t.setTemperature(temperature);
    		t.setFuel(fuel);
    		t.setMileage(mileage);
    		t.setMileage_yesterday(mileage_yesterday);
    		t.setIdle(idle);
    		t.setStopped(stopped);
    		t.setMoving(moving);
    		t.setPacket_time(packet_time);
    		myList.add(t);
    		myCursor.moveToNext();            
    	}
    	myCursor.close(); 
        db.close();
        return myList;
    }
    
    public void removeDataForOne() {
        db = getWritableDatabase();
        // Clears only the one-device table and leaves the list table untouched.
        db.execSQL("delete from " + ONE_DEVICE_TABLE_NAME + ";");
        db.close();
    }
    
}
