package com.evrorex.service.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values of mixed types handed to a fragment, read back with the type the caller expects.
 */
public class MultiTypedMap {

    private Map<String, Object> values = new HashMap<String, Object>();

    public void add(String key, Object value) {
        values.put(key, value);
    }

    /**
     * A missing key, or a value that is not of the asked type, gives null.
     */
    public <T> T get(Class<T> type, String key) {
        Object value = values.get(key);
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        return null;
    }
}
