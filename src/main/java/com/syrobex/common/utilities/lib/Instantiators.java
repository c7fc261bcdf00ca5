package com.syrobex.common.utilities.lib;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Common ways of instantiating objects in specific contexts.
 */
public interface Instantiators {
    /**
     * A supplier of {@code T} with the ability to create an instance of {@code T} from an instance of {@link Class <T>}.
     *
     * @param <T> instances being supplied.
     */
    @FunctionalInterface
    public interface ClassSupplier<T> extends Function<Class<T>, Supplier<T>> {}

    /**
     * A supplier of {@code T} with the ability to create an instance of {@code T} from an instance of
     * {@link TypeLiteral<T>}.
     *
     * @param <T> instances being supplied.
     */
    @FunctionalInterface
    public interface TypeLiteralSupplier<T> extends Function<TypeLiteral<T>, Supplier<T>> {}

    /**
     * A supplier of {@code T} with the ability to create an instance of {@code T} from an instance of {@link Key<T>}.
     *
     * @param <T> instances being supplied.
     */
    @FunctionalInterface
    public interface KeySupplier<T> extends Function<Key<T>, Supplier<T>> {}

    /**
     * Responsible for creating an instance of {@code T} from an instance of {@link Class<T>}.
     *
     * @param <T> instances being instantiated.
     */
    @FunctionalInterface
    public interface ClassInstantiator<T> extends Function<Class<T>, T> {}

    /**
     * Responsible for creating an instance of {@code T} from an instance of {@link TypeLiteral<T>}.
     *
     * @param <T> instances being instantiated.
     */
    @FunctionalInterface
    public interface TypeLiteralInstantiator<T> extends Function<TypeLiteral<T>, T> {}

    /**
     * Responsible for creating an instance of {@code T} from an instance of {@link Key<T>}.
     *
     * @param <T> instances being instantiated.
     */
    @FunctionalInterface
    public interface KeyInstantiator<T> extends Function<Key<T>, T> {}
}
