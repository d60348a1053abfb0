package com.dorleno.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads one value from a JSONObject. A null object, a missing key or a value that can't be read
 * as the type gives def, so callers never catch. Numbers and booleans given as text are read as
 * org.json reads them, and a JSON null reads as the text "null" in getString.
 */
public class JsonUtils {

    public static String getString(JSONObject o, String key, String def) {
        try {
            return o.getString(key);
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean getBoolean(JSONObject o, String key, boolean def) {
        try {
            return o.getBoolean(key);
        } catch (Exception e) {
            return def;
        }
    }

    public static int getInt(JSONObject o, String key, int def) {
        try {
            return o.getInt(key);
        } catch (Exception e) {
            return def;
        }
    }

    public static double getDouble(JSONObject o, String key, double def) {
        try {
            return o.getDouble(key);
        } catch (Exception e) {
            return def;
        }
    }

    public static JSONObject getJSONObject(JSONObject o, String key, JSONObject def) {
        try {
            return o.getJSONObject(key);
        } catch (Exception e) {
            return def;
        }
    }

    public static JSONArray getJSONArray(JSONObject o, String key, JSONArray def) {
        try {
            return o.getJSONArray(key);
        } catch (Exception e) {
            return def;
        }
    }
}
