/*
 * Reads the LbeSystemHelper results from the shared child run. The first test covers the
 * "atlas-1.2/fix" branch, and the second covers the state after the child switched to main and
 * removed buildout/lbe.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LbeSystemHelperTest {

   @Test
   void findsTheLbeFolderAndBranchOfTheCheckout() throws Exception {
      DevCheckout run = DevCheckout.run();

      assertEquals(run.mRepo.resolve("buildout/lbe").toString(), run.get("lbe"));
      assertEquals("atlas-1.2/fix", run.get("branch"));
      // The expected version drops the "atlas-" part and turns "/" into "_", so "atlas-1.2/fix"
      // gives "1.2_fix".
      assertEquals("1.2_fix", run.get("branchVersion"));
      assertEquals("false", run.get("default"));
   }

   @Test
   void mainIsTheDefaultBranchAndAMissingLbeFolderIsRejected() throws Exception {
      DevCheckout run = DevCheckout.run();

      assertEquals("main", run.get("mainVersion"));
      assertEquals("true", run.get("mainDefault"));
      // The child got this name after unwrapping Guice's ProvisionException.
      assertEquals("IllegalArgumentException", run.get("missingLbe"));
   }
}
