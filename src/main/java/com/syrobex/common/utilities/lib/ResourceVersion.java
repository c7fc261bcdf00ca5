package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The version of a versioned text resource: the part of the resource's name after its first dot, such as "2" or
 * "1.3". Versions order numerically, component by component.
 */
public final class ResourceVersion implements Comparable<ResourceVersion> {

    private final String mText;

    private final List<Integer> mComponents;

    /**
     * @throws NumberFormatException when the text is not a dot separated list of numbers
     */
    public ResourceVersion(String text) {
        mText = Preconditions.checkNotNull(text);
        ImmutableList.Builder<Integer> components = ImmutableList.builder();
        // Each dot separated part must parse as an int, so "" and "1..2" throw while "01" gives 1.
        for (String component : Splitter.on('.').split(text)) {
            components.add(Integer.parseInt(component));
        }
        mComponents = components.build();
    }

    @Override
    public int compareTo(ResourceVersion other) {
        // Compares numerically per component, so "1.3" sorts before "1.10". With an equal prefix
        // the shorter version comes first, so "1" sorts before "1.0".
        for (int i = 0; i < Math.min(mComponents.size(), other.mComponents.size()); i++) {
            int result = mComponents.get(i).compareTo(other.mComponents.get(i));
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(mComponents.size(), other.mComponents.size());
    }

    @Override
    public boolean equals(Object o) {
        // Compares parsed numbers, so "01" equals "1" even though toString differs. This agrees
        // with compareTo.
        return o instanceof ResourceVersion && mComponents.equals(((ResourceVersion) o).mComponents);
    }

    @Override
    public int hashCode() {
        return mComponents.hashCode();
    }

    @Override
    public String toString() {
        return mText;
    }
}
