package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.concurrent.CountDownLatch;

/**
 * Helper for handling shutdown hook registration.
 * <p>
 * Hooks are registered directly with the JVM, so invoking them separately through
 * {@link #runShutdownHooks(Injector)} is not supported.
 */
final class StandaloneShutdownHookHelper extends ShutdownHookHelperAdapter {

   @Inject
   StandaloneShutdownHookHelper() {
   }

   @Override
   public void register(AtlasShutdownHook hook) {
      // No latch, since the JVM runs this thread itself at exit and nothing awaits it.
      Runtime.getRuntime().addShutdownHook(newHookThread(hook, Optional.absent()));
   }

   @Override
   public final Thread newThread(AtlasShutdownHook hook, Optional<CountDownLatch> latch) {
      return newHookThread(hook, latch);
   }

   @Override
   public void runShutdownHooks(Injector injector) {
      // Always throws: hooks registered with the JVM run only at JVM shutdown.
      throw new IllegalStateException("Shutdown hooks are registered with the JVM and should not be invoked separately");
   }
}
