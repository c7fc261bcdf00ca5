/*
 * Tests MsgOrException, which holds either an ErrorMsg or an exception and exposes it through a
 * provider interface named at construction, and the Either type it is built on. A provider's
 * rethrow() declares which checked exceptions the result may carry. Construction validates both
 * the exception and the provider, and calling the provider while holding a message fails.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class MsgOrExceptionTest {

    /**
     * The throws IOException clause sets which checked exceptions ReadResult accepts;
     * FileNotFoundException qualifies as a subclass.
     */
    interface ReadResultProvider extends ResultExceptionProvider {
        void rethrow() throws IOException;
    }

    /**
     * Declares no rethrow method, so results built on it are refused at construction.
     */
    interface NoRethrowProvider extends ResultExceptionProvider {
    }

    static final class ReadResult extends MsgOrException<ReadResultProvider> {
        ReadResult(Either<ErrorMsg, Exception> either) {
            super(ReadResultProvider.class, either);
        }
    }

    static final class NoRethrowResult extends MsgOrException<NoRethrowProvider> {
        NoRethrowResult(Either<ErrorMsg, Exception> either) {
            super(NoRethrowProvider.class, either);
        }
    }

    @Test
    void aDeclaredExceptionIsRethrownThroughTheProvider() {
        FileNotFoundException missing = new FileNotFoundException("missing");
        ReadResult result = new ReadResult(Either.right(missing));

        assertTrue(result.hasException());
        assertTrue(result.isExceptionAssignableFrom(IOException.class));
        // get() returns a provider whose rethrow throws the very instance held, not a wrapper.
        assertSame(missing, assertThrows(FileNotFoundException.class, () -> result.get().rethrow()));

        ErrorMsg message = new ErrorMsg() { };
        ReadResult error = new ReadResult(Either.left(message));
        assertTrue(error.hasErrorMsg());
        assertFalse(error.isExceptionAssignableFrom(Exception.class));
        assertSame(message, error.getErrorMsg());
        // On the message side there is nothing to rethrow, so the provider call fails with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> error.get().rethrow());
    }

    @Test
    void onlyDeclaredOrRuntimeExceptionsAndProvidersWithRethrowAreAccepted() {
        // SQLException is checked but not covered by rethrow's throws clause, so the constructor
        // refuses it; the unchecked exception below passes.
        assertThrows(IllegalStateException.class, () -> new ReadResult(Either.right(new SQLException("undeclared"))));
        IllegalArgumentException runtime = new IllegalArgumentException("runtime");
        assertSame(runtime, assertThrows(IllegalArgumentException.class,
                                         () -> new ReadResult(Either.right(runtime)).get().rethrow()));
        // The provider interface is checked even when only an ErrorMsg is stored.
        assertThrows(IllegalArgumentException.class, () -> new NoRethrowResult(Either.left(new ErrorMsg() { })));
        // Provider methods other than rethrow, hashCode included, are not supported.
        assertThrows(UnsupportedOperationException.class,
                     () -> new ReadResult(Either.left(new ErrorMsg() { })).get().hashCode());
    }

    @Test
    void eitherHoldsOneSideAndMapsOrChainsIt() {
        Either<String, Integer> left = Either.left("bad");
        Either<String, Integer> right = Either.right(2);

        assertThrows(IllegalStateException.class, left::getRight);
        assertThrows(IllegalStateException.class, right::getLeft);
        // apply runs only the function for the side that is present: "bad" maps to its length 3,
        // while 2 maps to 20.
        assertEquals(3, left.apply(String::length, n -> n * 10).getLeft());
        assertEquals(20, right.apply(String::length, n -> n * 10).getRight());

        assertEquals("2!", right.<String>flattenRight(n -> Either.right(n + "!")).getRight());
        // flattenRight on a left value returns the same instance untouched, and flattenLeft does
        // the same for a right value.
        assertSame(left, left.<String>flattenRight(n -> Either.right(n + "!")));
        assertEquals("bad?", left.<String>flattenLeft(s -> Either.left(s + "?")).getLeft());
        assertSame(right, right.<String>flattenLeft(s -> Either.left(s + "?")));
    }
}
