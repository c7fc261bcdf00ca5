/*
 * Runtime instance of the Protocol annotation, so code can build a binding key for any
 * ProtocolName without writing the annotation literally. equals, hashCode and toString follow the
 * Annotation contract. That lets an instance match a @Protocol placed on an injection point.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.lang.annotation.Annotation;

public class ProtocolImpl implements Protocol, Serializable {

   private static final long serialVersionUID = 0;

   private final ProtocolName mProtocolName;

   ProtocolImpl(ProtocolName protocol) {
      mProtocolName = Preconditions.checkNotNull( protocol );
   }

   @Override
   public ProtocolName value() {
      return mProtocolName;
   }

   @Override
   public int hashCode() {
      // This is specified in java.lang.annotation.Annotation.
      return ( 127 * "value".hashCode() ) ^ mProtocolName.hashCode();
   }

   @Override
   public boolean equals(Object o) {
      // Accepts any Protocol, including ones read by reflection, and compares by value alone.
      if ( !( o instanceof Protocol ) ) {
         return false;
      }

      Protocol other = (Protocol) o;
      return mProtocolName.equals( other.value() );
   }

   @Override
   public String toString() {
      return "@" + Protocol.class.getName() + "(value=" + mProtocolName + ")";
   }

   @Override
   public Class<? extends Annotation> annotationType() {
      return Protocol.class;
   }
}
