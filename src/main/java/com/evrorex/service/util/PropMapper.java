package com.evrorex.service.util;

import java.util.List;
import java.util.Map;

/**
 * Resolves dotted property paths such as "data.title" or "user.roles.0" against nested maps and
 * lists.
 */
public class PropMapper {

    /**
     * Walks the path one segment at a time: a map is entered by key, a list by a numeric index.
     * Returns the value found at the end of the path as is (String, number, map, list ...), or
     * null when any segment is missing, e.g. {"data":{"title":"x"}} with "data.title" gives "x"
     * and with "data.body" gives null.
     */
    public static Object query(Map<String, Object> map, String path) {
        if (map == null || path == null) {
            return null;
        }

        Object current = map;
        for (String segment : path.trim().split("\\.")) {
            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(segment);
            } else if (current instanceof List) {
                List<?> list = (List<?>) current;
                int index = ConvertHelper.stringToInt(segment, -1);
                current = (index >= 0 && index < list.size()) ? list.get(index) : null;
            } else {
                return null;
            }
            if (current == null) {
                return null;
            }
        }
        return current;
    }
}
