/*
 * Splits an input stream into consecutive fragments of at most a given number of bytes, handing
 * each bounded view to a FragmentCreator together with a zero-based sequence number. fragment
 * validates the size and returns a lazy supplier. Each nextFragment call builds one fragment and
 * then peeks one byte to see whether the stream is exhausted, closing it and nulling the reference
 * so hasNext turns false. All fragments read the one shared stream in order, so bytes a creator
 * leaves unread become the start of the next fragment.
 */
package com.syrobex.common.utilities.lib;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.NoSuchElementException;

public class FragmenterImpl<F> implements Fragmenter<F> {

    private final FragmentCreator<F> mFragmentCreator;

    @AssistedInject
    public FragmenterImpl(@Assisted FragmentCreator<F> fragmentCreator) {
        mFragmentCreator = fragmentCreator;
    }

    @Override
    public FragmentSupplier<F> fragment(InputStream content, int fragmentSizeInBytes) {
        // A zero size is rejected: each fragment would read nothing and the peek would never reach
        // end of stream.
        checkArgument(fragmentSizeInBytes > 0,
                "Fragment size must be greater than zero, not %s",
                fragmentSizeInBytes);
        return new FragmentSupplierImpl<>(mFragmentCreator, fragmentSizeInBytes, content);
    }

    private static class FragmentSupplierImpl<F> implements FragmentSupplier<F> {
        private final FragmentCreator<F> mFragmentCreator;
        private final int mFragmentSize;
        /**
         * Null means the stream has been closed. hasNext and nextFragment both test for it.
         */
        private PushbackInputStream mInputStream = null;
        private int mCurrentFragmentNumber = 0;

        public FragmentSupplierImpl(FragmentCreator<F> fragmentFactory, int fragmentSize,
                                    InputStream content) {
            assert fragmentSize > 0;
            mFragmentCreator = checkNotNull(fragmentFactory);
            mFragmentSize = fragmentSize;
            // The pushback wrapper lets isInputStreamDone read one byte ahead and put it back.
            mInputStream = new PushbackInputStream(checkNotNull(content));
        }

        @Override
        public boolean hasNext() {
            // An empty stream still reports true at first, so the first call yields a fragment
            // built from zero bytes and then closes the stream.
            return mInputStream != null;
        }

        @Override
        public F nextFragment() throws IOException {
            if (mInputStream == null) {
                throw new NoSuchElementException();
            }

            return tryComputeNextFragment();
        }

        private F tryComputeNextFragment() throws IOException {
            F fragment = createNextFragment();
            checkIfStreamIsDone();
            return fragment;
        }

        private F createNextFragment() throws IOException {
            checkState(mInputStream != null);

            try {
                // The number advances even if creation fails. The limit caps this fragment at
                // mFragmentSize bytes, e.g. size 4 over 10 bytes gives fragments 0, 1 and 2 of 4,
                // 4 and 2 bytes.
                return mFragmentCreator.createFragment(
                        mCurrentFragmentNumber++,
                        ByteStreams.limit(mInputStream, mFragmentSize));
            }
            catch (IOException exception) {
                // Closing on failure ends iteration, so hasNext is false after the exception
                // propagates.
                closeInputStream();
                throw exception;
            }
        }

        /**
         * An IOException from the peek is swallowed, leaving the stream open and hasNext true.
         */
        private void checkIfStreamIsDone() {
            try {
                if (isInputStreamDone()) {
                    closeInputStream();
                }
            }
            catch (IOException exception) {
            }
        }

        private boolean isInputStreamDone() throws IOException {
            int peek = mInputStream.read();
            if (peek == -1) {
                return true;
            }
            else {
                // The peeked byte is pushed back so the next fragment starts with it.
                mInputStream.unread(peek);
                return false;
            }
        }

        private void closeInputStream() {
            if (mInputStream == null) {
                return;
            }

            Closeables.closeQuietly(mInputStream);
            mInputStream = null;
        }
    }
}
