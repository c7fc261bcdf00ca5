package com.syrobex.common.utilities.lib;

import java.sql.SQLException;

/**
 * Function-style callbacks that may throw a {@link SQLException} should implement this interface.
 */
@FunctionalInterface
public interface SqlThrowingApplier extends ThrowingApplier<SQLException> {

   /**
    * @param arguments the arguments passed to the callback
    * @param <R> the expected return type. Type inference is expected to determine this based on the context.
    * @return the result of whatever this callback accomplishes
    * @throws SQLException if anything goes wrong
    */
   @Override
   <R> R apply(Object... arguments) throws SQLException;
}
