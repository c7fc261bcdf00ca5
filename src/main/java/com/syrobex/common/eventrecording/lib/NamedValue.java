package com.syrobex.common.eventrecording.lib;

/**
 * Represents a (name, value) pair. Guides component to facilitate transformation of
 * the value, and to identify a more appropriate indexing method.
 */
public interface NamedValue<T> extends EmitterArgument<T>
{
    /**
     * The key that identifies this argument among the others on the event.
     */
    String getName();
}
