/*
 * Checks that Builder.build rejects a null identifier, a zero radius and extras that are not JSON.
 * It also checks that extras come back null when unset, and parsed when given.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class TSGeofenceTest {

    /**
     * Returns a fresh builder on each call, so one case's change cannot carry into the next.
     */
    private static TSGeofence.Builder home() {
        return new TSGeofence.Builder().setIdentifier("home").setRadius(200).setLatitude(45.5).setLongitude(-73.6);
    }

    @Test
    public void buildRefusesWhatMakesNoGeofenceAndKeepsExtras() throws Exception {
        assertThrows(TSGeofence.Exception.class, () -> home().setIdentifier(null).build());
        assertThrows(TSGeofence.Exception.class, () -> home().setRadius(0).build());
        assertThrows(TSGeofence.Exception.class, () -> home().setExtras("not json").build());

        assertNull(home().build().getExtras());
        assertEquals("garage", home().setExtras("{\"door\":\"garage\"}").build().getExtras().getString("door"));
    }
}
