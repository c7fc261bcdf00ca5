/*
 * Drives a Fragmenter with callbacks that turn each slice of an input stream into one fragment.
 * The Fragmenter comes from a Guice factory bound for byte[] fragments. The supplier returned by
 * fragment() is pulled with hasNext and nextFragment, and the tests check fragment boundaries, the
 * index passed to each callback, end-of-stream behaviour, size validation and the state after a
 * callback throws.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Key;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class FragmenterTest {

    /**
     * FragmenterModule.forFragmentType supplies the generic binding. An anonymous Key subclass is
     * needed because a Class literal cannot carry the type argument of the factory.
     */
    private final Fragmenter.FragmenterFactory<byte[]> mFactory =
            Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule(),
                                 FragmenterModule.forFragmentType(byte[].class))
                 .getInstance(new Key<Fragmenter.FragmenterFactory<byte[]>>() { });

    @Test
    void cutsAStreamIntoNumberedFragments() throws IOException {
        List<Integer> indexes = new ArrayList<>();
        // The callback gets the fragment index and a stream that yields only that fragment's
        // bytes, so readAllBytes returns one fragment.
        Fragmenter<byte[]> fragmenter = mFactory.create((index, input) -> {
            indexes.add(index);
            return input.readAllBytes();
        });

        // Ten bytes in fragments of 4 split as 4 + 4 + 2, so the last fragment holds the
        // remainder.
        Fragmenter.FragmentSupplier<byte[]> fragments =
                fragmenter.fragment(new ByteArrayInputStream(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}), 4);
        List<byte[]> result = new ArrayList<>();
        while (fragments.hasNext()) {
            result.add(fragments.nextFragment());
        }

        assertEquals(3, result.size());
        assertArrayEquals(new byte[] {0, 1, 2, 3}, result.get(0));
        assertArrayEquals(new byte[] {4, 5, 6, 7}, result.get(1));
        assertArrayEquals(new byte[] {8, 9}, result.get(2));
        assertEquals(List.of(0, 1, 2), indexes);
        // Past the last fragment, nextFragment throws NoSuchElementException.
        assertThrows(NoSuchElementException.class, fragments::nextFragment);
    }

    @Test
    void rejectsBadSizesAndStopsAfterAFailingFragment() {
        Fragmenter<byte[]> failing = mFactory.create((index, input) -> {
            throw new IOException("broken");
        });
        // A size of 0 must raise IllegalArgumentException rather than the callback's IOException,
        // so the size check comes first.
        assertThrows(IllegalArgumentException.class, () -> failing.fragment(new ByteArrayInputStream(new byte[1]), 0));

        IOException broken = new IOException("broken");
        // The exception instance is captured so the test can check that the same object is
        // rethrown.
        Fragmenter.FragmentSupplier<byte[]> fragments = mFactory.create((index, input) -> {
            throw broken;
        }).fragment(new ByteArrayInputStream(new byte[8]), 4);
        // Eight bytes are pending at first. After the callback fails, the supplier reports no
        // further fragments even though bytes remain.
        assertTrue(fragments.hasNext());
        assertSame(broken, assertThrows(IOException.class, fragments::nextFragment));
        assertFalse(fragments.hasNext());
    }
}
