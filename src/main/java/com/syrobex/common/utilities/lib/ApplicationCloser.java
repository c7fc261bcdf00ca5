package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
* <p>
 * Utility class that enables shutting down the atlas application with a guarantee that the calling thread
 * won't be blocked.
 * </p>
 * <p/>
 * <p>
 * Should be used when invoking an immediate system application exit via {@link System#exit(int)}) is not possible or
 * is not desired.
 * </p>
 */
public class ApplicationCloser
{
    /**
     * Set by the first background exit; any later exit call returns without starting another
     * thread.
     */
    private final AtomicBoolean mInvoked;

    @Inject
    ApplicationCloser()
    {
        mInvoked = new AtomicBoolean(false);
    }

    /**
     * Call this method instead of {@link System#exit(int)}.
     *
     * @param exitCode the exit code to pass to {@link System#exit(int)}.
     */
    public void exit(int exitCode)
    {
        // No delay: a null unit makes the worker skip its sleep.
        exit(exitCode, null, 0);
    }

    /**
     * <p>
     * Call this method instead of {@link System#exit(int)}. Additionally pass in a timeout period
     * to wait before exiting.
     * </p>
     *
     * @param exitCode the exit code to pass to {@link System#exit(int)}.
     * @param timeoutMillis the timeout in milliseconds.
     */
    public void exit(int exitCode, int timeoutMillis)
    {
        // Zero and negative values are rejected here, although the private overload would treat
        // them as no delay.
        Preconditions.checkArgument(timeoutMillis > 0,
                "Timeout in millis must be positive but was %s",
                timeoutMillis);
        exit(exitCode, TimeUnit.MILLISECONDS, timeoutMillis);
    }

    /**
     * Call this method instead of {@link System#exit(int)}. Specify an exit code. Instead of
     * spawning a background thread to run {@link System#exit(int)}, call it in the current thread.
     *
     * @param exitCode the exit code to pass to {@link System#exit(int)}.
     */
    public void exitOnCurrentThread(int exitCode)
    {
        // Bypasses mInvoked, so it runs even after exit() and blocks this thread, because
        // System.exit never returns.
        internalExit(exitCode);
    }

    private void exit(final int exitCode, final TimeUnit unit, final long timeout)
    {
        // getAndSet is atomic, so concurrent callers start at most one exit thread.
        if (mInvoked.getAndSet(true)) {
            return;
        }

        // Calls System.exit on a separate thread so the caller returns at once.
        new Thread(this.getClass().getSimpleName())
        {
            @Override
            public void run()
            {
                if (unit != null && timeout > 0) {
                    try {
                        unit.sleep(timeout);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and then exits early instead of completing
                        // the wait.
                        Thread.currentThread().interrupt();
                    }
                }
                internalExit(exitCode);
            }
        }.start();

    }

    /**
     * Having this method abstracted out allows for testing. System.exit is not much appreciated in unit tests.
     *
     * @param exitCode is the exit code to pass to {@link System#exit(int)}.
     */
    private void internalExit(int exitCode)
    {
        System.exit(exitCode);
    }
}
