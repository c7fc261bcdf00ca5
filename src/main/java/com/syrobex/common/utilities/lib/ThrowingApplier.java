package com.syrobex.common.utilities.lib;

/**
 * <p>
 *  A ThrowingApplier is a functional interface that can throw a checked exception and declares a fallback
 *  exception as a type parameter. When proxied through {@link ThrowingApplierInvocationHandler}, a checked
 *  exception that is not declared on the apply method is wrapped in the fallback exception type.
 *  If the cause is an interrupted exception, then the caller thread is flagged as interrupted.
 * </p>
 *
 * @param <X> The fallback exception type that is thrown when apply throws an exception that is not
 *  declared.
 *
 * @see java.util.function.Function
 */
@FunctionalInterface
public interface ThrowingApplier<X extends Exception> {

    <R> R apply( Object... args ) throws X, Exception;

}
