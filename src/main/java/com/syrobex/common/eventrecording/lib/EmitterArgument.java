package com.syrobex.common.eventrecording.lib;

/**
 * Base interface for any value that can be provided to the {@link EventRecorder}.
 */
public interface EmitterArgument<T>
{
    /**
     * Returns the value of this argument.
     */
    T getValue();
}
