package com.syrobex.common.utilities.lib;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.primitives.Ints;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Clock;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.of;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Strings.emptyToNull;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.transform;
import static com.google.common.collect.Maps.newHashMap;
import static com.google.common.collect.Sets.newHashSet;
import static java.text.MessageFormat.format;

/**
 * Every child process starts with its standard input already closed. Commands that use libexec
 * scripts resolve them first, so a missing script fails before any process starts.
 */
public class CommonScriptUtilitiesImpl implements CommonScriptUtilities {

    // An internal shared implementation of the KillOutcome interface to be shared between the interface methods.
    private static final class KillOutcomeImpl implements KillOutcome {

        private final Set<Integer> mGracefullyKilled;
        private final Set<Integer> mForcefullyKilled;
        private final long mDurationMillis;

        /**
         * Copies into immutable sets, so the kill loop can keep changing its own sets afterwards.
         * Null pids are rejected by the builder.
         */
        private KillOutcomeImpl(Set<Integer> gracefullyKilled, Set<Integer> forcefullyKilled, long durationMillis) {
            mGracefullyKilled = ImmutableSet.<Integer>builder().addAll(gracefullyKilled).build();
            mForcefullyKilled = ImmutableSet.<Integer>builder().addAll(forcefullyKilled).build();
            mDurationMillis = durationMillis;
        }

        @Override
        public Set<Integer> disappearedWithSigterm() {
            return mGracefullyKilled;
        }

        @Override
        public Set<Integer> sentSigKill() {
            return mForcefullyKilled;
        }

        @Override
        public long getDurationMillis() {
            return mDurationMillis;
        }
    }

    // The internal shared implementation of the DefaultScriptOutcome.
    // The outcome consumed all output streams and closed all Streams.
    private static final class DefaultScriptOutcomeImpl implements DefaultScriptOutcome {
        private final List<String> mOutput;
        private final List<String> mErrors;
        private final int mExitCode;
        private final long mDurationMillis;

        /**
         * Output lines are copied into immutable lists; a null line would be rejected by the
         * builder.
         */
        private DefaultScriptOutcomeImpl(List<String> output, List<String> errors, int exitCode, long durationMillis) {
            mOutput = ImmutableList.<String>builder().addAll(output).build();
            mErrors = ImmutableList.<String>builder().addAll(errors).build();
            mExitCode = exitCode;
            mDurationMillis = durationMillis;
        }

        /**
         * Includes the write, run, and output consumption operations.
         *
         * @return The total amount of time needed to run the underlying operation in milliseconds.
         */
        @Override
        public long getDurationMillis() {
            return mDurationMillis;
        }

        @Override
        public int getExitCode() {
            return mExitCode;
        }

        @Override
        public List<String> getProcessOutput() {
            return mOutput;
        }

        @Override
        public List<String> getProcessErrors() {
            return mErrors;
        }
    }

    private static final Function<String, File> TO_FILE = new Function<String, File>() {
        @Override
        public File apply(String input) {
            return new File(input);
        }
    };

    /**
     * String.valueOf turns a null argument into the text "null", so the Joiner null replacement
     * never applies to this path.
     */
    private static final Function<Object, String> TO_STRING = new Function<Object, String>() {

        @Override
        public String apply(Object input) {
            return String.valueOf(input);
        }
    };

    private static final String COMMAND_RM = "atlasRmRecursive";

    private static final String COMMAND_FIND = "atlasFind";

    private static final String COMMAND_ID = "atlasId";

    private static final String COMMAND_DF = "atlasDf";

    private static final String COMMAND_SUDO = "/usr/bin/sudo";

    private static final String COMMAND_SWITCH_USER = "atlasSu";

    private static final String COMMAND_STAT = "atlasStat";

    private static final String COMMAND_RSYNC = "atlasPgRsync";

    private static final String COMMAND_GET_HOSTNAME = "atlasGetHostname";

    private static final String COMMAND_JPS = "bin/jps";

    private static final String FLAG_FULL_PACKAGE_NAME = "-l";

    private static final String COMMAND_SIGTERM = "atlasSigTerm";

    private static final String COMMAND_SIGKILL = "atlasSigKill";

    private static final String SUFFIX_PERCENT = "%";

    private static final String REGEX_WHITESPACE = "\\s+";

    private static final char FORMAT_USERNAME_SEPARATOR = '=';

    private static final String FQDN_OPTION = "-f";

    private static final String BIN_HOSTNAME = "/bin/hostname";

    private static final String PROC_STAT_FILE_FORMAT = "/proc/{0}/stat";

    private static final int STAT_ENTRY_PID = 0;

    /**
     * Zero-based index into the stat fields, so this is the 22nd field.
     */
    private static final int STAT_ENTRY_START_TIME_JIFFIES = 21;

    private static final char STAT_ENTRY_SEPARATOR = ' ';

    private static final String PROC_CMD_LINE_FILE_FORMAT = "/proc/{0}/cmdline";

    /**
     * /proc cmdline separates arguments with NUL bytes, not spaces.
     */
    private static final char CMD_LINE_SEPARATOR = '\0';

    /**
     * Column order of the df report parsed by newMountedDevice; each line must have exactly six
     * columns.
     */
    private static final int COLUMN_INDEX_FILESYSTEM = 0;

