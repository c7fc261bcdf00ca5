/*
 * Runs real shell commands and checks that StreamGobbler reads a process's standard output and
 * error as decoded lines. It also checks that long output is kept whole and that discarded output
 * is drained so the child process can exit.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class StreamGobblerTest {

   private final StreamGobbler mGobbler =
         Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule())
              .getInstance(StreamGobbler.class);

   @Test
   void collectsOutputAndErrorLines() throws Exception {
      // The octal escapes write the UTF-8 bytes of é, so decoding as UTF_8 must give "café";
      // "oops" goes to standard error.
      Process process = new ProcessBuilder("sh", "-c", "printf 'a\\ncaf\\303\\251\\n'; echo oops >&2").start();

      StreamGobbler.TextLines lines = mGobbler.gobbleText(process, StandardCharsets.UTF_8);

      assertEquals(List.of("a", "café"), lines.getOutput());
      assertEquals(List.of("oops"), lines.getError());
   }

   @Test
   void keepsEveryLineOfALongOutput() throws Exception {
      // 50000 lines is a large output; the last line sits at index 49999.
      Process process = new ProcessBuilder("seq", "1", "50000").start();

      List<String> output = mGobbler.gobbleText(process, StandardCharsets.ISO_8859_1).getOutput();

      assertEquals(50000, output.size());
      assertEquals("50000", output.get(49999));
   }

   @Test
   void discardsOutputSoTheProcessCanFinish() throws Exception {
      // 300000 bytes go to each stream, so the child can finish only if both are read while it
      // runs.
      Process process = new ProcessBuilder("sh", "-c", "head -c 300000 /dev/zero; head -c 300000 /dev/zero >&2").start();

      Process returned = mGobbler.discard(process);

      // waitFor returns false on timeout, and exit value 0 shows both writes completed.
      assertTrue(returned.waitFor(20, TimeUnit.SECONDS));
      assertEquals(0, returned.exitValue());
   }
}
