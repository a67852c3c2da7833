/*
 * Holds the location store's settings as fixed constants behind a lazily created singleton, so
 * every caller reads the same values through plain getters.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

/**
 * The app's configuration of the location store.
 */
public class TSConfig {
    private static TSConfig instance = null;

    private final boolean encrypt = false;
    private final String encryptionPassword = "";
    private final String locationsOrderDirection = "ASC";
    private final int maxRecordsToPersist = -1;

    /**
     * Synchronized so that two threads calling at the same time cannot each create an instance.
     * The first call creates it, and later calls return that same object.
     */
    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig();
        }
        return instance;
    }

    public boolean getEncrypt() {
        return encrypt;
    }

    public String getEncryptionPassword() {
        return encryptionPassword;
    }

    public String getLocationsOrderDirection() {
        return locationsOrderDirection;
    }

    public int getMaxRecordsToPersist() {
        return maxRecordsToPersist;
    }
}
