/*
 * Checks the standard deployment's port picker, folder suffixer and OS user picker, then compares
 * the standard and dev port pickers on invalid ranges.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class PickersTest {
   private static final UUID LOCATION = UUID.fromString("c0000000-0000-0000-0000-000000000000");

   private static CommonStructures.PortConfiguration range(int min, int max) {
      return CommonStructures.PortConfiguration.newBuilder().setMinPort(min).setMaxPort(max).build();
   }

   @Test
   void standardPickersUseTheConfigurationAsIs() {
      Injector injector = Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule());

      // The standard picker returns the range's minimum port, and the suffixer returns the folder
      // name unchanged.
      assertEquals(9000, injector.getInstance(PortPicker.class).pickPort(LOCATION, range(9000, 9020)));
      assertEquals("queue", injector.getInstance(FolderSuffixer.class).suffix(LOCATION, "queue"));
      OsUserPicker users = injector.getInstance(OsUserPicker.class);
      // Both user names are fixed values rather than derived from the location.
      assertEquals("atlasapplication", users.getApplicationUserName());
      assertEquals("runtimemonitor", users.getDbmsUserName());
   }

   @Test
   void portPickersRejectInvalidRanges() {
      PortPicker standard = Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule())
                                 .getInstance(PortPicker.class);
      PortPicker dev = new PortPickerDevImpl();

      for (PortPicker picker : new PortPicker[] {standard, dev}) {
         // A minimum of 0 and a minimum above the maximum are rejected by both pickers.
         assertThrows(IllegalArgumentException.class, () -> picker.pickPort(LOCATION, range(0, 10)));
         assertThrows(IllegalArgumentException.class, () -> picker.pickPort(LOCATION, range(9020, 9000)));
      }
      // For the dev picker the same start of 9000 works with a maximum of 9012, returning that
      // maximum, but is rejected with 9011.
      assertEquals(9012, dev.pickPort(LOCATION, range(9000, 9012)));
      assertThrows(IllegalArgumentException.class, () -> dev.pickPort(LOCATION, range(9000, 9011)));
   }
}
