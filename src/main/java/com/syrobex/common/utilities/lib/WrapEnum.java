/*
 * Pairs an enum class with a constant name that need not exist in it, so unknown names can be kept
 * and compared; each lookup calls Enum.valueOf again.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class WrapEnum<T extends Enum<T>> {
    private final String mName;
    private final Class<T> mKnownEnums;

    public WrapEnum(T enumValue) {
        Preconditions.checkNotNull(enumValue);
        // Uses getDeclaringClass rather than getClass, so a constant with its own body still
        // yields the enum class itself.
        mKnownEnums = enumValue.getDeclaringClass();
        mName = enumValue.name();
    }

    public WrapEnum(Class<T> knownEnums, String name) {
        mKnownEnums = Preconditions.checkNotNull(knownEnums);
        // emptyToNull makes an empty name fail the null check just as a null name does.
        mName = Preconditions.checkNotNull(Strings.emptyToNull(name));
    }

    public String getName() {
        return mName;
    }

    public boolean isKnown() {
        // valueOf is case sensitive and throws for names without a constant, for example "red"
        // when only RED exists.
        try {
            get();
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public T get() {
        // Throws IllegalArgumentException when the name is unknown; callers that want no exception
        // use isKnown, getOr or getOrNull.
        return Enum.valueOf(mKnownEnums, mName);
    }

    public T getOr(T defaultValue) {
        Preconditions.checkNotNull(defaultValue);
        if (isKnown()) {
            return get();
        }
        return defaultValue;
    }

    public T getOrNull() {
        if (isKnown()) {
            return get();
        }
        return null;
    }

    public static <D extends Enum<D>> WrapEnum<D> of(D enumValue) {
        return new WrapEnum<>(enumValue);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mKnownEnums == null ? 0 : mKnownEnums.hashCode());
        result = prime * result + (mName == null ? 0 : mName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        @SuppressWarnings("unchecked")
        WrapEnum<T> other = (WrapEnum<T>) obj;
        if (mKnownEnums == null) {
            if (other.mKnownEnums != null) {
                return false;
            }
        } else if (mKnownEnums != other.mKnownEnums) {
            return false;
        }
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }
        return true;
    }

}
