/*
 * Empty implementation of the ResourceInterpolator interface; it adds no members.
 */
package com.syrobex.common.utilities.lib;

public class ResourceInterpolatorImpl implements ResourceInterpolator {
}
