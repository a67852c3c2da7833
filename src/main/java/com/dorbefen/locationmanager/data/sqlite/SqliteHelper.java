/*
 * Opens one shared SQLite database through Android's SQLiteOpenHelper. getHelper lazily creates a
 * single instance bound to the application context, and onCreate runs two creation statements when
 * the database file is first made.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.tslocationmanager.Application;

/**
 * The one database of both stores: locations and geofences.
 */
public class SqliteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "locationmanager.db";
    /**
     * SQLiteOpenHelper compares this number with the one stored in the file, and calls onUpgrade
     * when this one is higher.
     */
    private static final int DATABASE_VERSION = 1;

    private static SqliteHelper instance = null;

    public static synchronized SqliteHelper getHelper(Context context) {
        if (instance == null) {
            // Uses the application context so that the long-lived singleton does not hold an
            // Activity.
            instance = new SqliteHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private, so getHelper is the only way to get a helper.
     */
    private SqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The locations table, then the geofences table: their names and columns are hidden strings
        db.execSQL(Application.decode(""));
        db.execSQL(Application.decode(""));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
