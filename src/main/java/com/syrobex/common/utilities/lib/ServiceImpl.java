/*
 * Builds instances of the Service annotation at runtime, for example to form a Guice binding key
 * by value. Its hashCode, equals and annotationType follow the java.lang.annotation.Annotation
 * contract, so it can stand in for a declared @Service with the same value.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.lang.annotation.Annotation;

public class ServiceImpl implements Service, Serializable {

   private static final long serialVersionUID = 0;

   private final ServiceName mServiceName;

   ServiceImpl(ServiceName service) {
      mServiceName = Preconditions.checkNotNull( service );
   }

   @Override
   public ServiceName value() {
      return mServiceName;
   }

   @Override
   public int hashCode() {
      // This is specified in java.lang.annotation.Annotation.
      return ( 127 * "value".hashCode() ) ^ mServiceName.hashCode();
   }

   @Override
   public boolean equals(Object o) {
      // The check accepts any Service, including annotations read by reflection, not just
      // ServiceImpl.
      if ( !( o instanceof Service ) ) {
         return false;
      }

      Service other = (Service) o;
      return mServiceName.equals( other.value() );
   }

   @Override
   public String toString() {
      return "@" + Service.class.getName() + "(value=" + mServiceName + ")";
   }

   @Override
   public Class<? extends Annotation> annotationType() {
      return Service.class;
   }
}
