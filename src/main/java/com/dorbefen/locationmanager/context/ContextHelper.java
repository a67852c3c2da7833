/*
 * Keeps the application context in a static field, and answers whether the app holds any location
 * permission.
 */
package com.dorbefen.locationmanager.context;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class ContextHelper {
    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * Returns true when either fine or coarse location is granted, so coarse alone is enough. The
     * check uses the context passed in, not the stored one.
     */
    public static boolean hasRequiredPermissions(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
