package com.syrobex.common.utilities.lib;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Utility to make calls to {@link ProcessBuilder#start()} more seamless.
 */
public interface StreamGobbler {

   /**
    * Simple container for the lines of text representing a result of executing a process.
    */
   interface TextLines {

      /**
       * @return a {@link List} instance representing the lines of text logged by the process on its output stream.
       *         Blocks until the process terminates.
       * @throws IOException if reading from the stream fails or the process fails to terminate.
       * @throws InterruptedException if reading from the stream is interrupted or if the process fails to terminate.
       */
      List<String> getOutput() throws IOException, InterruptedException;

      /**
       * @return a {@link List} instance representing the lines of text logged by the process on its error stream. Blocks
       *         until the process terminates.
       * @throws IOException if reading from the stream fails or the process fails to terminate.
       * @throws InterruptedException if reading from the stream is interrupted or if the process fails to terminate.
       */
      List<String> getError() throws IOException, InterruptedException;
   }

   /**
    * Utility to make calls to {@link ProcessBuilder#start()} more seamless.
    *
    * @param process the running instance of a process launched using {@link ProcessBuilder#start()}.
    * @param encoding the encoding to use when reading from the process stream.
    * @return a {@link TextLines} instance representing the lines of text logged by the process on its output and error
    *         stream, respectively.
    */
   TextLines gobbleText(Process process, Charset encoding);

   /**
    * The counterpart of {@link #gobbleText(Process, Charset)}: blocks until the process terminates but it does
    * something different with its process streams: it discards their contents.
    *
    * @param process a {@link Process} already started (and already existing).
    * @throws NullPointerException if {@code process} is null.
    * @return the process param.
    */
   Process discard(Process process);
}
