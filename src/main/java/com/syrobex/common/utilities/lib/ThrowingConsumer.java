package com.syrobex.common.utilities.lib;

/**
 * <p>
 * A ThrowingConsumer is a functional interface like a consumer whose accept method can throw a
 * checked exception.
 * </p>
 * 
 * @param <T> The type of the input.
 * 
 * @see java.util.function.Consumer
 */
@FunctionalInterface
public interface ThrowingConsumer<T> {

    /**
     * May throw any checked exception, so callers must handle Exception.
     */
    void accept( T t ) throws Exception;

}