    private static final int COLUMN_INDEX_TOTAL_BLOCKS = 1;

    private static final int COLUMN_INDEX_BLOCKS_USED = 2;

    private static final int COLUMN_INDEX_BLOCKS_AVAILABLE = 3;

    private static final int COLUMN_INDEX_BLOCKS_CAPACITY = 4;

    private static final int COLUMN_INDEX_BLOCKS_MOUNT_POINT = 5;

    /**
     * With retries 0 to 8, SIGTERM is tried in up to 9 rounds. A 250 ms sleep follows each round
     * that leaves pids, so up to 2250 ms of sleeping comes before SIGKILL.
     */
    private static final int MAX_KILL_RETRIES = 8;

    private static final long KILL_RETRY_DELAY_MILLIS = 250L;

    public enum RsyncReturnCode {

        /**
         * matches compares the exit code exactly; callers decide which codes they accept.
         */
        Success(0), PartialVanished(24);

        private final int mReturnCode;

        private RsyncReturnCode(int returnCode) {
            mReturnCode = returnCode;
        }

        public boolean matches(int returnCode) {
            return returnCode == mReturnCode;
        }
    }

    private final SystemPropertiesHelper mSystemProperties;

    private final StreamGobbler mStreamGobbler;

    private final Clock mClock;

    private final ResourceBundle mResourceBundle;

    /**
     * Constructs a new instance of CommonScriptUtilitiesImpl.
     */
    @Inject
    CommonScriptUtilitiesImpl(SystemPropertiesHelper systemProperties,
                              StreamGobbler streamGobbler,
                              Clock clock,
                              @ResourceBundleBuilder.CommonResources ResourceBundle resourceBundle) {
        mSystemProperties = Preconditions.checkNotNull(systemProperties);
        mStreamGobbler = Preconditions.checkNotNull(streamGobbler);
        mClock = Preconditions.checkNotNull(clock);
        mResourceBundle = Preconditions.checkNotNull(resourceBundle);
    }

    /**
     * Attempts to recursively delete a directory as an optional user in an efficient way.
     * This command will not throw an exception if the path provided does not exists.
     *
     * @param osUser The OS user to run the delete command as.
     * @param file   The path to the directory to recursively delete.
     * @throws IOException          Thrown if an exception occurs while invoking the command.
     * @throws InterruptedException if the current thread is interrupted
     *                              while waiting for the process to exit.
     */
    @Override
    public void deleteRecursively(Optional<String> osUser, File file)
            throws IOException, InterruptedException {
        // A missing path is a silent no-op; the delete script is never run for it.
        if (!file.exists()) {
            return;
        }

        List<String> command = optionalSwitchUser(osUser, libExec(COMMAND_RM), file.getAbsolutePath());
        Process appProcess = startWithoutOutputStream(noWorkDir(), command);
        // Output is discarded and only the exit code matters; any non-zero code becomes an
        // IOException.
        int outcome = mStreamGobbler.discard(appProcess).waitFor();

        if (outcome == 0) {
            return;
        }

        throw new IOException("Unable to recursively delete directory '" + file.getAbsolutePath()
                + "'. " + COMMAND_RM + " return code is " + outcome);
    }

    /**
     * Find recursively all files matching a name from a starting folder.
     *
     * @param directory The directory from which to start the search.
     * @param name      The name to search for.
     * @return A list of folders and files matching the given criteria.
     * @throws IOException          Thrown if an exception occurs while invoking the command.
     * @throws InterruptedException if the current thread is interrupted
     *                              while waiting for the process to exit.
     */
    @Override
    public List<File> find(File directory, String name)
            throws IOException, InterruptedException {
        if (!directory.exists()) {
            return Collections.emptyList();
        }

        List<String> command = newArrayList(libExec(COMMAND_FIND), directory.getAbsolutePath(), name);
        Process process = startWithoutOutputStream(noWorkDir(), command);
        // UTF-8 here, unlike the ISO-8859-1 used for most other commands.
        StreamGobbler.TextLines lines = mStreamGobbler.gobbleText(process, Charsets.UTF_8);

        int outcome = process.waitFor();
        if (outcome != 0) {
            throw new IOException("Find command failed with exit code " + outcome + ". Command was\n" + command);
        }

        // Guava transform returns a lazy view, so a new File is created on every element access.
        return transform(lines.getOutput(), TO_FILE);
    }

    /**
     * Get the UID of a given user.
     *
     * @param username The username for which the UID is needed.
     * @return The UID for the user with the given name.
     * @throws IOException          Thrown if an exception occurs while invoking the command.
     * @throws InterruptedException if the current thread is interrupted
     *                              while waiting for the process to exit.
     */
    @Override
    public int getUserId(String username) throws IOException, InterruptedException {
        List<String> command = newArrayList(libExec(COMMAND_ID), username);
        Process process = startWithoutOutputStream(noWorkDir(), command);
        StreamGobbler.TextLines lines = mStreamGobbler.gobbleText(process, Charsets.ISO_8859_1);

        int outcome = process.waitFor();
        if (outcome != 0) {
            throw new IOException("Id command failed with exit code " + outcome + ". Command was\n" + command);
        }

        // Anything other than exactly one output line is an IllegalStateException. A non-numeric
        // line fails in parseInt with NumberFormatException.
        checkState(lines.getOutput().size() == 1,
                "Result should contain a single line with the ID for user '%s' but instead it contains\n%s", username,
                lines);

        return Integer.parseInt(lines.getOutput().get(0));
    }

