/*
 * Declares the location store's operations as the types show. Reads return LocationModel lists or
 * one model; persist takes a TSLocation and returns a boolean, or a JSONObject and returns a
 * String; unlock takes no model, one model or a list.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

public interface LocationDAO {
    List<LocationModel> all();

    /**
     * limit is a boxed Integer, so a caller may pass null.
     */
    List<LocationModel> allWithLocking(Integer limit);

    boolean clear();

    void close();

    int count();

    boolean destroy(LocationModel model);

    void destroyAll(List<LocationModel> models);

    LocationModel first();

    String persist(JSONObject json);

    boolean persist(TSLocation location);

    void prune(int maxDays);

    boolean unlock();

    boolean unlock(LocationModel model);

    boolean unlock(List<LocationModel> models);
}
