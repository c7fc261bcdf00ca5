/*
 * Builds an injector with the dev deployment and lbe modules, queries each dev service and stores
 * every result as a string under a fixed key. The steps run in a deliberate order. Results are
 * first recorded with the checkout intact; then the driver jar is deleted, a new main branch is
 * checked out and buildout/lbe is removed, and the outcome of each change is recorded. The
 * properties go to the file named by args[0] before the ApplicationCloser calls at the end.
 */
package com.syrobex.common.utilities.lib;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.ProvisionException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Test helper run in a child JVM whose working directory is a git checkout holding buildout/lbe. */
public final class DevWiringMain {
   /**
    * Fixed host id that EclipseBuildersTest expects to find inside the generated VM arguments.
    */
   static final UUID HOST = UUID.fromString("12345678-0000-0000-0000-000000000000");

   /**
    * Shutdown hook whose execute() prints the name of its thread into the child's captured stdout.
    */
   static final class PrintingHook implements AtlasShutdownHook {
      @Inject
      PrintingHook() {
      }

      @Override
      public void execute() {
         System.out.println("hook ran in " + Thread.currentThread().getName());
      }

      @Override
      public String getThreadName() {
         return "PrintingHook";
      }
   }

   public static void main(String[] args) throws Exception {
      Properties out = new Properties();
      Injector injector = Guice.createInjector(new CommonUtilitiesModule(), new CommonDevDeploymentModule(),
                                               new CommonLbeModule(), new AbstractModule() {
               @Override
               protected void configure() {
                  // Binding PrintingHook here lets the injector construct it through its @Inject
                  // constructor.
                  bind(PrintingHook.class);
               }
            });

      LbeSystemHelper lbe = injector.getInstance(LbeSystemHelper.class);
      // Stores the canonical path so the test can compare it against the real path of the
      // temporary checkout.
      out.put("lbe", lbe.getLbeDirectory().getCanonicalPath());
      out.put("branch", lbe.getBranch());
      out.put("branchVersion", lbe.getBranchVersion());
      out.put("default", String.valueOf(lbe.isDefaultBranch()));

      EclipseLaunchConfigurationBuilder launches = injector.getInstance(EclipseLaunchConfigurationBuilder.class);
      // The arguments are the main class, the host id, the bootstrap file "boot.xml", and then the
      // program arguments "-x" and "1".
      out.put("classLaunch", launches.newLocalJavaApplicationLaunch(DevWiringMain.class.getName(), HOST, "boot.xml",
                                                                    "-x", "1"));
      out.put("scriptLaunch", launches.newGroovyScriptLaunch("scripts/deploy", HOST, "a", "b"));
      // The "/eclipse" root is only a base for the returned paths, and only the path string is
      // recorded.
      out.put("classLaunchFile",
              launches.getLaunchConfigurationFileForClass(new File("/eclipse"), "com.acme.Server", "dev").getPath());
      // The null suffix gives a file name with no suffix part, "deploy_atlas-1.2/fix.launch".
      out.put("scriptLaunchFile",
              launches.getLaunchConfigurationFileForScript(new File("/eclipse"), "scripts/deploy", null).getPath());
      out.put("deployment", launches.getDeploymentLocationVariable());

      EclipseConnectionProfileBuilder profiles = injector.getInstance(EclipseConnectionProfileBuilder.class);
      out.put("profile", profiles.newConnectionProfile("db.local", 5432, "atlasdb", "atlas", "secret"));
      out.put("profileFile", profiles.getConnectionProfileFile(new File("/eclipse"), "atlasdb", "dev").getPath());

      // Each generator gets a distinct parent id so the tests can tie the result to it. The test
      // expects an id starting with "a", the folder "queue_b", and port 9012 from the range 9000
      // to 9020.
      out.put("componentId", injector.getInstance(ComponentIdGenerator.class)
                                     .newId(UUID.fromString("a0000000-0000-0000-0000-000000000000")).toString());
      out.put("folder", injector.getInstance(FolderSuffixer.class)
                                .suffix(UUID.fromString("b0000000-0000-0000-0000-000000000000"), "queue"));
      out.put("port", String.valueOf(injector.getInstance(PortPicker.class).pickPort(
            UUID.fromString("c0000000-0000-0000-0000-000000000000"),
            CommonStructures.PortConfiguration.newBuilder().setMinPort(9000).setMaxPort(9020).build())));
      OsUserPicker users = injector.getInstance(OsUserPicker.class);
      // Both user names are joined with a comma into one value.
      out.put("users", users.getApplicationUserName() + "," + users.getDbmsUserName());

      // Relative paths resolve against the working directory, which is the checkout. Without the
      // jar the profile request fails, and only the exception class name is kept.
      Files.delete(Path.of("buildout/lbe/java/postgresql-jdbc4.jar"));
      out.put("missingJar", failure(() -> profiles.newConnectionProfile("db.local", 5432, "atlasdb", "atlas", "x")));

      // Creates and switches to a new "main" branch. The services are requested again afterwards,
      // and the tests expect them to report main.
      if (new ProcessBuilder("git", "checkout", "-q", "-b", "main").inheritIO().start().waitFor() != 0) {
         throw new IllegalStateException("git checkout failed");
      }
      LbeSystemHelper main = injector.getInstance(LbeSystemHelper.class);
      out.put("mainVersion", main.getBranchVersion());
      out.put("mainDefault", String.valueOf(main.isDefaultBranch()));
      out.put("mainDeployment", injector.getInstance(EclipseLaunchConfigurationBuilder.class)
                                        .getDeploymentLocationVariable());

      // The java folder has to go first because Files.delete refuses a non-empty directory.
      Files.delete(Path.of("buildout/lbe/java"));
      Files.delete(Path.of("buildout/lbe"));
      // Guice wraps constructor failures in ProvisionException, and failure() unwraps it so the
      // recorded name is the underlying cause.
      out.put("missingLbe", failure(() -> injector.getInstance(LbeSystemHelper.class)));

      injector.getInstance(PrintingHook.class);
      // Storing to a stream uses ISO 8859-1 with escapes, which matches how DevCheckout reads the
      // file back.
      try (OutputStream file = new FileOutputStream(args[0])) {
         out.store(file, null);
      }
      ApplicationCloser closer = injector.getInstance(ApplicationCloser.class);
      closer.exit(7, 200);
      closer.exit(9);
   }

   /**
    * Returns "none" if call succeeds. Otherwise it returns the simple class name of the exception,
    * or of its cause when the exception is a ProvisionException.
    */
   private static String failure(Callable<?> call) {
      try {
         call.call();
         return "none";
      } catch (Exception e) {
         Throwable cause = e instanceof ProvisionException ? e.getCause() : e;
         return cause.getClass().getSimpleName();
      }
   }
}