    /**
     * Creates a temporary directory using the {@link Files#createTempDir()} method and then renames it
     * by enclosing its generated name with the given prefix and suffix.
     *
     * @param prefix The prefix to use for the temporary directory.
     * @param suffix The suffix to use just after the name of the temporary directory.
     * @return The temporary folder.
     */
    @Override
    public File createTempDir(String prefix, String suffix) {
        File tempDir = Files.createTempDir();
        // Stays in the same parent directory. For example, prefix "a-", generated name "123" and
        // suffix ".d" give "a-123.d".
        File movedDir = new File(tempDir.getParent(), Strings.nullToEmpty(prefix)
                + tempDir.getName() + Strings.nullToEmpty(suffix));
        checkState(tempDir.renameTo(movedDir), "Unable to move directory '%s' to '%s'",
                tempDir.getAbsolutePath(), movedDir.getAbsolutePath());
        // renameTo can report success in ways that vary by platform, so both ends of the move are
        // checked.
        checkState(!tempDir.exists(), "Move source '%s' still exists", tempDir.getAbsolutePath());
        checkState(movedDir.exists(), "Move destination '%s' does not exist", movedDir.getAbsolutePath());
        return movedDir;
    }

    /**
     * Get all running Java processes using the JPS (Java Process Status) and return a map containing
     * the PIDs for every Java process mapped to the corresponding java process name.
     *
     * @return The PIDs for every Java process mapped to the corresponding java process name.
     * @throws IOException          Thrown if an exception occurs while invoking the command.
     * @throws InterruptedException if the current thread is interrupted
     *                              while waiting for the process to exit.
     */
    @Override
    public Map<Integer, String> jps()
            throws IOException, InterruptedException {

        List<String> command = newArrayList(new File(mSystemProperties.getJdkFolder(), COMMAND_JPS).getAbsolutePath(),
                FLAG_FULL_PACKAGE_NAME);
        Process jps = startWithoutOutputStream(noWorkDir(), command);
        StreamGobbler.TextLines output = mStreamGobbler.gobbleText(jps, Charsets.ISO_8859_1);
        int outcome = jps.waitFor();

        if (outcome != 0) {
            throw new IOException("Unable to retrieve running java processes using the following command "
                    + "(exit code was " + outcome + "):\n" + command);
        }

        List<String> lines = output.getOutput();
        Splitter splitter = Splitter.on(' ');
        Map<Integer, String> processes = newHashMap();
        for (String line : lines) {
            // Lines that do not split into exactly two space-separated parts are skipped. A
            // repeated pid keeps the last name.
            List<String> components = newArrayList(splitter.split(line));
            if (components.size() != 2) {
                continue;
            }
            processes.put(Integer.decode(components.get(0)), components.get(1));
        }
        return processes;
    }

    /**
     * Executes the kill script with the SIGTERM option, retrying several times, and falls back to
     * the SIGKILL option for the processes that are still left.
     *
     * @param pids The IDs of the processes to kill. At least one ID must be provided.
     * @return The outcome listing which processes were killed gracefully and which were sent SIGKILL.
     * @throws IOException          If there is an issue when invoking the kill command.
     * @throws InterruptedException if the current thread is interrupted
     *                              while waiting for the process to exit.
     */
    @Override
    public KillOutcome kill(boolean asSuperUser, int... pids) throws IOException, InterruptedException {
        // The boolean decides only whether each signal script runs through sudo. Pids still left
        // after the SIGTERM rounds always get the SIGKILL script. Duplicate pids collapse into
        // one.
        checkArgument(pids != null && pids.length > 0, "At least one pid must be present");
        return kill(asSuperUser, newHashSet(Ints.asList(pids)));
    }

    /**
     * pids is consumed: each pid leaves the set once handled in a round. The public overload
     * passes a fresh set, so the caller's array is untouched.
     */
    private KillOutcome kill(boolean asSuperUser, Set<Integer> pids) throws IOException, InterruptedException {
        long start = mClock.millis();

        Set<Integer> graceful = newHashSet();
        for (int retry = 0; retry <= MAX_KILL_RETRIES; retry++) {
            Iterator<Integer> pidIterator = pids.iterator();
            // Removing through the iterator avoids a ConcurrentModificationException while the set
            // is being walked.
            while (pidIterator.hasNext()) {
                Integer pid = pidIterator.next();
                if (kill(optionalSuperUser(asSuperUser, libExec(COMMAND_SIGTERM), pid))) {
                    pidIterator.remove();
                    graceful.add(pid);
                }
            }

            if (pids.isEmpty()) {
                // Early exit when every pid is done, so the SIGKILL pass is never reached and its
                // set is empty.
                return new KillOutcomeImpl(graceful, newHashSet(), mClock.millis() - start);
            }
            // The sleep runs even after the final round, just before the SIGKILL pass.
            TimeUnit.MILLISECONDS.sleep(KILL_RETRY_DELAY_MILLIS);
        }

        Set<Integer> forceful = newHashSet();
        for (Integer pid : pids) {
            if (kill(optionalSuperUser(asSuperUser, libExec(COMMAND_SIGKILL), pid))) {
                graceful.add(pid);
            } else {
                forceful.add(pid);
            }
        }

        return new KillOutcomeImpl(graceful, forceful, mClock.millis() - start);
    }

