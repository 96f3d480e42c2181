/*
 * Insertion-ordered map from a key to a list of values. add creates an ArrayList for a new key on
 * first use, and getFirst returns null both for a missing key and for an empty list.
 */
package com.sybase.odata.producer.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A map from a key to a list of values, in insertion order.
 */
public class MultivaluedMap<K, V> extends LinkedHashMap<K, List<V>> {
    private static final long serialVersionUID = 1L;

    /** @return the first value of the key, or null */
    public V getFirst(K key) {
        List<V> values = get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** Adds a value to the key's list. */
    public void add(K key, V value) {
        computeIfAbsent(key, k -> new ArrayList<V>()).add(value);
    }
}
