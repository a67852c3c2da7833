/*
 * Stores location records in an SQLite table and reads them back as LocationModel objects. A
 * TSLocation or a JSONObject is rendered to JSON text, which is AES-256 encrypted when the
 * TSConfig says so, and stored next to a 0 or 1 flag that tells the reader whether to decrypt.
 * Every method that touches rows first gets a writable database from the shared SqliteHelper, and
 * returns an empty or negative result when that fails. allWithLocking and first set a column to 1
 * on the rows they hand out, and the unlock methods reset it to 0. After each successful insert,
 * the table is trimmed to the configured record maximum.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;
import org.json.JSONException;
import org.json.JSONObject;

public class SqliteLocationDao implements LocationDAO {

    private static final String TABLE_NAME = Application.FBpqsl("");

    private static final String COLUMN_DATA      = Application.FBpqsl("");
    private static final String COLUMN_ENCRYPTED = Application.FBpqsl("");
    private static final String COLUMN_UUID          = Application.FBpqsl("");
    private static final String COLUMN_TIMESTAMP     = Application.FBpqsl("");
    private static final String COLUMN_DESTROYED     = Application.FBpqsl("");

    /**
     * Used on every call to fetch the TSConfig singleton and the SqliteHelper, so a change to
     * encryption or ordering settings applies to the next operation without rebuilding the DAO.
     */
    private Context context;

    public SqliteLocationDao(Context context) {
        this.context = context;
        // Opens the database once at construction and discards the handle; the methods reopen it
        // through the helper each time they run.
        openDatabase();
    }

    /**
     * Builds an insert row from a live location: the JSON rendered with the current config becomes
     * the payload. Its IOException and JSONException pass to the caller, where persist(TSLocation)
     * catches them.
     */
    private ContentValues toValues(TSLocation location) throws IOException, JSONException {
        TSConfig config = TSConfig.getInstance(context);
        String json = location.renderJson(config).toString();
        ContentValues values = new ContentValues();
        // With encryption on, the payload is the JNCryptor ciphertext of the JSON bytes keyed by
        // the configured password, and the flag is 1. If encryption throws, the plain bytes are
        // stored with flag 0 instead, so the row is still readable.
        if (config.getEncrypt()) {
            JNCryptor crypter = new AES256JNCryptor();
            byte[] data = json.getBytes();
            try {
                byte[] cipherBytes  = crypter.encryptData(data, config.getEncryptionPassword().toCharArray());
                values.put(Application.FBpqsl(""), cipherBytes);
                values.put(Application.FBpqsl(""), 1);
            } catch (CryptorException e) {
                TSLog.logger.error(Application.FBpqsl("") + e.getMessage(), e);
                values.put(Application.FBpqsl(""), json.getBytes());
                values.put(Application.FBpqsl(""), 0);
            }
        } else {
            values.put(Application.FBpqsl(""), json.getBytes());
            values.put(Application.FBpqsl(""), 0);
        }
        // The UUID and timestamp come from the location itself. The last value starts the row at
        // 0, the same value the unlock methods write.
        values.put(Application.FBpqsl(""), location.getUUID());
        values.put(Application.FBpqsl(""), location.getTimestamp());
        values.put(Application.FBpqsl(""), 0);

        return values;
    }

    /**
     * Same encryption and fallback rules as toValues, but the source is an arbitrary JSON object
     * and one string field is copied out of it. A JSONException there is only logged, so the
     * returned values may lack the fields after the failing read.
     */
    private ContentValues jsonToValues(JSONObject json) {
        TSConfig config = TSConfig.getInstance(context);
        ContentValues values = new ContentValues();
        try {
            if (config.getEncrypt()) {
                JNCryptor crypter = new AES256JNCryptor();
                byte[] data = json.toString().getBytes();
                try {
                    byte[] cipherBytes  = crypter.encryptData(data, config.getEncryptionPassword().toCharArray());
                    values.put(Application.FBpqsl(""), cipherBytes);
                    values.put(Application.FBpqsl(""), 1);
                } catch (CryptorException e) {
                    TSLog.logger.error(Application.FBpqsl("") + e.getMessage(), e);
                    values.put(Application.FBpqsl(""), json.toString().getBytes());
                    values.put(Application.FBpqsl(""), 0);
                }
            } else {
                values.put(Application.FBpqsl(""), json.toString().getBytes());
                values.put(Application.FBpqsl(""), 0);
            }
            values.put(Application.FBpqsl(""), json.getString(Application.FBpqsl("")));
            values.put(Application.FBpqsl(""), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }

        return values;
    }

    /**
     * Returns null instead of throwing when the file cannot be opened. Callers treat null as a
     * no-op: an empty list, false, -1 or null.
     */
    private SQLiteDatabase openDatabase() {
        try {
            SqliteHelper dbHelper = SqliteHelper.getHelper(context);
            return dbHelper.getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            TSLog.logger.error(TSLog.error(Application.FBpqsl("")), e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Chooses the decoding path from the stored flag: 1 means decrypt the blob with the current
     * password, anything else means read it as plain bytes. Rows written while encryption was on
     * stay readable only while the same password is configured.
     */
    private LocationModel cursorToModel(Cursor cursor) {
        String data = null;
        int encrypted = cursor.getInt(cursor.getColumnIndex(Application.FBpqsl("")));
        if (encrypted == 1) {
            byte[] cipherBytes = cursor.getBlob(cursor.getColumnIndex(Application.FBpqsl("")));
            JNCryptor crypter = new AES256JNCryptor();
            try {
                byte[] text = crypter.decryptData(cipherBytes, TSConfig.getInstance(context).getEncryptionPassword().toCharArray());
                data = new String(text);
            } catch (CryptorException e) {
                TSLog.logger.error(e.getMessage(), e);
            }
            // A row that fails to decrypt yields null, and callers skip it rather than fail the
            // whole read.
            if (data == null) return null;
        } else {
            data = new String(cursor.getBlob(cursor.getColumnIndex(Application.FBpqsl(""))));
        }

        return new LocationModel(this,
                cursor.getInt(cursor.getColumnIndex(Application.FBpqsl(""))),
                cursor.getString(cursor.getColumnIndex(Application.FBpqsl(""))),
                cursor.getString(cursor.getColumnIndex(Application.FBpqsl(""))),
                data
        );
    }

    /**
     * Deletes rows by a where clause built around max, inside a transaction. persist calls this
     * after each insert to cap the table size.
     */
    public void trimTo(int max) {
        SQLiteDatabase db = openDatabase();
        if (db == null) return;
        db.beginTransaction();
        TSLog.logger.debug(TSLog.info(Application.FBpqsl("") + max));
        String query = Application.FBpqsl("") + max + Application.FBpqsl("");
        db.delete(Application.FBpqsl(""), query, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public boolean deleteByUuid(String uuid) {
        SQLiteDatabase db = openDatabase();
        if (db == null) return false;
        db.beginTransaction();
        int affectedRows = db.delete(Application.FBpqsl(""), Application.FBpqsl(""), new String[]{uuid});
        // Only a count of exactly one counts as success, so both zero and several matching rows
        // return false and log an error.
        if (affectedRows == 1) {
            TSLog.logger.debug(TSLog.ok(Application.FBpqsl("") + uuid));
        } else {
            TSLog.logger.error(TSLog.error(Application.FBpqsl("") + uuid));
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return (affectedRows == 1);
    }

    @Override
    public List<LocationModel> all() {
        List<LocationModel> models = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        if (db == null) return models;
        Cursor cursor = null;
        try {
            // Sort order is the configured direction appended to the order-by text, so all and the
            // locking reads return rows in the same order.
            cursor = db.query(false, Application.FBpqsl(""), null, null, null, null, null, Application.FBpqsl("") + TSConfig.getInstance(context).getLocationsOrderDirection(), null);
            LocationModel model;
            while(cursor.moveToNext()) {
                model = cursorToModel(cursor);
                if (model != null) models.add(model);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return models;
    }

    @Override
    public List<LocationModel> allWithLocking(Integer limit) {
        List<LocationModel> models = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        if (db == null) return models;
        String mLimit = limit > 0 ? limit.toString() : null;
        Cursor cursor = null;
        try {
            cursor = db.query(false, Application.FBpqsl(""), null, Application.FBpqsl(""), null, null, null, Application.FBpqsl("") + TSConfig.getInstance(context).getLocationsOrderDirection(), mLimit);
            LocationModel model;
            List<Integer> ids = new ArrayList<>();
            while(cursor.moveToNext()) {
                model = cursorToModel(cursor);
                // The id is read from column index 0 because every column is selected in table
                // order, so the table's first column must be the integer row id. Ids are collected
                // even for rows that fail to decrypt, so those rows are marked too.
                ids.add(cursor.getInt(0));
                if (model != null) models.add(model);
            }
            // All fetched ids are marked with 1 in one update whose clause is built from the
            // joined id list, rather than in one update per row.
            ContentValues values = new ContentValues();
            values.put(Application.FBpqsl(""), 1);
            int affectedRows = db.update(Application.FBpqsl(""), values, Application.FBpqsl("") + TextUtils.join(Application.FBpqsl(""), ids) + Application.FBpqsl(""), null);
            TSLog.logger.debug(TSLog.ok(Application.FBpqsl("") + affectedRows + Application.FBpqsl("")));
        } finally {
            if (cursor != null) cursor.close();
        }

        return models;
    }

    @Override
    public boolean clear() {
        SQLiteDatabase db = openDatabase();
        if (db == null) return false;

        db.beginTransaction();
        db.delete(Application.FBpqsl(""), null, null);
        db.setTransactionSuccessful();
        db.endTransaction();

        return true;
    }

    @Override
    public void close() {
        TSLog.logger.info(TSLog.ok(Application.FBpqsl("")));
    }

    @Override
    public int count() {
        SQLiteDatabase db = openDatabase();
        if (db == null) return -1;

        String query = Application.FBpqsl("");

        Cursor cursor = null;
        try {
            cursor      = db.rawQuery(query, null);
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public boolean destroy(LocationModel model) {
        SQLiteDatabase db = openDatabase();
        if (db == null) return false;

        db.beginTransaction();
        int affectedRows = db.delete(Application.FBpqsl(""), Application.FBpqsl(""), new String[] {model.id.toString()});
        if (affectedRows == 1) {
            TSLog.logger.debug(TSLog.ok(Application.FBpqsl("") + model.getUUID()));
        } else {
            TSLog.logger.error(TSLog.error(Application.FBpqsl("") + model.getUUID()));
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        return affectedRows == 1;
    }

    @Override
    public void destroyAll(List<LocationModel> models) {
        SQLiteDatabase db = openDatabase();
        if (db == null) return;

        List<Integer> ids = new ArrayList<>();
        for (LocationModel model : models) {
            ids.add(model.id);
        }

        db.beginTransaction();
        int affectedRows = db.delete(Application.FBpqsl(""), Application.FBpqsl("") + TextUtils.join(Application.FBpqsl(""), ids) + Application.FBpqsl(""), null);
        // Models are flagged destroyed only when the deleted count equals the list size. For
        // example, three models with one id already gone delete 2 rows, so the error is logged and
        // none of the three is flagged.
        if (affectedRows == models.size()) {
            TSLog.logger.debug(TSLog.ok(Application.FBpqsl("") + affectedRows + Application.FBpqsl("")));
            for (LocationModel model : models) {
                model.destroyed = true;
            }
        } else {
            TSLog.logger.error(TSLog.error(Application.FBpqsl("") + affectedRows + Application.FBpqsl("")));
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public LocationModel first() {
        SQLiteDatabase db = openDatabase();
        if (db == null) return null;

        Cursor cursor = null;
        try {
            // Fetches at most one row with the same ordering as all, so first returns the head of
            // that ordering.
            cursor = db.query(false, Application.FBpqsl(""), null, Application.FBpqsl(""), null, null, null, Application.FBpqsl("") + TSConfig.getInstance(context).getLocationsOrderDirection(), Application.FBpqsl(""));

            if (cursor.moveToFirst()) {
                LocationModel model = cursorToModel(cursor);
                // The row is marked with 1 by its id before the decrypt result is checked, so an
                // undecryptable row is marked before the recursive call below issues a new query.
                int id = cursor.getInt(cursor.getColumnIndex(Application.FBpqsl("")));

                ContentValues values = new ContentValues();
                values.put( Application.FBpqsl(""), 1);
                int affectedRows = db.update(Application.FBpqsl(""), values, Application.FBpqsl("") + id, null);
                TSLog.logger.debug(TSLog.ok(Application.FBpqsl("") + affectedRows + Application.FBpqsl("")));
                if (model != null) {
                    return model;
                }
                // The record could not be decrypted: try again.
                return this.first();
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return null;
    }

    @Override
    public String persist(JSONObject json) {
        SQLiteDatabase db = openDatabase();
        if (db == null) return null;
        // The returned UUID always matches the stored record: a fresh random one is written into
        // the JSON when the key is absent, otherwise the JSON's own value is used. Either JSON
        // failure aborts with null before any insert.
        String uuid = String.valueOf(UUID.randomUUID());
        if (!json.has(Application.FBpqsl(""))) {
            try {
                json.put(Application.FBpqsl(""), uuid);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.FBpqsl("")), e);
                return null;
            }
        } else {
            try {
                uuid = json.getString(Application.FBpqsl(""));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.FBpqsl("")), e);
                return null;
            }
        }
        ContentValues values = jsonToValues(json);
        db.beginTransaction();
        long insertId = db.insert(Application.FBpqsl(""), null, values);
        db.setTransactionSuccessful();
        db.endTransaction();

        // SQLiteDatabase.insert returns -1 on failure. A negative configured maximum disables
        // trimming; 0 or more, for example 500, calls trimTo(500) after every successful insert.
        if (insertId > -1) {
            TSLog.logger.info(TSLog.ok(Application.FBpqsl("") + uuid));
            int maxDays = TSConfig.getInstance(context).getMaxRecordsToPersist();
            if (maxDays >= 0) {
                this.trimTo(maxDays);
            }
            return uuid;
        }
        TSLog.logger.error(TSLog.error(Application.FBpqsl("") + insertId));

        return null;
    }

    @Override
    public boolean persist(TSLocation location) {
        SQLiteDatabase db = openDatabase();
        if (db == null) return false;

        try {
            // Conversion happens before the transaction starts, so a JSON or IO failure in
            // toValues reaches the catch below without touching the database.
            ContentValues values = toValues(location);
            db.beginTransaction();
            long insertId = db.insert(Application.FBpqsl(""), null, values);
            // The success line is logged before insertId is checked, so it appears even when the
            // insert returned -1.
            TSLog.logger.info(TSLog.ok(Application.FBpqsl("") + location.getUUID()));
            db.setTransactionSuccessful();
            db.endTransaction();

            if (insertId > -1) {
                int maxDays = TSConfig.getInstance(context).getMaxRecordsToPersist();
                if (maxDays >= 0) {
                    this.trimTo(maxDays);
                }
                return true;
            }
            TSLog.logger.error(TSLog.error(Application.FBpqsl("") + insertId));
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.FBpqsl("") + e.getMessage()), e);
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void prune(int maxDays) {
        SQLiteDatabase db = openDatabase();
        if (db == null) return;
        db.beginTransaction();
        TSLog.logger.debug(TSLog.info(Application.FBpqsl("") + maxDays + Application.FBpqsl("")));
        String query = Application.FBpqsl("") + maxDays + Application.FBpqsl("");
        db.delete(Application.FBpqsl(""), query, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public boolean unlock() {
        SQLiteDatabase db = openDatabase();
        if (db == null) return false;

        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put(Application.FBpqsl(""), 0);
        int affectedRows = db.update(Application.FBpqsl(""), values, null, null);
        db.setTransactionSuccessful();
        db.endTransaction();

        return affectedRows > 0;
    }

    @Override
    public boolean unlock(LocationModel model) {
        SQLiteDatabase db = openDatabase();
        if (db == null) return false;

        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put(Application.FBpqsl(""), 0);
        int affectedRows = db.update(Application.FBpqsl(""), values, Application.FBpqsl(""), new String[]{ model.id.toString() });
        db.setTransactionSuccessful();
        db.endTransaction();
        TSLog.logger.debug(TSLog.ok(Application.FBpqsl("") + model.getUUID()));

        return affectedRows == 1;
    }

    @Override
    public boolean unlock(List<LocationModel> models) {
        SQLiteDatabase db = openDatabase();
        if (db == null) return false;

        List<Integer> ids = new ArrayList<Integer>();
        for (LocationModel model : models) {
            ids.add(model.id);
        }
        ContentValues values = new ContentValues();
        values.put(Application.FBpqsl(""), 0);
        db.beginTransaction();
        int affectedRows = db.update(Application.FBpqsl(""), values, Application.FBpqsl("") + TextUtils.join(Application.FBpqsl(""), ids) + Application.FBpqsl(""), null);
        boolean success = affectedRows == models.size();
        if (success) {
            TSLog.logger.debug(TSLog.ok(Application.FBpqsl("") + affectedRows + Application.FBpqsl("")));
        } else {
            TSLog.logger.error(TSLog.error(Application.FBpqsl("") + affectedRows + Application.FBpqsl("")));
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        return success;
    }
}