    /**
     * Returns a reported object related to the provided path.
     *
     * @param path The path for which we want the information. The path can be a valid folder name or
     *             device name.
     * @return A representation containing information about the disk containing provided path.
     * @throws IOException          If there is an issue when invoking the df command.
     * @throws InterruptedException if the current thread is interrupted
     *                              while waiting for the process to exit.
     */
    @Override
    public MountedDevice getMountedDeviceReport(String path) throws IOException, InterruptedException {
        // Null and empty paths both throw NullPointerException here, because an empty path would
        // list every device.
        checkNotNull(emptyToNull(path));

        List<MountedDevice> devices = internalMountedDeviceReport(path);
        // Zero devices, for example from df output with only a header, also fails this check.
        checkState(devices.size() == 1, "Disk space query on a single path resulted in multiple filesystems.");
        return devices.get(0);
    }

    /**
     * Returns the reports of all mounted devices.
     *
     * @return A representation containing information about every mounted device.
     * @throws IOException          If there is an issue when invoking the df command.
     * @throws InterruptedException if the current thread is interrupted
     *                              while waiting for the process to exit.
     */
    @Override
    public List<MountedDevice> getAllMountedDeviceReports() throws IOException, InterruptedException {
        // Null means no path argument, so df reports every mounted device.
        return internalMountedDeviceReport(null);
    }

    private List<MountedDevice> internalMountedDeviceReport(String path) throws IOException, InterruptedException {
        List<String> command = newArrayList(libExec(COMMAND_DF));
        if (emptyToNull(path) != null) {
            command.add(path);
        }

        Process df = startWithoutOutputStream(noWorkDir(), command);
        StreamGobbler.TextLines lines = mStreamGobbler.gobbleText(df, Charsets.ISO_8859_1);
        int exitStatus = df.waitFor();

        if (exitStatus != 0) {
            throw new IOException("Command '" + COMMAND_DF + "' exited with status " + exitStatus);
        }

        return parsePosixDeviceReport(lines.getOutput());
    }

    /**
     * Switches the execution context to the provided user and executes the given command when the
     * provided user is not the current user.
     *
     * @param user    The user for which we want to switch the execution context.
     * @param command The command that must be executed as the provided user.
     * @return The generated command including the switch to the provided user.
     */
    @Override
    public List<String> switchUser(String user, Object... command) {
        // The user must be non-empty, and the first element must be a non-blank String. Later
        // elements may be any object and are rendered with String.valueOf.
        checkNotNull(emptyToNull(user), "The user is required");
        checkArgument(command != null && command.length > 0 && command[0] != null,
                "At least a command must be provided");
        checkArgument(command[0] instanceof String && !isNullOrEmpty(((String) command[0]).trim()),
                "The first portion of a command must be a non-empty string but it was a '%s'",
                command[0].getClass().getName());

        return optionalSwitchUser(Optional.of(user), command);
    }

    /**
     * Returns the name of the owner of a given file.
     *
     * @param file The file for which to search for the owner.
     * @return The owner's name.
     */
    @Override
    public String getOwner(File file) throws IOException, InterruptedException {
        if (!file.exists()) {
            throw new IOException("Cannot determine owner of file '"
                    + file.getAbsolutePath() + "' since file does not exist");
        }
        // The lookup uses the absolute path, so it only finds a value if the stat script prints
        // the path exactly as given; otherwise null is returned.
        return getOwnersOutput(file).get(file.getAbsoluteFile());
    }

    /**
     * Returns the owners for all direct children of a given folder.
     *
     * @param file The folder for which to get the owners.
     * @return A map of the children of the given folder to the owners of the children.
     */
    @Override
    public Map<File, String> getOwners(File file) throws IOException, InterruptedException {
        if (!file.exists()) {
            throw new IOException("Cannot determine owners of sub folders of '"
                    + file.getAbsolutePath() + "' since file does not exist");
        }
        // listFiles returns null when the path is not a directory or cannot be read. An empty
        // directory gives an empty array, so the stat script runs with no file arguments.
        File[] children = file.listFiles();
        if (children == null) {
            throw new IOException("Cannot list the sub folders of '" + file.getAbsolutePath() + "'");
        }
        return getOwnersOutput(children);
    }

    /**
     * Executes a command without using an OutputStream. This can prevent some blocks with the invoked
     * command if the command expects to read from standard input.
     *
     * @param command The command to execute.
     * @return The exit code of the process.
     * @throws IOException          If there is an issue when invoking the process.
     * @throws InterruptedException if the current thread is interrupted
     *                              while waiting for the process to exit.
     */
    @Override
    public int invokeAndDiscard(List<String> command) throws IOException, InterruptedException {
        return mStreamGobbler.discard(startWithoutOutputStream(noWorkDir(), command)).waitFor();
    }

