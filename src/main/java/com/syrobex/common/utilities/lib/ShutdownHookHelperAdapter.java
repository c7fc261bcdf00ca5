/*
 * Base class for shutdown-hook helpers that wraps an AtlasShutdownHook in its own thread, named
 * after the hook. Subclasses decide what to do with that thread. When a latch is given, the thread
 * counts it down after execute() returns or throws, so a caller waiting on the latch is released
 * either way.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.CountDownLatch;

/**
 * Abstract implementation that provides {@link #newHookThread(AtlasShutdownHook, Optional)}.
 */
abstract class ShutdownHookHelperAdapter implements AtlasShutdownHookHelper {

   private static final class AtlasShutdownThread extends Thread {

      private final AtlasShutdownHook mHook;
      private final Optional<CountDownLatch> mLatch;

      private AtlasShutdownThread(AtlasShutdownHook hook, Optional<CountDownLatch> latch) {
         // The hook's name is read here, before the null check on the next line, so a null hook
         // fails with a NullPointerException from this call.
         super(hook.getThreadName());
         mHook = Preconditions.checkNotNull(hook);
         mLatch = Preconditions.checkNotNull(latch);
         // Clears the context class loader inherited from the creating thread, so the hook runs
         // with none set.
         setContextClassLoader(null);
      }

      @Override
      public void run() {
         try {
            mHook.execute();
         } finally {
            // The countdown sits in finally so that a failing hook cannot leave latch waiters
            // blocked.
            countdown();
         }
      }

      private void countdown() {
         if (mLatch.isPresent()) {
            mLatch.get().countDown();
         }
      }
   }

   protected final Thread newHookThread(AtlasShutdownHook hook, Optional<CountDownLatch> latch) {
      return new AtlasShutdownThread(hook, latch);
   }
}
