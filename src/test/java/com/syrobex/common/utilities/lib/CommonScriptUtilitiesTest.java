/*
 * Exercises CommonScriptUtilities, taken from a Guice injector with the standard modules, against
 * the real machine. It covers temp-directory files, ownership and user ids, signals to child
 * processes, mounted devices, user switching, /proc data for this JVM, command invocation and
 * lib-exec scripts. The tests need a Unix-like host with /proc, sh, sleep and a nobody account.
 * They compare results with what the JDK or /proc report independently.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Optional;
import com.google.inject.Guice;
import com.google.inject.Injector;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class CommonScriptUtilitiesTest {

   /**
    * The account running the tests, which owns every file the tests create.
    */
   private static final String USER = System.getProperty("user.name");

   private final Injector mInjector =
         Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule());

   private final CommonScriptUtilities mUtilities = mInjector.getInstance(CommonScriptUtilities.class);

   @Test
   void findsOwnsAndDeletesFiles(@TempDir Path dir) throws Exception {
      File sub = Files.createDirectory(dir.resolve("sub")).toFile();
      File nested = Files.createFile(sub.toPath().resolve("x.txt")).toFile();
      File top = Files.createFile(dir.resolve("y.txt")).toFile();
      // A non-ASCII name checks that find and getOwner treat it like a plain name.
      File accented = Files.createFile(dir.resolve("\u00e9.txt")).toFile();
      Files.createFile(dir.resolve("z.log"));

      // find descends into sub and matches only *.txt, skipping z.log.
      assertEquals(Set.of(nested, top, accented), new HashSet<>(mUtilities.find(dir.toFile(), "*.txt")));
      assertEquals(USER, mUtilities.getOwner(top));
      assertEquals(USER, mUtilities.getOwner(accented));
      // getOwners lists direct entries only: sub appears, but the nested x.txt does not.
      assertEquals(Map.of(sub, USER, top, USER, accented, USER, dir.resolve("z.log").toFile(), USER),
                   mUtilities.getOwners(dir.toFile()));

      // Deleting as nobody fails with IOException and leaves the file in place.
      assertThrows(IOException.class, () -> mUtilities.deleteRecursively(Optional.of("nobody"), top));
      assertTrue(top.exists());
      mUtilities.deleteRecursively(Optional.absent(), sub);
      assertFalse(sub.exists());
      // Deleting an already removed folder does not throw; find on it then returns an empty list,
      // while getOwner throws IOException.
      mUtilities.deleteRecursively(Optional.absent(), sub);
      assertEquals(List.of(), mUtilities.find(sub, "*.txt"));
      assertThrows(IOException.class, () -> mUtilities.getOwner(sub));
   }

   @Test
   void ownerOfARelativePath() throws Exception {
      // A relative path resolves against the working directory, which must be the project root
      // holding pom.xml.
      assertEquals(Files.getOwner(Path.of("pom.xml")).getName(), mUtilities.getOwner(new File("pom.xml")));
   }

   @Test
   void userIdIsTheOwnerOfNewFiles(@TempDir Path dir) throws Exception {
      Path file = Files.createFile(dir.resolve("mine"));

      // getUserId must equal the unix:uid attribute of a file the test just created; an unknown
      // user gives IOException.
      assertEquals(Files.getAttribute(file, "unix:uid"), mUtilities.getUserId(USER));
      assertThrows(IOException.class, () -> mUtilities.getUserId("no-such-user-h3"));
   }

   @Test
   @Timeout(30)
   void killStopsProcessesWithSigtermOrEscalates() throws Exception {
      Process polite = new ProcessBuilder("sleep", "60").start();
      // The shell ignores SIGTERM, and exec keeps that ignored disposition for sleep, so only
      // SIGKILL stops it.
      Process stubborn = new ProcessBuilder("sh", "-c", "trap '' TERM; exec sleep 60").start();
      // Waits until exec has replaced the shell, so the signal reaches sleep itself.
      while (!mUtilities.getProcessCommandLine((int) stubborn.pid()).equals(List.of("sleep", "60"))) {
         Thread.sleep(20);
      }

      CommonScriptUtilities.KillOutcome outcome =
            mUtilities.kill(false, (int) polite.pid(), (int) stubborn.pid());

      // The outcome separates pids: the polite one vanished after SIGTERM, the stubborn one needed
      // SIGKILL; calling kill with no pids is an IllegalArgumentException.
      assertEquals(Set.of((int) polite.pid()), outcome.disappearedWithSigterm());
      assertEquals(Set.of((int) stubborn.pid()), outcome.sentSigKill());
      assertFalse(polite.isAlive());
      stubborn.waitFor();
      assertThrows(IllegalArgumentException.class, () -> mUtilities.kill(false));
   }

   @Test
   void reportsTheMountedDeviceOfAFolder(@TempDir Path dir) throws Exception {
      MountedDevice device = mUtilities.getMountedDeviceReport(dir.toString());

      assertTrue(dir.startsWith(device.getMountPoint().toPath()));
      assertTrue(device.getCapacityPercentage() >= 0 && device.getCapacityPercentage() <= 100);
      assertTrue(device.getTotalBlocks() > 0);
      assertTrue(mUtilities.getAllMountedDeviceReports().stream().anyMatch(
            d -> d.getFilesystem().equals(device.getFilesystem()) && d.getMountPoint().equals(device.getMountPoint())));
   }

   @Test
   void switchesUserOnlyForAnotherUser(@TempDir Path dir) throws Exception {
      // For the current user the command comes back unchanged, with the int 1 turned into "1"; for
      // another user the atlasSu script is prefixed and the command and its arguments are joined
      // into one string.
      assertEquals(List.of("echo", "1"), mUtilities.switchUser(USER, "echo", 1));
      assertEquals(List.of(mUtilities.libExec("atlasSu"), "nobody", "id -un"),
                   mUtilities.switchUser("nobody", "id", "-un"));
      assertEquals(List.of("nobody"), mUtilities.impersonateAndConsume("nobody", "id", "-un").getProcessOutput());
      assertEquals(List.of(dir.toRealPath().toString()),
                   mUtilities.impersonateAndConsumeInDir(USER, dir.toFile(), "pwd", "-P").getProcessOutput());

      // An empty user gives NullPointerException; a missing command, or a first element that is
      // not a String, gives IllegalArgumentException.
      assertThrows(NullPointerException.class, () -> mUtilities.switchUser("", "id"));
      assertThrows(IllegalArgumentException.class, () -> mUtilities.switchUser("nobody"));
      assertThrows(IllegalArgumentException.class, () -> mUtilities.switchUser("nobody", 1, "id"));
   }

   @Test
   void readsStartTimeAndCommandLineOfThisProcess() throws Exception {
      ProcessHandle self = ProcessHandle.current();
      int pid = (int) self.pid();
      String jiffies = mUtilities.getProcessStartTimeJiffies(pid);

      // btime is the boot time in epoch seconds; the check assumes 100 jiffies per second, so
      // jiffies times 10 is milliseconds since boot, allowed to be off by one second.
      long bootSeconds = Files.readAllLines(Path.of("/proc/stat")).stream().filter(l -> l.startsWith("btime "))
                              .mapToLong(l -> Long.parseLong(l.substring(6).trim())).findFirst().getAsLong();
      Instant started = self.info().startInstant().get();
      assertEquals(started.toEpochMilli() - bootSeconds * 1000, Long.parseLong(jiffies) * 10, 1000);
      assertEquals(jiffies, mInjector.getInstance(com.google.inject.Key.get(String.class, ProcessStartTime.class)));

      List<String> commandLine = mUtilities.getProcessCommandLine(pid);
      // ProcessHandle lists the executable separately, so only the arguments after the first
      // command-line element are compared.
      assertEquals(List.of(self.info().arguments().get()), commandLine.subList(1, commandLine.size()));
      // A pid with no running process gives IOException.
      assertThrows(IOException.class, () -> mUtilities.getProcessStartTimeJiffies(Integer.MAX_VALUE));
   }

   @Test
   void invokesAndConsumesCommands() throws Exception {
      CommonScriptUtilities.DefaultScriptOutcome outcome =
            mUtilities.invokeAndConsume("sh", "-c", "echo out; echo err >&2; exit 3");

      assertEquals(3, outcome.getExitCode());
      assertEquals(List.of("out"), outcome.getProcessOutput());
      assertEquals(List.of("err"), outcome.getProcessErrors());
      assertEquals(List.of("hi"), mUtilities.impersonateAndConsume(USER, Map.of("GREETING", "hi"), "sh", "-c",
                                                                   "echo $GREETING").getProcessOutput());
      // invokeAndDiscard drops the output but returns the exit code; invoke returns the Process
      // for the caller to wait on.
      assertEquals(4, mUtilities.invokeAndDiscard(List.of("sh", "-c", "echo lost; exit 4")));
      assertEquals(5, mUtilities.invoke(List.of("sh", "-c", "exit 5")).waitFor());
      assertThrows(IllegalArgumentException.class, () -> mUtilities.invokeAndConsume());
      // No command, or a blank command name, is rejected with IllegalArgumentException.
      assertThrows(IllegalArgumentException.class, () -> mUtilities.invokeAndConsume(" ", "x"));
   }

   @Test
   void jpsListsThisJvm() throws Exception {
      assertTrue(mUtilities.jps().containsKey((int) ProcessHandle.current().pid()));
   }

   @Test
   void createsANamedTempDir() throws Exception {
      File dir = mUtilities.createTempDir("pre-", "-suf");
      try {
         assertTrue(dir.isDirectory());
         assertTrue(dir.getName().startsWith("pre-") && dir.getName().endsWith("-suf"));
         // The directory sits directly under java.io.tmpdir, and deleteIfExists can remove it
         // because it is still empty.
         assertEquals(new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile(), dir.getParentFile());
      } finally {
         Files.deleteIfExists(dir.toPath());
      }
   }

   @Test
   void hostnameAndScripts() throws Exception {
      String hostname = mUtilities.getHostnameFromLibexec();
      String shortName = Files.readString(Path.of("/proc/sys/kernel/hostname")).trim().split("\\.")[0];
      // The libexec hostname is the short kernel hostname or a dotted name that starts with it,
      // and the injector binds the same value as the local host.
      assertTrue(hostname.equals(shortName) || hostname.startsWith(shortName + "."), hostname);
      assertEquals(hostname, mInjector.getInstance(CommonUtilitiesModule.localHostKey()));

      List<String> rsync = mUtilities.getRsyncCommand("src/", "", "/dst");
      assertTrue(new File(rsync.get(0)).canExecute());
      // The atlasPgRsync script is prefixed and every argument is kept, including the empty one;
      // isRsyncCommand recognises that script name but not plain rsync.
      assertEquals(List.of(mUtilities.libExec("atlasPgRsync"), "src/", "", "/dst"), rsync);
      assertTrue(mUtilities.isRsyncCommand("atlasPgRsync"));
      assertFalse(mUtilities.isRsyncCommand("rsync"));
      assertThrows(IllegalStateException.class, () -> mUtilities.libExec("noSuchScript"));
   }
}