    /**
     * Executes a command and consumes its standard and error outputs. It is not possible to provide
     * input to the command being executed. The command will be run in the context of the current user.
     *
     * @param command The command that must be executed
     * @return The process file, files (stdout and stderr) and exit code.
     */
    @Override
    public DefaultScriptOutcome invokeAndConsume(String... command) throws IOException, InterruptedException {
        return invokeAndConsume(absent(), noWorkDir(), command);
    }

    /**
     * Executes a command using the provided user and consumes its standard and error outputs.
     * It is not possible to provide input to the command being executed.
     *
     * @param user                 The user to use as context for the command being executed
     * @param environmentVariables The environment variables that we need to invoke on the command being executed
     * @param command              The command that must be executed
     * @return The process file, files (stdout and stderr) and exit code.
     */
    @Override
    public DefaultScriptOutcome impersonateAndConsume(String user, Map<String, String> environmentVariables, String... command)
            throws IOException, InterruptedException {
        checkNotNull(emptyToNull(user), "The user is required");
        // environmentVariables is Optional at the level of invoke, but here we want to make sure something is supplied
        checkState(environmentVariables != null && !environmentVariables.isEmpty(),
                "The environmentVariables is required");
        return invokeAndConsume(of(user), noWorkDir(), of(environmentVariables), command);
    }


    /**
     * Executes a command using the provided user and consumes its standard and error outputs.
     * It is not possible to provide input to the command being executed.
     *
     * @param user    The user to use as context for the command being executed
     * @param command The command that must be executed
     * @return The process file, files (stdout and stderr) and exit code.
     */
    @Override
    public DefaultScriptOutcome impersonateAndConsume(String user, String... command)
            throws IOException, InterruptedException {
        checkNotNull(emptyToNull(user), "The user is required");

        return invokeAndConsume(of(user), noWorkDir(), absent(), command);
    }

    /**
     * Executes a command using the provided user, in the provided folder and consumes its standard and error outputs.
     * It is not possible to provide input to the command being executed.
     *
     * @param user    The user to use as context for the command being executed
     * @param command The command that must be executed
     * @return The process file, files (stdout and stderr) and exit code.
     */
    @Override
    public DefaultScriptOutcome impersonateAndConsumeInDir(String user, File workingDir, String... command)
            throws IOException, InterruptedException {
        checkNotNull(emptyToNull(user), "The user is required");
        checkNotNull(workingDir, "The working directory is required");

        return invokeAndConsume(of(user), of(workingDir), command);
    }

    private DefaultScriptOutcome invokeAndConsume(Optional<String> user, Optional<File> workingDir, String... command)
            throws IOException, InterruptedException {
        // The same checks as switchUser, repeated because this path does not go through it.
        checkArgument(command != null && command.length > 0 && command[0] != null,
                "At least a command must be provided");
        checkArgument(!isNullOrEmpty(command[0].trim()),
                "The first portion of a command must be a non-empty string but it was a '%s'",
                command[0].getClass().getName());

        // The duration covers process start, output collection and the wait.
        long start = mClock.millis();
        Process process = startWithoutOutputStream(workingDir, optionalSwitchUser(user, command));
        // Output handling starts before waitFor; waiting first could leave a child blocked on a
        // full output pipe. ISO-8859-1 maps every byte to a character, so decoding never fails.
        StreamGobbler.TextLines output = mStreamGobbler.gobbleText(process, Charsets.ISO_8859_1);
        int exitCode = process.waitFor();
        return new DefaultScriptOutcomeImpl(output.getOutput(), output.getError(), exitCode, mClock.millis() - start);
    }

    /**
     * Executes a command using the provided user, in the provided folder and consumes its standard and error outputs.
     * It is not possible to provide input to the command being executed.
     *
     * @param user                 The user to use as context for the command being executed
     * @param environmentVariables The environment variables that we need to invoke on the command being executed
     * @param command              The command that must be executed
     * @return The process file, files (stdout and stderr) and exit code.
     */
    @Override
    public DefaultScriptOutcome impersonateAndConsumeInDir(String user, File workingDir,
                                                           Map<String, String> environmentVariables, String... command)
            throws IOException, InterruptedException {
        checkNotNull(emptyToNull(user), "The user is required");
        checkNotNull(workingDir, "The working directory is required");
        checkState(environmentVariables != null && !environmentVariables.isEmpty(),
                "The environmentVariables is required");

        return invokeAndConsume(of(user), of(workingDir), of(environmentVariables), command);
    }

    private DefaultScriptOutcome invokeAndConsume(Optional<String> user, Optional<File> workingDir,
                                                  Optional<Map<String, String>> environmentVariables, String... command)
            throws IOException, InterruptedException {
        checkArgument(command != null && command.length > 0 && command[0] != null,
                "At least a command must be provided");
        checkArgument(!isNullOrEmpty(command[0].trim()),
                "The first portion of a command must be a non-empty string but it was a '%s'",
                command[0].getClass().getName());

        long start = mClock.millis();
        // The environment map is applied on top of the inherited environment before the process
        // starts.
        Process process = startWithoutOutputStream(workingDir, environmentVariables, optionalSwitchUser(user, command));
        StreamGobbler.TextLines output = mStreamGobbler.gobbleText(process, Charsets.ISO_8859_1);
        int exitCode = process.waitFor();
        return new DefaultScriptOutcomeImpl(output.getOutput(), output.getError(), exitCode, mClock.millis() - start);
    }

