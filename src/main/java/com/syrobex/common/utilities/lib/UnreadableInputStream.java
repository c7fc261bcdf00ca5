/*
 * Wraps an exception as an InputStream whose read calls rethrow it, so a failure can be passed
 * wherever a stream is expected.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

public class UnreadableInputStream extends InputStream {

    public static InputStream of(Exception exception) {
        if (exception instanceof IOException) {
            return new UnreadableInputStream((IOException)exception);
        }
        // Any other exception becomes the cause of a new IOException, since read may only throw
        // that type.
        return new UnreadableInputStream(new IOException(exception));
    }

    private final IOException mException;

    private UnreadableInputStream(IOException exception) {
        mException = Preconditions.checkNotNull(exception);
    }

    @Override
    public int read() throws IOException {
        throw mException;
    }
}
