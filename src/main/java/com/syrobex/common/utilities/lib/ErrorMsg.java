package com.syrobex.common.utilities.lib;

/**
 * The error-message side of a {@link MsgOrException}: callers hand in their own error messages.
 */
public interface ErrorMsg
{
}