    /**
     * Returns the jiffies entry that represents the process start time from the process stat information.
     */
    @Override
    public String getProcessStartTimeJiffies(int pid) throws IOException {
        List<String> statEntries = readProcStat(pid);
        // At least 22 entries are needed for index 21; a shorter line is an IOException, not an
        // index error.
        if (statEntries.size() <= STAT_ENTRY_START_TIME_JIFFIES) {
            throw new IOException("Process start time in jiffies is expected to be item "
                    + (STAT_ENTRY_START_TIME_JIFFIES + 1) + " but there are only " + statEntries.size()
                    + " entries in stat file '" + getProcStatFile(pid) + "'");
        }
        return statEntries.get(STAT_ENTRY_START_TIME_JIFFIES);
    }

    @Override
    public List<String> getProcessCommandLine(int pid) throws IOException {
        File cmdLineFile = getProcCmdLineFile(pid);
        // readFirstLine stops at a newline, so an argument containing one is cut there. An empty
        // cmdline file yields an empty list after the trailing-element removal below.
        String commandLine = Strings.nullToEmpty(Files.readFirstLine(cmdLineFile, Charsets.ISO_8859_1));
        List<String> cmdLine = Lists.newArrayList(Splitter.on(CMD_LINE_SEPARATOR).split(commandLine));
        int lastIndex = cmdLine.size() - 1;
        // The file ends with a NUL, which leaves an empty last element. For example,
        // "java\0-jar\0x.jar\0" splits to java, -jar, x.jar and "", and the "" is dropped.
        if (!cmdLine.isEmpty() && Strings.isNullOrEmpty(cmdLine.get(lastIndex))) {
            cmdLine.remove(lastIndex);
        }

        if (cmdLine.isEmpty()) {
            return cmdLine;
        } else if (Strings.isNullOrEmpty(cmdLine.get(0))) {
            throw new IOException("Expected first command line entry for file '" + cmdLineFile.getAbsolutePath()
                    + "' to be the command but the entry was empty instead");
        }

        return cmdLine;
    }

    private List<String> readProcStat(int pid) throws IOException, FileNotFoundException {
        File statFile = getProcStatFile(pid);
        String statLine = Strings.nullToEmpty(Files.readFirstLine(statFile, Charsets.ISO_8859_1));
        // the spaces of the command name, between the first '(' and the last ')', do not separate entries
        int commandStart = statLine.indexOf('(');
        // lastIndexOf, because the command name itself may contain ')'. For example, "123 (my app)
        // S 1" becomes "123 (my_app) S 1", keeping the field count fixed. The returned name keeps
        // the underscores.
        int commandEnd = statLine.lastIndexOf(')');
        if (commandStart >= 0 && commandEnd > commandStart) {
            statLine = statLine.substring(0, commandStart)
                    + statLine.substring(commandStart, commandEnd).replace(STAT_ENTRY_SEPARATOR, '_')
                    + statLine.substring(commandEnd);
        }
        List<String> statEntries = Lists.newArrayList(Splitter.on(STAT_ENTRY_SEPARATOR).split(statLine));
        if (statEntries.isEmpty()) {
            throw new IOException("Expected stat entries for file '" + statFile.getAbsolutePath()
                    + "' to contain at least one element but none were found");
        }

        int parsedPid;
        try {
            parsedPid = Integer.parseInt(statEntries.get(STAT_ENTRY_PID));
        } catch (NumberFormatException e) {
            throw new IOException("Stat entries for file '" + statFile.getAbsolutePath()
                    + "' should contain PID " + pid + " as the first entry but entry '"
                    + statEntries.get(STAT_ENTRY_PID) + "' is not a number", e);
        }

        // Confirms the file describes the requested process before any field index is trusted.
        if (pid != parsedPid) {
            throw new IOException("Stat entries for file '" + statFile.getAbsolutePath()
                    + "' should contain PID " + pid
                    + " as the first entry but it instead contains PID " + parsedPid);
        }
        return statEntries;
    }

    private File getProcStatFile(int pid) {
        // The pid is passed as a string because MessageFormat would format an int with grouping,
        // turning 12345 into "12,345".
        return new File(format(PROC_STAT_FILE_FORMAT, String.valueOf(pid)));
    }

    private File getProcCmdLineFile(int pid) {
        return new File(format(PROC_CMD_LINE_FILE_FORMAT, String.valueOf(pid)));
    }

    private Map<File, String> getOwnersOutput(File... files) throws IOException, InterruptedException {
        List<String> command = newArrayList(libExec(COMMAND_STAT));
        for (File file : files) {
            command.add(file.getAbsolutePath());
        }

        Process process = startWithoutOutputStream(noWorkDir(), command);
        StreamGobbler.TextLines output = mStreamGobbler.gobbleText(process, Charsets.UTF_8);
        int outcome = process.waitFor();

        if (outcome != 0) {
            throw new IOException(COMMAND_STAT + " command failed with exit code " + outcome
                    + ". Command was\n" + command);
        }

        Map<File, String> owners = newHashMap();
        Splitter splitter = Splitter.on(FORMAT_USERNAME_SEPARATOR).trimResults();
        for (String line : output.getOutput()) {
            List<String> split = newArrayList(splitter.split(line));
            checkState(split.size() == 2,
                    "Expected output to be in < file>=<user name> format" + " but line was '%s'",
                    line);
            owners.put(new File(split.get(0)), split.get(1));
        }

        return owners;
    }

