package com.syrobex.common.utilities.lib;

/**
 * Bound by {@link CommonUtilitiesModule}; this library calls none of its members.
 */
public interface PrometheusConfigBuilder {
}
