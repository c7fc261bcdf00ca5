/*
 * Shutdown hooks are never registered with the JVM here; they run only when runShutdownHooks is
 * called. That method collects every Guice binding whose raw type is assignable to
 * AtlasShutdownHook, from the given injector and each of its parents. It gets an instance for each
 * key and executes them one after another on the calling thread. newThread hands off to the
 * adapter's newHookThread.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * The shutdown hook helper that does nothing during hook registration.
 */
final class NoOpShutdownHookHelper extends ShutdownHookHelperAdapter {

    // Constructors

    /**
     * Constructs the NoOpShutdownHookHelper
     */
    @Inject
    NoOpShutdownHookHelper() {
        // No-op
    }

    // ShutdownHookHelperAdapter

    @Override
    public void register(AtlasShutdownHook shutdownHook) {
        // No-op
    }

    @Override
    public Thread newThread(AtlasShutdownHook shutdownHook, Optional<CountDownLatch> countDownLatch) {
        return newHookThread(shutdownHook, countDownLatch);
    }

    @Override
    public void runShutdownHooks(Injector injector) {
        // Hooks run in iteration order of a HashSet-derived list, so the order is not defined, and
        // an exception from execute ends the loop before the remaining hooks.
        for (AtlasShutdownHook shutdownHook : buildShutdownHooks(injector)) {
            shutdownHook.execute();
        }
    }

    // Private Methods

    private List<AtlasShutdownHook> buildShutdownHooks(Injector injector) {
        Set<Key<AtlasShutdownHook>> bindings = extractAllKeysForType(AtlasShutdownHook.class, injector);
        List<AtlasShutdownHook> hooks = Lists.newArrayList();
        for (Key<AtlasShutdownHook> binding : bindings) {
            hooks.add(injector.getInstance(binding));
        }
        return hooks;
    }

    @SuppressWarnings("unchecked")
    private <T> Set<Key<T>> extractAllKeysForType(Class<T> type, Injector injector) {
        Set<Key<T>> keys = Sets.newHashSet();
        if (injector == null) {
            return keys;
        }
        Set<Key<?>> bindings = injector.getBindings().keySet();
        for (Key<?> binding : bindings) {
            // Matching on the raw type also picks up keys bound to subtypes of AtlasShutdownHook,
            // which is why the cast below is unchecked.
            if (type.isAssignableFrom(binding.getTypeLiteral().getRawType())) {
                Key<T> key = (Key<T>)binding;
                keys.add(key);
            }
        }
        // Recursing through getParent adds keys bound in ancestor injectors, and the null check
        // above ends the walk at the root; the set keeps each Key once.
        keys.addAll(extractAllKeysForType(type, injector.getParent()));
        return keys;
    }
}
