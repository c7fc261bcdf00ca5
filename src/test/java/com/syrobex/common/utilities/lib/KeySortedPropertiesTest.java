/*
 * Checks that KeySortedProperties, wrapped around an unordered Properties object, enumerates keys
 * in ascending string order and that store() writes the entries in that order. The keys go in
 * shuffled and include digits, so "a9" must come before "alpha" and "c1" before "mid".
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class KeySortedPropertiesTest {

    @Test
    void keysAndStoredLinesComeSortedByKey() throws IOException {
        Properties properties = new Properties();
        for (String key : List.of("zeta", "alpha", "mid", "beta", "omega", "c1", "a9")) {
            properties.setProperty(key, key.toUpperCase());
        }
        KeySortedProperties sorted = new KeySortedProperties(properties);
        List<String> expected = List.of("a9", "alpha", "beta", "c1", "mid", "omega", "zeta");

        assertEquals(expected, Collections.list(sorted.keys()));

        StringWriter writer = new StringWriter();
        sorted.store(writer, null);
        // store() always writes a timestamp comment, so lines starting with "#" are dropped before
        // comparing.
        List<String> lines = writer.toString().lines().filter(line -> !line.startsWith("#")).collect(Collectors.toList());
        assertEquals(expected.stream().map(key -> key + "=" + key.toUpperCase()).collect(Collectors.toList()), lines);
    }
}
