/*
 * Holds per-thread state for event recording: each thread's ExecutionContext and at most one
 * TraceableEntity in injected ThreadLocals, plus one ApplicationContext shared by all threads and
 * set once. Callers register an entity before reading it and remove it when they are done. Calling
 * clean at the end of a thread's work empties both slots, so a reused thread starts without
 * leftover state. The execution context is only read or removed here, never set.
 */
package com.syrobex.common.eventrecording.lib;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class EventRecordingMdc
{

    private final ApplicationContextFactory mApplicationContextFactory;
    /**
     * This is shared across threads and stays null until the first setApplicationContext call.
     */
    private final AtomicReference<ApplicationContext> mApplicationContext;
    private final ThreadLocal<ExecutionContext> mExecutionContext;
    private final ThreadLocal<TraceableEntity> mTraceableEntity;

    @Inject
    @VisibleForTesting
    public EventRecordingMdc(ApplicationContextFactory applicationContextFactory,
            ThreadLocal<ExecutionContext> threadLocalExecutionContext, ThreadLocal<TraceableEntity> threadLocalTraceableEntity)
    {
        // Null arguments fail here with a NullPointerException rather than at first use.
        mApplicationContextFactory = Preconditions.checkNotNull(applicationContextFactory);
        mApplicationContext = new AtomicReference<>();
        mExecutionContext = Preconditions.checkNotNull(threadLocalExecutionContext);
        mTraceableEntity = Preconditions.checkNotNull(threadLocalTraceableEntity);
    }

    public ExecutionContext getExecutionContext()
    {
        return mExecutionContext.get();
    }

    public TraceableEntity getTraceableEntity()
    {
        return mTraceableEntity.get();
    }

    public void registerTraceableEntity(TraceableEntity traceableEntity)
    {
        // Each thread may hold only one entity, so a second registration without
        // removeTraceableEntity throws and reports the entity already held.
        TraceableEntity current = mTraceableEntity.get();
        if (current != null) {
            throw new IllegalStateException("An execution context can only have a single traceable entity "
                    + "associated with it. Currently traceable entity with ID " + current.getId()
                    + " and class ID " + current.getClassId() + " is associated.");
        }
        mTraceableEntity.set(traceableEntity);
    }

    public TraceableEntity removeTraceableEntity()
    {
        TraceableEntity traceableEntity = getTraceableEntity();
        // remove() clears this thread's slot, and the earlier value, which may be null, is still
        // returned to the caller.
        mTraceableEntity.remove();
        return traceableEntity;
    }

    public ApplicationContext getApplicationContext()
    {
        return mApplicationContext.get();
    }

    public void setApplicationContext(String applicationName, UUID applicationId, UUID hostUuid)
    {
        // compareAndSet keeps the first context: later calls still build a context through the
        // factory but discard it, so a changed name or UUID is ignored.
        mApplicationContext.compareAndSet(null, mApplicationContextFactory.newApplicationContext(applicationName,
                applicationId,
                hostUuid));
    }

    public void clean()
    {
        // Clears both thread-local slots and discards the removed entity.
        removeTraceableEntity();
        mExecutionContext.remove();
    }

}
