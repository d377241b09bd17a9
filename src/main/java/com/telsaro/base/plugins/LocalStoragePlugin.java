/*
 * Gives the page's script a key-value store kept in an SQLite file, in table data with key as the
 * primary key. The constructor opens the database once. If that fails, initialized stays false and
 * database stays null, so each later call throws inside its try, logs, and returns its fallback:
 * no effect, null, or an empty map. getData hands the whole table to the script in one call, while
 * the other bridge methods act on one key or clear the table. destroy closes the database, and
 * calls made after it fail and are logged the same way.
 */
package com.telsaro.base.plugins;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.HashMap;
import java.util.Map;

public class LocalStoragePlugin extends AndroidWebViewPlugin {

    private static final String TAG = LocalStoragePlugin.class.getSimpleName();

    /**
     * Fixed file name and schema version; SQLiteOpenHelper runs onCreate when the file is first
     * made and onUpgrade when the version rises.
     */
    private final String databaseName = "jsb.sqlite";
    private final String tableName = "data";
    private final int databaseVersion = 1;
    private DBOpenHelper databaseOpenHelper = null;
    private SQLiteDatabase database = null;

    private boolean initialized = false;

    public LocalStoragePlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
        try {
            databaseOpenHelper = new DBOpenHelper();
            // Opening here makes SQLiteOpenHelper create the file and run onCreate if it doesn't
            // exist yet.
            database = databaseOpenHelper.getWritableDatabase();
            initialized = true;
        } catch (SQLException e) {
            Log.d(TAG, "initialize error", e);
        }
    }

    public void destroy() {
        if (database != null) {
            database.close();
        }
    }

    @JavascriptInterface
    public String getData() {
        Log.d(TAG, "getData start");
        Map<String, String> outputMap = new HashMap<>();

        try {
            String sql = "select key, value from " + tableName;
            Cursor cursor = database.rawQuery(sql, new String[]{});

            // Builds a map of each key to its value; if an error comes partway through, the
            // entries read so far are still returned.
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndex("key"));
                String value = cursor.getString(cursor.getColumnIndex("value"));
                outputMap.put(key, value);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getData", e);
        }

        Log.d(TAG, "getData finish entries - " + outputMap.size());
        // A JSON object of every stored pair, e.g. {"lang":"en"}, passed through encode before it
        // is returned.
        return encode(Utils.convertMapToJson(outputMap).toString());
    }

    @JavascriptInterface
    public boolean isInitialized() {
        return initialized;
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        try {
            // REPLACE deletes a row with the same primary key before inserting, so this adds a new
            // key or overwrites an existing one.
            String sql = "replace into " + tableName + " (key,value)" + " values (?,?)";
            database.execSQL(sql, new Object[]{key, value});
        } catch (Exception e) {
            Log.e(TAG, "setItem", e);
        }
    }

    @JavascriptInterface
    public String getItem(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        String value = null;
        try {
            String sql = "select value from " + tableName + " where key=?";
            Cursor c = database.rawQuery(sql, new String[]{key});
            while (c.moveToNext()) {
                // key is the primary key, so a second row shouldn't appear; the guard keeps the
                // first value.
                if (value != null) {
                    Log.e(TAG, "The key contains more than one value.");
                    break;
                }
                value = c.getString(c.getColumnIndex("value"));
            }
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "getItem", e);
        }

        return value;
    }

    @JavascriptInterface
    public void removeItem(String key) {
        try {
            String sql = "delete from " + tableName + " where key=?";
            database.execSQL(sql, new Object[]{key});
        } catch (Exception e) {
            Log.e(TAG, "removeItem", e);
        }
    }

    @JavascriptInterface
    public void clear() {
        try {
            String sql = "delete from " + tableName;
            database.execSQL(sql);
        } catch (Exception e) {
            Log.e(TAG, "clear", e);
        }
    }

    private class DBOpenHelper extends SQLiteOpenHelper {

        DBOpenHelper() {
            super(activity, databaseName, null, databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "onCreate");
            // IF NOT EXISTS lets this run on a file where the table already exists.
            String sql = "CREATE TABLE IF NOT EXISTS " + tableName + "(key TEXT PRIMARY KEY,value TEXT);";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        }
    }
}