    private List<MountedDevice> parsePosixDeviceReport(List<String> originalLines) throws IOException {
        if (originalLines.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> lines = Lists.newArrayList(originalLines);
        // The first df line is the column header.
        lines.remove(0);

        List<MountedDevice> result = Lists.newArrayList();
        for (String fullLine : lines) {
            String line = fullLine.trim();

            if (line.isEmpty()) {
                continue;
            }

            // A mount point containing whitespace splits into extra columns and is rejected as
            // malformed.
            List<String> columns = Lists.newArrayList(line.split(REGEX_WHITESPACE));

            if (columns.size() != 6) {
                throw new IOException("It is expected for each mounted Device line to have 6 columns, but " + columns.size()
                        + " were present");
            }

            result.add(newMountedDevice(columns));
        }

        return result;
    }

    private MountedDevice newMountedDevice(List<String> posixColumns) {

        final String filesystem = posixColumns.get(COLUMN_INDEX_FILESYSTEM);
        final long totalBlocks = Long.parseLong(posixColumns.get(COLUMN_INDEX_TOTAL_BLOCKS));
        final long blocksUsed = Long.parseLong(posixColumns.get(COLUMN_INDEX_BLOCKS_USED));
        final long blocksAvailable = Long.parseLong(posixColumns.get(COLUMN_INDEX_BLOCKS_AVAILABLE));

        String stringCapacity = posixColumns.get(COLUMN_INDEX_BLOCKS_CAPACITY);
        if (!stringCapacity.endsWith(SUFFIX_PERCENT)) {
            throw new IllegalArgumentException("Column " + COLUMN_INDEX_BLOCKS_CAPACITY
                    + " of the report must have a percent value");
        }

        // Strips the trailing percent sign, so "87%" gives 87.
        final int capacity = Integer.parseInt(stringCapacity.substring(0, stringCapacity.length() - 1));
        final File mountPoint = new File(posixColumns.get(COLUMN_INDEX_BLOCKS_MOUNT_POINT));
        // Combined hash of all the report columns
        final int hashCode = (((((217 + filesystem.hashCode()) * 31 + (int) totalBlocks) * 31 + (int) blocksUsed) * 31
                + (int) blocksAvailable) * 31 + capacity) * 31 + mountPoint.hashCode();

        return new MountedDevice() {

            @Override
            public String toString() {
                return "[" + getFilesystem() + ", " + getMountPoint() + " (" + getCapacityPercentage() + "%)]";
            }

            @Override
            public String getFilesystem() {
                return filesystem;
            }

            @Override
            public long getTotalBlocks() {
                return totalBlocks;
            }

            @Override
            public long getBlocksUsed() {
                return blocksUsed;
            }

            @Override
            public long getBlocksAvailable() {
                return blocksAvailable;
            }

            @Override
            public int getCapacityPercentage() {
                return capacity;
            }

            @Override
            public File getMountPoint() {
                return mountPoint;
            }

            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof MountedDevice)) {
                    return false;
                }
                MountedDevice other = (MountedDevice) obj;
                // Equality compares all six report values through the getters, so any
                // MountedDevice with the same values is equal.
                return getFilesystem().equals(other.getFilesystem()) && getTotalBlocks() == other.getTotalBlocks()
                        && getBlocksUsed() == other.getBlocksUsed() && getBlocksAvailable() == other.getBlocksAvailable()
                        && getCapacityPercentage() == other.getCapacityPercentage()
                        && getMountPoint().equals(other.getMountPoint());
            }

