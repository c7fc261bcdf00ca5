package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CommonScriptUtilities {
   void deleteRecursively(Optional<String> owner, File filePath) throws IOException, InterruptedException;

   List<File> find(File parentFolder, String namePattern) throws IOException, InterruptedException;

   int getUserId(String user) throws IOException, InterruptedException;

   File createTempDir(String name, String extension);

   Map<Integer, /*java process name*/String> jps() throws IOException, InterruptedException;

   KillOutcome kill(boolean force, /*process ids*/int... pids) throws IOException, InterruptedException;

   MountedDevice getMountedDeviceReport(final String mountPoint) throws IOException, InterruptedException;

   List<MountedDevice> getAllMountedDeviceReports() throws IOException, InterruptedException;

   List<String> switchUser(String userName, Object... rest);

   String getOwner(File anyFile) throws IOException, InterruptedException;

   /** Maps files/folders within <code>parentFolder</code> to their owners. */
   Map<File, String> getOwners(File parentFolder) throws IOException, InterruptedException;

   int invokeAndDiscard(final List<String> command) throws IOException, InterruptedException;

   DefaultScriptOutcome invokeAndConsume(final String... command) throws IOException, InterruptedException;

   DefaultScriptOutcome impersonateAndConsume(final String sudoAccount, final String... commands)
      throws IOException, InterruptedException;

   DefaultScriptOutcome impersonateAndConsumeInDir(final String sudoAccount,
                                                   final File dir,
                                                   final String... commands) throws IOException, InterruptedException;

   //process start time in jiffies
   String getProcessStartTimeJiffies(int pid) throws IOException;

   List<String> getProcessCommandLine(int pid) throws IOException;

   Process invoke(List<String> command) throws IOException;

   List<String> getRsyncCommand(String source, String destination, String extraOptions);

   boolean isRsyncCommand(final String command);

   String libExec(String scriptname);

   String getHostnameFromLibexec() throws IOException, InterruptedException;

   String getHostnameManually() throws IOException, InterruptedException;

   interface KillOutcome {
      Set<Integer> disappearedWithSigterm();
      Set<Integer> sentSigKill();
      long getDurationMillis();
   }

   interface DefaultScriptOutcome {
      int getExitCode();
      List<String> getProcessOutput();
      List<String> getProcessErrors();
      long getDurationMillis();
   }
}
