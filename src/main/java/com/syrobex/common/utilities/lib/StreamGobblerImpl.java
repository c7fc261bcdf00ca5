/*
 * Drains a child process's standard error and standard output on two background threads, either
 * keeping the bytes for later decoding as text lines or reading and dropping them. Each call to
 * gobbleText or discard starts one StreamConsumer per stream. A consumer polls its stream every 10
 * ms until the process exits, reads what is still available, and publishes a StreamConsumerOutcome
 * through a future. For gobbleText, the returned TextOutput blocks on that future when asked for
 * lines. It then decodes the bytes with the given charset, or turns a recorded failure into an
 * IOException that quotes any text already read.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

class StreamGobblerImpl implements StreamGobbler {

    /**
     * Thread names are a prefix plus the process hash code, for example "ErrorOutputGobbler-"
     * followed by that number.
     */
    private static final String STANDARD_OUTPUT_DISCARDER_PREFIX = "StandardOutputDiscarder-";
    private static final String ERROR_OUTPUT_DISCARDER_PREFIX = "ErrorOutputDiscarder-";
    private static final String STANDARD_OUTPUT_GOBBLER_PREFIX = "StandardOutputGobbler-";
    private static final String ERROR_OUTPUT_GOBBLER_PREFIX = "ErrorOutputGobbler-";

    /**
     * Output is split only on this exact token, so if it is "\r\n", text whose lines end in "\n"
     * alone comes back as a single line.
     */
    private static final String LINE_SEPARATOR = System.getProperty( "line.separator" );

    /**
     * Holds the result of one consumer thread: the bytes read (absent when discarding or when
     * execute failed outright), an optional cause, and whether the thread ended interrupted.
     */
    private static final class StreamConsumerOutcome {

        private final Optional<ByteArrayOutputStream> mConsumedBytes;
        private final Optional<IOException> mIoException;
        private final boolean mWasInterrupted;
        private final Optional<Exception> mUnexpectedException;

        private StreamConsumerOutcome( Optional<ByteArrayOutputStream> consumedBytes, Optional<IOException> ioException,
                Optional<Exception> unexpectedException ) {
            mConsumedBytes = Preconditions.checkNotNull( consumedBytes );
            mIoException = Preconditions.checkNotNull( ioException );
            mUnexpectedException = Preconditions.checkNotNull( unexpectedException );
            // The outcome is built on the consumer thread itself, so this captures that thread's
            // flag, including the flag re-set after an interrupted sleep.
            mWasInterrupted = Thread.currentThread( ).isInterrupted( );
        }

        /**
         * Decodes first so every error message can include the partial text; an IO failure is
         * reported ahead of an interruption, which is reported ahead of an unexpected exception.
         */
        private List<String> getLines( Charset charset ) throws IOException {
            List<String> accumulatedText = bytesToText( charset );

            if ( mIoException.isPresent( ) ) {
                throw new IOException( appendAccumulatedText( "Trying to access a stream content that threw an IOException", accumulatedText ), mIoException.get( ) );
            }

            if ( mWasInterrupted ) {
                throw new IOException( appendAccumulatedText( "Stream consumption was interrupted", accumulatedText ) );
            }

            if ( mUnexpectedException.isPresent( ) ) {
                throw new IOException( appendAccumulatedText( "Stream consumption failed due to an unexpected exception", accumulatedText ), mUnexpectedException.get( ) );
            }

            return accumulatedText;
        }

        private List<String> bytesToText( Charset charset ) throws UnsupportedEncodingException {
            // Discard mode, or a failure before any byte was stored, yields an empty list rather
            // than an error.
            if ( !mConsumedBytes.isPresent( ) ) {
                return Collections.emptyList( );
            }

            String output = mConsumedBytes.get( ).toString( charset.name( ) );
            return removeLastEmptyLine( Splitter.on( LINE_SEPARATOR ).split( output ) );
        }

        /**
         * A trailing separator makes the splitter emit a final empty string: "a\nb\n" gives [a, b,
         * ""], which becomes [a, b]. Only one is removed, so "a\n\n" gives [a, ""], and empty
         * output gives [].
         */
        private List<String> removeLastEmptyLine( Iterable<String> output ) {
            List<String> lines = Lists.newArrayList( output );
            int lastLine = lines.size( ) - 1;
            if ( !lines.isEmpty( ) && Strings.isNullOrEmpty( lines.get( lastLine ) ) ) {
                lines.remove( lastLine );
            }
            return lines;
        }

        private String appendAccumulatedText( String message, List<String> accumulatedText ) {
            if ( accumulatedText.isEmpty( ) ) {
                return message + ". No text was retrieved";
            }
            // The list is rendered with List.toString, as in "[line1, line2]".
            return message + ". The following text was retrieved:\n" + accumulatedText;
        }
    }

    /**
     * Reads one process stream on its own thread, storing bytes when mStoreOrDiscard is true and
     * dropping them otherwise; its single result is published through mOutcome.
     */
    private static final class StreamConsumer implements Runnable {

        private static final long SLEEP_MILLIS = 10;

        private final Process mProcess;
        private final InputStream mStream;
        private final boolean mStoreOrDiscard;
        private final SettableFuture<StreamConsumerOutcome> mOutcome;

        private StreamConsumer( Process process, InputStream stream, boolean storeOrDiscard ) {
            mProcess = Preconditions.checkNotNull( process );
            mStream = Preconditions.checkNotNull( stream );
            mStoreOrDiscard = storeOrDiscard;
            mOutcome = SettableFuture.create( );
        }

        @Override
        public void run( ) {
            // Completes the future that getOutcome callers block on.
            mOutcome.set( execute( ) );
        }

        private StreamConsumerOutcome execute( ) {
            // The hook interrupts this consumer thread when the JVM shuts down, so the polling
            // loop stops. It is removed again in the finally block.
            Thread shutdownHook = newShutdownHook( );
            Runtime.getRuntime( ).addShutdownHook( shutdownHook );
            try {
                return tryExecute( );
            } catch ( Exception t ) {
                if ( t instanceof InterruptedException ) {
                    // Re-sets the flag before the outcome is built so mWasInterrupted records it.
                    // Any bytes already read are not carried into this outcome.
                    Thread.currentThread( ).interrupt( );
                }
                return new StreamConsumerOutcome( Optional.absent( ), Optional.absent( ), Optional.of( t ) );
            } finally {
                // The stream is closed whether consumption ends normally or fails.
                Closeables.closeQuietly( mStream );
                try {
                    Runtime.getRuntime( ).removeShutdownHook( shutdownHook );
                } catch ( Exception e ) {
                    // The hook cannot be removed once shutdown has started; nothing to do then
                }
            }
        }

        private Thread newShutdownHook( ) {
            // Captures the thread that calls this method, so it must be called on the consumer
            // thread.
            final Thread consumer = Thread.currentThread( );
            return new Thread( consumer.getName( ) + "-shutdown" ) {
                @Override
                public void run( ) {
                    consumer.interrupt( );
                }
            };
        }

        private StreamConsumerOutcome tryExecute( ) {
            // A null buffer in discard mode makes storedBytes absent, so bytes are read and
            // dropped.
            ByteArrayOutputStream consumedBytes = mStoreOrDiscard ? new ByteArrayOutputStream( 1024 ) : null;
            Optional<ByteArrayOutputStream> storedBytes = Optional.fromNullable( consumedBytes );
            Optional<Exception> unexpectedException = Optional.<Exception>absent( );
            // Exits when the process has ended or this thread is interrupted, for example by the
            // shutdown hook or by an interrupted sleep.
            while ( processIsRunning( ) ) {
                if ( Thread.currentThread( ).isInterrupted( ) ) {
                    break;
                }
                try {
                    // Reads only what available() reports, so read() here does not wait for more
                    // input.
                    while ( mStream.available( ) > 0 ) {
                        int nextByte = mStream.read( );
                        if ( storedBytes.isPresent( ) ) {
                            storedBytes.get( ).write( nextByte );
                        }
                    }
                } catch ( IOException e ) {
                    // An IO failure keeps the bytes read so far, so getLines can quote them in its
                    // exception.
                    return new StreamConsumerOutcome( storedBytes, Optional.of( e ), unexpectedException );
                }
                try {
                    TimeUnit.MILLISECONDS.sleep( SLEEP_MILLIS );
                } catch ( InterruptedException ignore ) {
                    // Restoring the flag makes the check at the top of the next iteration break
                    // out of the loop.
                    Thread.currentThread( ).interrupt( );
                }
            }

            // Read whatever is still present on the stream
            try {
                // Also runs after an interruption. Bytes the stream does not yet report as
                // available at this point are not read.
                while ( mStream.available( ) > 0 ) {
                    int nextByte = mStream.read( );
                    if ( storedBytes.isPresent( ) ) {
                        storedBytes.get( ).write( nextByte );
                    }
                }
            } catch ( IOException e ) {
                return new StreamConsumerOutcome( storedBytes, Optional.of( e ), unexpectedException );
            }

            return new StreamConsumerOutcome( storedBytes, Optional.<IOException>absent( ), unexpectedException );
        }

        private boolean processIsRunning( ) {
            try {
                // exitValue throws IllegalThreadStateException while the process is still running,
                // which gives a check that never blocks.
                mProcess.exitValue( );
                return false;
            } catch ( IllegalThreadStateException ignore ) {
                return true;
            }
        }

        /**
         * Blocks until the consumer thread sets its outcome. An interrupt of the waiting caller
         * surfaces as InterruptedException.
         */
        private StreamConsumerOutcome getOutcome( ) throws InterruptedException, IOException {
            try {
                return mOutcome.get( );
            } catch ( ExecutionException e ) {
                throw new IOException( "Unable to retrieve process stream due to an unexpected exception", e );
            }
        }
    }

    /**
     * Pairs the two consumers with the charset. Each getter waits only on its own stream and
     * decodes again on every call.
     */
    private static final class TextOutput implements TextLines {

        private final Charset mCharset;
        private final StreamConsumer mOutput;
        private final StreamConsumer mErrors;

        private TextOutput( Charset charset, StreamConsumer output, StreamConsumer errors ) {
            mCharset = Preconditions.checkNotNull( charset );
            mOutput = Preconditions.checkNotNull( output );
            mErrors = Preconditions.checkNotNull( errors );
        }

        @Override
        public List<String> getOutput( ) throws IOException, InterruptedException {
            return mOutput.getOutcome( ).getLines( mCharset );
        }

        @Override
        public List<String> getError( ) throws IOException, InterruptedException {
            return mErrors.getOutcome( ).getLines( mCharset );
        }
    }

    @Inject
    StreamGobblerImpl() {
        // Instances should be received through guice only
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TextLines gobbleText( Process process, Charset charset ) {
        // The error consumer is started before the output consumer; both store their bytes for
        // TextOutput.
        StreamConsumer errors = new StreamConsumer( process, process.getErrorStream( ), true );
        new Thread( errors, ERROR_OUTPUT_GOBBLER_PREFIX + process.hashCode( ) ).start( );

        StreamConsumer output = new StreamConsumer( process, process.getInputStream( ), true );
        new Thread( output, STANDARD_OUTPUT_GOBBLER_PREFIX + process.hashCode( ) ).start( );

        return new TextOutput( charset, output, errors );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Process discard( Process process ) {
        // Same two threads as gobbleText, but nothing is stored; the same process object is
        // returned.
        StreamConsumer errors = new StreamConsumer( process, process.getErrorStream( ), false );
        new Thread( errors, ERROR_OUTPUT_DISCARDER_PREFIX + process.hashCode( ) ).start( );

        StreamConsumer output = new StreamConsumer( process, process.getInputStream( ), false );
        new Thread( output, STANDARD_OUTPUT_DISCARDER_PREFIX + process.hashCode( ) ).start( );

        return process;
    }

}