            @Override
            public int hashCode() {
                return hashCode;
            }
        };
    }

    private List<String> optionalSuperUser(boolean asSuperUser, Object... command) {
        // Pids and other objects become strings first. With sudo, [<libexec>/atlasSigTerm, 42]
        // becomes [/usr/bin/sudo, <libexec>/atlasSigTerm, 42].
        List<String> normalCommand = newArrayList(transform(newArrayList(command), TO_STRING));
        if (asSuperUser) {
            normalCommand.add(0, COMMAND_SUDO);
        }
        return normalCommand;
    }

    /**
     * Java picks the String... overload when every argument is a String, and this Object... form
     * otherwise, for example for commands mixing in a File path. Both must behave alike.
     */
    private List<String> optionalSwitchUser(Optional<String> user, Object... command) {
        List<String> normalCommand = newArrayList(transform(newArrayList(command), TO_STRING));
        if (!user.isPresent()) {
            return normalCommand;
        }

        checkArgument(emptyToNull(user.get()) != null, "If a user is provided it cannot be empty");

        // No switch is needed when the target user is already the current user; the command runs
        // unchanged.
        if (user.get().equals(mSystemProperties.getUserName())) {
            return normalCommand;
        }

        // The whole command is joined into one space-separated argument for the switch script, so
        // argument boundaries inside it are lost. For user bob, ls and -l become
        // [<libexec>/atlasSu, bob, "ls -l"].
        return Lists.newArrayList(libExec(COMMAND_SWITCH_USER),
                user.get(), Joiner.on(' ').useForNull("\"\"").join(normalCommand));
    }

    private List<String> optionalSwitchUser(Optional<String> user, String... command) {
        List<String> normalCommand = Lists.newArrayList(command);
        if (!user.isPresent()) {
            return normalCommand;
        }

        checkArgument(emptyToNull(user.get()) != null, "If a user is provided it cannot be empty");

        if (user.get().equals(mSystemProperties.getUserName())) {
            return normalCommand;
        }

        return Lists.newArrayList(libExec(COMMAND_SWITCH_USER),
                user.get(), Joiner.on(' ').useForNull("\"\"").join(normalCommand));
    }

    private boolean kill(List<String> command)
            throws InterruptedException, IOException {
        return invokeAndDiscard(command) != 0;
    }

    @Override
    public Process invoke(List<String> command) throws IOException {
        // The caller owns the returned process and must consume its output and wait for it;
        // standard input is already closed.
        return startWithoutOutputStream(noWorkDir(), command);
    }

    private Process startWithoutOutputStream(Optional<File> workingDir, List<String> command) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        if (workingDir.isPresent()) {
            processBuilder.directory(workingDir.get());
        }
        Process process = processBuilder.start();
        // Closing standard input gives a child that reads from it end-of-file instead of leaving
        // it blocked.
        process.getOutputStream().close();
        return process;
    }

    private Process startWithoutOutputStream(Optional<File> workingDir,
                                             Optional<Map<String, String>> environmentVariables,
                                             List<String> command) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        if (workingDir.isPresent()) {
            processBuilder.directory(workingDir.get());
        }
        if (environmentVariables.isPresent() && !environmentVariables.get().isEmpty()) {
            // Entries override inherited variables with the same name. A null key or value throws
            // NullPointerException before the process starts.
            processBuilder.environment().putAll(environmentVariables.get().entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        }
        Process process = processBuilder.start();
        process.getOutputStream().close();
        return process;
    }

    /**
     * Creates a rsync command with the given source and destination.
     * The <tt>destinationHost</tt> can be blank to trigger a local copy operation.
     * <p>
     * This wrapper around the rsync command prevents the user to pass arbitrary arguments to rsync.
     *
     * @param sourcePath listing of the resources to copy. The rules of rsync apply.
     * @param destinationHost FQDN of the destination host.
     * @param destinationPath path on <tt>destinationHost</tt> where to copy the <tt>sourcePath</tt>.
     *
     * @return list composing the rsync command.
     */
    @Override
    public List<String> getRsyncCommand(String sourcePath, String destinationHost, String destinationPath) {
        return Lists.newArrayList(libExec(COMMAND_RSYNC), sourcePath, destinationHost, destinationPath);
    }

    /**
     * Determines if a command is a specialised rsync command.
     *
     * @param command Command to check if it is an rsync command.
     * @return <tt>true</tt> when the command is an rsync command, <tt>false</tt> otherwise.
     */
    @Override
    public boolean isRsyncCommand(String command) {
        return COMMAND_RSYNC.equals(command);
    }

    @Override
    public String libExec(String script) {

        // Throws IllegalStateException when the script file does not exist, so every caller fails
        // before starting a process.
        File scriptLocation = new File(mResourceBundle.getFolder(
                mSystemProperties.getLibexecFolder()), script);
        Preconditions.checkState(scriptLocation.exists(), "Script '"
                + scriptLocation.getAbsolutePath() + "' could not be resolved.");

        return scriptLocation.getAbsolutePath();
    }

    /**
     * Retrieve the hostname from the Atlas Libexec tools.
     */
    @Override
    public String getHostnameFromLibexec() throws IOException, InterruptedException {
        List<String> command = newArrayList(libExec(COMMAND_GET_HOSTNAME));
        return getHostname(command);
    }

    /**
     * Retrieve the fully qualified hostname by invoking the Unix /bin/hostname command.
     */
    @Override
    public String getHostnameManually() throws IOException, InterruptedException {
        List<String> command = newArrayList(BIN_HOSTNAME, FQDN_OPTION);
        return getHostname(command);
    }

    private String getHostname(List<String> command) throws IOException, InterruptedException {
        Process process = startWithoutOutputStream(noWorkDir(), command);
        StreamGobbler.TextLines lines = mStreamGobbler.gobbleText(process, Charsets.ISO_8859_1);

        int outcome = process.waitFor();
        if (outcome != 0) {
            throw new IOException("Command to retrieve hostname failed with exit code "
                    + outcome + ". Command was\n" + command);
        }

        // Any extra line, including a trailing empty one, fails this check.
        checkState(lines.getOutput().size() == 1,
                "Result should contain a single line with the fully qualified" +
                        " hostname but instead it contains\n%s", lines);

        return lines.getOutput().get(0);
    }

    private Optional<File> noWorkDir () {
        // Absent means the child inherits this process's working directory.
        return Optional.absent();
    }
}
