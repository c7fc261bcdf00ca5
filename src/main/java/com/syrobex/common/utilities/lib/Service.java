/*
 * Runtime-retained Guice binding annotation that qualifies an injected field, parameter or method
 * with a ServiceName, so one type can have several bindings.
 */
package com.syrobex.common.utilities.lib;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface Service {
   ServiceName value();
}
