/*
 * Lets the request parsers read answer fields without try blocks, since each getter catches every
 * exception, including the one a null object or array causes.
 */
package com.zaltevel.platform.common;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a value without throwing: a missing key or a wrong type gives "", 0 or an empty object.
 */
public class HTPJSONHelper {

    public static String getString(JSONObject object, String key) {
        try {
            // org.json's getString coerces non-string values, so a number such as 7 comes back as
            // "7".
            return object.getString(key);
        } catch (Exception e) {
            return "";
        }
    }

    public static int getInt(JSONObject object, String key) {
        try {
            // org.json's getInt coerces a numeric string, so "0" reads as 0, and a double is
            // truncated.
            return object.getInt(key);
        } catch (Exception e) {
            return 0;
        }
    }

    public static JSONObject getJSONObject(JSONArray array, int index) {
        try {
            return array.getJSONObject(index);
        } catch (Exception e) {
            // A new empty object on each failure, so callers never share one.
            return new JSONObject();
        }
    }

    public static JSONArray getJSONArray(JSONObject object, String key) {
        try {
            return object.getJSONArray(key);
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
