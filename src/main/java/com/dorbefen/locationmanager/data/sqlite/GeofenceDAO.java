/*
 * Stores geofence records in a SQLite table and reads them back as TSGeofence objects, through one
 * shared instance bound to the application context. Writes go through buildValues, which saves
 * latitude and longitude together with their sines and cosines. allWithinRadius can then test
 * spherical distance in SQL using only those stored columns. Reads turn each cursor row back into
 * a geofence through parseGeofence. Several methods clear the shared errors list on entry and add
 * messages on failure, and each call gets the database from SqliteHelper rather than keeping a
 * handle.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GeofenceDAO {

    /**
     * Shared instance, created lazily by getInstance through createInstance.
     */
    private static GeofenceDAO instance = null;
    /**
     * Mean Earth radius in kilometres, used to turn a radius into an angle: 6371 m gives 6.371 /
     * 6371 = 0.001 radians.
     */
    private static long earthRadiusKm = 6371;

    private Context context;
    /**
     * Shared by every call on the singleton; getErrors returns this same list, so a caller's
     * reference changes when later calls clear or append to it.
     */
    private List<String> errors = new ArrayList<String>();

    /**
     * Converts degrees to radians, e.g. 90 gives PI / 2, about 1.5708.
     */
    private static double toRadians(double deg) {
        return (deg * Math.PI) / 180.0;
    }

    /**
     * Maps one geofence to column values; boolean flags go in through ContentValues and are read
     * back by parseGeofence as an int compared with 1.
     */
    private ContentValues buildValues(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        JSONObject extras = geofence.getExtras();

        values.put(Application.decode(""), geofence.getIdentifier());
        values.put(Application.decode(""), geofence.getRadius());

        values.put(Application.decode(""), geofence.getLatitude());
        // Precomputed sine and cosine let the distance query use only products and sums; latitude
        // 30 stores sine 0.5 and cosine about 0.866.
        values.put(Application.decode(""),  Math.sin(toRadians(geofence.getLatitude())));
        values.put(Application.decode(""),  Math.cos(toRadians(geofence.getLatitude())));

        values.put(Application.decode(""), geofence.getLongitude());
        values.put(Application.decode(""),  Math.sin(toRadians(geofence.getLongitude())));
        values.put(Application.decode(""),  Math.cos(toRadians(geofence.getLongitude())));

        values.put(Application.decode(""), geofence.getNotifyOnEntry());
        values.put(Application.decode(""), geofence.getNotifyOnExit());
        values.put(Application.decode(""), geofence.getNotifyOnDwell());
        values.put(Application.decode(""), geofence.getLoiteringDelay());
        // Extras are saved as JSON text, or as SQL NULL when the geofence has none.
        values.put(Application.decode(""), (extras != null) ? extras.toString() : null);

        return values;
    }

    /**
     * Singleton
     */
    private static synchronized GeofenceDAO createInstance(Context context) {
        // Synchronized, so threads racing on first use still build one instance; the application
        // context is kept so the singleton holds no shorter-lived context.
        if (instance == null) {
            instance = new GeofenceDAO(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        this.context = context;
    }

    /**
     * Columns are looked up by name, so the query must select all of them, which the null
     * projections used here do; a flag is true only when stored as exactly 1. build may throw
     * TSGeofence.Exception, which each caller handles per row.
     */
    private TSGeofence parseGeofence(Cursor cursor) throws TSGeofence.Exception {
        boolean notifyOnEntry = (cursor.getInt(cursor.getColumnIndex(Application.decode(""))) == 1);
        boolean notifyOnExit = (cursor.getInt(cursor.getColumnIndex(Application.decode(""))) == 1);
        boolean notifyOnDwell = (cursor.getInt(cursor.getColumnIndex(Application.decode(""))) == 1);

        return new TSGeofence.Builder()
                .setIdentifier(cursor.getString(cursor.getColumnIndex(Application.decode(""))))
                .setRadius(cursor.getFloat(cursor.getColumnIndex(Application.decode(""))))
                .setLatitude(cursor.getDouble(cursor.getColumnIndex(Application.decode(""))))
                .setLongitude(cursor.getDouble(cursor.getColumnIndex(Application.decode(""))))
                .setNotifyOnEntry(notifyOnEntry)
                .setNotifyOnExit(notifyOnExit)
                .setNotifyOnDwell(notifyOnDwell)
                .setLoiteringDelay(cursor.getInt(cursor.getColumnIndex(Application.decode(""))))
                .setExtras(cursor.getString(cursor.getColumnIndex(Application.decode(""))))
                .build();
    }

    private void clearErrors() {
        errors.clear();
    }

    /**
     * Asks the helper on every call; getWritableDatabase may create or upgrade the database the
     * first time.
     */
    private SQLiteDatabase getDatabase() {
        SqliteHelper helper = SqliteHelper.getHelper(this.context);
        return helper.getWritableDatabase();
    }

    /**
     * Unlocked fast path; when no instance exists yet, the synchronized createInstance checks
     * again before building one.
     */
    public static GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context);
        }
        return instance;
    }

    /**
     * Returns every row that parses; rows whose build fails are logged and skipped, so the list
     * can be shorter than count().
     */
    public List<TSGeofence> all() {
        this.clearErrors();
        List<TSGeofence> results = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        Cursor c = null;
        try {
            // No selection, grouping, order or limit, so every row and column is read.
            c = db.query(false, Application.decode(""), null, null, null, null, null, null, null);
            while (c.moveToNext()) {
                try {
                    results.add(parseGeofence(c));
                } catch (TSGeofence.Exception e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                    e.printStackTrace();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return results;
    }

    /**
     * Radius is in metres and at most limit rows are returned; unlike all(), this leaves the
     * errors list untouched.
     */
    public List<TSGeofence> allWithinRadius(double radius, double lat, double lng, int limit) {
        List<TSGeofence> results = new ArrayList<>();

        SQLiteDatabase db = getDatabase();

        // Despite the names, latRad and lngRad hold sines, matching the sin columns written by
        // buildValues.
        double latRad = Math.sin(toRadians(lat));
        double latCos = Math.cos(toRadians(lat));
        double lngRad = Math.sin(toRadians(lng));
        double lngCos = Math.cos(toRadians(lng));
        // radius is in meters; converted to km before dividing by the earth's radius
        double radiusRad = Math.cos(radius / 1000.0 / earthRadiusKm);

        // Spherical distance query against the stored sin/cos columns
        String query  = Application.decode("")
                + latRad
                + Application.decode("")
                + latCos
                + Application.decode("")
                + lngCos
                + Application.decode("")
                + lngRad
                + Application.decode("")
                + Application.decode("")
                + Application.decode("")
                + radiusRad
                + Application.decode("")
                + limit;
        // The cosine of the angular radius shrinks as distance grows: 1000 m is 1 / 6371, about
        // 0.000157 rad, whose cosine is about 0.9999999877, so nearer points give larger cosines.
        Cursor c = null;
        try {
            // The coordinates, threshold and limit are already written into the SQL text by Java
            // string conversion, so no bind arguments are passed.
            c = db.rawQuery(query, null);
            while (c.moveToNext()) {
                try {
                    results.add(parseGeofence(c));
                } catch (TSGeofence.Exception e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                    e.printStackTrace();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return results;
    }

    /**
     * Count records
     */
    public int count() {
        // Reads the first column of the first result row as the count.
        SQLiteDatabase db = getDatabase();
        String sql = Application.decode("");
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Destroy and re-create multiple {@link TSGeofence} records inside a sql transaction.
     * @param geofences List of {@link TSGeofence}'s
     * @return Number of records created
     */
    public int create(List<TSGeofence> geofences) {
        // The whole batch runs in one transaction; an SQLiteException for one geofence is recorded
        // and the loop moves on to the next.
        this.clearErrors();

        int numCreated = 0;
        SQLiteDatabase db = getDatabase();

        db.beginTransaction();

        for (TSGeofence geofence : geofences) {
            try {
                ContentValues values = buildValues(geofence);
                String identifier = geofence.getIdentifier();

                // Cannot insert duplicate record.  Destroy (by identifier!) prior to create.
                if (exists(identifier)) {
                    // destroy clears the shared errors list, so errors gathered earlier in this
                    // batch are copied first and put back at the front, keeping their order.
                    List<String> batchErrors = new ArrayList<>(errors);
                    destroy(identifier);
                    errors.addAll(0, batchErrors);
                }
                // insertOrThrow returns the new row id or throws SQLiteException, which is caught
                // below; only ids above 0 are counted.
                long result = db.insertOrThrow(Application.decode(""), null, values);
                if (result > 0){
                    TSLog.logger.info(TSLog.ok(identifier));
                    numCreated++;
                }
            } catch (SQLiteException e) {
                errors.add(e.getMessage());
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        }

        // The transaction is marked successful even when some inserts failed, so the rows that
        // were inserted are committed.
        db.setTransactionSuccessful();
        db.endTransaction();

        return numCreated;
    }

    /**
     * Destroy and re-create the {@link TSGeofence } with *identifier* specified in new Geofence values.
     * @param geofence
     * @return true: record was stored.  false: failure storing the record.
     */
    public boolean create(TSGeofence geofence) {
        // Runs with no transaction, so the delete of an existing record and the new insert are
        // committed separately.
        this.clearErrors();

        long result = 0;

        SQLiteDatabase db = getDatabase();
        try {
            ContentValues values = buildValues(geofence);
            // The identifier is read back from the built values rather than taken from the
            // geofence directly.
            String identifier = values.get(Application.decode("")).toString();

            // Cannot insert duplicate record.  Perform a destroy first.
            if (exists(identifier)) {
                destroy(identifier);
            }
            result = db.insertOrThrow(Application.decode(""), null, values);
            TSLog.logger.info(TSLog.ok(Application.decode("") + identifier));
        } catch (SQLiteException e) {
            errors.add(e.getMessage());
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        // result stays 0 when the insert throws, so the method returns false.
        return result > 0;
    }

    /**
     * Destroy record identified by identifier
     */
    public boolean destroy(String identifier) {
        // Success means exactly one row was deleted; zero rows logs a warning and more than one
        // logs an error, and both add a message to errors.
        this.clearErrors();

        SQLiteDatabase db = getDatabase();
        // The identifier is passed as a bound argument, not built into the SQL text.
        int numDestroyed = db.delete(Application.decode(""), Application.decode(""), new String[] { identifier });

        if (numDestroyed == 1) {
            TSLog.logger.info(TSLog.ok(identifier));
        } else if (numDestroyed == 0) {
            errors.add(Application.decode("") + identifier + Application.decode(""));
            TSLog.logger.warn(TSLog.warn(Application.decode("") + identifier));
        } else {
            errors.add(Application.decode("") + identifier + Application.decode(""));
            TSLog.logger.error(TSLog.error(Application.decode("") + identifier));
        }
        return numDestroyed == 1;
    }

    /**
     * Destroy all records
     * @return true: successfully destroyed all records.  false: failure.
     */
    public boolean destroyAll() {
        // A null where clause deletes every row, and delete returns how many were removed.
        this.clearErrors();

        SQLiteDatabase db = getDatabase();
        int numRows = db.delete(Application.decode(""), null, null);

        // An empty table gives 0 rows, which still counts as success here.
        if (numRows >= 0) {
            TSLog.logger.info(Application.decode(""));
        } else {
            errors.add(Application.decode(""));
            TSLog.logger.error(TSLog.error(Application.decode("")));
        }
        return numRows >= 0;
    }

    /**
     * Check if the geofence identifier exists in the db
     */
    public boolean exists(String identifier) {
        // The last query argument is the row limit; the result is true when at least one row
        // matches.
        SQLiteDatabase db = getDatabase();
        Cursor c = db.query(Application.decode(""), new String[] { Application.decode("") }, Application.decode(""), new String[] { identifier }, null, null, null, Application.decode(""));
        boolean result = (c.getCount() > 0);
        c.close();
        return result;
    }

    /**
     * Check if the geofence identifiers exists in the db
     * @param identifiers List of Geofence identifiers
     */
    public boolean exists(List<String> identifiers) {
        // The whole list is bound as one argument in its toString form, such as "[a, b]"; the
        // result is true when the row count equals the list size, so an empty list needs zero
        // rows.
        SQLiteDatabase db = getDatabase();
        Cursor c = db.query(Application.decode(""), new String[] { Application.decode("") }, Application.decode(""), new String[] { identifiers.toString() }, null, null, null, Application.decode(""));
        boolean result = (c.getCount() == identifiers.size());
        c.close();
        return result;
    }

    /**
     * Find a single Geofence
     */
    public TSGeofence find(String identifier) {
        // Returns the first matching row, or null when there is none or when it fails to parse.
        SQLiteDatabase db = getDatabase();
        Cursor c = null;
        try {
            c = db.query(Application.decode(""), null, Application.decode(""), new String[]{identifier}, null, null, null, Application.decode(""));
            if (c.moveToFirst()) {
                try {
                    return parseGeofence(c);
                } catch (TSGeofence.Exception e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                    e.printStackTrace();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Unlike all(), one row that fails to parse makes the whole call return null; the finally
     * block still closes the cursor.
     */
    public List<TSGeofence> find(List<String> identifiers) {
        SQLiteDatabase db = getDatabase();
        Cursor c = null;
        List<TSGeofence> geofences = new ArrayList<>();
        try {
            c = db.query(Application.decode(""), null, Application.decode(""), new String[] { identifiers.toString() }, null, null, null, Application.decode(""));
            while (c.moveToNext()) {
                try {
                    geofences.add(parseGeofence(c));
                } catch (TSGeofence.Exception e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                    e.printStackTrace();
                    return null;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return geofences;
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<String> getErrors() {
        return this.errors;
    }

    /**
     * Reads one named column from each row returned by the query.
     */
    public List<String> getIdentifiers() {
        this.clearErrors();
        List<String> results = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        String sql = Application.decode("");
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                results.add(c.getString(c.getColumnIndex(Application.decode(""))));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return results;
    }
}
