package com.syrobex.common.utilities.lib;

import com.google.inject.Key;

import java.lang.annotation.Annotation;

/**
 * A hook that is executed on its own thread when the application shuts down.
 */
public interface AtlasShutdownHook
{
    /**
     * Runs the hook.
     */
    void execute();

    /**
     * The thread name this shutdown hook will be bound to. Prefer names like:
     * <code>return getClass().getSimpleName();</code>
     *
     * @return the name of the thread executing this shutdown hook.
     */
    String getThreadName();

    /**
     * Factory method for creating a key pertaining to a user-provided annotation.
     * @param annotation binding annotation of the shutdown hook
     * @return the key of {@link AtlasShutdownHook} with the given annotation.
     */
    static Key<AtlasShutdownHook> key(Class<? extends Annotation> annotation)
    {
        // Pairs the interface with a binding annotation so several hooks can be bound side by
        // side, each under its own annotation.
        return Key.get(AtlasShutdownHook.class, annotation);
    }
}
