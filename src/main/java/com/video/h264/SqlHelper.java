/*
 * Stores device records in one SQLite table, one row per record, keyed in practice by the
 * recordname column. The constructor opens the database file and creates the table. After that,
 * callers add or change rows through the full twelve-column or short seven-column insert/update
 * pairs, and read them back by scanning every row. The scans compare column 0 against a name, list
 * all names, hand an open cursor to the caller, or feed each row to a callback. close, or finalize
 * as a fallback, releases the connection.
 */
package com.video.h264;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class SqlHelper {

    /**
     * Column-name constants must match the text in the create-table statement, including the
     * spellings passwrold and ipadress; CURRENT_RECORD, LISTRECORD and DEFAULT_CHANNEL name no
     * column of this table.
     */
    public final static String CURRENT_RECORD = "current_record";
    public final static String LISTRECORD = "slect_record";
    public final static String RECORD_NAME = "recordname";
    public final static String USERNAME = "username";
    public final static String PASSWORD = "passwrold";
    public final static String IPADDRESS = "ipadress";
    public final static String PORT = "port";
    public final static String DEFAULT_RECORD = "default_record";
    public final static String TOTAL_COUNT = "total_count";
    public final static String DEFAULT_CHANNEL = "default_channel";
    public final static String ALARM_OPEN = "alarm_open";
    public final static String ALARM_COUNT = "alarm_count";
    public final static String DEVICEID = "deviceid";
    public final static String VERIFICATION = "verification";
    public final static String VERSION = "version";

    private String table = "smart";
    private SQLiteDatabase db;

    public SqlHelper() {
        // Opens the file at a fixed absolute path, creating it if absent; each SqlHelper instance
        // opens its own connection.
        db = SQLiteDatabase.openOrCreateDatabase("/data/data/smart.com/smart5_4.db", null);
        // The if-not-exists clause lets this run on every construction without error, but a table
        // that already exists keeps its old column set.
        String sql = "create table if not exists " + table
                + "(recordname text not null,username text not null,"
                + "passwrold text not null,ipadress text not null,"
                + "port integer,default_record integer,total_count integer,"
                + "alarm_open integer,alarm_count integer,deviceid text not null,verification integer,"
                + "version integer)";
        db.execSQL(sql);
    }

    /**
     * Closes the connection at collection time if the caller never did; close checks isOpen, so an
     * earlier explicit close causes no second close.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Builds a row holding all twelve columns; used by insert and update.
     */
    private ContentValues MakeContentValues(String recordname, String username, String passwrold, String ipadress,
                                            int port, int default_record, int total_count, int alarm_open, int alarm_count,
                                            String deviceId, int verification, int version) {
        ContentValues values = new ContentValues();
        values.put(RECORD_NAME, recordname);
        values.put(USERNAME, username);
        values.put(PASSWORD, passwrold);
        values.put(IPADDRESS, ipadress);
        values.put(PORT, port);
        values.put(DEFAULT_RECORD, default_record);
        values.put(TOTAL_COUNT, total_count);
        values.put(ALARM_OPEN, alarm_open);
        values.put(ALARM_COUNT, alarm_count);
        values.put(DEVICEID, deviceId);
        values.put(VERIFICATION, verification);
        values.put(VERSION, version);
        return values;
    }

    public void insert(String recordname, String username, String passwrold, String ipadress, int port, int default_record,
                       int total_count, int alarm_open, int alarm_count, String deviceId, int veri, int version) {
        ContentValues values = MakeContentValues(recordname, username, passwrold, ipadress, port, default_record, total_count,
                alarm_open, alarm_count, deviceId, veri, version);
        db.insert(table, null, values);
    }

    /**
     * whereArgs fill the ? placeholders of whereClause in order, and every column, deviceid
     * included, is overwritten in each matched row.
     */
    public void update(String whereClause, String recordname, String username, String passwrold, String ipadress, int port, int default_record,
                       int total_count, int alarm_open, int alarm_count, String deviceId, int veri, int version, String... whereArgs) {
        ContentValues values = MakeContentValues(recordname, username, passwrold, ipadress, port, default_record, total_count, alarm_open, alarm_count, deviceId, veri, version);
        db.update(table, values, whereClause, whereArgs);
    }

    /**
     * Writes only the first seven columns, so alarm_open, alarm_count, deviceid, verification and
     * version keep their stored values; whereArgs is null, so whereClause must carry literal
     * values and no ? placeholders.
     */
    public void update2(String whereClause, String recordname, String username, String passwrold, String ipadress, int port, int default_record, int total_count) {
        ContentValues values = MakeContentValues(recordname, username, passwrold, ipadress, port, default_record, total_count);
        db.update(table, values, whereClause, null);
    }

    private ContentValues MakeContentValues(String recordname, String username, String passwrold, String ipadress,
                                            int port, int default_record, int total_count) {
        ContentValues values = new ContentValues();
        values.put(RECORD_NAME, recordname);
        values.put(USERNAME, username);
        values.put(PASSWORD, passwrold);
        values.put(IPADDRESS, ipadress);
        values.put(PORT, port);
        values.put(DEFAULT_RECORD, default_record);
        values.put(TOTAL_COUNT, total_count);

        return values;
    }

    /**
     * Supplies only seven columns; the other five are left out of the insert.
     */
    public void insert2(String recordname, String username, String passwrold, String ipadress, int port, int default_record, int total_count) {
        ContentValues values = MakeContentValues(recordname, username, passwrold, ipadress, port, default_record, total_count);
        db.insert(table, null, values);
    }

    /**
     * Per SQLiteDatabase.delete, a null condition removes every row.
     */
    public void delete(String condition, String... whereArgs) {
        db.delete(table, condition, whereArgs);
    }

    /**
     * Reads every row with no ordering and compares column 0, recordname, the first column in the
     * schema, by exact case-sensitive equality; it closes the cursor before returning on the first
     * match.
     */
    public boolean query(String name) {
        Cursor cursor = db.query(table, null, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                if (cursor.getString(0).equals(name)) {
                    Log.e("", "find it");
                    cursor.close();
                    return true;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return false;
    }

    /**
     * Returns the zero-based position of the first matching row in the unordered scan; a match on
     * the third row returns 2. A missing name also returns 0, the same result as a match on the
     * first row.
     */
    public int queryIndex(String name) {
        int i = 0;
        Cursor cursor = db.query(table, null, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                if (cursor.getString(0).equals(name)) {
                    cursor.close();
                    return i;
                }
                i++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return 0;
    }

    /**
     * The returned cursor is still open, and the caller must close it.
     */
    public Cursor getCurosr(String selection, String... selectionArgs) {
        return db.query(table, null, selection, selectionArgs, null, null, null, null);
    }

    /**
     * Returns null, not an empty array, when the table has no rows; otherwise it returns every
     * recordname in scan order, duplicates included.
     */
    public String[] getList() {
        Cursor cursor = db.query(table, null, null, null, null, null, null, null);
        int count = 0;
        String[] entries = null;
        if (cursor.moveToFirst()) {
            ArrayList<String> array = new ArrayList<String>();
            do {
                array.add(cursor.getString(0));
                count++;
            } while (cursor.moveToNext());
            // moveToFirst succeeded, so count is at least 1 and this test always passes.
            if (count != 0) {
                entries = new String[count];
                for (int i = 0; i < count; i++) {
                    entries[i] = array.get(i);
                }
            }
        }
        cursor.close();
        return entries;
    }

    public void close() {
        if (db.isOpen()) {
            db.close();
        }
    }

    /**
     * Passes the same cursor to icb once per row, moved forward between calls; the callback must
     * read only the current row and must neither move nor close the cursor. The finally block
     * closes it even when the callback throws.
     */
    public void iterate(IterateCallBack icb) {
        if (icb == null) {
            return;
        }
        Cursor cursor = db.query(table, null, null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    icb.onIterate(cursor);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
    }

    public interface IterateCallBack {
        public void onIterate(Cursor cursor);
    }
}
