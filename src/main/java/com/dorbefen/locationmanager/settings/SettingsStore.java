/*
 * Keeps the library's settings as static fields of one class, copied into SharedPreferences and
 * described by the SettingEntry records in entries. loadFromJson walks the entries and handles
 * each key present in a JSON object. readJsonValue coerces the value to the entry's type, applies
 * defaults and raises it to the minimum. transformValue may pass it through a static setter found
 * by reflection. writeField stores the result in the static field whose name equals the key, and
 * writeSetting queues the raw value in a preferences editor. saveAll writes defaults the same way,
 * and readSetting and toJson read stored values back for logging. A separate check hashes the
 * package name, compares it with a manifest meta-data value and posts a SettingsFailureEvent on
 * mismatch.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.context.ContextHelper;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {
    public static final boolean FORCE_STOP_DEFAULT = false;
    public static final int DEFAULT_COUNT = 1;
    public static final int UNSET_VALUE = -1;
    public static final boolean ENABLED_DEFAULT = true;
    public static final boolean DISABLED_DEFAULT = false;
    public static final int NO_LIMIT = -1;
    public static final boolean OFF_DEFAULT = false;
    public static final boolean ON_DEFAULT = true;
    public static final boolean INACTIVE_DEFAULT = false;
    public static final boolean HIDDEN_DEFAULT = false;
    public static final int NOT_FOUND = -1;
    public static final boolean UNSET_FLAG = false;
    public static Integer syncInterval;
    public static String sessionId;
    public static String userAgent;
    public static Boolean autoStart;
    public static Integer retryCount;
    public static Boolean standalone;
    public static Integer maxRetries;
    public static JSONObject defaultConfig;
    public static JSONObject overrideConfig;
    public static JSONObject remoteConfig;
    public static String licenseKey;
    public static String apiUrl;
    public static String authToken;
    public static String logMode;
    public static Integer stopTimeout;
    public static Long lastSyncTime;
    public static Boolean batteryOptimized;
    public static Boolean geofenceEnabled;
    public static Boolean notificationsEnabled;
    public static Integer motionLimit;
    public static Boolean debugNotifications;
    public static Boolean locationReady;
    public static Boolean pendingAck;
    public static Boolean headlessEnabled;
    public static Boolean providerAvailable;
    public static Boolean backgroundMode;
    public static final int RETRY_LIMIT = 5;
    public static final int BATCH_SIZE = 3;
    public static Boolean batchEnabled;
    public static Boolean powerSaveMode;
    public static String accountId;
    public static Boolean autoUpload;
    public static Float distanceFilter;
    public static Float baseDistance;
    public static Integer timeoutSeconds;
    public static Float accuracy;
    public static Long intervalMillis;
    public static Long fastestIntervalMillis;
    public static Integer maxAge;
    public static Long stopTimeoutMillis;
    public static Boolean useDistanceFilter;
    public static Float multiplier;
    public static Boolean motionDetect;
    public static Long heartbeatMillis;
    public static Integer desiredAccuracy;
    public static ArrayList<Integer> activityTypes;
    public static Boolean moving;
    public static Integer locationPriority;
    public static Long lastLocationTime;
    public static Boolean running;
    public static Boolean autoReschedule;
    public static Integer fileLogLevel;
    public static Integer taskId;
    public static Boolean foregroundServiceRequired;
    public static Integer maxLocations;
    public static String deviceId;
    public static String deviceModel;
    public static String deviceManufacturer;
    public static String osVersion;
    public static String osVersionFallback;
    public static String appVersion;
    public static JSONArray geofences;
    public static String providerName;
    public static Boolean forceStop;
    public static String hostUrl;
    public static Integer syncRetries;
    /**
     * Backing store for every persisted setting. Each reader and writer calls prefs directly, so
     * it must hold a SharedPreferences before any of them runs.
     */
    private static SharedPreferences prefs;
    public static final int ZERO_COUNT = 0;
    public static final long SECOND_MS = 1000L;
    public static final long TEN_SECONDS_MS = 10000L;
    public static final long ONE_SECOND_MS = 1000L;
    public static final boolean ACTIVE_DEFAULT = true;
    public static final boolean PAUSED_DEFAULT = false;
    public static final long NO_DELAY = 0L;
    public static final int BUFFER_SIZE = 25;
    public static final long SHORT_DELAY = 5L;
    public static final float MAX_PERCENT = 100.0F;
    public static final long LONG_DELAY = 10000L;
    public static final int WARN_THRESHOLD = 75;
    public static final boolean DEBUG_DEFAULT = false;
    public static final int MIN_COUNT = 0;

    public static final String LABEL_TEXT = Application.decode("");
    public static final String TITLE_TEXT = Application.decode("");
    public static final String CAPTION_TEXT = Application.decode("");
    public static final String EMPTY_TEXT = "";
    public static final String MARKER_TEXT = Application.decode("");
    public static final String NOTE_TEXT = Application.decode("");
    public static final String BLANK_TEXT = "";
    public static final String EMPTY_TAG = "";
    public static final String PHRASE_TEXT = Application.decode("");
    public static final String NOT_SET_TEXT = "";
    public static final String HINT_TEXT = Application.decode("");
    private static final String INTERNAL_TEXT = Application.decode("");
    public static final String DISPLAY_TEXT = Application.decode("");
    public static final String EMPTY_LABEL = "";
    public static final String EMPTY_VALUE = "";
    public static final Float FULL_PERCENT = 100.0F;
    /**
     * Descriptors driving load, save and dump. Each entry's key must equal the name of a static
     * field here, because writeField finds the field by that exact name.
     */
    public static ArrayList<SettingEntry> entries = new ArrayList<>();
    /**
     * Keys present in the JSON passed to the most recent loadFromJson. It is cleared at the start
     * of each load.
     */
    public static ArrayList<String> loadedKeys = new ArrayList<>();
    /**
     * When true, isAutoStartAllowed returns false whatever autoStart holds.
     */
    private static boolean settingsLocked = false;
    private static boolean resetRequested = false;
    /**
     * Together with resetRequested and hasMetaData, this decides whether reloadSettings skips
     * saveAll. All three must be true to skip it.
     */
    private static boolean hasStoredState = false;
    private static boolean pendingReconfigure = false;
    private static boolean hasMetaData = false;
    /**
     * Set from isDebuggable on each signature check. reportFailure swaps its title and message
     * when it is true.
     */
    private static boolean testMode = false;
    /**
     * Becomes true once loadFromJson finishes and is never reset in this class; isLoaded reports
     * it.
     */
    private static boolean loaded = false;
    public static final Float MIN_DISTANCE = 10.0F;
    public static final Integer DEFAULT_TIMEOUT = 60;
    public static final Float DEFAULT_MULTIPLIER = 1.0F;
    public static final Integer DEFAULT_SAMPLE = 25;
    public static final Boolean DEFAULT_FLAG = false;
    public static final Integer ZERO_VALUE = 0;
    public static final Integer TIMEOUT_MS = 60000;
    public static final Integer DEFAULT_ZERO = 0;
    public static final String NULL_TEXT = null;
    public static Boolean verboseMode = false;
    /**
     * Pushed to TSLog after every load through getLogLevel. maxLogHistory is pushed the same way
     * through getMaxLogHistory.
     */
    public static Integer logLevel = 5;
    public static Integer maxLogHistory = 3;

    /**
     * Unboxes forceStop, so it throws NullPointerException if the field has not been written yet.
     * The other primitive-returning getters below behave the same way.
     */
    private static boolean isForceStopEnabled() {
        return forceStop;
    }

    private static int getFileLogLevel() {
        return fileLogLevel;
    }

    private static long getHeartbeatMillis() {
        return heartbeatMillis;
    }

    private static JSONArray getGeofences() {
        return geofences;
    }

    private static boolean verifySignature(Context context) {
        return verifyAppSignature(context);
    }

    /**
     * Applies every non-excluded entry whose key appears in json. Absent keys leave both the field
     * and the stored preference unchanged.
     */
    private static void loadFromJson(JSONObject json) {
        loadedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = ZERO_COUNT; i < entries.size(); i++) {
            SettingEntry entry = entries.get(i);
            if (!entry.excluded && json.has(entry.key)) {
                try {
                    // The key is recorded before reading, so a key whose read throws JSONException
                    // still counts as loaded for isKeyLoaded.
                    loadedKeys.add(entry.key);
                    Object value = readJsonValue(json, entry);
                    Object transformed = transformValue(value, entry);
                    // The field receives the transformed value while preferences keep the raw JSON
                    // value. If an entry's setterName were translateDesiredAccuracy, JSON 100
                    // would be stored as 100 but the field would hold 104.
                    writeField(transformed, entry);
                    writeSetting(value, entry, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Logging is reconfigured from the fields just written. This happens before apply(), which
        // updates the in-memory preferences at once and writes to disk in the background.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxLogHistory());
        editor.apply();
        loaded = true;
    }

    private static Integer getMaxAge() {
        return maxAge;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    /**
     * Returns true only when the digest of the package name plus two fixed strings matches the
     * manifest value, ignoring case. Every other path calls reportFailure and returns false.
     */
    private static boolean verifyAppSignature(Context context) {
        // Set first so that reportFailure, called later in this method, sees the current
        // debuggable state.
        testMode = isDebuggable(context);
        String packageName = context.getPackageName();
        String storedSignature = readMetaDataKey(context);
        String title;
        // With no manifest value, the failure is reported with a different title and message than
        // a hash mismatch gets.
        if (storedSignature == null) {
            title = Application.decode("");
            packageName = Application.decode("");
        } else {
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance(Application.decode(""));
            } catch (Exception e) {
                // no digest available: treated as a failed check
            }
            // If no digest could be created, the flow skips hashing and falls through to the
            // failure report.
            if (digest != null) {
                // Marked before hashing, so resetRequested becomes true whenever a digest was
                // obtained, even if the comparison then fails.
                markResetRequested();
                try {
                    String source = packageName + Application.decode("") + Application.decode("");
                    byte[] hash = digest.digest(source.getBytes(Application.decode("")));
                    // The width hash.length * 2 is spliced into the format pattern, so a 32-byte
                    // digest puts 64 there. BigInteger(1, hash) treats the bytes as a non-negative
                    // number.
                    String formatted = String.format(Application.decode("") + hash.length * 2 + Application.decode(""), new BigInteger(1, hash));
                    if (formatted.equalsIgnoreCase(storedSignature)) {
                        return true;
                    }
                } catch (Exception e) {
                    // Encoding or formatting errors are only logged; control then reaches the
                    // failure report below.
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            title = Application.decode("");
        }
        reportFailure(title, packageName);
        return false;
    }

    /**
     * Writes a boxed message to the Android log and posts a SettingsFailureEvent on the default
     * EventBus for any subscriber.
     */
    private static void reportFailure(String title, String message) {
        if (testMode) {
            title = Application.decode("");
            message = Application.decode("");
        }
        String content = TSLog.header(title) + TSLog.boxRow(message);
        Log.i(Application.decode(""), content);
        EventBus.getDefault().post(new SettingsFailureEvent(title, message));
    }

    /**
     * An empty osVersionFallback falls back to osVersion. A null one throws on isEmpty.
     */
    private static String getOsVersionFallback() {
        return osVersionFallback.isEmpty() ? osVersion : osVersionFallback;
    }

    /**
     * Case-insensitive match of accountId against one fixed string. It throws if accountId is
     * null.
     */
    private static boolean isDefaultAccount() {
        return accountId.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean hasPendingAck() {
        return pendingAck;
    }

    /**
     * Returns the value to store in the field. A null value is first replaced by the entry
     * default, and an entry without a setterName passes through unchanged.
     */
    private static Object transformValue(Object value, SettingEntry entry) {
        Object resolved = value == null ? entry.defaultValue : value;
        if (entry.setterName == null) {
            return resolved;
        }
        try {
            Method setterMethod = null;
            // The setter is looked up with the boxed parameter type exactly, so a method declared
            // with a primitive parameter, such as float, is not found and ends in
            // NoSuchMethodException. Types 3, 5 and 6 get no lookup.
            switch (entry.type) {
                case 0: // string
                    setterMethod = SettingsStore.class.getDeclaredMethod(entry.setterName, String.class);
                    break;
                case 1: // integer
                    setterMethod = SettingsStore.class.getDeclaredMethod(entry.setterName, Integer.class);
                    break;
                case 2: // float
                    setterMethod = SettingsStore.class.getDeclaredMethod(entry.setterName, Float.class);
                    break;
                case 4: // long
                    setterMethod = SettingsStore.class.getDeclaredMethod(entry.setterName, Long.class);
                    break;
                default:
                    break;
            }
            if (setterMethod != null) {
                Object result = setterMethod.invoke(null, resolved);
                // A void setter is called only for its side effect, and the resolved value is
                // stored. Otherwise the setter's return value replaces it.
                return setterMethod.getReturnType() == void.class ? resolved : result;
            } else {
                // Reached for boolean and JSON entries that name a setter. The entry default is
                // returned and the incoming value is dropped.
                return entry.defaultValue;
            }
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        // After any reflection failure, null is returned, and writeField then stores null in the
        // field.
        return null;
    }

    /**
     * Reads one string from the application's manifest meta-data. hasMetaData is set only when
     * that string is non-null, and an unknown package yields null.
     */
    private static String readMetaDataKey(Context context) {
        String packageName = context.getPackageName();
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            String signatureKey = appInfo.metaData.getString(Application.decode(""));
            if (signatureKey != null) {
                hasMetaData = true;
            }
            return signatureKey;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * With pendingReconfigure set, only the signature check runs. Otherwise debuggable builds
     * return without writing, and other builds rewrite defaults unless all three state flags are
     * true.
     */
    private static void reloadSettings(Context context) {
        if (pendingReconfigure) {
            verifyAppSignature(context);
        } else {
            if (isDebuggable(context)) {
                return;
            }
            boolean skip = resetRequested && hasStoredState && hasMetaData;
            if (!skip) {
                saveAll();
            }
        }
    }

    public static void initializeContext(Context context) {
        ContextHelper.initialize(context);
    }

    private static Boolean isKeyLoaded(String key) {
        return loadedKeys.contains(key);
    }

    private static long getIntervalMillis() {
        return intervalMillis;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static void setSessionId(String value) {
        sessionId = value;
    }

    public static boolean hasRequiredPermissions(Context context) {
        return ContextHelper.hasRequiredPermissions(context);
    }

    private static void setBaseDistance(float value) {
        baseDistance = value;
    }

    /**
     * Field and preference are updated together so that the in-memory value and the stored value
     * agree.
     */
    private static void setLastSyncTime(long timestamp) {
        lastSyncTime = timestamp;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decode(""), lastSyncTime);
        editor.apply();
    }

    /**
     * Dumps the stored settings from toJson into the info log, indented two spaces per level. A
     * serialization error only loses the JSON body.
     */
    private static void logSettings() {
        StringBuffer buffer = new StringBuffer(4096);
        buffer.append(TSLog.header(Application.decode("")));
        try {
            JSONObject json = toJson();
            buffer.append(json.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        buffer.append(Application.decode(""));
        TSLog.logger.info(buffer.toString());
    }

    /**
     * Includes only keys that already exist in preferences, so entries never saved are absent from
     * the dump.
     */
    private static JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (int i = ZERO_COUNT; i < entries.size(); i++) {
            SettingEntry entry = entries.get(i);
            if (prefs.contains(entry.key)) {
                Object value = readSetting(entry);
                if (entry.type == 2) {
                    // Converting through the string keeps the short decimal form. 0.1f becomes
                    // 0.1, whereas a direct widening would give 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    json.put(entry.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decode("") + entry.key + Application.decode("")), e);
                }
            }
        }
        return json;
    }

    /**
     * Expects the key to exist, which loadFromJson checks with has() before calling. An explicit
     * JSON null, for which JSONObject.NULL.equals(null) is true, yields the entry default.
     */
    private static Object readJsonValue(JSONObject json, SettingEntry entry) throws JSONException {
        Object value = json.get(entry.key);
        if (value.equals(null)) {
            return entry.defaultValue;
        }
        try {
            // String entries (0) and JSON entries (5, 6) keep the raw object from get(). Types 1
            // to 4 are re-read as int, float, boolean and long.
            switch (entry.type) {
                case 1:
                    value = json.getInt(entry.key);
                    break;
                case 2:
                    value = (float) json.getDouble(entry.key);
                    break;
                case 3:
                    value = json.getBoolean(entry.key);
                    break;
                case 4:
                    value = json.getLong(entry.key);
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("") + value + Application.decode("") + entry.defaultValue + Application.decode("")));
            return entry.defaultValue;
        }

        if (entry.minValue == null) {
            return value;
        }

        // Values below the entry's minimum are raised to it
        Object corrected = null;
        // minValue must have the same boxed class as the entry type, or the casts throw
        // ClassCastException. With a minimum of 10, a value of 3 becomes 10 and 12 stays 12.
        // Booleans are never adjusted.
        switch (entry.type) {
            case 1:
                if ((Integer) value < (Integer) entry.minValue) {
                    corrected = entry.minValue;
                }
                break;
            case 2:
                if ((Float) value < (Float) entry.minValue) {
                    corrected = entry.minValue;
                }
                break;
            case 4:
                if ((Long) value < (Long) entry.minValue) {
                    corrected = entry.minValue;
                }
                break;
            default:
                break;
        }

        if (corrected != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("") + value + Application.decode("") + corrected));
            return corrected;
        }
        return value;
    }

    private static float getAccuracy() {
        return accuracy;
    }

    private static Integer getLocationPriority() {
        return locationPriority;
    }

    private static Integer getMaxLocations() {
        return maxLocations;
    }

    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static long getFastestIntervalMillis() {
        return fastestIntervalMillis;
    }

    /**
     * Updates the field and its preference together. setAutoUpload, setPowerSaveMode and
     * setBatchEnabled follow the same pattern.
     */
    private static void setAccountId(String value) {
        accountId = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decode(""), accountId);
        editor.apply();
    }

    private static String getAccountId() {
        return accountId;
    }

    private static String getLicenseKey() {
        return licenseKey;
    }

    private static Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }

    private static void setAutoUpload(boolean enabled) {
        autoUpload = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), autoUpload);
        editor.apply();
    }

    private static boolean isHeadlessEnabled() {
        return headlessEnabled;
    }

    private static long getStopTimeoutMillis() {
        return stopTimeoutMillis;
    }

    private static Integer getRetryCount() {
        return retryCount;
    }

    private static JSONObject getOverrideConfig() {
        return overrideConfig;
    }

    private static JSONObject getRemoteConfig() {
        return remoteConfig;
    }

    private static boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    /**
     * Removes every match of one pattern, splits the rest, and maps each recognised name
     * case-insensitively to 0, 1, 2, 8 or 7. Unknown names are logged and skipped, so the list can
     * be shorter than the input. Order and duplicates are kept.
     */
    private static ArrayList<Integer> parseActivityTypes(String jsonString) {
        String cleaned = jsonString.replaceAll(Application.decode(""), "");
        List<String> values = Arrays.asList(cleaned.split(Application.decode("")));
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (String value : values) {
            int type;
            if (value.equalsIgnoreCase(Application.decode(""))) {
                type = 0;
            } else if (value.equalsIgnoreCase(Application.decode(""))) {
                type = 1;
            } else if (value.equalsIgnoreCase(Application.decode(""))) {
                type = 2;
            } else if (value.equalsIgnoreCase(Application.decode(""))) {
                type = 8;
            } else if (value.equalsIgnoreCase(Application.decode(""))) {
                type = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.decode("") + value));
                continue;
            }
            result.add(type);
        }
        return result;
    }

    /**
     * Any value other than the two accepted strings is logged and overwritten in the field. Later
     * calls then return the replacement without another warning.
     */
    private static String getLogMode() {
        if (!logMode.equalsIgnoreCase(Application.decode("")) &&
                !logMode.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + logMode));
            logMode = Application.decode("");
        }
        return logMode;
    }

    // Maps a desired accuracy to a location request priority
    private static Integer translateDesiredAccuracy(Integer requested) {
        // Unboxing throws on null. Traced: 10 gives 102, 100 gives 104, 1000 or 3000 give 105, and
        // -2, -1 or 0 give 100. Any other value, such as 50, gives 102.
        int value = requested;
        if (value != 10) {
            if (value == 100) {
                return 104;
            }
            if (value == 1000 || value == 3000) {
                return 105;
            }
            switch (value) {
                case -2:
                case -1:
                case 0:
                    return 100;
                default:
                    break;
            }
        }
        return 102;
    }

    private static void markResetRequested() {
        resetRequested = true;
    }

    /**
     * Reads a static int constant of ApplicationInfo by reflected name and tests whether that bit
     * is set in this app's flags. Any lookup failure leaves the result false.
     */
    private static boolean isDebuggable(Context context) {
        int flags;
        int builtFlags;
        boolean result = DISABLED_DEFAULT;
        String packageName = context.getPackageName();
        try {
            Field flagsField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
            builtFlags = flagsField.getInt(flagsField);
            result = (flags & builtFlags) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return result;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxRetries() {
        return maxRetries;
    }

    private static JSONObject getDefaultConfig() {
        return defaultConfig;
    }

    /**
     * For types 1 to 4, value must already be the entry's boxed type. A wrong class throws
     * ClassCastException, and null throws on unboxing; loadFromJson catches neither.
     */
    private static void writeSetting(Object value, SettingEntry entry, SharedPreferences.Editor editor) {
        switch (entry.type) {
            case 0:
                String stringValue = (value == null) ? null : value.toString();
                // A null string goes to putString as null, which SharedPreferences treats as
                // removing the key.
                editor.putString(entry.key, stringValue);
                break;
            case 1:
                editor.putInt(entry.key, (Integer) value);
                break;
            case 2:
                editor.putFloat(entry.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(entry.key, (Boolean) value);
                break;
            case 4:
                editor.putLong(entry.key, (Long) value);
                break;
            case 5: // JSON object
            case 6: // JSON array
                // JSON entries are saved as their text form, which readSetting parses back into a
                // JSONObject or JSONArray.
                editor.putString(entry.key, value.toString());
                break;
            default:
                break;
        }
    }

    private static boolean isVerboseMode() {
        return verboseMode;
    }

    /**
     * Reads the stored value, or the entry default when the key is absent. Types 5 and 6 need a
     * non-null default, because its text is taken before the lookup.
     */
    private static Object readSetting(SettingEntry entry) {
        Object value = null;
        try {
            switch (entry.type) {
                case 0: {
                    String defaultValue = (entry.defaultValue == null) ? null : entry.defaultValue.toString();
                    value = prefs.getString(entry.key, defaultValue);
                    break;
                }
                case 1:
                    value = prefs.getInt(entry.key, (Integer) entry.defaultValue);
                    break;
                case 2:
                    value = prefs.getFloat(entry.key, (Float) entry.defaultValue);
                    break;
                case 3:
                    value = prefs.getBoolean(entry.key, (Boolean) entry.defaultValue);
                    break;
                case 4:
                    value = prefs.getLong(entry.key, (Long) entry.defaultValue);
                    break;
                case 5: {
                    try {
                        String json = entry.defaultValue.toString();
                        json = prefs.getString(entry.key, json);
                        value = new JSONObject(json);
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        e.printStackTrace();
                        // Stored text that no longer parses yields an empty object, and for arrays
                        // an empty array, rather than the default.
                        value = new JSONObject();
                    }
                    break;
                }
                case 6: {
                    try {
                        String json = entry.defaultValue.toString();
                        json = prefs.getString(entry.key, json);
                        value = new JSONArray(json);
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        e.printStackTrace();
                        value = new JSONArray();
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("")));
            value = entry.defaultValue;
        }
        return value;
    }

    private static Integer getSyncInterval() {
        return syncInterval;
    }

    private static Integer getStopTimeout() {
        return stopTimeout;
    }

    /**
     * Writes defaults for entries never saved and for entries without keepExisting. keepExisting
     * entries that are already stored keep both their preference and their field untouched.
     */
    private static void saveAll() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = ZERO_COUNT; i < entries.size(); i++) {
            SettingEntry entry = entries.get(i);
            if (!prefs.contains(entry.key) || !entry.keepExisting) {
                // As in loadFromJson, the field gets the transformed default and preferences get
                // the raw default.
                writeField(transformValue(entry.defaultValue, entry), entry);
                writeSetting(entry.defaultValue, entry, editor);
            }
        }
        editor.apply();
    }

    private static boolean isBackgroundMode() {
        return backgroundMode;
    }

    /**
     * Sets the static field whose name is the entry key. A missing field is logged and skipped, so
     * a misspelled key silently leaves the field at its old value.
     */
    private static void writeField(Object value, SettingEntry entry) {
        try {
            Field field = SettingsStore.class.getDeclaredField(entry.key);
            field.set(null, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
        }
    }

    /**
     * A null user agent is replaced by one fixed string, while an empty one is returned as is.
     */
    private static String getUserAgent() {
        return userAgent == null ? Application.decode("") : userAgent;
    }

    private static boolean isSettingsLocked() {
        return settingsLocked;
    }

    private static void setSettingsLocked(boolean locked) {
        settingsLocked = locked;
    }

    /**
     * Requires autoStart to be true and the lock to be off, and it throws if autoStart is null.
     */
    private static boolean isAutoStartAllowed() {
        return autoStart && !settingsLocked;
    }

    private static float getMultiplier() {
        return multiplier;
    }

    // Scales the base distance by the speed rounded to steps of 5
    private static float scaleBaseDistance(float speed) {
        // Speeds of zero or below, or an active distance filter flag, return the base unchanged.
        if ((speed <= 0.0F) || isUseDistanceFilter()) {
            return baseDistance;
        }
        // The *5 and /5 cancel, so this is speed/5 rounded half up. For speed 12 that gives
        // floor(2.9) = 2, and with base 10 and multiplier 1 the result is 10 + 10 × 1 × 2 = 30.
        // Speed 13 gives 3 steps and a result of 40.
        float rounded = (float) (Math.floor(speed / 5.0 + 0.5) * 5.0 / 5.0);
        float steps = rounded < 0.0F ? 0.0F : rounded;
        return baseDistance + baseDistance * multiplier * steps;
    }

    private static boolean isUseDistanceFilter() {
        return useDistanceFilter;
    }

    private static boolean isMotionDetect() {
        return motionDetect;
    }

    private static Integer getTaskId() {
        return taskId;
    }

    /**
     * Every input comes back with the same number: -2 to 2 pass through the switch and all others
     * are returned directly. A null input throws when the switch unboxes it.
     */
    private static Integer normalizeCode(Integer errorCode) {
        int normalized;
        switch (errorCode) {
            case -2:
                normalized = -2;
                break;
            case -1:
                normalized = -1;
                break;
            case 0:
                normalized = 0;
                break;
            case 1:
                normalized = 1;
                break;
            case 2:
                normalized = 2;
                break;
            default:
                return errorCode;
        }
        return normalized;
    }

    private static boolean isPowerSaveMode() {
        return powerSaveMode;
    }

    private static void setPowerSaveMode(Boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        powerSaveMode = enabled;
        editor.putBoolean(Application.decode(""), enabled);
        editor.apply();
    }

    private static void noop() {
    }

    private static boolean isGeofenceEnabled() {
        return geofenceEnabled;
    }

    private static Integer getSyncRetries() {
        return syncRetries;
    }

    /**
     * Requires the flag and a non-zero syncInterval, and it throws if either is null.
     */
    private static boolean isAutoRescheduleEnabled() {
        return autoReschedule && syncInterval != 0;
    }

    private static Integer getMotionLimit() {
        return motionLimit;
    }

    private static boolean isAutoUpload() {
        return autoUpload;
    }

    private static Float getDistanceFilter() {
        return distanceFilter;
    }

    /**
     * Unboxing for putFloat throws after the field has already been set, if value is null.
     */
    private static void setDistanceFilter(Float value) {
        distanceFilter = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decode(""), distanceFilter);
        editor.apply();
    }

    private static boolean isDebugNotifications() {
        return debugNotifications;
    }

    private static float getBaseDistance() {
        return baseDistance;
    }

    private static void setLocationPriority(Integer value) {
        locationPriority = value;
    }

    /**
     * On Android 8.0 (API 26) and later, the field is forced to true and stays true. Older
     * versions return whatever was stored.
     */
    private static boolean isForegroundServiceRequired() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            foregroundServiceRequired = ENABLED_DEFAULT;
        }
        return foregroundServiceRequired;
    }

    private static String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    private static String getDeviceModel() {
        return deviceModel;
    }

    private static boolean isProviderAvailable() {
        return providerAvailable;
    }

    private static String getDeviceId() {
        return deviceId;
    }

    private static String getAppVersion() {
        return appVersion;
    }

    private static boolean isRunning() {
        return running;
    }

    private static long getLastLocationTime() {
        return lastLocationTime;
    }

    /**
     * An empty token is reported as null. It throws if authToken itself is null; getApiUrl treats
     * apiUrl the same way.
     */
    private static String getAuthToken() {
        return !authToken.isEmpty() ? authToken : null;
    }

    private static boolean isMoving() {
        return moving;
    }

    private static String getOsVersion() {
        return osVersion;
    }

    private static String getSessionId() {
        return sessionId;
    }

    private static String getProviderName() {
        return providerName;
    }

    private static void setBatchEnabled(boolean enabled) {
        batchEnabled = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), batchEnabled);
        editor.apply();
    }

    private static boolean isBatteryOptimized() {
        return batteryOptimized;
    }

    private static String getApiUrl() {
        return !apiUrl.isEmpty() ? apiUrl : null;
    }

    private static boolean isBatchEnabled() {
        return batchEnabled;
    }

    private static boolean isStandalone() {
        return standalone;
    }

    private static boolean isLocationReady() {
        return locationReady;
    }

    /**
     * The same value that loadFromJson hands to TSLog.setMaxHistory after each load.
     */
    private static int getMaxLogHistory() {
        return maxLogHistory;
    }

    private static String getHostUrl() {
        return hostUrl;
    }
}
