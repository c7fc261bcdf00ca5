package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Implementation that retries until a given amount of time has passed.
 * <p>
 * Configured with a retry period (a value and its unit) and a retry interval in milliseconds.
 */
public class RetryStrategyTimeout implements RetryStrategy {

   private final long mRetryIntervalMillis;
   private final ChronoUnit mUnit;
   private final long mValue;
   private final Clock mClock;

   private final Instant mEnd;

   @AssistedInject
   RetryStrategyTimeout(
         @Assisted("value") long value,
         @Assisted ChronoUnit unit,
         @Assisted("interval") long retryIntervalMillis,
         Clock clock) {
      Preconditions.checkArgument(retryIntervalMillis >= 0);
      mRetryIntervalMillis = retryIntervalMillis;
      mUnit = Preconditions.checkNotNull(unit);
      Preconditions.checkArgument(value > 0);
      mValue = value;
      mClock = Preconditions.checkNotNull(clock);

      // The deadline is fixed here, so the window starts at construction, not at the first
      // retry(). Instant accepts only units up to DAYS; larger units throw.
      mEnd = mClock.instant().plus(mValue, mUnit);
   }

   @Override
   public boolean retry() {
      // Strictly before: once the clock reaches the end instant exactly, no further retries.
      return mClock.instant().isBefore(mEnd);
   }

   @Override
   public long getRetryIntervalMillis() {
      return mRetryIntervalMillis;
   }
}
