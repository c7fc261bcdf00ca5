/*
 * Marks an emitter argument whose value is presented within an EventRecordingDomain.
 */
package com.syrobex.common.eventrecording.lib;

public interface DomainValue<T> extends EmitterArgument<T>
{
    EventRecordingDomain getDomain();
}
