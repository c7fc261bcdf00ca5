package com.syrobex.common.utilities.lib;

import java.io.IOException;
import java.io.InputStream;

public interface Fragmenter<F> {
    interface FragmenterFactory<F> {
        Fragmenter<F> create(FragmentCreator<F> fragmentFactory);
    }

    FragmentSupplier<F> fragment(InputStream content, int size);

    public interface FragmentCreator<F> {
        F createFragment(int fragmentNumber, InputStream content) throws IOException;
    }

    public interface FragmentSupplier<F> {
        boolean hasNext();

        F nextFragment() throws IOException;
    }
}
