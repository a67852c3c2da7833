/*
 * Runs the library end to end under Robolectric and prints each result. It initializes
 * SettingsStore, checks permissions, builds two geofences, stores them through GeofenceDAO and
 * reads them back, then persists one location fix and counts the stored locations. Each call goes
 * through show, so a failing step prints its message and the rest still run. The test asserts
 * nothing and fails only if a geofence build throws, since those builds sit outside show.
 */
package com.dorbefen.locationmanager;

import android.app.Application;
import android.location.Location;

import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.SqliteLocationDao;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.settings.SettingsStore;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library: run with mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Wraps each call in a Callable so that any exception is caught and printed as "stopped"
     * instead of ending the test.
     */
    private static void show(String call, Callable<Object> result) {
        try {
            System.out.println(call + " -> " + result.call());
        } catch (Exception e) {
            System.out.println(call + " stopped: " + e.getMessage());
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.initializeContext(app);
        // Under Robolectric no permission is granted by default, so this prints false, as
        // SettingsStoreTest also expects.
        show("SettingsStore.hasRequiredPermissions", () -> SettingsStore.hasRequiredPermissions(app));

        TSGeofence home = new TSGeofence.Builder().setIdentifier("home").setRadius(200)
                .setLatitude(45.5017).setLongitude(-73.5673).setNotifyOnEntry(true).setNotifyOnExit(true).build();
        // office passes its extras as JSON text, which build parses into a JSONObject. home leaves
        // its extras null.
        TSGeofence office = new TSGeofence.Builder().setIdentifier("office").setRadius(150)
                .setLatitude(45.5088).setLongitude(-73.5540).setNotifyOnDwell(true).setLoiteringDelay(30000)
                .setExtras("{\"floor\":3}").build();
        GeofenceDAO geofences = GeofenceDAO.getInstance(app);
        show("GeofenceDAO.create(home, office)", () -> geofences.create(Arrays.asList(home, office)));
        show("GeofenceDAO.getIdentifiers", () -> geofences.getIdentifiers());
        // If find gives null, the call to getExtras throws a NullPointerException, which show
        // catches and prints as stopped.
        show("GeofenceDAO.find(office).getExtras", () -> geofences.find("office").getExtras());

        Location fix = new Location("gps");
        fix.setLatitude(45.5017);
        fix.setLongitude(-73.5673);
        fix.setAccuracy(12);
        // Epoch milliseconds, which TSLocation.getTimestamp formats in UTC.
        fix.setTime(System.currentTimeMillis());
        TSLocation location = new TSLocation(fix);
        show("SqliteLocationDao.persist", () -> new SqliteLocationDao(app).persist(location));
        show("SqliteLocationDao.count", () -> new SqliteLocationDao(app).count());
    }
}
