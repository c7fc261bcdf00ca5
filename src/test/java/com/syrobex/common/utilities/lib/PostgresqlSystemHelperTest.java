/*
 * Checks how PostgresqlSystemHelper maps a PgVersion to its bin, lib and upgrade-bin folders, and
 * which version strings PgVersion accepts. Version 9.2 uses a separate legacy root, 10 and 12 use
 * folder names of their own, and unsupported or malformed versions are refused either when parsing
 * or when looking up properties.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import java.io.File;

import org.junit.jupiter.api.Test;

class PostgresqlSystemHelperTest {
   private final PostgresqlSystemHelper mHelper =
         Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule())
              .getInstance(PostgresqlSystemHelper.class);

   @Test
   void givesTheFoldersOfAParsedVersion() {
      // PgVersion.of takes the short label such as "9.4" and returns the matching constant.
      PostgresqlSystemHelper.PostgresqlProperties properties = mHelper.getProperties(PgVersion.of("9.4"));

      assertEquals(PgVersion.PG_94, properties.getVersion());
      assertEquals(new File("/opt/syrobex/postgres9.4/bin"), properties.getBinDirectory());
      assertEquals(new File("/opt/syrobex/postgres9.4/lib"), properties.getLibDirectory());
      // The upgrade binaries for a target version sit inside the source version's lib folder, in a
      // folder named after the target.
      assertEquals(new File("/opt/syrobex/postgres9.4/lib/postgresql-9.5/bin"),
                   properties.getUpgradeBinDirectory(PgVersion.PG_95));
   }

   @Test
   void legacyAndNewestVersionsUseTheirOwnFolders() {
      assertEquals(new File("/usr/local/Syrobex/3rd_Party/postgres9.2/bin"),
                   mHelper.getProperties(PgVersion.PG_92).getBinDirectory());
      // "10" is accepted as a label while its folders carry a fuller version name; that fuller
      // name, "10.3", is refused as input further down.
      assertEquals(new File("/opt/syrobex/postgres10.3/lib"), mHelper.getProperties(PgVersion.of("10")).getLibDirectory());

      PostgresqlSystemHelper.PostgresqlProperties pg12 = mHelper.getProperties(PgVersion.latest());
      assertEquals(new File("/opt/syrobex/postgres12/bin"), pg12.getBinDirectory());
      // Version 12 keeps libraries under lib64 rather than lib, and its upgrade binaries live in a
      // separate top-level folder.
      assertEquals(new File("/opt/syrobex/postgres12/lib64"), pg12.getLibDirectory());
      assertEquals(new File("/opt/syrobex/postgresql-12.2/bin"), pg12.getUpgradeBinDirectory(PgVersion.PG_12));
   }

   @Test
   void unknownAndUnsupportedVersionsAreRejected() {
      // PG_91 is a valid constant, yet getProperties rejects it.
      assertThrows(IllegalArgumentException.class, () -> mHelper.getProperties(PgVersion.PG_91));
      assertThrows(IllegalArgumentException.class, () -> PgVersion.of("10.3"));
      assertThrows(IllegalArgumentException.class, () -> PgVersion.of("postgres9.4"));
      assertFalse(PgVersion.isValid("11"));
      assertTrue(PgVersion.isValid("9.5"));
   }
}
