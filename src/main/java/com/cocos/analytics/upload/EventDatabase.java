/*
 * Rows hold a tag and raw bytes in one table; readRecords hands them out oldest first, and
 * removeRecords deletes the uploaded ones by id. Every method but isOpen uses the static handle
 * directly, so open must have succeeded first.
 */
package com.cocos.analytics.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.util.LogUtil;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The events waiting for upload, in SQLite on CAAgent's context.
final class EventDatabase {
    private static final String TABLE = "records";
    private static SQLiteDatabase database;

    /**
     * Errors are logged rather than thrown; CREATE TABLE IF NOT EXISTS builds the table on the
     * first open and leaves it untouched on later ones.
     */
    static synchronized void open() {
        try {
            database = CAAgent.sharedInstance().getContext().openOrCreateDatabase("cocos_analytics.db", Context.MODE_PRIVATE, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, data BLOB)");
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    static boolean isOpen() {
        return database != null && database.isOpen();
    }

    static long getRecordCount() {
        return DatabaseUtils.queryNumEntries(database, TABLE);
    }

    static void addRecord(String tag, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("tag", tag);
        values.put("data", data);
        database.insert(TABLE, null, values);
        LogUtil.debug("stored " + tag + " record");
    }

    // Appends {tag, data} of each stored record to records, oldest first; returns the last id read, 0 for none.
    static long readRecords(JSONArray records) throws JSONException {
        long lastId = 0;
        // Ordering by id gives insertion order, because AUTOINCREMENT ids only grow and are never
        // reused.
        Cursor cursor = database.query(TABLE, new String[]{"id", "tag", "data"}, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                lastId = cursor.getLong(0);
                JSONObject record = new JSONObject();
                record.put("tag", cursor.getString(1));
                // Each blob must hold UTF-8 JSON object text; one that does not throws
                // JSONException and ends the read, and the finally still closes the cursor.
                record.put("data", new JSONObject(new String(cursor.getBlob(2), StandardCharsets.UTF_8)));
                records.put(record);
            }
        } finally {
            cursor.close();
        }
        return lastId;
    }

    /**
     * Deleting by id <= lastId removes only rows that readRecords saw: if ids 1 to 3 were read and
     * row 4 arrived during the upload, row 4 stays. A lastId of 0 deletes nothing.
     */
    static void removeRecords(long lastId) {
        database.delete(TABLE, "id <= ?", new String[]{String.valueOf(lastId)});
    }
}
