/*
 * Registers shutdown hooks, builds a thread for a single hook with an optional latch, and runs the
 * hooks through an injector.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;
import com.google.inject.Injector;

import java.util.concurrent.CountDownLatch;

public interface AtlasShutdownHookHelper
{
    void register(AtlasShutdownHook hook);

    /**
     * The Optional here is Guava's, not java.util's, and an absent value means no latch is given.
     */
    Thread newThread(AtlasShutdownHook hook, Optional<CountDownLatch> latch);

    void runShutdownHooks(Injector injector);
}
