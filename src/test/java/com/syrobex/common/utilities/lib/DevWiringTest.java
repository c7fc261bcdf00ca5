/*
 * Checks that the development injector hands out the dev id generator, folder suffixer, port
 * picker, user picker and branch helper. It compares values from the child run shared through
 * DevCheckout.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DevWiringTest {

   @Test
   void developmentInjectorHandsOutTheDevImplementations() throws Exception {
      DevCheckout run = DevCheckout.run();

      assertTrue(run.get("componentId").startsWith("a"), run.get("componentId"));
      assertEquals("queue_b", run.get("folder"));
      assertEquals("9012", run.get("port"));
      // The child runs as the same OS user, so both names are expected to be this JVM's user.name.
      String user = System.getProperty("user.name");
      assertEquals(user + "," + user, run.get("users"));
      assertEquals("atlas-1.2/fix", run.get("branch"));
   }
}
