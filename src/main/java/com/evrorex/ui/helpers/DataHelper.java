/*
 * Reads values from nested Maps or Jackson JsonNode trees by dotted paths such as "a.b". The
 * String-key overloads handle a single segment themselves and pass longer paths to the String[]
 * overloads, which look up one segment per level.
 */
package com.evrorex.ui.helpers;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class DataHelper {
    private static final String REGEX_PERIOD = "\\.";
    private static final String EMPTY = "";

    /**
     * A null or blank key gives ""; a single key gives the value's toString, or "" when the map or
     * the value is null.
     */
    public static String getNestedValue(Map<String, Object> map, String key) {
        String value = "";

        if (key != null && key.trim().length() != 0) {
            String[] keys = key.split(REGEX_PERIOD);

            if (keys.length > 1) {
                value = getNestedValue(map, keys);
            } else {
                value = map != null && map.get(key) != null ? map.get(key).toString() : "";
            }
        }

        return value;
    }

    public static String getNestedValue(JsonNode node, String key) {
        String value = "";

        if (key != null && key.trim().length() != 0) {
            String[] keys = key.split(REGEX_PERIOD);

            if (keys.length > 1) {
                value = getNestedValue(node, keys);
            } else {
                JsonNode jsonValue = node.get(key);
                // Unlike the Map variant, a missing key and a non-text leaf such as a number both
                // give null.
                value = (jsonValue == null) ? null : jsonValue.textValue();
            }
        }

        return value;
    }

    /**
     * Descends only through Map values; a non-Map value is recorded, and later segments are looked
     * up in the same map. Example: with {"a":{"b":1}}, "a.b" gives "1", "a.x" gives "", and
     * "a.b.c" still gives "1".
     */
    public static String getNestedValue(Map<String, Object> map, String[] keys) {
        Object value;
        String valueStr = EMPTY;

        Map<String, Object> intMap = map;

        for (int i = 0; i < keys.length; i++) {
            value = (intMap == null) ? null : intMap.get(keys[i]);

            if (value != null) {
                if (value instanceof Map) {
                    intMap = (Map) value;
                } else {
                    valueStr = value.toString();
                }
            }
        }

        return valueStr;
    }

    /**
     * Objects and arrays are descended into; a leaf's textValue is recorded, which is null for
     * numeric and boolean leaves.
     */
    private static String getNestedValue(JsonNode node, String[] keys) {
        JsonNode value;
        String valueStr = EMPTY;

        JsonNode intMap = node;

        for (int i = 0; i < keys.length; i++) {
            value = (intMap == null) ? null : intMap.get(keys[i]);

            if (value != null) {
                if (value.isContainerNode()) {
                    intMap = value;
                } else {
                    valueStr = value.textValue();
                }
            }
        }

        return valueStr;
    }

    /**
     * There is no blank-key guard: key must be non-null, and a single key also needs a non-null
     * map.
     */
    public static Object getObject(Map<String, Object> map, String key) {
        Object value;

        String[] keys = key.split(REGEX_PERIOD);

        if (keys.length > 1) {
            value = getObject(map, keys);
        } else {
            value = map.get(key);
        }

        return value;
    }

    /**
     * Returns the lookup for the last segment, which may itself be a Map; a missing final segment
     * gives null even when earlier segments matched.
     */
    private static Object getObject(Map<String, Object> map, String[] keys) {
        Object value = null;

        Map<String, Object> intMap = map;

        for (int i = 0; i < keys.length; i++) {
            value = (intMap == null) ? null : intMap.get(keys[i]);

            if (value != null && value instanceof Map) {
                intMap = (Map) value;
            }
        }

        return value;
    }
}
