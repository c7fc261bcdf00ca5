/*
 * Exercises shutdown wiring: hooks are bound under AtlasShutdownHook keys built from binding
 * annotations, and the AtlasShutdownHookHelper is chosen by InfrastructureContext. With the
 * Container context, runShutdownHooks runs the bound hooks. With the default context it refuses,
 * though its newThrowingProvider-free newThread still builds a named thread that counts down a
 * latch even when the hook throws. The standalone JVM path is checked only through the exit code
 * and output that DevCheckout.run reports. ApplicationCloser's timeout check is covered
 * separately.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Optional;
import com.google.inject.AbstractModule;
import com.google.inject.BindingAnnotation;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ShutdownTest {

   /**
    * Two distinct binding annotations let two hooks of the same type be bound under separate keys.
    */
   @BindingAnnotation
   @Retention(RetentionPolicy.RUNTIME)
   @interface First {
   }

   @BindingAnnotation
   @Retention(RetentionPolicy.RUNTIME)
   @interface Second {
   }

   /**
    * The name is recorded before any throw, so a "failing" hook still shows up in ran, and its
    * thread name equals the hook name.
    */
   private static AtlasShutdownHook hook(String name, List<String> ran) {
      return new AtlasShutdownHook() {
         @Override
         public void execute() {
            ran.add(name);
            if (name.equals("failing")) {
               throw new IllegalStateException(name);
            }
         }

         @Override
         public String getThreadName() {
            return name;
         }
      };
   }

   /**
    * Builds a Container-context injector holding two hooks that both append to the shared ran
    * list.
    */
   private static Injector containerWithHooks(List<String> ran) {
      return Guice.createInjector(new CommonUtilitiesModule(InfrastructureContext.Container),
                                  new CommonStandardDeploymentModule(),
                                  new AbstractModule() {
                                     @Override
                                     protected void configure() {
                                        bind(AtlasShutdownHook.key(First.class)).toInstance(hook("first", ran));
                                        bind(AtlasShutdownHook.key(Second.class)).toInstance(hook("second", ran));
                                     }
                                  });
   }

   @Test
   void standaloneRegistersJvmHooksOnInjectionAndApplicationCloserExitsOnce() throws Exception {
      DevCheckout run = DevCheckout.run();

      // Standard output doubles as the failure message, so a wrong exit code shows what the run
      // printed.
      assertEquals(7, run.mExitCode, run.mStdout);
      assertTrue(run.mStdout.contains("hook ran in PrintingHook"), run.mStdout);
   }

   @Test
   void containerHelperRunsTheBoundHooks() {
      // Hooks may append from other threads, so a thread-safe list is used, and the checks below
      // ignore order.
      List<String> ran = new CopyOnWriteArrayList<>();
      Injector injector = containerWithHooks(ran);

      injector.getInstance(AtlasShutdownHookHelper.class).runShutdownHooks(injector);

      assertEquals(2, ran.size(), ran.toString());
      assertTrue(ran.containsAll(List.of("first", "second")), ran.toString());
   }

   /**
    * RUNS is static because Guice creates the instance itself; the count is shared by every use in
    * the same JVM.
    */
   static final class CountingHook implements AtlasShutdownHook {
      static final AtomicInteger RUNS = new AtomicInteger();

      @Override
      public void execute() {
         RUNS.incrementAndGet();
      }

      @Override
      public String getThreadName() {
         return "counting";
      }
   }

   @Test
   void containerHelperRunsAHookLinkedToItsClassOnce() {
      Injector injector = Guice.createInjector(new CommonUtilitiesModule(InfrastructureContext.Container),
                                               new CommonStandardDeploymentModule(),
                                               new AbstractModule() {
                                                  @Override
                                                  protected void configure() {
                                                     // This is a linked binding to the class rather than
                                                     // an instance; the assertion below requires exactly
                                                     // one execution.
                                                     bind(AtlasShutdownHook.key(First.class)).to(CountingHook.class);
                                                  }
                                               });

      injector.getInstance(AtlasShutdownHookHelper.class).runShutdownHooks(injector);

      assertEquals(1, CountingHook.RUNS.get());
   }

   @Test
   void standaloneHelperRefusesToRunHooksAndHookThreadsCountDownEvenWhenFailing() throws Exception {
      List<String> ran = new CopyOnWriteArrayList<>();
      Injector injector = Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule());
      AtlasShutdownHookHelper helper = injector.getInstance(AtlasShutdownHookHelper.class);

      // The default-context helper throws IllegalStateException instead of running hooks.
      assertThrows(IllegalStateException.class, () -> helper.runShutdownHooks(injector));

      CountDownLatch latch = new CountDownLatch(1);
      Thread thread = helper.newThread(hook("failing", ran), Optional.of(latch));
      // Swallows the expected IllegalStateException from the failing hook so it is not reported as
      // uncaught.
      thread.setUncaughtExceptionHandler((t, e) -> { });
      assertEquals("failing", thread.getName());
      thread.start();
      // This waits up to 10 seconds; it passes only if the latch was counted down despite the hook
      // throwing.
      assertTrue(latch.await(10, TimeUnit.SECONDS));
      assertEquals(List.of("failing"), ran);
   }

   @Test
   void applicationCloserRejectsANonPositiveTimeout() {
      ApplicationCloser closer = Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule())
                                      .getInstance(ApplicationCloser.class);

      // A timeout of 0 is rejected before any exit happens.
      assertThrows(IllegalArgumentException.class, () -> closer.exit(0, 0));
   }
}
