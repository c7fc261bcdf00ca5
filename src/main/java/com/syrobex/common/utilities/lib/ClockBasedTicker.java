/*
 * Makes a Guava Ticker read from the injected Clock, reporting the clock's instant as nanoseconds
 * since the epoch.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.google.inject.Inject;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

class ClockBasedTicker extends Ticker {
   private final Clock mClock;

   @Inject
   ClockBasedTicker(final Clock clock) {
      mClock = Preconditions.checkNotNull(clock);
   }

   @Override
   public long read() {
      Instant instant = mClock.instant();
      // For example, epoch second 2 with nano 500 gives 2000000500. toNanos throws
      // ArithmeticException if the total overflows a long.
      return Duration.ofSeconds(instant.getEpochSecond()).plusNanos(instant.getNano()).toNanos();
   }
}
