package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CommonScriptUtilities {

    public interface KillOutcome {

        public Set<Integer> disappearedWithSigterm();

        public Set<Integer> sentSigKill();

        public long getDurationMillis();

    }

    public interface DefaultScriptOutcome {

        public int getExitCode();

        public List<String> getProcessOutput();

        public List<String> getProcessErrors();

        public long getDurationMillis();

    }

    public void deleteRecursively(Optional<String> sudoAsUser, File directory) throws IOException, InterruptedException;

    public List<File> find(File startDir, String nameRegex) throws IOException, InterruptedException;

    public int getUserId(String sudoUser) throws IOException, InterruptedException;

    public File createTempDir(String prefix, String sudoUser);

    public Map<Integer, String> jps() throws IOException, InterruptedException;

    public KillOutcome kill(boolean tryFirstWithSigTerm, int... pids) throws IOException, InterruptedException;

    public MountedDevice getMountedDeviceReport(String mountPoint) throws IOException, InterruptedException;

    public List<MountedDevice> getAllMountedDeviceReports() throws IOException, InterruptedException;

    public List<String> switchUser(String user, Object... contents);

    public String getOwner(File file) throws IOException, InterruptedException;

    public Map<File, String> getOwners(File dir) throws IOException, InterruptedException;

    public int invokeAndDiscard(List<String> cmds) throws IOException, InterruptedException;

    public DefaultScriptOutcome invokeAndConsume(String... cmds) throws IOException, InterruptedException;

    public DefaultScriptOutcome impersonateAndConsume(String user, String... cmds) throws IOException,
            InterruptedException;

    public DefaultScriptOutcome impersonateAndConsume(String user, Map<String, String> envVariables, String... cmds)
            throws IOException, InterruptedException;

    public DefaultScriptOutcome impersonateAndConsumeInDir(String user, File dir, String... cmds) throws IOException,
            InterruptedException;

    public DefaultScriptOutcome impersonateAndConsumeInDir(String user, File workingDir, Map<String, String> envVars,
            String... cmds) throws IOException, InterruptedException;

    public String getProcessStartTimeJiffies(int pid) throws IOException;

    public List<String> getProcessCommandLine(int pid) throws IOException;

    public Process invoke(List<String> cmds) throws IOException;

    public List<String> getRsyncCommand(String source, String destination, String rsyncArguments);

    public boolean isRsyncCommand(String scriptName);

    public String libExec(String localScriptName);

    public String getHostnameFromLibexec() throws IOException, InterruptedException;

    public String getHostnameManually() throws IOException, InterruptedException;

}
