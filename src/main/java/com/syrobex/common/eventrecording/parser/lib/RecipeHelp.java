/*
 * Attaches a help text to fields, along with an expansion flag that defaults to false.
 */
package com.syrobex.common.eventrecording.parser.lib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention keeps the annotation readable by reflection, and only fields may carry it.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RecipeHelp
{
    String value();

    boolean isExpansionRequired() default false;
}
