package com.syrobex.common.eventrecording.lib;

import com.syrobex.common.utilities.lib.ProtobufAndMetadata;

import java.util.UUID;
import java.util.concurrent.ThreadFactory;

/**
 * Provides a simple API for relaying information to a central database for
 * analytic purposes.
 * An instance of this class will be provided via injection to anyone
 * calling {@link EventRecorderFactory#newEventRecorder(Class)}.
 * <p/>
 * Very simple example:
 * <pre><code>
 * public class HelloWorld
 * {
 *     private final EventRecorder mEventRecorder;
 *     {@literal @}Inject
 *     HelloWorld()
 *     {
 *         mEventRecorder = getComponent(EventRecorderFactory.class).newEventRecorder(HelloWorld.class);
 *     }
 *
 *     public void printHelloWorld(String a, boolean b)
 *     {
 *         mEventRecorder.info("print-hw", "something happened",
 *                 mEventRecorder.newArgument("stringArg", a),
 *                 mEventRecorder.newArgument("booleanArg", b));
 *     }
 * }
 * </code></pre>
 *
 * @see EventTag Multiple EventTags are supported
 * @see EventRecorderFactory Creating an Event Recorder
 * @see EmitterArgumentFactory Creating Named Arguments and Domain Arguments
 */
public interface EventRecorder extends EmitterArgumentFactory
{

    /**
     * log message as "SEVERITY:INFO"
     */
    String SEVERITY_CATEGORY_INFO = "info";

    /**
     * log message as "SEVERITY:WARNING"
     */
    String SEVERITY_CATEGORY_WARN = "warn";

    /**
     * log message as "SEVERITY:ERROR"
     */
    String SEVERITY_CATEGORY_ERROR = "error";

    /**
     * log message as "SEVERITY:other"
     */
    String SEVERITY_CATEGORY_OTHER = "other";

    /**
     * Applies the given tags to this EventRecorder.
     *
     * @param eventTags
     *            tags of the event
     * @return EventRecorder
     *         emitter for chaining, etc
     */
    EventRecorder tag(EventTag... eventTags);

    /**
     * Logs a non-exceptional event. No exception information will be logged.
     *
     * @param description
     *            description of the event
     * @param message
     *            message of the event
     * @param eventRecordingParameters
     *            extra parameters (usually created using
     *            {@link #newArgument(String, Object)}) that will be
     *            attached to this event
     */
    void info(String description, String message, EmitterArgument<?>... eventRecordingParameters);

    /**
     * Logs a non-exceptional event with the given cause.
     *
     * @param description
     *            description of the event
     * @param cause
     *            exception causing the event
     * @param message
     *            message of the event
     * @param eventRecordingParameters
     *            extra parameters (usually created using
     *            {@link #newArgument(String, Object)}) that will be
     *            attached to this event
     */
    void info(String description, Throwable cause, String message, EmitterArgument<?>... eventRecordingParameters);

    /**
     * Logs an exceptional event.
     *
     * @param description
     *            description of the event
     * @param message
     *            message of the event
     * @param eventRecordingParameters
     *            extra parameters (usually created using
     *            {@link #newArgument(String, Object)}) that will be
     *            attached to this event
     */
    void error(String description, String message, EmitterArgument<?>... eventRecordingParameters);

    /**
     * Logs an exceptional event.
     *
     * @param description
     *            description of the event
     * @param exception
     *            original exception causing the event
     * @param message
     *            message of the event
     * @param eventRecordingParameters
     *            extra parameters (usually created using
     *            {@link #newArgument(String, Object)}) that will be
     *            attached to this event
     */
    void error(String description, Throwable exception, String message, EmitterArgument<?>... eventRecordingParameters);

    /**
     * Logs an exceptional event.
     *
     * @param description
     *            description of the event
     * @param message
     *            message of the event
     * @param eventRecordingParameters
     *            extra parameters (usually created using
     *            {@link #newArgument(String, Object)}) that will be
     *            attached to this event
     */
    void warn(String description, String message, EmitterArgument<?>... eventRecordingParameters);

    /**
     * Logs an exceptional event.
     *
     * @param description
     *            description of the event
     * @param exception
     *            original exception causing the event
     * @param message
     *            message of the event
     * @param eventRecordingParameters
     *            extra parameters (usually created using
     *            {@link #newArgument(String, Object)}) that will be
     *            attached to this event
     */
    void warn(String description, Throwable exception, String message, EmitterArgument<?>... eventRecordingParameters);

    /**
     * Emits an expression to indicate that the application has started.
     */
    void emitApplicationStart();

    /**
     * Emits an expression to indicate that the application is being shut down.
     */
    void emitApplicationStop();

    /**
     * Emits an expression to indicate that the current {@link ExecutionContext}
     * has been instantiated.
     */
    void emitExecutionContextStart();

    /**
     * Emits an expression to indicate that the current {@link ExecutionContext}
     * has ended.
     */
    void emitExecutionContextEnd();

    /**
     * Creates a thread factory whose threads are registered with Event Recording,
     * so that log entries emitted by a new thread share the same {@link ExecutionContext}.
     */
    ThreadFactory newThreadFactory(String threadNamePrefix);

    /**
     * Instantiates a {@link TraceableEntity} within the current
     * {@link ExecutionContext} and stores it as a thread-local variable.
     *
     * @param classId
     */
    TraceableEntity serviceNewTraceableEntity(UUID classId);

    /**
     * Uses the given {@link TraceableEntity} within the current
     * {@link ExecutionContext} and stores it as a thread-local variable.
     * Remember that only a single entity can be active at a time per thread.
     *
     * @param traceableEntity
     */
    void serviceTraceableEntity(TraceableEntity traceableEntity);

    /**
     * Remove the current {@link TraceableEntity} stored as a thread-local
     * variable.
     */
    void abandonTraceableEntity();

    /**
     * Registers the reception of a remote command, instantiates a
     * {@link TraceableEntity}, records that the reception of the command was
     * serviced, and stores the entity as a thread-local variable.
     *
     * @param command
     */
    void serviceRemoteCommand(ProtobufAndMetadata command);

    /**
     * Emits an event to indicate that the event recorder serviced the given
     * remote command.
     *
     * @param command
     */
    void emitRemoteCommandServicing(ProtobufAndMetadata command);

    /**
     * Record the creation of a remote command. Waits for an event to be emitted
     * later.
     *
     * @param command
     */
    void registerRemoteCommandCreation(ProtobufAndMetadata command);

    /**
     * Emits the creation of a previously registered remote command.
     *
     * @param command
     */
    void emitRemoteCommandCreation(ProtobufAndMetadata command);
}
