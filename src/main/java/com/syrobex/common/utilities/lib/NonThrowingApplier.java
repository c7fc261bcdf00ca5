package com.syrobex.common.utilities.lib;

/**
 * A {@link ThrowingApplier} whose {@code apply} method declares no checked exceptions.
 */
@FunctionalInterface
public interface NonThrowingApplier extends ThrowingApplier<Exception> 
{
  /**
   * Applies this applier to the given arguments.
   */
  @Override
  <R> R apply(final Object... args);
}
