/*
 * Declares the protobuf helper service used across the library. It converts messages to and from
 * string-keyed maps and Properties, moves between dynamic and generated message types, and reads
 * descriptors and their custom options. It also builds CommandMetadata and error objects for
 * requests, control signals, replies and failures. The map conversions come in pairs: a variant
 * that returns the message directly and a Nullable variant that returns a Guava Optional. Many
 * operations also have overloads with and without a MessageRegistry.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.syrobex.common.utilities.lib.CommonStructures.CommandMetadata;
import com.syrobex.common.utilities.lib.CommonStructures.CommandOptions;
import com.syrobex.common.utilities.lib.CommonStructures.MessageMappingSpecification;
import com.syrobex.common.utilities.lib.CommonStructures.RequestInfo;
import com.syrobex.common.utilities.lib.CommonStructures.ResponseInfo;
import com.syrobex.common.utilities.lib.CommonStructures.SimpleResponse;
import com.syrobex.common.utilities.lib.CommonStructures.ValidationConstraint;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * Conversions, look-ups and builders for protobuf messages: maps and properties, command metadata, errors,
 * replies, validation and mappings.
 */
public interface Protobufs {

  /**
   * Descriptor-based conversion to a DynamicMessage; this form and its Nullable twin declare no
   * checked exception, unlike the Class-based overloads, which declare
   * InvalidProtocolBufferException.
   */
  DynamicMessage fromMap(Map<String, Object> properties, String namespace, Descriptor descriptor);

  /**
   * Returns Guava's Optional rather than java.util.Optional, so callers test isPresent and read
   * with get or or.
   */
  Optional<DynamicMessage> fromMapNullable(Map<String, Object> properties, String namespace, Descriptor descriptor);

  /**
   * Same conversion with a MessageRegistry passed in, the same type the Class-based fromMap,
   * toMap, toProperties and toLoadableMessage overloads take.
   */
  DynamicMessage fromMap(Map<String, Object> properties, String namespace, Descriptor descriptor, MessageRegistry fds);

  Optional<DynamicMessage> fromMapNullable(Map<String, Object> properties, String namespace, Descriptor descriptor, MessageRegistry fds);

  <T extends Message> T fromMap(Map<String, Object> properties, String namespace, Class<T> type, MessageRegistry fds) throws InvalidProtocolBufferException;

  <T extends Message> Optional<T> fromMapNullable(Map<String, Object> properties, String namespace, Class<T> type, MessageRegistry fds) throws InvalidProtocolBufferException;

  <T extends Message> T fromMap(Map<String, Object> properties, String namespace, T defaultInstance);

  <T extends Message> Optional<T> fromMapNullable(Map<String, Object> properties, String namespace, T defaultInstance);

  /**
   * Returns a Set, so each prefix appears at most once however many map keys share it.
   */
  Set<String> getRepeatedFieldPrefixesFromMap(Map<String, Object> properties);

  /**
   * Properties-based counterparts of fromMap; unlike fromMap there is no Nullable variant for
   * them.
   */
  DynamicMessage fromProperties(Properties properties, String namespace, Descriptor descriptor);

  <T extends Message> T fromProperties(Properties properties, String namespace, T defaultInstance);

  DynamicMessage fromProperties(Properties properties, String namespace, Descriptor descriptor, MessageRegistry fds);

  /**
   * Reverse direction of fromMap, taking a prefix where fromMap takes a namespace.
   */
  Map<String, Object> toMap(String prefix, Message message);

  /**
   * Only this registry overload declares InvalidProtocolBufferException; the two-argument form
   * declares none, so callers of this one must handle or propagate it.
   */
  Map<String, Object> toMap(String prefix, Message message, MessageRegistry fds) throws InvalidProtocolBufferException;

  List<String> getFieldsWithValues(Message message);

  /**
   * Properties counterpart of toMap with the same split: only the registry overload declares
   * InvalidProtocolBufferException.
   */
  Properties toProperties(String prefix, Message message);

  Properties toProperties(String prefix, Message message, MessageRegistry fds) throws InvalidProtocolBufferException;

  <T extends Message> T toKnownMessage(Message message, Class<T> messageType) throws InvalidProtocolBufferException;

