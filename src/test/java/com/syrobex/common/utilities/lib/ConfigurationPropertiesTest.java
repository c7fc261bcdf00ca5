/*
 * Exercises ConfigurationProperties, a line-based key/value store that a Guice-provided factory
 * builds from a list of text lines. The tests read values, update existing keys and append new
 * ones, then check that getLines gives back the original lines with only the values changed. They
 * also cover case-insensitive keys, duplicate keys and the rejection of malformed lines.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import java.util.List;
import org.junit.jupiter.api.Test;

class ConfigurationPropertiesTest {

   /**
    * The factory comes from a real injector with the standard deployment module, and each test
    * instance builds its own.
    */
   private final ConfigurationProperties.ConfigurationPropertiesFactory mFactory =
         Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule())
              .getInstance(ConfigurationProperties.ConfigurationPropertiesFactory.class);

   @Test
   void readsSetsAndWritesBackLines() {
      // The input mixes a comment line, a blank line, spaces around "=", a trailing "#" comment
      // after a value, and a value that itself contains "=".
      ConfigurationProperties properties = mFactory.newProperties(
            List.of("# header", "", "host = example.com", "port=8080 # http", "url = jdbc:x?a=b"));

      assertTrue(properties.hasProperty("host"));
      assertEquals("8080", properties.getProperty("port"));
      // Only the first "=" splits key from value, so "a=b" stays part of the url value.
      assertEquals("jdbc:x?a=b", properties.getProperty("url"));
      assertFalse(properties.hasProperty("missing"));
      assertNull(properties.getProperty("missing"));

      properties.setProperty("port", "9090");
      properties.setProperty("added", "yes");

      // Comment and blank lines survive, the port line keeps its layout and trailing comment with
      // only 8080 replaced, and the new key is appended at the end as "key = value".
      assertEquals(List.of("# header", "", "host = example.com", "port=9090 # http", "url = jdbc:x?a=b", "added = yes"),
                   properties.getLines());
   }

   @Test
   void keysIgnoreCaseAndTheLastDuplicateWins() {
      ConfigurationProperties properties = mFactory.newProperties(List.of("Name = a", "name = b"));

      // Ignoring case, both lines name the same key, and the later line's value "b" is returned.
      assertEquals("b", properties.getProperty("NAME"));
      properties.setProperty("NAME", "c");
      // Setting the key leaves a single line, spelled as the last occurrence "name".
      assertEquals(List.of("name = c"), properties.getLines());
   }

   @Test
   void settingAValueChangesOnlyTheValue() {
      ConfigurationProperties properties = mFactory.newProperties(List.of("x1 = 1", "empty ="));

      properties.setProperty("x1", "2");
      // "empty =" has no value text, so setting it has to insert the value after "=".
      properties.setProperty("empty", "v");

      assertEquals("x1 = 2", properties.getLines().get(0));
      // Parsing the written lines again shows that the output is still valid input.
      ConfigurationProperties reread = mFactory.newProperties(properties.getLines());
      assertEquals("v", reread.getProperty("empty"));
      assertEquals("2", reread.getProperty("x1"));
   }

   @Test
   void malformedLinesAreRejected() {
      // The cases are a line without "=", a line with an empty key, and a bare "=". Each line is
      // also the assertion message, so a failure names the input that caused it.
      for (String line : List.of("novalue", " = value", "=")) {
         assertThrows(IllegalArgumentException.class, () -> mFactory.newProperties(List.of(line)), line);
      }
   }
}
