/*
 * Checked exception with two constructors: a message alone, or a message plus the cause it wraps.
 */
package com.syrobex.common.utilities.lib;

public class ResourceBundleException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResourceBundleException(String message) {
        super(message);
    }

    public ResourceBundleException(String message, Throwable cause) {
        super(message, cause);
    }
}
