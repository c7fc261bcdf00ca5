/*
 * Checks that SystemPropertiesHelper reads settings from JVM system properties, with defaults when
 * they are absent, errors when they are malformed, and splitting of the classpath. The tests
 * change global properties only through set, which records prior values in mSaved, and restore
 * puts them back after each test so no change leaks into other tests.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.base.Optional;
import com.google.inject.Guice;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemPropertiesHelperTest {

   private final SystemPropertiesHelper mHelper =
         Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule())
              .getInstance(SystemPropertiesHelper.class);

   /**
    * Prior value per changed key, where null means the property was absent.
    */
   private final Map<String, String> mSaved = new HashMap<>();

   private void set(String key, String value) {
      // Records the value before the change, unless one is already recorded, for restore to put
      // back.
      mSaved.putIfAbsent(key, System.getProperty(key));
      // A null value clears the property, since System.setProperty does not accept null.
      if (value == null) {
         System.clearProperty(key);
      } else {
         System.setProperty(key, value);
      }
   }

   @AfterEach
   void restore() {
      // Runs after every test and puts each recorded key back to its prior value or clears it.
      mSaved.forEach((key, value) -> {
         if (value == null) {
            System.clearProperty(key);
         } else {
            System.setProperty(key, value);
         }
      });
   }

   @Test
   void readsSettingsWithTheirDefaults() {
      set(ResourceBundleBuilder.PROPERTY_BASE_LOGS_FOLDER, null);
      set(ResourceBundleBuilder.PROPERTY_LIBEXEC_FOLDER, null);
      set(ResourceBundleBuilder.PROPERTY_WORKER_POOL_SIZE, null);
      set(ResourceBundleBuilder.PROPERTY_ATLAS_HOST, null);
      set(ResourceBundleBuilder.PROPERTY_ATLAS_HOST_INDEX, null);
      // Defaults with every property cleared: "log", "libexec", a pool of 5, no host and an empty
      // index.
      assertEquals("log", mHelper.getBaseLogFolder());
      assertEquals("libexec", mHelper.getLibexecFolder());
      assertEquals(5, mHelper.getWorkerPoolSize());
      assertNull(mHelper.getAtlasHost());
      assertFalse(mHelper.getAtlasHostIndex().isPresent());

      // A random UUID checks real parsing rather than a fixed constant.
      UUID host = UUID.randomUUID();
      set(ResourceBundleBuilder.PROPERTY_BASE_LOGS_FOLDER, "/var/log/atlas");
      set(ResourceBundleBuilder.PROPERTY_WORKER_POOL_SIZE, "12");
      set(ResourceBundleBuilder.PROPERTY_ATLAS_HOST, host.toString());
      set(ResourceBundleBuilder.PROPERTY_ATLAS_HOST_INDEX, "3");
      assertEquals("/var/log/atlas", mHelper.getBaseLogFolder());
      assertEquals(12, mHelper.getWorkerPoolSize());
      assertEquals(host, mHelper.getAtlasHost());
      // The index comes back as a Guava Optional holding 3.
      assertEquals(Optional.of(3), mHelper.getAtlasHostIndex());
   }

   @Test
   void malformedSettingsAreRejected() {
      set(ResourceBundleBuilder.PROPERTY_ATLAS_HOST, "not-a-uuid");
      set(ResourceBundleBuilder.PROPERTY_ATLAS_HOST_INDEX, "x");
      set(ResourceBundleBuilder.PROPERTY_WORKER_POOL_SIZE, "many");
      // A bad UUID fails with IllegalArgumentException, while bad numbers fail with
      // NumberFormatException.
      assertThrows(IllegalArgumentException.class, mHelper::getAtlasHost);
      assertThrows(NumberFormatException.class, mHelper::getAtlasHostIndex);
      assertThrows(NumberFormatException.class, mHelper::getWorkerPoolSize);
   }

   @Test
   void classpathFoldersAndAbsolutePaths(@TempDir Path dir) throws Exception {
      // lib.jar is created as a real file, so it exists on the classpath but is not a folder; only
      // dir is expected in the folder list.
      Path jar = Files.createFile(dir.resolve("lib.jar"));
      set("java.class.path", dir + ":" + jar + ":relative/classes");

      assertEquals(List.of(dir.toFile()), mHelper.getFoldersInClasspath());
      // Absolute entries are kept as given, and relative/classes is resolved against the working
      // directory; entries are joined with ':'.
      assertEquals(dir + ":" + jar + ":" + new File("relative/classes").getAbsolutePath(),
                   mHelper.getAbsoluteClasspath());
   }
}
