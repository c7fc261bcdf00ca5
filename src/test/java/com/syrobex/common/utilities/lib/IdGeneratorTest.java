/*
 * Checks IdGenerator's plain random UUIDs and prefixed UUIDs, and that ComponentIdGenerator
 * derives a fresh version 4 id from a parent id.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class IdGeneratorTest {
   /**
    * Used only to show that the derived id differs from its parent.
    */
   private static final UUID PARENT = UUID.fromString("f0000000-0000-0000-0000-000000000000");

   private final Injector mInjector =
         Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule());

   @Test
   void generatesRandomIdsAndIdsWithAHexPrefix() {
      IdGenerator ids = mInjector.getInstance(IdGenerator.class);

      UUID random = ids.defaultRandomUuid();
      assertEquals(4, random.version());
      assertNotEquals(random, ids.defaultRandomUuid());
      // "Ab1" shows up as "ab1" because UUID.toString prints lower-case hex.
      assertTrue(ids.randomUuidWithPrefix("Ab1").toString().startsWith("ab1"));

      UUID component = mInjector.getInstance(ComponentIdGenerator.class).newId(PARENT);
      assertNotEquals(PARENT, component);
      assertEquals(4, component.version());
   }

   @Test
   void emptyPrefixGivesARandomIdAndBadPrefixesAreRejected() {
      IdGenerator ids = mInjector.getInstance(IdGenerator.class);

      // Both an empty prefix and a null prefix fall back to a plain version 4 id.
      assertEquals(4, ids.randomUuidWithPrefix("").version());
      assertEquals(4, ids.randomUuidWithPrefix(null).version());
      // Nine hex digits raise IllegalArgumentException, while non-hex text raises
      // NumberFormatException.
      assertThrows(IllegalArgumentException.class, () -> ids.randomUuidWithPrefix("123456789"));
      assertThrows(NumberFormatException.class, () -> ids.randomUuidWithPrefix("xyz"));
   }
}
