package com.syrobex.common.utilities.lib;

import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.util.Map;

public class MapBuilder {

    @Inject
    MapBuilder() {

    }

    /**
     * Constructs a new hash map using a variable number of arguments. It is assumed
     * that arguments are a series of {key, value} pairs. A new HashMap instance is
     * returned.
     * <p>
     * The returned map allows {@code null} keys and values. See
     * {@link java.util.HashMap} for details.
     *
     * @param keysAndValues a series of keys and values. A {@code null} value is
     *                      legal.
     * @param <K>           the type of keys maintained by this map
     * @param <V>           the type of mapped values
     *
     * @return a newly-created HashMap initialized with the given keys and values.
     */
    public <K, V> Map<K, V> newHashMap(Object... keysAndValues) {
        Map<K, V> m = Maps.newHashMap();
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key. An empty call gives an empty map, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // The casts are unchecked, so a wrong type shows up only where the caller reads the
            // entry.
            @SuppressWarnings("unchecked")
            K key = (K)keysAndValues[i];
            @SuppressWarnings("unchecked")
            V value = (V)keysAndValues[i+1];
            m.put(key, value);
        }
        return m;
    }

}
