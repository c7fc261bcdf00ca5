/*
 * Checks that MapBuilder.newHashMap turns alternating key and value arguments into a map and keeps
 * an entry whose value is null.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MapBuilderTest {

    @Test
    void buildsAMapFromKeysAndValues() {
        MapBuilder builder = Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule())
                                  .getInstance(MapBuilder.class);
        // The arguments pair up in order as key then value, so three pairs give three entries.
        Map<String, Integer> map = builder.newHashMap("one", 1, "two", 2, "none", null);
        assertEquals(3, map.size());
        assertEquals(1, map.get("one"));
        assertEquals(2, map.get("two"));
        // containsKey tells a key mapped to null apart from an absent key, which get alone cannot.
        assertTrue(map.containsKey("none"));
        assertNull(map.get("none"));
    }
}
