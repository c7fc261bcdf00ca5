/*
 * Asserts on the launch configurations and connection profile text produced in the shared child
 * run. Substring checks keep the assertions independent of attribute order and unrelated lines,
 * and each one passes the full text as its message so a failure shows what was generated.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EclipseBuildersTest {

   @Test
   void buildsLaunchConfigurationsForTheBranch() throws Exception {
      DevCheckout run = DevCheckout.run();

      String classLaunch = run.get("classLaunch");
      // The resource entry points at the src/DevWiringMain.java created in the checkout, under the
      // branch's project path.
      assertTrue(classLaunch.contains("<listEntry value=\"/Atlas-1.2/fix/src/DevWiringMain.java\"/>"), classLaunch);
      assertTrue(classLaunch.contains("MAIN_TYPE\" value=\"" + DevWiringMain.class.getName() + "\""), classLaunch);
      // The program arguments "-x" and "1" are joined by one space.
      assertTrue(classLaunch.contains("PROGRAM_ARGUMENTS\" value=\"-x 1\""), classLaunch);
      // The VM arguments start with the host id and are followed by the bootstrap settings, which
      // end with the boot file name.
      assertTrue(classLaunch.contains("-Dsyrobex.atlas.host=" + DevWiringMain.HOST
                                      + " -Dsyrobex.modules.bootstrap="), classLaunch);
      assertTrue(classLaunch.contains("-Dsyrobex.modules.bootstrap.file=boot.xml\"/>"), classLaunch);

      String scriptLaunch = run.get("scriptLaunch");
      // The run type is the last segment of "scripts/deploy". The script is referenced with a
      // ".groovy" extension inside &quot;-escaped quotes and followed by its arguments "a b".
      assertTrue(scriptLaunch.contains("runType\" value=\"deploy\""), scriptLaunch);
      assertTrue(scriptLaunch.contains("&quot;${resource_loc:/Atlas-1.2/fix/scripts/deploy.groovy}&quot; a b\"/>"),
                 scriptLaunch);
      // Unlike the class launch, the script launch's VM arguments end right after the host id.
      assertTrue(scriptLaunch.contains("-Dsyrobex.atlas.host=" + DevWiringMain.HOST + "\"/>"), scriptLaunch);

      // File names join the simple class or script name, the branch and, if given, the suffix with
      // underscores. Because the branch holds "/", the class launch lands in a "Server_atlas-1.2"
      // subdirectory.
      assertEquals("/eclipse/Server_atlas-1.2/fix_dev.launch", run.get("classLaunchFile"));
      assertEquals("/eclipse/deploy_atlas-1.2/fix.launch", run.get("scriptLaunchFile"));
      assertEquals("${workspace_loc:/Atlas-1.2/fix/atlas-1.2/fix.deployed}", run.get("deployment"));
      // Recorded after the child switched to main, where the deployment variable has no version
      // part.
      assertEquals("${workspace_loc:/Atlas/main.deployed}", run.get("mainDeployment"));
   }

   @Test
   void buildsConnectionProfilesAndNeedsTheDriverJar() throws Exception {
      DevCheckout run = DevCheckout.run();

      String profile = run.get("profile");
      assertTrue(profile.contains("desc=\"Atlas db atlasdb on db.local\""), profile);
      assertTrue(profile.contains("name=\"atlasdb_5432@db.local\""), profile);
      // The jar path is built from mRepo because the driver jar lives inside the temporary
      // checkout.
      assertTrue(profile.contains("\"jarList\" value=\"" + run.mRepo.resolve("buildout/lbe/java/postgresql-jdbc4.jar")
                                  + "\""), profile);
      assertTrue(profile.contains("db.username\" value=\"atlas\""), profile);
      assertTrue(profile.contains("db.password\" value=\"secret\""), profile);
      assertTrue(profile.contains("db.URL\" value=\"jdbc:postgresql://db.local:5432/atlasdb\""), profile);
      assertEquals("/eclipse/atlasdb_dev.connection_profile", run.get("profileFile"));

      // Recorded after the child deleted that jar; asking for a profile then throws
      // IllegalStateException.
      assertEquals("IllegalStateException", run.get("missingJar"));
   }
}
