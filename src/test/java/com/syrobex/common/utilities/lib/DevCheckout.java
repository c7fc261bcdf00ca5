/*
 * The constructor builds the checkout in a fixed order: git init, a named branch with one empty
 * commit, the lbe java folder with an empty jar, and a source file. It then starts the child and
 * waits for it before reading its exit code, captured output and properties file. The temporary
 * directory is removed in a finally block whether or not the child succeeded.
 */
package com.syrobex.common.utilities.lib;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Runs {@link DevWiringMain} once in a child JVM inside a temporary git checkout; the tests share its outcome. */
final class DevCheckout {
   final Path mRepo;
   /**
    * Holds what the child stored; stays empty if the child never wrote its file.
    */
   final Properties mOut = new Properties();
   final int mExitCode;
   final String mStdout;

   /**
    * Cached across all test classes in this JVM; run() is synchronized so that concurrent first
    * calls still start only one child.
    */
   private static DevCheckout sRun;

   static synchronized DevCheckout run() throws Exception {
      if (sRun == null) {
         sRun = new DevCheckout();
      }
      return sRun;
   }

   private DevCheckout() throws Exception {
      // toRealPath resolves links so the path matches the canonical paths the child reports. The
      // prefix holds a non-ASCII character, so every derived path carries it as well.
      mRepo = Files.createTempDirectory("devcheckout-\u00e9").toRealPath();
      try {
         git("init", "-q");
         // The branch name "atlas-1.2/fix" is the value the branch, version and launch assertions
         // expect.
         git("checkout", "-q", "-b", "atlas-1.2/fix");
         // The empty commit gives the new branch a commit to point at. The per-command -c options
         // supply a committer identity without reading global settings.
         git("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "--allow-empty", "-m", "init");
         Files.createDirectories(mRepo.resolve("buildout/lbe/java"));
         // These files only have to exist; the child later deletes the jar to provoke the
         // missing-driver failure.
         Files.createFile(mRepo.resolve("buildout/lbe/java/postgresql-jdbc4.jar"));
         Files.createDirectories(mRepo.resolve("src"));
         Files.createFile(mRepo.resolve("src/DevWiringMain.java"));

         Path props = mRepo.resolve("out.properties");
         Path stdout = mRepo.resolve("stdout.txt");
         // The child reuses this JVM's java binary and classpath and gets the output file path as
         // its only argument. Stderr is merged into stdout.txt so get() can show everything.
         Process child = new ProcessBuilder(
               new File(System.getProperty("java.home"), "bin/java").getPath(),
               "-cp", System.getProperty("java.class.path"), DevWiringMain.class.getName(), props.toString())
               .directory(mRepo.toFile()).redirectErrorStream(true).redirectOutput(stdout.toFile()).start();
         // On timeout the child is killed and construction throws, which leaves sRun null so the
         // next run() tries again.
         if (!child.waitFor(120, TimeUnit.SECONDS)) {
            child.destroyForcibly();
            throw new IllegalStateException("child JVM timed out");
         }
         mExitCode = child.exitValue();
         mStdout = Files.readString(stdout);
         // If the file is missing the child failed before storing, but the exit code and output
         // are still kept for get() to report.
         if (Files.exists(props)) {
            try (Reader reader = Files.newBufferedReader(props, StandardCharsets.ISO_8859_1)) {
               mOut.load(reader);
            }
         }
      } finally {
         // Reverse order deletes entries before the directories that hold them.
         try (Stream<Path> paths = Files.walk(mRepo)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
         }
      }
   }

   /**
    * Fails the calling test with the child's exit code and full output when the child recorded
    * nothing under key.
    */
   String get(String key) {
      String value = mOut.getProperty(key);
      if (value == null) {
         throw new AssertionError("child printed no '" + key + "'; exit " + mExitCode + ", output:\n" + mStdout);
      }
      return value;
   }

   /**
    * Runs one git command in the repository on this process's console and throws on a non-zero
    * exit.
    */
   private void git(String... args) throws IOException, InterruptedException {
      List<String> command = new java.util.ArrayList<>(List.of("git"));
      command.addAll(List.of(args));
      Process git = new ProcessBuilder(command).directory(mRepo.toFile()).inheritIO().start();
      if (git.waitFor() != 0) {
         throw new IllegalStateException("failed: " + command);
      }
   }
}