  <T extends Message> T toKnownMessage(Message message, T defaultInstance) throws InvalidProtocolBufferException;

  <T extends Message> T toLoadableMessage(Message message, MessageRegistry fds) throws InvalidProtocolBufferException;

  <T extends Message> T toKnownMessage(DynamicMessage message, Message.Builder builder);

  /**
   * Declares the same InvalidProtocolBufferException as toKnownMessage and toLoadableMessage, so
   * dynamic conversion can fail in either direction.
   */
  DynamicMessage toDynamicMessage(Message message) throws InvalidProtocolBufferException;

  /**
   * Gives an untyped Message.Builder for a generated class; newBuilderForDescriptor below is the
   * DynamicMessage counterpart when only a Descriptor is at hand.
   */
  Message.Builder newBuilderForType(Class<? extends Message> messageType);

  DynamicMessage.Builder newBuilderForDescriptor(Descriptor messageDescriptor);

  /**
   * Version-field look-ups take a message instance rather than a Class and return the
   * FieldDescriptor itself, which callers can pass to the descriptor-based message accessors.
   */
  FieldDescriptor getMajorVersionField(Message defaultInstance);

  FieldDescriptor getMinorVersionField(Message defaultInstance);

  <T extends Message> Optional<FieldDescriptor> getFirstFieldOfType(Class<T> type, MessageOrBuilder message);

  <T extends Message> Optional<T> getFirstFieldValueOfType(Class<T> type, Message message);

  <B extends Message.Builder> B setVersionIfPresent(int majorVersion, int minorVersion, B builder);

  /**
   * Field access by field number rather than by descriptor; the generic getFieldValue leaves the
   * cast to the caller's declared type, so a type mismatch shows up as ClassCastException at the
   * call site.
   */
  boolean hasFieldValue(Message message, int fieldNumber);

  <T> T getFieldValue(Message message, int fieldNumber);

  <B extends Message.Builder> B setFieldParsedValue(B messageBuilder, int fieldNumber, Object value);

  <B extends Message.Builder> B setOptionalFieldValue(B messageBuilder, int builderFieldNumber, Message source, int sourceFieldNumber);

  /**
   * Bounded to Message subclasses, whereas getFileDescriptorForPackage below accepts any Class.
   */
  Descriptor getDescriptor(Class<? extends Message> messageType);

  FileDescriptor getFileDescriptorForPackage(Class<?> packageClass);

  /**
   * Option readers come in has and get pairs, so a caller can check for an option before reading
   * it.
   */
  boolean hasProtocolOptions(FileDescriptor descriptor);

  /**
   * Command options can be asked for by Descriptor or by Class, mirroring the two
   * isInvariantCommand overloads.
   */
  boolean hasCommandOptions(Descriptor descriptor);

  boolean hasCommandOptions(Class<? extends Message> messageType);

  CommandOptions getCommandOptions(Descriptor descriptor);

  CommandOptions getCommandOptions(Class<? extends Message> messageType);

  /**
   * Per-field reads of the ValidationConstraint option, again as a has and get pair.
   */
  boolean hasValidationConstraint(FieldDescriptor field);

  ValidationConstraint getValidationConstraint(FieldDescriptor field);

  /**
   * Returns a java.util.UUID for a message class; getDefaultInstanceForCommandUuid takes a UUID
   * together with a MessageRegistry.
   */
  UUID getCommandClassUuid(Class<? extends Message> messageType);

  boolean isInvariantCommand(Class<? extends Message> messageType);

  boolean isInvariantCommand(Descriptor descriptor);

  /**
   * The Descriptor form returns a plain Message, while the Class form is generic and returns the
   * caller's type.
   */
  Message getDefaultInstance(Descriptor descriptor);

  <T extends Message> T getDefaultInstance(Class<T> messageType);

  /**
   * unpackReply and packReply both work with SimpleResponse and a declared response Class, and
   * packReply also takes a container class; values pass as Object, so type checks fall to the
   * caller.
   */
  Object unpackReply(SimpleResponse response, Class<?> declaredResponse);

  CommonStructures.ProtocolOptions getProtocolOptions(FileDescriptor descriptor);

