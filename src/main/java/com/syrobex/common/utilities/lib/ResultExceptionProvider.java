package com.syrobex.common.utilities.lib;

/**
 * The provider of a {@link MsgOrException}. Each sub-interface declares a <code>rethrow</code> method whose
 * <code>throws</code> clause lists the exceptions that the result may carry.
 */
public interface ResultExceptionProvider
{
}
