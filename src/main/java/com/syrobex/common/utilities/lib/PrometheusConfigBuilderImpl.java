/*
 * Empty implementation of the PrometheusConfigBuilder interface; it adds no members.
 */
package com.syrobex.common.utilities.lib;

public class PrometheusConfigBuilderImpl implements PrometheusConfigBuilder {
}
