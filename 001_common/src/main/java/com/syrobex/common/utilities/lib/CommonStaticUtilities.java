package com.syrobex.common.utilities.lib;

public class CommonStaticUtilities {
   private CommonStaticUtilities() {
   }

   public static <T> Class<? extends T> loadClass(final String className) {
      try {
         @SuppressWarnings("unchecked") final Class<? extends T> retVal = (Class<? extends T>)Class.forName(className);
         return retVal;
      } catch (ClassNotFoundException e) {
         throw new IllegalArgumentException("Unable to load class '" + className + "'", e);
      }
   }
}
