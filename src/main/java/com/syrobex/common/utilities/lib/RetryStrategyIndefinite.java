/*
 * retry() returns true on every call and the interval never changes, so a caller driven by this
 * strategy waits the same delay between attempts for as long as it runs.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

/**
 * Implementation that retries without end.
 * <p>
 * Configured with a retry interval in milliseconds.
 */
public class RetryStrategyIndefinite implements RetryStrategy {

   private final long mRetryIntervalMillis;

   @AssistedInject
   RetryStrategyIndefinite(@Assisted long retryIntervalMillis) {
      // Negative intervals fail with IllegalArgumentException; zero passes.
      Preconditions.checkArgument(retryIntervalMillis >= 0);
      mRetryIntervalMillis = retryIntervalMillis;
   }

   @Override
   public boolean retry() {
      return true;
   }

   @Override
   public long getRetryIntervalMillis() {
      return mRetryIntervalMillis;
   }
}
