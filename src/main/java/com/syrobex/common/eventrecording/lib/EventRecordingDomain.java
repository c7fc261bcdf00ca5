package com.syrobex.common.eventrecording.lib;

/**
 * A domain abstraction, for providing contextual means to present an
 * {@link EmitterArgument}.
 * <p>
 * A common example of a domain would be a unit system.
 *
 * @see EmitterArgumentFactory Creating Named Arguments and Domain Arguments
 */
public interface EventRecordingDomain
{
    // no additional behaviour is required
}
