package com.syrobex.common.utilities.lib;

import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

/**
 * Unit which can be used to describe download or upload speed.
 */
public enum SpeedUnit {

   /**
    * bytes per second
    */
   BPS {

      // Identity conversion; the other three conversions use integer division, which truncates.
      @Override
      public long toBps(long s) {
         return s;
      }

      @Override
      public long toKbps(long s) {
         // KB is 1024, so 1023 bytes per second becomes 0 kilobytes per second.
         return s / KB;
      }

      @Override
      public long toBph(long s) {
         return s * H;
      }

      @Override
      public long toKbph(long s) {
         // Multiplying before dividing keeps precision: 1 byte per second gives 3600 / 1024 = 3
         // kilobytes per hour, where dividing first would give 0.
         return s * H / KB;
      }

      @Override
      public long convert(long sourceSize, SizeUnit sizeUnit, long sourceDuration, TimeUnit timeUnit) {
         // The size is first converted to bytes, then scaled to one second.
         return perDuration(SizeUnit.BYTES.convert(sourceSize, sizeUnit), TimeUnit.SECONDS, sourceDuration, timeUnit);
      }
   },
   /**
    * kilobytes per second
    */
   KBPS {

      @Override
      public long toBps(long s) {
         return s * KB;
      }

      @Override
      public long toKbps(long s) {
         return s;
      }

      @Override
      public long toBph(long s) {
         return s * KB * H;
      }

      @Override
      public long toKbph(long s) {
         return s * H;
      }

      @Override
      public long convert(long sourceSize, SizeUnit sizeUnit, long sourceDuration, TimeUnit timeUnit) {
         return perDuration(SizeUnit.KILOBYTES.convert(sourceSize, sizeUnit), TimeUnit.SECONDS, sourceDuration, timeUnit);
      }
   },
   /**
    * bytes per hour
    */
   BPH {

      @Override
      public long toBps(long s) {
         return s / H;
      }

      @Override
      public long toKbps(long s) {
         return s / (KB * H);
      }

      @Override
      public long toBph(long s) {
         return s;
      }

      @Override
      public long toKbph(long s) {
         return s / KB;
      }

      @Override
      public long convert(long sourceSize, SizeUnit sizeUnit, long sourceDuration, TimeUnit timeUnit) {
         return perDuration(SizeUnit.BYTES.convert(sourceSize, sizeUnit), TimeUnit.HOURS, sourceDuration, timeUnit);
      }
   },
   /**
    * kilobytes per hour
    */
   KBPH {

      @Override
      public long toBps(long s) {
         // Multiplying first gives 10 kilobytes per hour as 10240 / 3600 = 2 bytes per second;
         // dividing first would give 0.
         return s * KB / H;
      }

      @Override
      public long toKbps(long s) {
         return s / H;
      }

      @Override
      public long toBph(long s) {
         return s * KB;
      }

      @Override
      public long toKbph(long s) {
         return s;
      }

      @Override
      public long convert(long sourceSize, SizeUnit sizeUnit, long sourceDuration, TimeUnit timeUnit) {
         return perDuration(SizeUnit.KILOBYTES.convert(sourceSize, sizeUnit), TimeUnit.HOURS, sourceDuration, timeUnit);
      }
   };

   /**
    * Binary kilobyte, so 1 KB is 1024 bytes. H is the number of seconds in an hour.
    */
   private static final long KB = 1024;
   private static final long H = 3600;

   // The size per duration unit, from the duration in nanoseconds so that a duration shorter than one unit counts
   private static long perDuration(long size, TimeUnit per, long duration, TimeUnit timeUnit) {
      // BigInteger keeps size times the unit's nanoseconds from overflowing, since an hour alone
      // is 3.6e12 ns. Example for BPS: 1000 bytes over 500 ms gives 1000 * 1e9 / 5e8 = 2000. A
      // zero duration throws ArithmeticException.
      return BigInteger.valueOf(size).multiply(BigInteger.valueOf(per.toNanos(1)))
                       .divide(BigInteger.valueOf(timeUnit.toNanos(duration))).longValue();
   }

   /**
    * @param s speed in this unit
    * @return the given speed in {@link SpeedUnit#BPS}
    */
   public long toBps(long s) {
      // Every constant overrides these methods, so the base bodies run only if a new constant
      // leaves one out.
      throw new AbstractMethodError();
   }

   /**
    * @param s speed in this unit
    * @return the given speed in {@link SpeedUnit#KBPS}
    */
   public long toKbps(long s) {
      throw new AbstractMethodError();
   }

   /**
    * @param s speed in this unit
    * @return the given speed in {@link SpeedUnit#BPH}
    */
   public long toBph(long s) {
      throw new AbstractMethodError();
   }

   /**
    * @param s speed in this unit
    * @return the given speed in {@link SpeedUnit#KBPH}
    */
   public long toKbph(long s) {
      throw new AbstractMethodError();
   }

   /**
    * @param sourceSize amount of data in <code>sizeUnit</code>
    * @param sizeUnit specified unit, e.g. {@link SizeUnit#BYTES}
    * @param sourceTime reported time in <code>timeUnit</code>
    * @param timeUnit specified unit, e.g. {@link TimeUnit#SECONDS}
    * @return speed in this speed unit
    */
   public long convert(long sourceSize, SizeUnit sizeUnit, long sourceTime, TimeUnit timeUnit) {
      throw new AbstractMethodError();
   }
}
