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

final class NoOpShutdownHookHelper extends ShutdownHookHelperAdapter
{
  @Inject
  NoOpShutdownHookHelper()
  {
  }

  /**
   * Not used in this implementation.
   */
  @Override
  public void register(final AtlasShutdownHook hook)
  {

  }

  /**
   * Provides a {@link Thread} for the given hook.
   */
  @Override
  public Thread newThread(final AtlasShutdownHook hook,
                          final Optional<CountDownLatch> latch)
  {
    return newHookThread(hook, latch);
  }

  @Override
  public void runShutdownHooks(final Injector injector)
  {
    for (final AtlasShutdownHook shutdownHook : buildShutdownHooks(injector))
    {
      shutdownHook.execute();
    }
  }

  private List<AtlasShutdownHook> buildShutdownHooks(final Injector injector)
  {
    final Set<Key<AtlasShutdownHook>> bindings = extractAllKeysForType(AtlasShutdownHook.class, injector);
    final List<AtlasShutdownHook> hooks = Lists.newArrayList();

    for (final Key<AtlasShutdownHook> binding : bindings)
    {
      hooks.add(injector.getInstance(binding));
    }
    return hooks;
  }

  /**
   * Recursively extract all keys from the injector (and its parents if any) for the requested type.
   *
   * @param type
   *          Type of the key to extract
   * @param injector
   *          Injector to check
   * @return All keys in an injector (and its parents) for a given type. Returns an empty set if argument is null.
   */
  private <T> Set<Key<T>> extractAllKeysForType(final Class<T> type, final Injector injector)
  {
    final Set<Key<T>> keys = Sets.newHashSet();

    if (injector == null)
    {
      return keys;
    }

    final Set<Key<?>> bindings = injector.getAllBindings().keySet();
    for (final Key<?> binding : bindings)
    {
      if (type.isAssignableFrom(binding.getTypeLiteral().getRawType()))
      {
        @SuppressWarnings("unchecked")
        // invariant is respected because of the super type check above.
        final Key<T> key = (Key<T>) binding;
        keys.add(key);
      }
    }
    keys.addAll(extractAllKeysForType(type, injector.getParent()));
    return keys;
  }
}
