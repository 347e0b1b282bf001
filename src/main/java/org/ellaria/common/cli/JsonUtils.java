package org.ellaria.common.cli;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Static readers of json-simple data. A missing key or a null object reads as null, as 0 for
 * getInteger and as false for getBoolean.
 */
public class JsonUtils {

    public static String getString(JSONObject json, String key) {
        Object value = json == null ? null : json.get(key);
        return value == null ? null : value.toString();
    }

    public static int getInteger(JSONObject json, String key) {
        Object value = json == null ? null : json.get(key);
        // Only Number values count. A string such as "5" gives 0, and a fraction is truncated (4.7
        // gives 4).
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public static Long getLong(JSONObject json, String key) {
        Object value = json == null ? null : json.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // A string is parsed, so "42" gives 42. A string that is not a number throws
        // NumberFormatException.
        return value == null ? null : Long.valueOf(value.toString());
    }

    public static boolean getBoolean(JSONObject json, String key) {
        Object value = json == null ? null : json.get(key);
        // Boolean true or the text "true" in any case gives true; anything else gives false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * Parses JSON text of an object; null or blank text gives null.
     */
    public static JSONObject getJson(String text) {
        Object value = parse(text);
        // Valid JSON that is not an object, such as an array, also gives null. Invalid text throws
        // IllegalArgumentException.
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * Parses JSON text of an array; null or blank text gives an empty array.
     */
    public static JSONArray getJsonArray(String text) {
        Object value = parse(text);
        // An object or blank text gives an empty array, never null.
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    static Object parse(String text) {
        // Blank input is answered before parsing, so an empty body is not reported as invalid
        // JSON.
        if (text == null || text.trim().equals("")) {
            return null;
        }
        try {
            return new JSONParser().parse(text);
        } catch (ParseException exception) {
            // The checked ParseException becomes an unchecked exception; callers that accept text
            // that is not JSON catch it.
            throw new IllegalArgumentException("Invalid JSON: " + exception.toString(), exception);
        }
    }
}
