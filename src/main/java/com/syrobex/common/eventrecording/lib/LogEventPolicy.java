/*
 * Decides whether an event should be output, based on its log event id, its arguments and the
 * current per-thread state.
 */
package com.syrobex.common.eventrecording.lib;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface LogEventPolicy {

    boolean evaluateOutputPolicy(int logEventId, Object[] arguments, EventRecordingMdc eventRecordingMdc);

    /**
     * This is a Guice binding annotation, retained at runtime, that qualifies the injected
     * log-entry id blacklist.
     */
    @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    @BindingAnnotation
    @interface LogEntryIdBlacklist {
    }
}
