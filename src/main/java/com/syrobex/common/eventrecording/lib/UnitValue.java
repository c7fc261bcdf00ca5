package com.syrobex.common.eventrecording.lib;

/**
 * Represents a pair of (long, Enum<Unit>) used to represent a value and its unit within a unit system.
 */
public interface UnitValue<U extends Enum<U>>
{
    /**
     * The raw magnitude, meaningful only with getUnit(); for example, 5 with TimeUnit.SECONDS
     * means five seconds.
     */
    long getValue();
    U getUnit();
}
