/*
 * Describes a circular geofence: a center, a radius, which transitions to report, and optional
 * JSON extras. Instances come only from Builder.build, which checks the identifier and radius and
 * parses the extras text before calling the private constructor. So every TSGeofence has a
 * non-empty identifier, a positive radius, and extras that are either null or a parsed JSONObject.
 * Failures are thrown as the nested TSGeofence.Exception.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

public class TSGeofence {
    private final String identifier;
    private final float radius;
    private final double latitude;
    private final double longitude;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    /**
     * Parsed from the builder's text at build time, and null when none was set.
     */
    private final JSONObject extras;

    /**
     * Takes extras separately because the builder holds them as text, and build parses them first.
     */
    private TSGeofence(Builder builder, JSONObject extras) {
        this.identifier = builder.identifier;
        this.radius = builder.radius;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.notifyOnEntry = builder.notifyOnEntry;
        this.notifyOnExit = builder.notifyOnExit;
        this.notifyOnDwell = builder.notifyOnDwell;
        this.loiteringDelay = builder.loiteringDelay;
        this.extras = extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    public float getRadius() {
        return radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean getNotifyOnEntry() {
        return notifyOnEntry;
    }

    public boolean getNotifyOnExit() {
        return notifyOnExit;
    }

    public boolean getNotifyOnDwell() {
        return notifyOnDwell;
    }

    public int getLoiteringDelay() {
        return loiteringDelay;
    }

    /**
     * Returns the stored JSONObject itself, so changes a caller makes to it show in this geofence.
     */
    public JSONObject getExtras() {
        return extras;
    }

    /**
     * Checked exception for invalid builder input. Inside this file, the simple name Exception
     * means this class, not java.lang.Exception.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    /**
     * Fields that are never set keep Java defaults: radius 0, coordinates 0.0, notify flags false,
     * loitering delay 0 and extras null. A builder whose radius was never set therefore fails
     * build.
     */
    public static class Builder {
        private String identifier;
        private float radius;
        private double latitude;
        private double longitude;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private String extras;

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        /** The extras as stored JSON text, or null for none. */
        public Builder setExtras(String extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Checks run in order: identifier null or empty, then radius not above 0, then extras
         * parsing. For example, identifier "home" with radius 0 fails with "Geofence home: radius
         * must be above 0, got 0.0".
         */
        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            if (radius <= 0) {
                throw new Exception("Geofence " + identifier + ": radius must be above 0, got " + radius);
            }
            // The JSONException is rethrown as this class's Exception, so callers handle one
            // checked type, and its message follows the geofence's identifier.
            try {
                return new TSGeofence(this, (extras == null) ? null : new JSONObject(extras));
            } catch (JSONException e) {
                throw new Exception("Geofence " + identifier + ": extras are not JSON: " + e.getMessage());
            }
        }
    }
}
