/*
 * Caches truck records in a local SQLite file, using two tables with the same layout: one holds a
 * list of trucks and the other a single device's records. Each public method opens the writable
 * database, does one insert, full read or full delete, and closes it again, so no connection stays
 * open between calls. insertData, getDatabaseData and removeData work on the list table, and the
 * ForOne methods do the same on the other table. Inserts only append rows, so replacing a table's
 * contents means calling the matching remove method first. Truck fields are written by column name
 * and read back by column position.
 */
package io.syletia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.syletia.model.Truck;

import java.util.ArrayList;

public class MySQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "data.db";
    private static final String MAIN_LIST_TABLE_NAME = "truck_list_info";
    private static final String ONE_DEVICE_TABLE_NAME = "one_truck_info";
    /**
     * When this value is higher than the version stored in data.db, SQLiteOpenHelper calls
     * onUpgrade, which drops and recreates both tables and so discards every cached row.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Column names shared by both tables. The read methods fetch columns by index, so the order in
     * the create statements fixes the positions: id is 0, imei 1, and so on through packet_time at
     * 25. Adding or reordering a column means changing those indices too.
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
     * Apart from id, all 25 columns have text affinity. Whatever the Truck getters supply is
     * stored as text and read back with getString.
     */
    private static final String CREATE_MAIN_LIST_TABLE = "create table "
            + MAIN_LIST_TABLE_NAME
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_IMEI + " text, " + COLUMN_IMSI + " text, " + COLUMN_ICON + " text, " + COLUMN_PS + " text, " + COLUMN_PROTOCOL + " text, "
            + COLUMN_DEVICE_NO + " text, " + COLUMN_SPEED + " text, " + COLUMN_UPDATE_TIME + " text, "
            + COLUMN_IG + " text, " + COLUMN_AC + " text, " + COLUMN_DOOR + " text, " + COLUMN_SIGNAL + " text, "
            + COLUMN_ADDRESS + " text, " + COLUMN_STATE + " text, " + COLUMN_ORIENTATION + " text, " + COLUMN_LAT + " text, "
            + COLUMN_LNG + " text, " + COLUMN_TEMPERATE + " text, " + COLUMN_FUEL + " text, " + COLUMN_MILEAGE + " text, " + COLUMN_MILEAGE_YESTERDAY + " text, "
            + COLUMN_IDLE + " text, " + COLUMN_STOPPED + " text, " + COLUMN_MOVING + " text, " + COLUMN_PACKET_TIME + " text);";

    /**
     * Reassigned at the start of every public method and closed at its end, so it never carries an
     * open connection from one call to the next.
     */
    private SQLiteDatabase db;

    /**
     * Same columns in the same order as the list table, so the positional reads in
     * getDatabaseDataForOne match those in getDatabaseData.
     */
    private static final String CREATE_ONE_DEVICE_TABLE = "create table "
            + ONE_DEVICE_TABLE_NAME
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_IMEI + " text, " + COLUMN_IMSI + " text, " + COLUMN_ICON + " text, " + COLUMN_PS + " text, " + COLUMN_PROTOCOL + " text, "
            + COLUMN_DEVICE_NO + " text, " + COLUMN_SPEED + " text, " + COLUMN_UPDATE_TIME + " text, "
            + COLUMN_IG + " text, " + COLUMN_AC + " text, " + COLUMN_DOOR + " text, " + COLUMN_SIGNAL + " text, "
            + COLUMN_ADDRESS + " text, " + COLUMN_STATE + " text, " + COLUMN_ORIENTATION + " text, " + COLUMN_LAT + " text, "
            + COLUMN_LNG + " text, " + COLUMN_TEMPERATE + " text, " + COLUMN_FUEL + " text, " + COLUMN_MILEAGE + " text, " + COLUMN_MILEAGE_YESTERDAY + " text, "
            + COLUMN_IDLE + " text, " + COLUMN_STOPPED + " text, " + COLUMN_MOVING + " text, " + COLUMN_PACKET_TIME + " text);";


    /**
     * The version passed here is compared with the one stored in data.db when the database is
     * first opened. That check decides whether onCreate or onUpgrade runs. The null factory means
     * default cursors.
     */
    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when data.db does not yet exist, so editing the create strings affects
        // existing installs only after a version bump.
        db.execSQL(CREATE_MAIN_LIST_TABLE);
        db.execSQL(CREATE_ONE_DEVICE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are ignored, so an upgrade from any older version wipes both
        // tables. "if exists" keeps the drop from failing when a table is missing.
        db.execSQL("drop table if exists " + MAIN_LIST_TABLE_NAME);
        db.execSQL("drop table if exists " + ONE_DEVICE_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Appends one Truck as a new row of the list table and closes the database afterwards.
     */
    public void insertData(Truck tr) {
        db = this.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_IMEI, tr.getImei());
            cv.put(COLUMN_IMSI, tr.getImsi());
            cv.put(COLUMN_ICON, tr.getIcon());
            cv.put(COLUMN_PS, tr.getPs());
            cv.put(COLUMN_PROTOCOL, tr.getProtocol());
            // The Truck's name goes into device_no, and the read methods put it back through
            // setName.
            cv.put(COLUMN_DEVICE_NO, tr.getName());
            cv.put(COLUMN_SPEED, tr.getSpeed());
            cv.put(COLUMN_UPDATE_TIME, tr.getTime());
            cv.put(COLUMN_IG, tr.getIg());
            cv.put(COLUMN_AC, tr.getAc());
            cv.put(COLUMN_DOOR, tr.getDoor());
            cv.put(COLUMN_SIGNAL, tr.getSignal());
            cv.put(COLUMN_ADDRESS, tr.getAddress());
            cv.put(COLUMN_STATE, tr.getState());
            cv.put(COLUMN_ORIENTATION, tr.getOrientation());
            cv.put(COLUMN_LAT, tr.getLat());
            cv.put(COLUMN_LNG, tr.getLng());
            cv.put(COLUMN_TEMPERATE, tr.getTemperature());
            cv.put(COLUMN_FUEL, tr.getFuel());
            cv.put(COLUMN_MILEAGE, tr.getMileage());
            cv.put(COLUMN_MILEAGE_YESTERDAY, tr.getMileage_yesterday());
            cv.put(COLUMN_IDLE, tr.getIdle());
            cv.put(COLUMN_STOPPED, tr.getStopped());
            cv.put(COLUMN_MOVING, tr.getMoving());
            cv.put(COLUMN_PACKET_TIME, tr.getPacket_time());
            // Each call adds a row with a fresh id and does not check for an existing imei.
            // Inserting the same truck twice gives two rows.
            db.insert(MAIN_LIST_TABLE_NAME, null, cv);
            cv.clear();
        } catch (Exception e) {
            // Any exception while building or inserting the row is printed and not rethrown. The
            // database is still closed on the next line.
            e.printStackTrace();
        }
        db.close();
    }

    /**
     * Builds one Truck per row of the list table, in the order the query returns them. On an empty
     * table it returns an empty list, not null.
     */
    public ArrayList<Truck> getDatabaseData() {
        ArrayList<Truck> trList = new ArrayList<>();
        db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from " + MAIN_LIST_TABLE_NAME + ";", null);
        // With zero rows, moveToFirst leaves the cursor past the end, so isAfterLast is true at
        // once and the loop body never runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Index 0 is the autoincrement id; indices 1 to 25 follow the column order of
            // CREATE_MAIN_LIST_TABLE.
            String id = Integer.toString(cursor.getInt(0));
            // getString returns null for a NULL column, so a field that was null at insert time
            // comes back null on the Truck.
            String _imei = cursor.getString(1);
            String _imsi = cursor.getString(2);
            String _icon = cursor.getString(3);
            String _ps = cursor.getString(4);
            String _protocol = cursor.getString(5);
            String _device_no = cursor.getString(6);
            String _speed = cursor.getString(7);
            String _update_time = cursor.getString(8);
            String _ig = cursor.getString(9);
            String _ac = cursor.getString(10);
            String _door = cursor.getString(11);
            String _signal = cursor.getString(12);
            String _address = cursor.getString(13);
            String _state = cursor.getString(14);
            String _orientation = cursor.getString(15);
            String _lat = cursor.getString(16);
            String _lng = cursor.getString(17);
            String _temperate = cursor.getString(18);
            String _fuel = cursor.getString(19);
            String _mileage = cursor.getString(20);
            String _mileage_yesterday = cursor.getString(21);
            String _idle = cursor.getString(22);
            String _stopped = cursor.getString(23);
            String _moving = cursor.getString(24);
            String _packet_time = cursor.getString(25);


            Truck tr = new Truck();
            tr.setImei(_imei);
            tr.setImsi(_imsi);
            tr.setIcon(_icon);
            tr.setPs(_ps);
            tr.setProtocol(_protocol);
            // device_no is mapped back to name, and update_time is mapped back through setTime.
            tr.setName(_device_no);
            tr.setSpeed(_speed);
            tr.setTime(_update_time);
            tr.setIg(_ig);
            tr.setAc(_ac);
            tr.setDoor(_door);
            tr.setSignal(_signal);
            tr.setAddress(_address);
            tr.setState(_state);
            tr.setOrientation(_orientation);
            tr.setLat(_lat);
            tr.setLng(_lng);
            tr.setTemperature(_temperate);
            tr.setFuel(_fuel);
            tr.setMileage(_mileage);
            tr.setMileage_yesterday(_mileage_yesterday);
            tr.setIdle(_idle);
            tr.setStopped(_stopped);
            tr.setMoving(_moving);
            tr.setPacket_time(_packet_time);

            trList.add(tr);

            cursor.moveToNext();
        }
        // The cursor is closed before the database it reads from.
        cursor.close();
        db.close();
        return trList;
    }

    /**
     * Deletes every row but keeps the table. Because id is AUTOINCREMENT, SQLite keeps counting
     * from the highest id used, so new rows do not reuse old ids.
     */
    public void removeData() {
        db = this.getWritableDatabase();
        db.execSQL("delete from " + MAIN_LIST_TABLE_NAME + ";");
        db.close();
    }


    /**
     * Same column mapping as insertData, but the row goes into the single-device table. Exceptions
     * are printed and swallowed, and the database is closed after the insert.
     */
    public void insertDataForOne(Truck tr) {
        db = this.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_IMEI, tr.getImei());
            cv.put(COLUMN_IMSI, tr.getImsi());
            cv.put(COLUMN_ICON, tr.getIcon());
            cv.put(COLUMN_PS, tr.getPs());
            cv.put(COLUMN_PROTOCOL, tr.getProtocol());
            cv.put(COLUMN_DEVICE_NO, tr.getName());
            cv.put(COLUMN_SPEED, tr.getSpeed());
            cv.put(COLUMN_UPDATE_TIME, tr.getTime());
            cv.put(COLUMN_IG, tr.getIg());
            cv.put(COLUMN_AC, tr.getAc());
            cv.put(COLUMN_DOOR, tr.getDoor());
            cv.put(COLUMN_SIGNAL, tr.getSignal());
            cv.put(COLUMN_ADDRESS, tr.getAddress());
            cv.put(COLUMN_STATE, tr.getState());
            cv.put(COLUMN_ORIENTATION, tr.getOrientation());
            cv.put(COLUMN_LAT, tr.getLat());
            cv.put(COLUMN_LNG, tr.getLng());
            cv.put(COLUMN_TEMPERATE, tr.getTemperature());
            cv.put(COLUMN_FUEL, tr.getFuel());
            cv.put(COLUMN_MILEAGE, tr.getMileage());
            cv.put(COLUMN_MILEAGE_YESTERDAY, tr.getMileage_yesterday());
            cv.put(COLUMN_IDLE, tr.getIdle());
            cv.put(COLUMN_STOPPED, tr.getStopped());
            cv.put(COLUMN_MOVING, tr.getMoving());
            cv.put(COLUMN_PACKET_TIME, tr.getPacket_time());
            db.insert(ONE_DEVICE_TABLE_NAME, null, cv);
            cv.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
    }

    /**
     * Reads the single-device table with the same positional mapping as getDatabaseData. An empty
     * table gives an empty list.
     */
    public ArrayList<Truck> getDatabaseDataForOne() {
        ArrayList<Truck> trList = new ArrayList<>();
        db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from " + ONE_DEVICE_TABLE_NAME + ";", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String id = Integer.toString(cursor.getInt(0));
            String _imei = cursor.getString(1);
            String _imsi = cursor.getString(2);
            String _icon = cursor.getString(3);
            String _ps = cursor.getString(4);
            String _protocol = cursor.getString(5);
            String _device_no = cursor.getString(6);
            String _speed = cursor.getString(7);
            String _update_time = cursor.getString(8);
            String _ig = cursor.getString(9);
            String _ac = cursor.getString(10);
            String _door = cursor.getString(11);
            String _signal = cursor.getString(12);
            String _address = cursor.getString(13);
            String _state = cursor.getString(14);
            String _orientation = cursor.getString(15);
            String _lat = cursor.getString(16);
            String _lng = cursor.getString(17);
            String _temperate = cursor.getString(18);
            String _fuel = cursor.getString(19);
            String _mileage = cursor.getString(20);
            String _mileage_yesterday = cursor.getString(21);
            String _idle = cursor.getString(22);
            String _stopped = cursor.getString(23);
            String _moving = cursor.getString(24);
            String _packet_time = cursor.getString(25);


            Truck tr = new Truck();
            tr.setImei(_imei);
            tr.setImsi(_imsi);
            tr.setIcon(_icon);
            tr.setPs(_ps);
            tr.setProtocol(_protocol);
            tr.setName(_device_no);
            tr.setSpeed(_speed);
            tr.setTime(_update_time);
            tr.setIg(_ig);
            tr.setAc(_ac);
            tr.setDoor(_door);
            tr.setSignal(_signal);
            tr.setAddress(_address);
            tr.setState(_state);
            tr.setOrientation(_orientation);
            tr.setLat(_lat);
            tr.setLng(_lng);
            tr.setTemperature(_temperate);
            tr.setFuel(_fuel);
            tr.setMileage(_mileage);
            tr.setMileage_yesterday(_mileage_yesterday);
            tr.setIdle(_idle);
            tr.setStopped(_stopped);
            tr.setMoving(_moving);
            tr.setPacket_time(_packet_time);

            trList.add(tr);

            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return trList;
    }

    /**
     * Clears only the single-device table; the list table is left as it is.
     */
    public void removeDataForOne() {
        db = this.getWritableDatabase();
        db.execSQL("delete from " + ONE_DEVICE_TABLE_NAME + ";");
        db.close();
    }
}
