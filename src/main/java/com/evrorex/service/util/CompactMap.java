package com.evrorex.service.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered map that also answers by position, so callers can walk it with an index
 * (getKey(i), getValue(i)) as well as by key. Jackson reads and writes it as a plain JSON object.
 */
public class CompactMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public CompactMap() {
        super();
    }

    /**
     * Same as put; an existing key keeps its position and gets the new value.
     */
    public void add(K key, V value) {
        put(key, value);
    }

    /**
     * Key at the given insertion position. An index outside 0..size()-1 throws
     * IndexOutOfBoundsException.
     */
    public K getKey(int index) {
        return entryAt(index).getKey();
    }

    /**
     * Value at the given insertion position. An index outside 0..size()-1 throws
     * IndexOutOfBoundsException.
     */
    public V getValue(int index) {
        return entryAt(index).getValue();
    }

    private Map.Entry<K, V> entryAt(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
        }
        Iterator<Map.Entry<K, V>> iterator = entrySet().iterator();
        for (int i = 0; i < index; i++) {
            iterator.next();
        }
        return iterator.next();
    }
}
