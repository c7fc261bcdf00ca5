package com.syrobex.common.eventrecording.lib;

import com.syrobex.common.utilities.lib.ProtobufAndMetadata;

import java.util.UUID;

/**
 * An entity, represented as a UUID, within the current {@link ExecutionContext}
 * .
 * <p/>
 * A TraceableEntity can be associated with a single {@link ExecutionContext}
 * via
 * {@link EventRecorder#serviceTraceableEntity(TraceableEntity)} or
 * {@link EventRecorder#serviceNewTraceableEntity(UUID)}.
 */
public interface TraceableEntity
{
    /**
     * The id of this instance. getClassId returns the class id given when it was created.
     */
    UUID getId();

    UUID getClassId();

    /**
     * Adds the given value to the entity.
     *
     * @param value
     *            to add
     */
    <T> void addValue(EmitterArgument<T> value);

    /**
     * Records a command this entity created, as opposed to one it serviced.
     */
    void addCreatedRemoteCommand(ProtobufAndMetadata command);

    void addServicedRemoteCommand(ProtobufAndMetadata command);
}
