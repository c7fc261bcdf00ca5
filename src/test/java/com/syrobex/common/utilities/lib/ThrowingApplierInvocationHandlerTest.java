/*
 * Checks newThrowingProvider, which wraps an object that implements a single-abstract-method
 * interface in a proxy of an applier interface. The proxy's apply forwards its arguments to that
 * method and returns the result. Tests cover finding the method when it is inherited, when it sits
 * beside a default method, or when its interface is generic. For exceptions, a declared
 * SQLException or a runtime exception passes through as the same object, while other checked
 * exceptions and InterruptedException arrive wrapped in SQLException. Without a declared type to
 * wrap into, the result is IllegalStateException, and a target with no usable method is rejected
 * at creation.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class ThrowingApplierInvocationHandlerTest {

    /**
     * Greeter has one abstract method and one default method, and only greet may be chosen as the
     * target.
     */
    @FunctionalInterface
    interface Greeter {
        String greet(String name);

        default String greetBoth(String first, String second) {
            return greet(first) + greet(second);
        }
    }

    /**
     * Upper's apply comes from the generic Function<String, String>.
     */
    static final class Upper implements Function<String, String> {
        @Override
        public String apply(String text) {
            return text.toUpperCase();
        }
    }

    @Test
    void invokesTheSingleAbstractMethodWhenInheritedOrBesideADefaultMethodOrOfAGenericInterface() throws SQLException {
        // The StringBuilder.class argument of apply reaches the lambda, which ignores it and
        // returns a new builder.
        SqlThrowingApplier instantiator = ThrowingApplierInvocationHandler.newThrowingProvider(
                SqlThrowingApplier.class, (Instantiators.ClassInstantiator<StringBuilder>) c -> new StringBuilder("made"));
        assertEquals("made", instantiator.<StringBuilder>apply(StringBuilder.class).toString());

        SqlThrowingApplier greeter = ThrowingApplierInvocationHandler.newThrowingProvider(
                SqlThrowingApplier.class, (Greeter) name -> "hi " + name);
        // apply("ann") reaches greet, not greetBoth, giving "hi ann".
        assertEquals("hi ann", greeter.<String>apply("ann"));

        SqlThrowingApplier upper = ThrowingApplierInvocationHandler.newThrowingProvider(SqlThrowingApplier.class, new Upper());
        assertEquals("ANN", upper.<String>apply("ann"));
    }

    @Test
    void appliesTheFunctionAndWrapsUndeclaredCheckedExceptions() throws SQLException {
        SqlThrowingApplier answer = ThrowingApplierInvocationHandler.newThrowingProvider(
                SqlThrowingApplier.class, (Callable<String>) () -> "done");
        // A zero-argument apply maps onto Callable.call.
        assertEquals("done", answer.<String>apply());

        IOException io = new IOException("disk");
        SqlThrowingApplier failing = ThrowingApplierInvocationHandler.newThrowingProvider(
                SqlThrowingApplier.class, (ThrowingConsumer<String>) s -> {
                    throw io;
                });
        // The IOException arrives wrapped in an SQLException whose cause is the very same object.
        SQLException wrapped = assertThrows(SQLException.class, () -> failing.apply("x"));
        assertSame(io, wrapped.getCause());
    }

    @Test
    void declaredRuntimeAndInterruptedExceptionsFollowTheirRules() {
        SQLException sql = new SQLException("declared");
        SqlThrowingApplier declared = ThrowingApplierInvocationHandler.newThrowingProvider(
                SqlThrowingApplier.class, (Callable<String>) () -> {
                    throw sql;
                });
        // A declared SQLException is rethrown as the same object, unwrapped.
        assertSame(sql, assertThrows(SQLException.class, declared::apply));

        IllegalStateException runtime = new IllegalStateException("runtime");
        SqlThrowingApplier unchecked = ThrowingApplierInvocationHandler.newThrowingProvider(
                SqlThrowingApplier.class, (Callable<String>) () -> {
                    throw runtime;
                });
        assertSame(runtime, assertThrows(IllegalStateException.class, unchecked::apply));

        SqlThrowingApplier interrupted = ThrowingApplierInvocationHandler.newThrowingProvider(
                SqlThrowingApplier.class, (Callable<String>) () -> {
                    throw new InterruptedException();
                });
        // The wrapped interrupt leaves the test thread's interrupt flag set; the finally block
        // clears it so later code on this thread is not affected.
        try {
            SQLException wrapped = assertThrows(SQLException.class, interrupted::apply);
            assertTrue(wrapped.getCause() instanceof InterruptedException);
            assertTrue(Thread.currentThread().isInterrupted());
        } finally {
            Thread.interrupted();
        }

        NonThrowingApplier noFallback = ThrowingApplierInvocationHandler.newThrowingProvider(
                NonThrowingApplier.class, (Callable<String>) () -> {
                    throw new IOException("no fallback");
                });
        // NonThrowingApplier offers no checked type to wrap into, so the IOException surfaces as
        // IllegalStateException.
        assertThrows(IllegalStateException.class, noFallback::apply);

        // A plain Object has no single abstract method to call, so it is rejected when the
        // provider is created.
        assertThrows(IllegalArgumentException.class,
                     () -> ThrowingApplierInvocationHandler.newThrowingProvider(SqlThrowingApplier.class, new Object()));
    }
}
