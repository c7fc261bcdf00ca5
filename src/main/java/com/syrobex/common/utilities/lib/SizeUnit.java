/*
 * Byte and kilobyte size units with 1024-based factors. Each constant overrides conversions to
 * bytes, kilobytes and megabytes, and convert(size, unit) asks the source unit to express the size
 * in this one. The base methods throw AbstractMethodError, so a new constant must override all
 * four.
 */
package com.syrobex.common.utilities.lib;

/**
 * Size unit representations.
 * <p>
 * The usual sizes are BYTES (B), and KILOBYTES(KB), which are handled in the usual way internally.
 */
public enum SizeUnit {

   BYTES {

      @Override
      public long toB(long s) {
         return s;
      }

      @Override
      public long toKb(long s) {
         // Integer division truncates, so 1500 bytes gives 1 KB.
         return s / KB;
      }

      @Override
      public long toMb(long s) {
         return s / MB;
      }

      @Override
      public long convert(long sourceSize, SizeUnit sourceUnit) {
         // Dispatches to the source unit: BYTES.convert(3, KILOBYTES) calls KILOBYTES.toB(3),
         // which is 3 * 1024 = 3072.
         return sourceUnit.toB(sourceSize);
      }
   },
   KILOBYTES {

      @Override
      public long toB(long s) {
         return s * KB;
      }

      @Override
      public long toKb(long s) {
         return s;
      }

      @Override
      public long toMb(long s) {
         // One MB is 1024 KB, so 2048 KB gives 2 and 1023 KB gives 0.
         return s / KB;
      }

      @Override
      public long convert(long sourceSize, SizeUnit sourceUnit) {
         return sourceUnit.toKb(sourceSize);
      }
   };

   private static final long KB = 1024;
   private static final long MB = KB * KB;

   public long toB(long s) {
      throw new AbstractMethodError();
   }

   public long toKb(long s) {
      throw new AbstractMethodError();
   }

   public long toMb(long s) {
      throw new AbstractMethodError();
   }

   public long convert(long sourceSize, SizeUnit sourceUnit) {
      throw new AbstractMethodError();
   }
}
