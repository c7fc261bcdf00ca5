package com.syrobex.common.eventrecording.lib;

/**
 * Factory used to create EventRecorders. Use the {@link EventRecorder} as the
 * API for emitting to the Event Store.
 *
 * @see EventRecorder For usage syntax and examples
 */
public interface EventRecorderFactory
{

    /**
     * Creates a new {@link EventRecorder} for the given class
     *
     * @param loggingClass
     */
    EventRecorder newEventRecorder(Class<?> loggingClass);
}
