/*
 * Locates a build directory inside the current Git checkout and records the checked-out branch,
 * both resolved once at construction by running git as child processes. Each command goes through
 * start and then waitForCommand, which closes the child's input, collects its UTF-8 output through
 * the injected StreamGobbler, checks the exit code and returns the lines; only the first line is
 * used. Failures surface as unchecked exceptions, so a constructed helper holds an existing
 * directory and a non-empty branch name.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Helper class to interact with LBE build system
 */
public class LbeSystemHelper {
    private static final String GIT = "git";
    private static final String REV_PARSE = "rev-parse";
    private static final String SHOW_TOPLEVEL = "--show-toplevel";
    private static final String REV_PARSE_BRANCH = "rev-parse";
    private static final String ABBREV_REF = "--abbrev-ref";
    private static final String HEAD = "HEAD";
    private static final String LBE = "buildout/lbe";
    private static final String DEFAULT_BRANCH = "main";
    private static final String ATLAS_BRANCH_PREFIX = "atlas-";

    private final StreamGobbler mStreamGobbler;
    private final File mLbe;
    private final String mBranch;

    @Inject
    LbeSystemHelper(StreamGobbler streamGobbler) {
        // Must be assigned before findLbe and computeBranch run, since waitForCommand reads it.
        mStreamGobbler = Preconditions.checkNotNull(streamGobbler);

        // Runs git in the JVM's working directory; outside a repository git exits non-zero and
        // construction throws IllegalStateException.
        mLbe = findLbe();
        mBranch = computeBranch();
    }

    public File getLbeDirectory() {
        return mLbe;
    }

    public String getBranch() {
        return mBranch;
    }

    /**
     * On main returns "main"; otherwise "atlas-feature/login" becomes "feature_login", and
     * "release/atlas-2" becomes "release_2" because every occurrence is removed, not only a
     * leading one.
     */
    public String getBranchVersion() {
        if (isDefaultBranch()) {
            return DEFAULT_BRANCH;
        }

        // Drop every atlas prefix and turn slashes into underscores
        return getBranch().replace(ATLAS_BRANCH_PREFIX, "").replace("/", "_");
    }

    public boolean isDefaultBranch() {
        return DEFAULT_BRANCH.equals(mBranch);
    }

    private File findLbe() {
        ProcessBuilder builder = new ProcessBuilder(GIT, REV_PARSE, SHOW_TOPLEVEL);
        Process gitRoot = start(builder);
        // The first output line is the repository root, and the fixed relative path is appended to
        // it.
        File lbe = new File(waitForCommand(builder.command(), gitRoot).get(0), LBE);
        Preconditions.checkArgument(
            lbe.isDirectory() && lbe.exists(),
            "Path '%s' is not an existing directory",
            lbe.getAbsolutePath()
        );
        return lbe;
    }

    private String computeBranch() {
        // With a detached HEAD git prints "HEAD", which passes the empty check below and becomes
        // the branch.
        ProcessBuilder builder = new ProcessBuilder(GIT, REV_PARSE_BRANCH, ABBREV_REF, HEAD);
        Process gitBranch = start(builder);
        String branch = waitForCommand(builder.command(), gitBranch).get(0);
        Preconditions.checkNotNull(
            Strings.emptyToNull(branch),
            "Unable to find the branch using command %s",
            builder.command()
        );
        return branch;
    }

    private Process start(ProcessBuilder builder) {
        try {
            return builder.start();
        }
        catch (IOException e) {
            throw new IllegalStateException("Unable to start command [" + builder.command() + "]", e);
        }
    }

    private List<String> waitForCommand(List<String> command, Process process) {
        try {
            // Closing standard input lets the child see end of input at once instead of waiting
            // for data.
            process.getOutputStream().close();
        }
        catch (IOException e) {
            throw new IllegalStateException("Accessing the standard input stream of vommand [" + command + "] failed", e);
        }
        final StreamGobbler.TextLines output = mStreamGobbler.gobbleText(process, Charsets.UTF_8);

        final int exitCode;
        try {
            exitCode = process.waitFor();
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still detect the interruption behind the
            // wrapping exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for command [" + command + "]", e);
        }

        // A non-zero exit rejects the command even if it printed output.
        if (exitCode != 0) {
            throw new IllegalStateException("Command [" + command + "] failed with exit code " + exitCode);
        }

        try {
            // Output is taken only after a zero exit code; read failures are wrapped like the
            // earlier ones, with the interrupt flag restored again.
            return output.getOutput();
        }
        catch (IOException e) {
            throw new IllegalStateException(
                "Unable to consume output for command [" + command + "] even if it terminated successfully (exit code 0)", e
            );
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(
                "Interrupted while consuming output for command [" + command + "] even if it terminated successfully (exit code 0)", e
            );
        }
    }
}
