/*
 * Holds one record's id, uuid, timestamp and data with the LocationDAO it came from. Only uuid has
 * a getter, while id and destroyed are public and can be changed.
 */
package com.dorbefen.locationmanager.data;

/**
 * One stored location record, its data decrypted.
 */
public class LocationModel {
    public Integer id;
    public boolean destroyed = false;

    private final LocationDAO dao;
    private final String uuid;
    private final String timestamp;
    private final String data;

    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestamp, String data) {
        this.dao = dao;
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.data = data;
    }

    public String getUUID() {
        return uuid;
    }
}
