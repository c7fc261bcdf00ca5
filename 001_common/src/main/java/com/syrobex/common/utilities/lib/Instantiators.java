package com.syrobex.common.utilities.lib;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.function.Function;
import java.util.function.Supplier;

public interface Instantiators {

    @FunctionalInterface
    public interface KeyInstantiator<T> extends Function<Key<T>, T> {}

    @FunctionalInterface
    public interface TypeLiteralInstantiator<T> extends Function<TypeLiteral<T>, T> {}

    @FunctionalInterface
    public interface ClassInstantiator<T> extends Function<Class<T>, T> {}

    @FunctionalInterface
    public interface KeySupplier<T> extends Function<Key<T>, Supplier<T>> {}

    @FunctionalInterface
    public interface TypeLiteralSupplier<T> extends Function<TypeLiteral<T>, Supplier<T>> {}

    @FunctionalInterface
    public interface ClassSupplier<T> extends Function<Class<T>, Supplier<T>> {}
}
