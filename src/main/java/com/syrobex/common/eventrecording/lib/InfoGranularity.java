package com.syrobex.common.eventrecording.lib;

/**
 * The granularity of an expression. Helps to divide expressions into groups
 * that can be interpreted at different levels of abstraction.
 */
public enum InfoGranularity implements EventTag
{
    /**
     * Expressions of minutia are either too detailed to be useful without
     * knowledge of the underlying implementation, or are so generic that the
     * importance of a particular occurrence is negligible.
     */
    minutia
}
