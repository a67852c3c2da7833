/*
 * Plain mutable record with public fields and no logic. The code that reads it decides how type,
 * defaultValue, minValue, excluded and keepExisting are applied.
 */
package com.dorbefen.locationmanager.settings;

/**
 * One setting of SettingsStore: its field and preference key, its type
 * (0 string, 1 integer, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array),
 * its default and minimum, and the setter that transforms a loaded value.
 */
public class SettingEntry {
    public String key;
    public int type;
    public Object defaultValue;
    public Object minValue;
    public String setterName;
    public boolean excluded;
    public boolean keepExisting;
}
