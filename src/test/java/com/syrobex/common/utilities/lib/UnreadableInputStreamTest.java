/*
 * Checks that a stream from UnreadableInputStream.of fails every read with the given exception. An
 * IOException is thrown as the same object from both read and readAllBytes, while an unchecked
 * exception arrives as the cause of an IOException.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class UnreadableInputStreamTest {

    @Test
    void everyReadThrowsTheGivenFailure() {
        IOException io = new IOException("gone");
        InputStream fromIo = UnreadableInputStream.of(io);
        assertSame(io, assertThrows(IOException.class, fromIo::read));
        assertSame(io, assertThrows(IOException.class, fromIo::readAllBytes));

        IllegalStateException state = new IllegalStateException("bad");
        assertSame(state, assertThrows(IOException.class, UnreadableInputStream.of(state)::read).getCause());
    }
}
