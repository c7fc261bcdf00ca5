package com.syrobex.common.utilities.lib;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class for extracting fragments from an {@link InputStream}.
 *
 * @param <F>
 *            the type of the fragments being broken up into.
 */
public interface Fragmenter<F> {

    /**
     * Splits up the data contained in {@code input} into fragments of {@code fragmentMaxSize}.
     *
     * @param input the source of the data to be split up.
     * @param fragmentMaxSize the maximum size of each fragment.
     *
     * @return a {@link FragmentSupplier} that can be used to extract the resulting fragments. Should be consumed before
     *         invoking {@link #fragment(InputStream, int)} again.
     */
    FragmentSupplier<F> fragment(InputStream input, int fragmentMaxSize);

    /**
     * Interface used to create fragments (instances of {@code F}) given the current {@code fragmentIndex} and a data
     * stream {@code input} containing at maximum the specified number of bytes.
     *
     * @param <F> the fragment type being created.
     */
    public interface FragmentCreator<F> {
        /**
         * input holds at most the maximum fragment size in bytes; fragmentIndex counts the
         * fragments created so far.
         */
        F createFragment(int fragmentIndex, InputStream input) throws IOException;
    }

    /**
     * Factory for creating a {@link Fragmenter} that uses the given {@link FragmentCreator}.
     *
     * @param <F> the fragment type being created.
     */
    public interface FragmenterFactory<F> {
        Fragmenter<F> create(FragmentCreator<F> fragmentCreator);
    }

    /**
     * Utility class for retrieving fragmented data.
     *
     * @param <F> the fragment type being created.
     */
    public interface FragmentSupplier<F> {
        /**
         * Call before each nextFragment to find out whether a fragment remains.
         */
        boolean hasNext();
        F nextFragment() throws IOException;
    }
}
