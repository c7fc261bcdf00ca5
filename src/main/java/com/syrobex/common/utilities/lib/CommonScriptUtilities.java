package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CommonScriptUtilities holds utility methods that run external commands and scripts.
 */
public interface CommonScriptUtilities {

    /**
     * Result of kill: pids that ended during the SIGTERM rounds, pids sent SIGKILL, and the
     * elapsed time.
     */
    public interface KillOutcome {

        /**
         * @return the list of process identifiers which were terminated normally using sigterm.
         */
        Set<Integer> disappearedWithSigterm();

        /**
         * @return the list of process that had to be killed using sigkill.
         */
        Set<Integer> sentSigKill();

        /**
         * In CommonScriptUtilitiesImpl this spans every retry round, including the sleeps between
         * rounds.
         */
        long getDurationMillis();
    }

    /**
     * This is an interface for returning the outcome of an invoked process. It doesn't make any
     * reference to the actual command that it invoked; therefore, consumers need to know what the
     * process did and then understand what the outputs means.
     */
    public interface DefaultScriptOutcome {

        /**
         * The exit code for the process.
         */
        int getExitCode();

        /**
         * @return the process standard out stream.
         */
        List<String> getProcessOutput();

        /**
         * @return the process standard error stream.
         */
        List<String> getProcessErrors();

        /**
         * In CommonScriptUtilitiesImpl this runs from just before the process starts until it
         * exits and its output has been collected.
         */
        long getDurationMillis();
    }

    /**
     * Blocks the current process and waits until a file is deleted without any errors.
     *
     * When the path belongs to another user, deletion can't happen without impersonating the target
     * user. When such is the case, pass the {@code impersonatedUserId} so the deletion can become
     * successful.
     *
     * @param impersonatedUserId the user to impersonate if this method is being called while being a
     * different user (other than root) than the one who owns the file.
     * @param file the file to delete.
     */
    void deleteRecursively(Optional<String> impersonatedUserId, File file)
            throws IOException, InterruptedException;

    /**
     * Returns an empty list when the starting directory does not exist; otherwise one File per
     * line printed by the find script.
     */
    List<File> find(File in, String criteria) throws IOException, InterruptedException;

    /**
     * Retrieves the user id for this user.
     *
     * @return the requested user id.
     */
    int getUserId(String user) throws IOException, InterruptedException;

    /**
     * A null prefix or suffix is treated as empty.
     */
    File createTempDir(String prefix, String suffix);

    /**
     * A map (of pid to full-or-abridged-process-name) for the local machine.
     *
     * @return the map of running processes.
     */
    Map<Integer, String> jps() throws IOException, InterruptedException;

    /**
     * Kills the specified processes
     *
     * @param escalate {@code true} to automatically kill a process with SIGKILL, if it didn't exit
     * normally
     * @param pids the process identifiers to attempt to kill.
     * @return the outcome of the kill operation
     */
    KillOutcome kill(boolean escalate, int... pids) throws IOException, InterruptedException;

    /**
     * Returns information about a mounted device.
     *
     * @param dir the mounted directory of interest.
     * @return the mounted device report for the specified device.
     *
     * @see MountedDevice
     */
    MountedDevice getMountedDeviceReport(String dir) throws IOException, InterruptedException;

    /**
     * Returns the mounted device reports for all mounted devices.
     *
     * @return a list of results; each result represents a mounted device.
     */
    List<MountedDevice> getAllMountedDeviceReports() throws IOException, InterruptedException;

    /**
     * Switches the user using sudo, as if the desired user logged in from the console. The sudoer
     * executing this script needs to be calling from a privileged User Account List because there
     * is no password prompt.
     *
     * This is meant only for use when developing on the local host, or in installations with host
     * based CAL credentials.
     *
     * @return the list of arguments to use with a ProcessBuilder in order to switch the user
     */
    List<String> switchUser(String user, Object... args);

    /**
     * Retrieves the name of the owner of the file.
     *
     * @param file the file whose owner is of interest.
     * @return the name of the owner.
     */
    String getOwner(File file) throws IOException, InterruptedException;

    /**
     * Enumerates all files underneath the specified directory, and returns their name and owner
     * name.
     *
     * @param dir the files whose owners are of interest.
     * @return a map of all files and their owner.
     */
    Map<File, String> getOwners(File dir) throws IOException, InterruptedException;

    /**
     * @param commands Invokes the command immediately; returning the exit code. No output of any
     * kind is collected.
     */
    int invokeAndDiscard(List<String> commands) throws IOException, InterruptedException;

    /**
     * Invokes a command and waits for it to complete; it captures the exit code, the process
     * standard out and standard error stream.
     *
     * @param commands the list of arguments including the command itself.
     * @return the outcome of the current process being executed (exit code and outputs).
     */
    DefaultScriptOutcome invokeAndConsume(String... commands)
            throws IOException, InterruptedException;

    /**
     * Invokes a command and waits for it to complete; it captures the exit code, the process
     * standard out and standard error stream.
     *
     * @param user the name of the impersonated user, if any
     * @param commands the list of arguments including the command itself.
     * @return the outcome of the current process being executed (exit code and outputs).
     */
    DefaultScriptOutcome impersonateAndConsume(String user, String... commands)
            throws IOException, InterruptedException;

    /**
     * The environment map must be non-empty; its entries are added on top of the inherited
     * environment.
     */
    public DefaultScriptOutcome impersonateAndConsume(String user, Map<String, String> envVariables, String... cmds)
            throws IOException, InterruptedException;

    /**
     * Invokes a command and waits for it to complete; it captures the exit code, the process
     * standard out and standard error stream.
     *
     * @param user the name of the impersonated user, if any
     * @param dir the directory to run the command in
     * @param commands the list of arguments including the command itself.
     * @return the outcome of the current process being executed (exit code and outputs).
     */
    DefaultScriptOutcome impersonateAndConsumeInDir(String user, File dir, String... commands)
            throws IOException, InterruptedException;

    /**
     * Same as the previous overload, but run in workingDir. The user, directory and a non-empty
     * environment map are all required.
     */
    public DefaultScriptOutcome impersonateAndConsumeInDir(String user, File workingDir, Map<String, String> envVars,
            String... cmds) throws IOException, InterruptedException;

    /**
     * @todo use a better way to notice restarts (it won't work if two processes were started
     * from the same command line quickly).
     */
    String getProcessStartTimeJiffies(int pid) throws IOException;

    /**
     * Arguments from the NUL-separated /proc command line. Empty for a process whose command line
     * is empty.
     */
    List<String> getProcessCommandLine(int pid) throws IOException;

    /**
     * Invokes a command immediately; returning a handle to the process which can be waited
     * later.
     */
    Process invoke(List<String> commands) throws IOException;

    /**
     * Only builds the command list; nothing is run.
     */
    List<String> getRsyncCommand(String sourcePath, String destinationHost, String destinationPath);

    /**
     * Matches the bare script name only, not the absolute path that getRsyncCommand puts first.
     */
    boolean isRsyncCommand(String command);

    /**
     * @return the full-path of the script with the provided name located in the system's libexec
     * directory. If the script file doesn't exist, raises exception.
     */
    String libExec(String script);

    /**
     * Both hostname methods fail unless the command exits with 0 and prints exactly one line.
     */
    String getHostnameFromLibexec() throws IOException, InterruptedException;

    String getHostnameManually() throws IOException, InterruptedException;
}
