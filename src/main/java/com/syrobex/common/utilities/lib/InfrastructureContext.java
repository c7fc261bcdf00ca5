package com.syrobex.common.utilities.lib;

/**
 * States representing the context in which the service is run.
 */
public enum InfrastructureContext {
    Standalone,
    Container;
}
