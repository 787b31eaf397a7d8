/*
 * Two layers. get and its typed wrappers read single keys from a JSONObject, treating a missing
 * key, JSON null and a null object alike. toBean and toList map JSON onto beans by reflection over
 * the fields BeanTools collects, and doCovert picks between them by the runtime type of the data.
 * Nested objects are not turned into beans; such a field is set only when the raw org.json value
 * already has its type.
 */
package com.leaf.library.util;

import android.text.TextUtils;
import android.util.Log;

import com.leaf.library.db.annotation.Column;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads values out of org.json objects (absent keys and JSON null give null) and fills beans from
 * them by field name.
 */
public class JSONUtil {

    private static final String TAG = "JSONUtil";

    public static Object get(JSONObject json, String key) {
        // isNull is true both for an absent key and for JSONObject.NULL, so both collapse to null
        // here.
        if (json == null || key == null || json.isNull(key)) {
            return null;
        }
        return json.opt(key);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        if (get(json, key) == null) {
            return defaultValue;
        }
        // optBoolean also accepts the strings true and false in any case; any other value falls
        // back to defaultValue.
        return json.optBoolean(key, defaultValue);
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        Object value = get(json, key);
        // Any non-null value is turned into text, so the number 5 gives "5" and a nested object
        // gives its JSON text.
        return value == null ? defaultValue : value.toString();
    }

    public static String getString(JSONObject json, String key) {
        return getString(json, key, null);
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        Object value = get(json, key);
        // A value of another type, such as an array or a string, gives null rather than an error.
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * The array under key as beans, or null when the key is absent.
     */
    public static <T> List<T> getList(JSONObject json, String key, Class<T> clazz) {
        Object value = get(json, key);
        // A key holding a non-array value also gives null, while an empty array gives an empty
        // list.
        if (!(value instanceof JSONArray)) {
            return null;
        }
        return toList((JSONArray) value, clazz);
    }

    /**
     * A JSONObject becomes a bean, a JSONArray a list of beans; anything else is returned as is.
     */
    public static Object doCovert(Object data, Class<?> clazz) {
        if (data instanceof JSONObject) {
            return toBean((JSONObject) data, clazz);
        }
        if (data instanceof JSONArray) {
            return toList((JSONArray) data, clazz);
        }
        return data;
    }

    private static <T> List<T> toList(JSONArray array, Class<T> clazz) {
        List<T> list = new ArrayList<T>();
        for (int i = 0; i < array.length(); i++) {
            // Objects become beans, and a failing toBean adds null; other items are kept only when
            // already of clazz, so with String the array ["a", 1] yields ["a"].
            Object item = array.opt(i);
            if (item instanceof JSONObject) {
                list.add(toBean((JSONObject) item, clazz));
            } else if (clazz.isInstance(item)) {
                list.add(clazz.cast(item));
            }
        }
        return list;
    }

    /**
     * Returns null for a null object or when any step throws, for example when clazz has no
     * accessible no-argument constructor; the half-filled bean is then dropped.
     */
    public static <T> T toBean(JSONObject json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            T bean = clazz.newInstance();
            for (Field field : BeanTools.getAllFieldsList(clazz)) {
                // The field name is tried first and the Column name is only a fallback. An empty
                // Column name is not turned into snake case here, so such a field matches only its
                // exact field name.
                String key = field.getName();
                if (!json.has(key)) {
                    Column column = field.getAnnotation(Column.class);
                    if (column == null || TextUtils.isEmpty(column.name()) || !json.has(column.name())) {
                        continue;
                    }
                    key = column.name();
                }
                // JSON null leaves the field at its default instead of setting it.
                if (json.isNull(key)) {
                    continue;
                }
                // Needed so that private bean fields can be written.
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(bean, json.optString(key));
                } else if (type == int.class || type == Integer.class) {
                    // optInt coerces numbers and numeric strings: 12.7 and "12" give 12, while
                    // "abc" gives 0.
                    field.set(bean, json.optInt(key));
                } else if (type == long.class || type == Long.class) {
                    field.set(bean, json.optLong(key));
                } else if (type == double.class || type == Double.class) {
                    field.set(bean, json.optDouble(key));
                } else if (type == float.class || type == Float.class) {
                    // Floats are read through double and then narrowed, so precision beyond float
                    // is dropped.
                    field.set(bean, (float) json.optDouble(key));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(bean, json.optBoolean(key));
                } else if (type == Date.class) {
                    // A Date is read as milliseconds since the epoch; a non-numeric value gives 0,
                    // which is the epoch itself.
                    field.set(bean, new Date(json.optLong(key)));
                } else if (type.isInstance(json.opt(key))) {
                    field.set(bean, json.opt(key));
                }
            }
            return bean;
        } catch (Exception e) {
            Log.e(TAG, "toBean " + clazz + ":" + e.getMessage(), e);
            return null;
        }
    }
}