  CommonStructures.ProtocolOptions getProtocolOptions(Class<? extends Message> messageType);

  /**
   * Takes the timeout as a count plus a ChronoUnit, for example 30 with ChronoUnit.SECONDS,
   * instead of a Duration.
   */
  boolean isExpired(Instant timestamp, long timeout, ChronoUnit unit);

  SimpleResponse packReply(Object returnValue, Class<?> declaredResponse, Class<?> containerClass);

  boolean hasMessageMappingSpecs(FieldDescriptor descriptor);

  List<MessageMappingSpecification> getMessageMappingSpecs(FieldDescriptor descriptor);

  /**
   * In the synchronous forms, WithoutContext drops the request-context Optional but keeps client
   * info; both Optionals are Guava Optionals bounded by the caller's own message interfaces.
   */
  CommandMetadata newSynchronousMetadataWithoutContext(ServiceAtApplication destination, Message request, UUID sourceApplication, Optional<? extends ClientInfoMessage> clientInfo);

  CommandMetadata newSynchronousMetadata(ServiceAtApplication destination, Message request, UUID sourceApplication, Optional<? extends RequestContextMessage> requestContext, Optional<? extends ClientInfoMessage> clientInfo);

  CommandMetadata newSynchronousStreamMetadataWithoutContext(ServiceAtApplication destination, Message request, UUID sourceApplication, Optional<? extends ClientInfoMessage> clientInfo);

  CommandMetadata newSynchronousStreamMetadata(ServiceAtApplication destination, Message request, UUID sourceApplication, Optional<? extends RequestContextMessage> requestContext, Optional<? extends ClientInfoMessage> clientInfo);

  /**
   * Asynchronous forms take no client-info argument at all, unlike the synchronous and stream
   * forms above.
   */
  CommandMetadata newAsynchronousMetadataWithoutContext(ServiceAtApplication destination, Message request, UUID sourceApplication);

  CommandMetadata newAsynchronousMetadata(ServiceAtApplication destination, Message request, UUID sourceApplication, Optional<? extends RequestContextMessage> requestContext);

  /**
   * Pause, unpause and stop metadata are each built from a RequestInfo alone.
   */
  CommandMetadata newPauseMetadata(RequestInfo request);

  CommandMetadata newUnpauseMetadata(RequestInfo request);

  CommandMetadata newStopMetadata(RequestInfo request);

  /**
   * Final success can be built from a Descriptor or from the response Message itself; intermediate
   * success only from a Message.
   */
  CommandMetadata newFinalSuccessMetadata(RequestInfo request, Descriptor descriptor);

  CommandMetadata newFinalSuccessMetadata(RequestInfo request, Message response);

  CommandMetadata newIntermediateSuccessMetadata(RequestInfo request, Message response);

  /**
   * Failure builders take the Throwable; the retriable form also takes a minimum delay in
   * milliseconds, and newFailureMetadata accepts either a RequestInfo or a ResponseInfo.
   */
  CommandMetadata newRetriableFailureMetadata(RequestInfo request, Throwable e, long minRetryDelayMillis);

  CommandMetadata newFailureMetadata(RequestInfo request, Throwable e);

  CommandMetadata newFailureMetadata(ResponseInfo response, Throwable e);

  CommandMetadata newIntermediateFailureMetadata(RequestInfo request, Throwable e);

  /**
   * Error objects without metadata, again with a retriable variant that carries the minimum retry
   * delay in milliseconds.
   */
  CommonStructures.ServiceError newRetriableServiceError(Throwable throwable, long minRetryDelayMillis);

  CommonStructures.ServiceError newServiceError(Throwable throwable);

  CommonStructures.BaseError newBaseError(Throwable throwable);

  <T extends Message> T validateRequiredFields(T message);

  <T extends Message> T validateFields(T message);

  <T extends Message> T extractMappings(Class<T> mappedDestination, Message source);

  <T extends Message> T getDefaultInstanceForCommandUuid(UUID originalRequestCommandClassUuid, MessageRegistry fds);

  <T extends Message> T removeLoadableMessageType(T message);

  <T extends Message> boolean isCommand(CommandMetadata metaData, Class<T> messageClass);

}
