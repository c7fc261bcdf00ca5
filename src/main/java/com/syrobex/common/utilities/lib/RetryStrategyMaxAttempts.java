package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

/**
 * Implementation that retries a given number of times.
 * <p>
 * Configured with max attempts count and a retry interval in milliseconds.
 */
public class RetryStrategyMaxAttempts implements RetryStrategy {

   private final long mRetryIntervalMillis;
   private int mRemainingAttempts;

   @AssistedInject
   RetryStrategyMaxAttempts(
         @Assisted int maxAttempts,
         @Assisted long retryIntervalMillis) {
      Preconditions.checkArgument(retryIntervalMillis >= 0);
      mRetryIntervalMillis = retryIntervalMillis;
      Preconditions.checkArgument(maxAttempts > 0);
      mRemainingAttempts = maxAttempts;
   }

   @Override
   public boolean retry() {
      // Compared before decrementing, so maxAttempts 3 gives true on the first three calls and
      // false afterwards. The counter keeps dropping below zero on later calls.
      return mRemainingAttempts-- > 0;
   }

   @Override
   public long getRetryIntervalMillis() {
      return mRetryIntervalMillis;
   }
}
