/*
 * Checks under Robolectric that SettingsStore.hasRequiredPermissions is false for a fresh
 * application. It then checks that the result turns true once fine location is granted.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void hasRequiredPermissionsOnlyOnceLocationIsGranted() {
        Application application = RuntimeEnvironment.getApplication();
        assertFalse(SettingsStore.hasRequiredPermissions(application));

        // Granting through the Robolectric shadow makes checkSelfPermission report fine location
        // as granted for this application. One granted permission is enough for a true result.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(SettingsStore.hasRequiredPermissions(application));
    }
}
