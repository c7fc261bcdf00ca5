/*
 * Checked exception built only from a message together with the cause it wraps.
 */
package com.syrobex.common.utilities.lib;

public class JsonConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public JsonConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
