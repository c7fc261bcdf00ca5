/*
 * Converts between protobuf messages and flat key/value maps or property sets, resolves generated
 * classes and descriptor options by reflection, and builds the command metadata, error and reply
 * messages exchanged with services. The map codec is a pair of recursive walks: toMap flattens
 * fields into dotted keys with "+index" for repeated elements and an ".isEmpty" marker, and the
 * private fromMap reads the same scheme back into a DynamicMessage. When a MessageRegistry is
 * supplied, a field carrying the loadableMessageType option can name another descriptor by UUID,
 * and both walks switch to it first. The only state is the injected clock and id generator.
 */
package com.syrobex.common.utilities.lib;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.protobuf.ByteString;
import com.google.protobuf.DescriptorProtos.FileOptions;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumDescriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.JavaType;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.syrobex.common.utilities.lib.CommonStructures.BaseErrorHandlingStrategy;
import com.syrobex.common.utilities.lib.CommonStructures.CommandMetadata;
import com.syrobex.common.utilities.lib.CommonStructures.CommandOptions;
import com.syrobex.common.utilities.lib.CommonStructures.CommandType;
import com.syrobex.common.utilities.lib.CommonStructures.ErrorProperties;
import com.syrobex.common.utilities.lib.CommonStructures.ErrorTraceElement;
import com.syrobex.common.utilities.lib.CommonStructures.GenericClientInfo;
import com.syrobex.common.utilities.lib.CommonStructures.GenericErrorHandlingStrategy;
import com.syrobex.common.utilities.lib.CommonStructures.GenericRequestContext;
import com.syrobex.common.utilities.lib.CommonStructures.LoadableMessageOptions;
import com.syrobex.common.utilities.lib.CommonStructures.MessageMappingSpecification;
import com.syrobex.common.utilities.lib.CommonStructures.MessageMappingSpecification.FormattedMessageMappingSpecification;
import com.syrobex.common.utilities.lib.CommonStructures.RequestInfo;
import com.syrobex.common.utilities.lib.CommonStructures.ResponseInfo;
import com.syrobex.common.utilities.lib.CommonStructures.RetryWithFixedDelayHandlingStrategy;
import com.syrobex.common.utilities.lib.CommonStructures.ServiceError;
import com.syrobex.common.utilities.lib.CommonStructures.SimpleResponse;
import com.syrobex.common.utilities.lib.CommonStructures.StreamControl;
import com.syrobex.common.utilities.lib.CommonStructures.StreamState;
import com.syrobex.common.utilities.lib.CommonStructures.Uuid;
import com.syrobex.common.utilities.lib.CommonStructures.ValidationConstraint;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class ProtobufsImpl implements Protobufs {

  /**
   * Suffix of the marker key that toMap writes for a repeated field with no elements, e.g.
   * "tags.isEmpty" = true. fromMap treats a true marker as content, so a message whose only data
   * is an empty list still comes back non-null.
   */
  private static final String EMPTY_REPEATED_FIELD_SUFFIX = ".isEmpty";

  /**
   * Turns a Date into the common Timestamp using its epoch milliseconds. packReply uses it for
   * single dates and, through Collections2.transform, for date collections.
   */
  private static final Function<Date, CommonStructures.Timestamp> DATE_TO_TIMESTAMP =
      new Function<Date, CommonStructures.Timestamp>() {
        @Override
        public CommonStructures.Timestamp apply(final Date input) {
          return buildTimestamp(input.getTime());
        }
      };

  /**
   * Same conversion for Instant. It is also applied to the clock's current instant when response
   * info is stamped.
   */
  private static final Function<Instant, CommonStructures.Timestamp> INSTANT_TO_TIMESTAMP =
      new Function<Instant, CommonStructures.Timestamp>() {
        @Override
        public CommonStructures.Timestamp apply(final Instant input) {
          return buildTimestamp(input.toEpochMilli());
        }
      };

  /**
   * Wraps a java UUID in the common Uuid message using its canonical string form.
   */
  private static final Function<UUID, CommonStructures.Uuid> TO_UUID =
      new Function<UUID, CommonStructures.Uuid>() {
        @Override
        public CommonStructures.Uuid apply(final UUID input) {
          return buildUuid(input);
        }
      };

  /**
   * Name of the static factory that generated message classes expose. newBuilderForType calls it
   * by reflection.
   */
  private static final String METHOD_NEW_BUILDER = "newBuilder";

  /**
   * Static method looked up by reflection on both message classes, which return a Descriptor, and
   * outer classes, which return a FileDescriptor.
   */
  private static final String METHOD_GET_DESCRIPTOR = "getDescriptor";

  /**
   * Static accessor invoked by getDefaultInstance(Class). Every descriptor-to-instance conversion
   * relies on it.
   */
  private static final String METHOD_GET_DEFAULT_INSTANCE = "getDefaultInstance";

  private static final String EPOCH_FIELD_SHORT_NAME = "epoch";

  /**
   * Fully qualified name of the Timestamp epoch field, resolved once from the generated
   * descriptor. toMap compares full names against it, so a Timestamp nested at any depth is
   * emitted as an Instant rather than a raw long.
   */
  private static final String EPOCH_FIELD_FULL_NAME = CommonStructures.Timestamp.getDescriptor()
      .findFieldByName(EPOCH_FIELD_SHORT_NAME)
      .getFullName();

  /**
   * Fully qualified name of the Uuid string field. toMap uses it to emit nested Uuid messages as
   * java UUID values.
   */
  private static final String UUID_FIELD_NAME = CommonStructures.Uuid.getDescriptor().findFieldByName("uuid").getFullName();

  /**
   * Source of "now" for isExpired and for the timestamp put on every response info.
   */
  private final Clock mClock;

  /**
   * Supplies the random command UUID placed in each new request info.
   */
  private final IdGenerator mIdGenerator;

  /**
   * Both collaborators are required. checkNotNull makes construction fail at once on null, instead
   * of failing later at first use.
   */
  @Inject
  public ProtobufsImpl(final Clock clock, final IdGenerator idGenerator) {
    mClock = checkNotNull(clock);
    mIdGenerator = checkNotNull(idGenerator);
  }

  /**
   * The trailing false means map values are taken as typed objects, not parsed from text, except
   * enum names. A null walk result, meaning no key matched, becomes a message holding only the
   * default version fields.
   */
  @Override
  public DynamicMessage fromMap(
      final Map<String, Object> properties,
      final String namespace,
      final Descriptor descriptor) {
    return emptyIfNull(fromMap(properties, namespace, descriptor, false, null), descriptor);
  }

  /**
   * Unlike the overload above, a map with no matching keys gives Optional.absent instead of a
   * version-only message.
   */
  @Override
  public Optional<DynamicMessage> fromMapNullable(
      final Map<String, Object> properties,
      final String namespace,
      final Descriptor descriptor) {
    return Optional.fromNullable(fromMap(properties, namespace, descriptor, false, null));
  }

  /**
   * With a registry, a loadable identifier found in the map can switch reading to a more specific
   * descriptor before any field is read.
   */
  @Override
  public DynamicMessage fromMap(
      final Map<String, Object> properties,
      final String namespace,
      final Descriptor descriptor,
      final MessageRegistry fds) {
    return emptyIfNull(fromMap(properties, namespace, descriptor, false, fds), descriptor);
  }

  @Override
  public Optional<DynamicMessage> fromMapNullable(
      final Map<String, Object> properties,
      final String namespace,
      final Descriptor descriptor,
      final MessageRegistry fds) {
    return Optional.fromNullable(fromMap(properties, namespace, descriptor, false, fds));
  }

  /**
   * The descriptor comes from the class's reflective default instance. After reading, the
   * DynamicMessage is serialized and reparsed into T, so T must be compatible by field number with
   * what was read.
   */
  @Override
  public <T extends Message> T fromMap(
      final Map<String, Object> properties,
      final String namespace,
      final Class<T> type,
      final MessageRegistry fds) throws InvalidProtocolBufferException {
    final Descriptor descriptor = getDefaultInstance(type).getDescriptorForType();
    return toKnownMessage(emptyIfNull(fromMap(properties, namespace, descriptor, false, fds), descriptor), type);
  }

  @Override
  public <T extends Message> Optional<T> fromMapNullable(
      final Map<String, Object> properties,
      final String namespace,
      final Class<T> type,
      final MessageRegistry fds) throws InvalidProtocolBufferException {
    final DynamicMessage message = fromMap(properties, namespace, getDefaultInstance(type).getDescriptorForType(), false, fds);
    // Absent only when no key under the namespace produced a value. Otherwise the message is
    // converted to T.
    return (message == null) ? Optional.<T> absent() : Optional.of(toKnownMessage(message, type));
  }

  @Override
  public <T extends Message> T fromMap(
      final Map<String, Object> properties,
      final String namespace,
      final T defaultInstance) {
    // Goes through the builder overload of toKnownMessage, which reports a reparse failure as
    // IllegalStateException rather than the checked exception.
    return toKnownMessage(fromMap(properties, namespace, defaultInstance.getDescriptorForType()), defaultInstance.newBuilderForType());
  }

  @Override
  public <T extends Message> Optional<T> fromMapNullable(
      final Map<String, Object> properties,
      final String namespace,
      final T defaultInstance) {
    // No registry is passed here, so loadable identifiers in the map are read as ordinary fields.
    final DynamicMessage message = fromMap(properties, namespace, defaultInstance.getDescriptorForType(), false, null);
    return (message == null) ? Optional.<T> absent() : Optional.of(toKnownMessage(message, defaultInstance.newBuilderForType()));
  }

  /**
   * Collects the key stems that mark repeated content. For example, "a.items+3.name" contributes
   * "a.items+", and a marker key "a.tags.isEmpty" is added whole.
   */
  @Override
  public Set<String> getRepeatedFieldPrefixesFromMap(final Map<String, Object> properties) {
    final Set<String> result = Sets.newHashSet();
    for (final String domain : properties.keySet()) {
      // Only the first '+' counts, so "x+1.y+2" yields just "x+". Deeper repeated levels are not
      // reported separately.
      final int separatorIndex = domain.indexOf("+");
      if (separatorIndex != -1) {
        result.add(domain.substring(0, separatorIndex + 1));
      }
      if (domain.endsWith(EMPTY_REPEATED_FIELD_SUFFIX)) {
        result.add(domain);
      }
    }
    return result;
  }

  @Override
  public DynamicMessage fromProperties(
      final Properties properties,
      final String namespace,
      final Descriptor descriptor) {
    // Passes a null registry, so no loadable-message descriptor switching takes place.
    return fromProperties(properties, namespace, descriptor, null);
  }

  @Override
  public <T extends Message> T fromProperties(
      final Properties properties,
      final String namespace,
      final T defaultInstance) {
    // Reading text requires parsing every scalar. The result is then reparsed into the default
    // instance's generated type.
    return toKnownMessage(fromProperties(properties, namespace, defaultInstance.getDescriptorForType()), defaultInstance.newBuilderForType());
  }

  @Override
  public DynamicMessage fromProperties(
      final Properties properties,
      final String namespace,
      final Descriptor descriptor,
      final MessageRegistry fds) {
    // The properties become a string map. parseTextValue is true, so each scalar is converted by
    // parseSimpleTextValue according to its field type, and a malformed number or boolean raises
    // IllegalArgumentException.
    final Map<String, String> propertiesMap = Maps.fromProperties(properties);
    return emptyIfNull(fromMap(propertiesMap, namespace, descriptor, true, fds), descriptor);
  }

  @Override
  public Map<String, Object> toMap(final String prefix, final Message message) {
		// With a null registry the walk never reparses bytes. The empty-map fallback only covers
		// the checked exception the shared walk declares.
		try {
			return toMap(Maps.<String, Object>newHashMap(), prefix, message, null);
		}
		catch(final InvalidProtocolBufferException e) {
			return Maps.newHashMap();
		}
  }

  @Override
  public Map<String, Object> toMap(final String prefix, final Message message, final MessageRegistry fds) throws InvalidProtocolBufferException {
    // Starts the recursive walk with a fresh map that every nested level writes into.
    return toMap(Maps.<String, Object>newHashMap(), prefix, message, fds);
  }

  @Override
  public List<String> getFieldsWithValues(final Message message) {
    final List<String> messageValues = Lists.newArrayList();

    final List<FieldDescriptor> allFields = message.getDescriptorForType().getFields();
    for (final FieldDescriptor field : allFields) {
      // Only element 0 of a non-empty repeated field is inspected. Both its kind (leaf or sub
      // message) and, for sub messages, the reported nested paths come from that first element
      // alone.
      if (field.isRepeated()) {
        if (message.getRepeatedFieldCount(field) > 0) {
          // isKnownMessage is true for scalars and for Timestamp/Uuid, so those count as leaves
          // and the existing branch comments read inverted against it.
          final Object fieldValue = message.getRepeatedField(field, 0);
          if (isKnownMessage(fieldValue)) {
            // if not a sub message add field itself
            messageValues.add(field.getName());
          } else {
            // if sub message add parent_field_name + any fields with values in sub part
            messageValues.addAll(getSubMessageFields(field, (Message) fieldValue));
          }
        }
      } else {
        final Object fieldValue = message.getField(field);
        // The value is fetched before this test, but only hasField decides whether the field is
        // reported.
        if (message.hasField(field)) {
          if (isKnownMessage(fieldValue)) {
            // if not a sub message add field itself
            if (isNotMinorOrMajorVersionField(field)) {
              messageValues.add(field.getName());
            }
          } else {
            // if sub message add parent_field_name + any fields with values in sub part
            messageValues.addAll(getSubMessageFields(field, (Message) fieldValue));
          }
        }
      }
    }
    return messageValues;
  }

  /**
   * A sub message whose own walk finds nothing is reported by its parent name alone. Otherwise
   * each nested path is prefixed with "parent.".
   */
  private List<String> getSubMessageFields(final FieldDescriptor field, final Message fieldValue) {
    // add parent_field_name + any field names that contain values
    final List<String> fields = Lists.newArrayList();
    final List<String> subMessageValues = getFieldsWithValues(fieldValue);
    if (subMessageValues.isEmpty()) {
      fields.add(field.getName());
    } else {
      fields.addAll(prefixStrings(field.getName() + ".", subMessageValues));
    }
    return fields;
  }

  private List<String> prefixStrings(final String prefix, final List<String> strings) {
    final List<String> prefixed = Lists.newArrayList();
    for (final String string : strings) {
      prefixed.add(prefix + string);
    }
    return prefixed;
  }

  private boolean isNotMinorOrMajorVersionField(final FieldDescriptor descriptor) {
    // Matches by substring of the fully qualified name, so any field whose qualified name contains
    // either word is excluded too, not only fields named exactly so.
    return !descriptor.getFullName().contains("majorVersion") && !descriptor.getFullName().contains("minorVersion");
  }

  @Override
  public Properties toProperties(final String prefix, final Message message) {
  	try {
    	return toProperties(prefix, message, null);
  	}
  	catch(final InvalidProtocolBufferException e) {
  		return new Properties();
  	}
  }

  @Override
  public Properties toProperties(
      final String prefix,
      final Message message,
      final MessageRegistry fds)
      throws InvalidProtocolBufferException {

    // The map already has flattened keys. Values are Instants for epoch fields, UUIDs for uuid
    // fields, enum names, or raw scalars.
    final Map<String, Object> map = toMap(prefix, message, fds);
    final Properties properties = new Properties();
    for (final Entry<String, Object> entry : map.entrySet()) {
      // Epoch values are the Instants toMap produced, and they are written back as millisecond
      // strings so fromProperties can parse them into the int64 field again.
      if (entry.getKey().endsWith(".epoch")) {
        properties.setProperty(entry.getKey(), String.valueOf(((Instant) entry.getValue()).toEpochMilli()));
      } else {
        // String.valueOf gives canonical UUID text, enum names and Boolean.TRUE as "true" for
        // .isEmpty markers.
        properties.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
      }
    }
    // The flat Properties are wrapped in KeySortedProperties before being returned.
    return new KeySortedProperties(properties);
  }

  @Override
  public <T extends Message> T toKnownMessage(final Message message, final Class<T> messageType) throws InvalidProtocolBufferException {
    // Resolves the default instance by reflection on the class, then delegates to the instance
    // overload.
    return toKnownMessage(message, getDefaultInstance(messageType));
  }

  @Override
  public <T extends Message> T toKnownMessage(final Message message, final T defaultInstance) throws InvalidProtocolBufferException {
    // Converts by wire bytes: the source is serialized and merged into a builder of the target
    // type, so fields are matched by number, not by name or Java class.
    return (T) defaultInstance
        .newBuilderForType()
        .mergeFrom(message.toByteArray())
        .build();
  }

  @Override
  public <T extends Message> T toLoadableMessage(final Message message, final MessageRegistry fds) throws InvalidProtocolBufferException {
    // The loadable identifier in the message chooses the descriptor. That descriptor is mapped to
    // a generated class by name and the message is reparsed into it.
    final Descriptor descriptor = replaceDescriptor(message, fds);
    return (T) toKnownMessage(message, getDefaultInstance(descriptor));
  }

  @Override
  public <T extends Message> T toKnownMessage(final DynamicMessage message, final Message.Builder builder) {
    try {
      // Same byte round trip as above. A reparse failure here is unexpected, so it is rethrown
      // unchecked together with the message text.
      return (T) builder.mergeFrom(message.toByteArray()).build();
    }
    catch (final InvalidProtocolBufferException e) {
			throw new IllegalStateException(
					"Unable to re-parse the following serialized dynamic message:\n"
					+ message,
					e);
    }
  }

  @Override
  public DynamicMessage toDynamicMessage(final Message message) throws InvalidProtocolBufferException {
    // The target descriptor comes from the message's own class through the reflective
    // getDescriptor. The result carries the same fields in dynamic form.
    return DynamicMessage
        .newBuilder(getDescriptor(message.getClass()))
        .mergeFrom(message.toByteArray())
        .build();
  }

  @Override
  public Message.Builder newBuilderForType(final Class<? extends Message> messageType) {
    try {
      // Static call, hence the null receiver. Any reflection failure, including a class without
      // the method, becomes IllegalArgumentException.
      return (Message.Builder) messageType.getMethod(METHOD_NEW_BUILDER).invoke(null);
    } catch (final Exception e) {
			throw new IllegalArgumentException(
					"Unable to invoke method '" + METHOD_NEW_BUILDER + "' from class '" + messageType.getName() + "'",
					e);
    }
  }

  @Override
  public DynamicMessage.Builder newBuilderForDescriptor(final Descriptor messageDescriptor) {
    return DynamicMessage.newBuilder(messageDescriptor);
  }

  @Override
  public FieldDescriptor getMajorVersionField(final Message defaultInstance) {
    // findFieldByName yields null when the type declares no such field. Callers such as
    // setVersionIfPresent test for that.
    return defaultInstance.getDescriptorForType().findFieldByName("majorVersion");
  }

  @Override
  public FieldDescriptor getMinorVersionField(final Message defaultInstance) {
    return defaultInstance.getDescriptorForType().findFieldByName("minorVersion");
  }

  @Override
  public <T extends Message> Optional<FieldDescriptor> getFirstFieldOfType(final Class<T> type, final MessageOrBuilder message) {
    final Descriptor descriptor = getDescriptor(type);
    // Returns the first field, in declaration order, whose message type equals T's descriptor.
    // Repeated fields match as well. The java.util Optional is turned into Guava's Optional.
    return message.getDescriptorForType().getFields()
        .stream()
        .filter(field -> field.getJavaType() == JavaType.MESSAGE && descriptor.equals(field.getMessageType()))
        .findFirst()
        .map(Optional::of)
        .orElse(Optional.absent());
  }

  @Override
  public <T extends Message> Optional<T> getFirstFieldValueOfType(final Class<T> type, final Message message) {
    final Optional<FieldDescriptor> field = getFirstFieldOfType(type, message);
    // A matching field that is unset gives absent rather than T's default instance.
    if (field.isPresent() && message.hasField(field.get())) {
      final T fieldValue = (T) message.getField(field.get());
      return Optional.of(fieldValue);
    } else {
      return Optional.absent();
    }
  }

  @Override
  public <B extends Message.Builder> B setVersionIfPresent(final int majorVersion, final int minorVersion, final B builder) {
    // Version fields are set only on types that declare them, so the builder is safe to pass for
    // any message type.
    final Message defaultInstance = builder.getDefaultInstanceForType();
    final FieldDescriptor majorVersionField = getMajorVersionField(defaultInstance);
    if (majorVersionField != null) {
      builder.setField(majorVersionField, majorVersion);
    }
    final FieldDescriptor minorVersionField = getMinorVersionField(defaultInstance);
    if (minorVersionField != null) {
      builder.setField(minorVersionField, minorVersion);
    }
    return builder;
  }

  @Override
  public boolean hasFieldValue(final Message message, final int fieldNumber) {
    // Resolves the field by its tag number rather than its name.
    return message.hasField(message.getDescriptorForType().findFieldByNumber(fieldNumber));
  }

  @Override
  public <T> T getFieldValue(final Message message, final int fieldNumber) {
    return (T) message.getField(message.getDescriptorForType().findFieldByNumber(fieldNumber));
  }

  @Override
  public <B extends Message.Builder> B setFieldParsedValue(final B messageBuilder, final int fieldNumber, final Object value) {
    // Null is rejected up front because the protobuf builder's setField would also refuse it.
    checkNotNull(value, "Value to set cannot be null");
    final FieldDescriptor field = findFieldByNumber(messageBuilder.getDescriptorForType(), fieldNumber);

    if (field.isRepeated()) {
      // A repeated field gets its whole list replaced. A single value becomes a one-element list,
      // so "RED" on a repeated enum becomes [RED].
      final Collection<?> source = (value instanceof Collection) ? (Collection<?>) value : Lists.newArrayList(value);
      final List<Object> parsedValues = source.stream().map(v -> parseIfEnum(field, v)).collect(Collectors.toList());
      messageBuilder.setField(field, parsedValues);
    }
    else if (value instanceof Collection) {
      final Collection<?> source = (Collection<?>) value;
      // A collection for a non-repeated field must hold exactly one element, which is then
      // unwrapped.
      checkArgument(source.size() == 1, "Expected a single value for field %s of message %s but a collection of %s elements was provided", fieldNumber, source.size());
      messageBuilder.setField(field, parseIfEnum(field, Iterables.getOnlyElement(source)));
    }
    else {
      messageBuilder.setField(field, parseIfEnum(field, value));
    }
    return messageBuilder;
  }

  private Object parseIfEnum(final FieldDescriptor field, final Object value) {
    // Enum fields accept any object whose toString is a value name. It is looked up through
    // parseSimpleTextValue, and other values are passed through unchanged.
    return (field.getJavaType() == JavaType.ENUM) ?
        parseSimpleTextValue(field, value.toString())
        : value;
  }

  @Override
  public <B extends Message.Builder> B setOptionalFieldValue(final B messageBuilder, final int builderFieldNumber, final Message source, final int sourceFieldNumber) {
    // Copies one field between messages of possibly different types. Nothing is written when the
    // source field is unset or is a repeated field with no elements.
    final FieldDescriptor sourceField = findFieldByNumber(source.getDescriptorForType(), sourceFieldNumber);
    if (sourceField.isRepeated()) {
      if (source.getRepeatedFieldCount(sourceField) < 1) {
        return messageBuilder;
      }
    }
    else if (!source.hasField(sourceField)) {
      return messageBuilder;
    }
    // For a repeated source, getField returns the list, which setFieldParsedValue treats as a
    // collection.
    return setFieldParsedValue(messageBuilder, builderFieldNumber, source.getField(sourceField));
  }

  private FieldDescriptor findFieldByNumber(final Descriptor descriptorForType, final int fieldNumber) {
    return descriptorForType.findFieldByNumber(fieldNumber);
  }

  @Override
  public Descriptor getDescriptor(final Class<? extends Message> messageType) {
    try {
      // Static getDescriptor on a generated message class. Any failure is reported as
      // IllegalArgumentException naming the class.
      return (Descriptor) messageType.getMethod(METHOD_GET_DESCRIPTOR).invoke(null);
    } catch (final Exception e) {
      throw new IllegalArgumentException(
          "Unable to invoke method '" + METHOD_GET_DESCRIPTOR + "' from class '" + messageType.getName() + "'",
          e);
    }
  }

  @Override
  public FileDescriptor getFileDescriptorForPackage(final Class<?> packageClass) {
    try {
      // Here the class is a generated outer class, whose static getDescriptor returns the
      // FileDescriptor of the whole proto file.
      return (FileDescriptor) packageClass.getMethod(METHOD_GET_DESCRIPTOR).invoke(null);
    }
    catch (final Exception e) {
      throw new IllegalArgumentException(
          "Unable to invoke method '" + METHOD_GET_DESCRIPTOR + "' from class '" + packageClass.getName() + "'",
          e);
    }
  }

  @Override
  public boolean hasProtocolOptions(final FileDescriptor descriptor) {
    // File-level custom option. getProtocolOptions reads the same extension.
    return descriptor.getOptions().hasExtension(CommonStructures.protocolOptions);
  }

  @Override
  public boolean hasCommandOptions(final Descriptor descriptor) {
    return descriptor.getOptions().hasExtension(CommonStructures.commandOptions);
  }

  @Override
  public boolean hasCommandOptions(final Class<? extends Message> messageType) {
    return hasCommandOptions(getDescriptor(messageType));
  }

  @Override
  public CommandOptions getCommandOptions(final Descriptor descriptor) {
    // Reads the message-level extension. When it is absent, protobuf returns the extension's
    // default instance.
    return descriptor.getOptions().getExtension(CommonStructures.commandOptions);
  }

  @Override
  public CommandOptions getCommandOptions(final Class<? extends Message> messageType) {
    return getCommandOptions(getDescriptor(messageType));
  }

  @Override
  public boolean hasValidationConstraint(final FieldDescriptor field) {
    return field.getOptions().hasExtension(CommonStructures.validationConstraint);
  }

  @Override
  public ValidationConstraint getValidationConstraint(final FieldDescriptor field) {
    return field.getOptions().getExtension(CommonStructures.validationConstraint);
  }

  @Override
  public UUID getCommandClassUuid(final Class<? extends Message> messageType) {
    // The UUID string stored in the command options is parsed. A malformed string throws
    // IllegalArgumentException from UUID.fromString.
    return UUID.fromString(getCommandOptions(messageType).getCommandClassUuid());
  }

  @Override
  public boolean isInvariantCommand(final Class<? extends Message> messageType) {
    // True only when the options exist, the flag is explicitly set and the flag is true. A flag
    // that is set to false, or missing, yields false.
    return hasCommandOptions(messageType) && getCommandOptions(messageType).hasInvariantCommand()
        && getCommandOptions(messageType).getInvariantCommand();
  }

  @Override
  public boolean isInvariantCommand(final Descriptor descriptor) {
    return hasCommandOptions(descriptor) && getCommandOptions(descriptor).hasInvariantCommand()
        && getCommandOptions(descriptor).getInvariantCommand();
  }

  @Override
  public Message getDefaultInstance(final Descriptor descriptor) {
    // The generated class name is rebuilt from file options. For example, java_package "com.x",
    // outer class "Foo" and message "Bar" give "com.x.Foo$Bar", which is loaded and queried
    // reflectively.
    final Class<? extends Message> messageType = CommonStaticUtilities.loadClass(getMessageClassName(descriptor));
    return getDefaultInstance(messageType);
  }

  @Override
  public <T extends Message> T getDefaultInstance(final Class<T> messageType) {
    final Message message;
    try {
      message = (Message) messageType.getMethod(METHOD_GET_DEFAULT_INSTANCE).invoke(null);
    } catch (final Exception e) {
      throw new IllegalArgumentException(
          "Unable to invoke method '" + METHOD_GET_DEFAULT_INSTANCE + "' from class '" + messageType.getName() + "'",
          e);
    }
    // The unchecked cast relies on the class's own static getDefaultInstance returning its own
    // type.
    return (T) message;
  }

  @Override
  public Object unpackReply(final SimpleResponse response, final Class<?> declaredResponse) {
    // Void methods unpack to null regardless of the response content.
    if (void.class.equals(declaredResponse) || Void.class.equals(declaredResponse)) {
      return null;
    } else if (boolean.class.equals(declaredResponse) && response.getBooleansCount() > 0) {
      return response.getBooleans(0);
    } else if (Boolean.class.equals(declaredResponse)) {
      return (response.getBooleansCount() > 0) ? response.getBooleans(0) : null;
    } else if (int.class.equals(declaredResponse) && response.getIntsCount() > 0) {
      return response.getInts(0);
    } else if (Integer.class.equals(declaredResponse)) {
      return (response.getIntsCount() > 0) ? response.getInts(0) : null;
    } else if (long.class.equals(declaredResponse) && response.getLongsCount() > 0) {
      return response.getLongs(0);
    } else if (Long.class.equals(declaredResponse)) {
      return (response.getLongsCount() > 0) ? response.getLongs(0) : null;
    } else if (Date.class.equals(declaredResponse)) {
      // Timestamps carry epoch milliseconds, and both Date and Instant are rebuilt from them.
      return (response.getTimestampsCount() > 0) ? new Date(response.getTimestamps(0).getEpoch()) : null;
    } else if (Instant.class.equals(declaredResponse)) {
      return (response.getTimestampsCount() > 0) ? Instant.ofEpochMilli(response.getTimestamps(0).getEpoch()) : null;
    } else if (String.class.equals(declaredResponse)) {
      return (response.getStringsCount() > 0) ? response.getStrings(0) : null;
    } else if (UUID.class.equals(declaredResponse)) {
      // The Uuid string is parsed, so malformed text throws IllegalArgumentException.
      return (response.getUuidsCount() > 0) ? UUID.fromString(response.getUuids(0).getUuid()) : null;
    } else {
      throw new IllegalStateException(
          "The following response is unsuitable to carry the invocation response:\n" +
          response);
    }
  }

  @Override
  public CommonStructures.ProtocolOptions getProtocolOptions(final FileDescriptor descriptor) {
    return descriptor.getOptions().getExtension(CommonStructures.protocolOptions);
  }

  @Override
  public CommonStructures.ProtocolOptions getProtocolOptions(final Class<? extends Message> messageType) {
    // The message class's enclosing class is taken as the outer class whose static getDescriptor
    // yields the proto file's descriptor.
    return getProtocolOptions(getFileDescriptorForPackage(messageType.getEnclosingClass()));
  }

  private Instant now() {
    return mClock.instant();
  }

  @Override
  public boolean isExpired(
      final Instant timestamp,
      final long timeout,
      final ChronoUnit unit) {
    // Strictly after: with a timestamp of 10:00 and a timeout of 5 MINUTES, the time 10:05:00 is
    // not expired and 10:05:00.001 is.
    return now().isAfter(timestamp.plus(timeout, unit));
  }

  private static CommonStructures.Uuid buildUuid(final UUID uuid) {
    return CommonStructures.Uuid.newBuilder().setUuid(uuid.toString()).build();
  }

  private static CommonStructures.Timestamp buildTimestamp(final long epoch) {
    return CommonStructures.Timestamp.newBuilder().setEpoch(epoch).build();
  }

  /**
   * Stands in for a null result from the map walk by building an otherwise empty message.
   */
  private DynamicMessage emptyIfNull(final DynamicMessage message, final Descriptor descriptor) {
    if (message != null) {
      return message;
    }
    final Map<String, Object> noProperties = Collections.emptyMap();
    // The empty map means the "already present" check never matches. Version 1.0 is therefore
    // written whenever the descriptor declares the fields.
    final DynamicMessage.Builder builder = setVersionIfAbsent(noProperties, DynamicMessage.newBuilder(descriptor), "", "majorVersion", 1, descriptor);
    setVersionIfAbsent(noProperties, builder, "", "minorVersion", 0, descriptor);
    return builder.build();
  }

  private String computeLeafFieldName(final FieldDescriptor field, final String fieldName) {
    // Walks down single-field message types to the scalar key. A loadable id field "type" of type
    // Uuid, whose only field is "uuid", becomes "type.uuid".
    if (field.getType().equals(FieldDescriptor.Type.MESSAGE)) {
      final Descriptor innerDescriptor = field.getMessageType();
      // Each message level on the way must have exactly one field, otherwise the key to read would
      // be ambiguous and the call fails with IllegalStateException.
      checkState(innerDescriptor.getFields().size() == 1,
          "Loadable message ID field is ambiguous. Should be a common.Uuid.");
      return computeLeafFieldName(innerDescriptor.getFields().get(0), fieldName + field.getName() + ".");
    }
    else {
      return fieldName + field.getName();
    }
  }

  private Descriptor computeWorkingDescriptor(final Map<String, ?> properties, final String namespace, final Descriptor descriptor, final MessageRegistry fds) {
    // Only the first field carrying the loadableMessageType option is considered. A repeated one
    // is rejected before use.
    final FieldDescriptor f = getLoadableMessageIdField(descriptor);
    checkState(f != null ? !f.isRepeated() : true, "A repeated field cannot be designated as a loadable message identifier.");
    if (f == null) {
      // Non-loadable message.
      return descriptor;
    }
    else {
      final String pluginId = getLoadableMessageId(properties, namespace, f);
      return selectDescriptor(descriptor, pluginId, fds);
    }
  }

  private String getLoadableMessageId(final Map<String, ?> properties, final String namespace, final FieldDescriptor f) {
    // The namespace already ends with "." when it is non-empty, so the lookup key becomes, for
    // example, "cfg.type.uuid".
    final String messageIdentifierProperty = namespace + computeLeafFieldName(f, "");
    final Object fieldValue = properties.get(messageIdentifierProperty);
    if (fieldValue != null) {
      return fieldValue.toString();
    }
    else {
      return null;
    }
  }

  private DynamicMessage fromMap(
      final Map<String, ?> properties,
      final String scope,
      final Descriptor descriptor,
      final boolean parseTextValue,
      final MessageRegistry fds) {
    // Stays true until some key yields a value or an .isEmpty marker is true. A still-true flag
    // makes the walk return null, so callers can tell "absent" from "present but default".
    boolean isEmpty = true;

    // Scope
    final String namespace = (Strings.isNullOrEmpty(scope))
        ? ""
        : scope + ".";

    // Builder receiving the values read from the properties
    final DynamicMessage.Builder builder = DynamicMessage.newBuilder(descriptor);
    // Support for descriptor overriding.
    if (fds != null) {
      // The loadable id read under this namespace can name a different descriptor.
      final Descriptor computedDescriptor = computeWorkingDescriptor(properties, namespace, descriptor, fds);
      // Comparing full names stops the restart once the chosen descriptor is the one already in
      // use. Otherwise the whole read is redone from scratch with the new type.
      if (!computedDescriptor.getFullName().equals(descriptor.getFullName())) {
        // Read the properties again using the descriptor of the loadable message type.
        return fromMap(properties, scope, computedDescriptor, parseTextValue, fds);
      }
    }

    // Every field of the descriptor is probed, and absent keys are simply skipped.
    for (final FieldDescriptor field : descriptor.getFields()) {

      // Compute the base key.
      final String baseKey = namespace + field.getName();

      // For repeated fields, also check whether the list was explicitly marked as empty.
      int i = 0;
      // Repeated fields read index 0, 1, 2 and so on until an index has no value, so a gap ends
      // the list. With "hosts+0" and "hosts+2" present, only element 0 is read.
      while(true) {

        if (field.isRepeated()) {
          final String emptyRepeatedKey = baseKey + EMPTY_REPEATED_FIELD_SUFFIX;
          // The marker may be Boolean.TRUE or the text "true". Either makes the message count as
          // non-empty even when no elements follow.
          if (properties.containsKey(emptyRepeatedKey) && Boolean.parseBoolean(String.valueOf(properties.get(emptyRepeatedKey)))) {
            isEmpty = false;
          }
        }

        // Compute the key. Will either be the base key (non-repeated field)
        // or the base key followed by '+' and the element index.
        final String key = field.isRepeated() ? (baseKey + "+" + i) : baseKey;

        // Handle composed fields
        if (field.getType() == FieldDescriptor.Type.MESSAGE) {
          // Recursion only happens when some key starts with this field's key. That stops repeated
          // message reads at the first missing index without building an empty message.
          if (!hasKeyBeginningWith(properties, key)) {
            // Nothing more to read.
            break;
          }
          // The nested key becomes the scope, giving keys such as "cfg.server.port" or
          // "cfg.items+1.name".
          final DynamicMessage value = fromMap(properties, key, field.getMessageType(), parseTextValue, fds);
          // A null here means the nested prefix matched but none of its fields had values. That is
          // treated like a missing element.
          if (value == null) {
            // Nothing more to read.
            break;
          }
          isEmpty = false;
          if (field.isRepeated()) {
            builder.addRepeatedField(field, value);
          }
          else {
            builder.setField(field, value);
          }
        }
        // Handle simple fields
        else {
          Object value = properties.get(key);
          if (value == null) {
            // Nothing more to read.
            break;
          }
          isEmpty = false;

          // Accepts the typed values toMap emits, so a map produced by toMap can be read back
          // directly: UUIDs go in as their string, Instants as epoch milliseconds.
          if (value instanceof UUID) {
            value = value.toString();
          } else if (value instanceof Instant) {
            value = ((Instant) value).toEpochMilli();
          }

          // Enum values are always given by name and are parsed even for typed maps. Other scalars
          // are parsed only when reading properties text, and otherwise must already have the
          // field's Java type.
          final Object parsedValue = (parseTextValue || field.getType() == FieldDescriptor.Type.ENUM)
              ? parseSimpleTextValue(field, (String) value)
              : value;
          if (field.isRepeated()) {
            builder.addRepeatedField(field, parsedValue);
          }
          else {
            builder.setField(field, parsedValue);
          }
        }

        if (!field.isRepeated()) {
          // Fields that are not repeated don't have an index appended to their key,
          // so only loop once. If it exists, it gets set. Else, no field gets set.
          break;
        }

        // Moves to the next repeated element key. Non-repeated fields leave the loop above after a
        // single read.
        ++i;
      }
    }

    if (isEmpty) {
      // Null tells the caller that nothing under this namespace was present.
      return null;
    }

    // Versions default to 1.0 only when the map has no explicit entry for them and the type
    // declares the fields.
    setVersionIfAbsent(properties, builder, namespace, "majorVersion", 1, descriptor);
    setVersionIfAbsent(properties, builder, namespace, "minorVersion", 0, descriptor);
    return builder.build();
  }

  private boolean hasKeyBeginningWith(final Map<String, ?> map, final String prefix) {
    // A linear scan over all keys is done for every message-typed field and repeated index.
    return map
        .keySet()
        .stream()
        .anyMatch(key -> key.startsWith(prefix));
  }

  private Descriptor selectDescriptor(final Descriptor messageType, final String pluginId, final MessageRegistry fds) {
    // Without an identifier value the declared descriptor is kept.
    if (pluginId == null) {
      return messageType;
    }

    // The identifier must be UUID text, otherwise UUID.fromString throws. A well-formed UUID that
    // is missing from the registry raises IllegalStateException below.
    final java.util.Optional<Descriptor> descriptor = fds.getDescriptorByLoadableId(UUID.fromString(pluginId));
    if (descriptor.isPresent()) {
      return descriptor.get();
    }
    else {
      throw new IllegalStateException(
          "Loadable message '"
          + messageType.getFullName()
          + "' specified message type ID '"
          + pluginId
          + "' but the matching descriptor for that message was not found.");
    }
  }

  private DynamicMessage.Builder setVersionIfAbsent(
      final Map<String, ?> properties,
      final DynamicMessage.Builder builder,
      final String namespace,
      final String versionKey,
      final int versionValue,
      final Descriptor descriptor) {

    // An explicit map entry has already been read by the field loop, so it wins over the default.
    if (properties.containsKey(namespace + versionKey)) {
      return builder;
    }
    final FieldDescriptor version = descriptor.findFieldByName(versionKey);
    // Types without version fields are left untouched.
    if (version == null) {
      return builder;
    }
    builder.setField(version, versionValue);
    return builder;
  }

  /**
   * Converts text by protobuf field type, and the result's Java type matches what
   * DynamicMessage.Builder.setField expects for that field.
   */
  private Object parseSimpleTextValue(
      final FieldDescriptor descriptor,
      final String value) {
    final FieldDescriptor.Type type = descriptor.getType();
    switch(type) {
      case DOUBLE :
        return Double.valueOf(value);
      case FLOAT :
        return Float.valueOf(value);
      case UINT64 :
      case INT64 :
      case FIXED64:
      case SFIXED64 :
      case SINT64 :
        // All 64-bit kinds, including unsigned ones, are parsed as signed Long text. A
        // NumberFormatException propagates unwrapped.
        return Long.valueOf(value);
      case INT32 :
      case FIXED32 :
      case UINT32 :
      case SFIXED32 :
      case SINT32 :
        try {
          // 32-bit kinds wrap the parse failure so the message names the field and the offending
          // text, for example "Cannot parse value 'x' for field 'a.B.port' as type INT".
          return Integer.valueOf(value);
        }
        catch (final NumberFormatException err) {
					throw new IllegalArgumentException(formatInvalidFieldMessage(descriptor, value), err);
        }
      case BOOL :
        // Only "true" or "false" are accepted, ignoring case. Text like "1" or "yes" is rejected
        // rather than read as false.
        if (Boolean.TRUE.toString().equalsIgnoreCase(value) || Boolean.FALSE.toString().equalsIgnoreCase(value)) {
          return Boolean.valueOf(value);
        }
        throw new IllegalArgumentException(formatInvalidFieldMessage(descriptor, value));
      case STRING :
        return value;
      case ENUM :
      {
        final EnumDescriptor ed = descriptor.getEnumType();
        // Looks the value up by its declared name, and Descriptors returns null for a name that
        // does not exist.
        return ed.findValueByName(value);
      }
      case BYTES :
      // These types cannot come from a single text value. Message fields are built by the
      // recursive map walk instead.
      case GROUP :
      case MESSAGE :
        throw new IllegalArgumentException("Type '" + type + "' is not a simple value");
      default :
        throw new IllegalArgumentException("Unknown protobuf type '" + type + "'");
    }
  }

  private String formatInvalidFieldMessage(final FieldDescriptor field, final Object value) {
    return "Cannot parse value '" + value + "' for field '" + field.getFullName() + "' as type " + field.getJavaType();
  }

  private Descriptor replaceDescriptor(
      final Message message,
      final MessageRegistry fds) {
    // Without a registry, or without a loadable id field, the message's own descriptor is kept.
    final Descriptor descriptor = message.getDescriptorForType();
    if (fds == null) {
      return descriptor;
    }

    for (final FieldDescriptor field : descriptor.getFields()) {
      // Fields without the loadableMessageType option are skipped. The first field with it decides
      // the result by itself, whether it is set or not.
      if (!field.getOptions().hasExtension(CommonStructures.loadableMessageType)) {
        continue;
      }
      if (!message.hasField(field)) {
        return descriptor;
      }
      // The id value may be a generated Uuid or, after a dynamic parse, a DynamicMessage of the
      // same shape.
      final Optional<String> typeUUID = getTypeUuid(message.getField(field));
      if (typeUUID.isPresent()) {
        // Delegates to the same lookup as the map reader, so an unknown UUID raises
        // IllegalStateException.
        return selectDescriptor(message.getDescriptorForType(), typeUUID.get(), fds);
      }
      return descriptor;
    }
    return descriptor;
  }

  private Optional<String> getTypeUuid(final Object value) {
    // Generated Uuid: only an explicitly set uuid string counts.
    if (value instanceof CommonStructures.Uuid) {
      final CommonStructures.Uuid uuidValue = (CommonStructures.Uuid) value;
      if (uuidValue.hasUuid()) {
        return Optional.of(uuidValue.getUuid());
      }
    }
    if (value instanceof DynamicMessage) {
      // A dynamic value is reparsed as a Uuid by bytes before hasUuid is checked.
      final CommonStructures.Uuid id = toKnownMessage((DynamicMessage) value, CommonStructures.Uuid.newBuilder());
      if (id.hasUuid()) {
        return Optional.of(id.getUuid());
      }
    }
    return Optional.absent();
  }

  private Message computeWorkingMessage(
      final Descriptor workingDescriptor,
      final Message message) throws InvalidProtocolBufferException {

    // When the descriptors differ, the bytes are reparsed so fields known only to the more
    // specific type become readable.
    return workingDescriptor.equals(message.getDescriptorForType()) ? message
        : DynamicMessage.parseFrom(workingDescriptor, message.toByteArray());
  }

  private Map<String, Object> toMap(
      final Map<String, Object> map,
      final String scope,
      final Message message,
      final MessageRegistry fds)
      throws InvalidProtocolBufferException {

    // Same namespace rule as the reader: the scope plus a dot, or nothing at top level.
    final String namespace = (Strings.isNullOrEmpty(scope)) ? "" : scope + ".";

    final Descriptor workingDescriptor = replaceDescriptor(message, fds);

    // The working message is reparsed only when a registry is given. Without one the original
    // message is walked directly.
    final Message workingMessage = (fds == null) ? message
        : computeWorkingMessage(workingDescriptor, message);

    for (final FieldDescriptor f : workingDescriptor.getFields()) {
      final String key = namespace + f.getName();
      if (f.isRepeated()) {
        // An empty repeated field still leaves a trace, the ".isEmpty" marker, so the reader can
        // tell it from a field that was never listed.
        if (workingMessage.getRepeatedFieldCount(f) == 0) {
          addFieldValue(map, key + EMPTY_REPEATED_FIELD_SUFFIX, Boolean.TRUE, fds);
        }
        for (int i = 0; i < workingMessage.getRepeatedFieldCount(f); i++) {
          // Elements use "+index" keys. Message elements recurse with that key as their scope,
          // e.g. "items+0.name".
          addFieldValue(map, key + "+" + i, workingMessage.getRepeatedField(f, i), fds);
        }
      } else {
        // Unset singular fields are omitted entirely, so the reader later falls back to defaults
        // or version defaults.
        if (!workingMessage.hasField(f)) {
          continue;
        }

        final Object fieldValue = workingMessage.getField(f);
        if (f.getFullName().equals(EPOCH_FIELD_FULL_NAME)) {
          // Epoch and uuid values are converted before addFieldValue. The continue skips the raw
          // write, and the null registry matters only for messages, which these values are not.
          addFieldValue(map, key, Instant.ofEpochMilli((long)fieldValue), null);
          continue;
        } else if (f.getFullName().equals(UUID_FIELD_NAME)) {
          addFieldValue(map, key, UUID.fromString((String)fieldValue), null);
          continue;
        }

        addFieldValue(map, key, fieldValue, fds);
      }
    }
    return map;
  }

  private void addFieldValue(
      final Map<String, Object> map, final String key,
      final Object value,
      final MessageRegistry fds) throws InvalidProtocolBufferException {

    if (value instanceof Message) {
      // Nested messages are flattened into the same map with the field key as their scope.
      toMap(map, key, (Message) value, fds);
    }
    else if (value instanceof EnumValueDescriptor) {
      // Enum values are stored by name, which is the form parseSimpleTextValue looks up.
      map.put(key, ((EnumValueDescriptor) value).getName());
    }
    else {
      map.put(key, value);
    }
  }

  @Override
  public SimpleResponse packReply(final Object returnValue, final Class<?> declaredResponse, final Class<?> containerClass) {
    // Every reply is stamped version 1.0 before its payload is added.
    final SimpleResponse.Builder msgBuilder = SimpleResponse.newBuilder().setMajorVersion(1).setMinorVersion(0);
    // A null return value yields null rather than an empty response.
    if (returnValue == null) {
      return null;
    } else if (containerClass != null && (List.class.isAssignableFrom(containerClass) || Set.class.isAssignableFrom(containerClass))) {
      if (int.class.equals(declaredResponse) || Integer.class.equals(declaredResponse)) {
        @SuppressWarnings("unchecked")
        final Collection<Integer> ints = (Collection<Integer>)returnValue;
        return msgBuilder.addAllInts(ints).build();
      } else if (boolean.class.equals(declaredResponse) || Boolean.class.equals(declaredResponse)) {
        @SuppressWarnings("unchecked")
        final Collection<Boolean> bools = (Collection<Boolean>)returnValue;
        return msgBuilder.addAllBooleans(bools).build();
      } else if (long.class.equals(declaredResponse) || Long.class.equals(declaredResponse)) {
        @SuppressWarnings("unchecked")
        final Collection<Long> longs = (Collection<Long>)returnValue;
        return msgBuilder.addAllLongs(longs).build();
      } else if (Date.class.equals(declaredResponse)) {
        @SuppressWarnings("unchecked")
        final Collection<Date> dates = (Collection<Date>)returnValue;
        // Collections2.transform gives a lazy view, which addAll copies while the reply is built.
        return msgBuilder.addAllTimestamps(Collections2.transform(dates, DATE_TO_TIMESTAMP)).build();
      } else if (Instant.class.equals(declaredResponse)) {
        @SuppressWarnings("unchecked")
        final Collection<Instant> instants = (Collection<Instant>)returnValue;
        return msgBuilder.addAllTimestamps(Collections2.transform(instants, INSTANT_TO_TIMESTAMP)).build();
      } else if (String.class.equals(declaredResponse)) {
        @SuppressWarnings("unchecked")
        final Collection<String> strings = (Collection<String>)returnValue;
        return msgBuilder.addAllStrings(strings).build();
      } else if (UUID.class.equals(declaredResponse)) {
        @SuppressWarnings("unchecked")
        final Collection<UUID> uuids = (Collection<UUID>)returnValue;
        return msgBuilder.addAllUuids(Collections2.transform(uuids, TO_UUID)).build();
      } else {
        throw new IllegalStateException(
            "The following response is unsuitable to carry the invocation response:\n" +
            declaredResponse.toString());
      }
    } else if (returnValue instanceof Integer) {
      // Single values are dispatched on their runtime class, not on declaredResponse. Each fills
      // one element of the matching list, which unpackReply reads back at index 0.
      return msgBuilder.addInts((Integer)returnValue).build();
    } else if (returnValue instanceof Boolean) {
      return msgBuilder.addBooleans((Boolean)returnValue).build();
    } else if (returnValue instanceof Long) {
      return msgBuilder.addLongs((Long)returnValue).build();
    } else if (returnValue instanceof Date) {
      return msgBuilder.addTimestamps(DATE_TO_TIMESTAMP.apply((Date)returnValue)).build();
    } else if (returnValue instanceof Instant) {
      return msgBuilder.addTimestamps(INSTANT_TO_TIMESTAMP.apply((Instant)returnValue)).build();
    } else if (returnValue instanceof String) {
      return msgBuilder.addStrings((String)returnValue).build();
    } else if (returnValue instanceof UUID) {
      return msgBuilder.addUuids(buildUuid((UUID) returnValue)).build();
    }
    else {
      throw new IllegalStateException(
          "The following response is unsuitable to carry the invocation response:\n" +
          declaredResponse.toString());
    }
  }

  private FieldDescriptor getLoadableMessageIdField(final Descriptor messageDescriptor) {
    // First field in declaration order carrying the loadableMessageType option, or null when the
    // type is not loadable.
    for (final FieldDescriptor field : messageDescriptor.getFields()) {
      if (field.getOptions().hasExtension(CommonStructures.loadableMessageType)) {
        return field;
      }
    }
    return null;
  }

  @Override
  public boolean hasMessageMappingSpecs(final FieldDescriptor descriptor) {
    // messageMapping is a repeated extension, so its presence is tested by count.
    return descriptor.getOptions().getExtensionCount(CommonStructures.messageMapping) > 0;
  }

  @Override
  public List<MessageMappingSpecification> getMessageMappingSpecs(final FieldDescriptor descriptor) {
    return descriptor.getOptions().getExtension(CommonStructures.messageMapping);
  }

  private String getOuterClassName(final FileDescriptor descriptor) {
    return getOuterClassName(descriptor.getOptions(), descriptor.getPackage());
  }

  private String getOuterClassName(final FileOptions options, final String packageName) {
    final String javaPackage = options.getJavaPackage();
    // An empty java_package falls back to the proto package. For example, the package "a.b" with
    // the outer class "Foo" gives "a.b.Foo".
    return (Strings.isNullOrEmpty(javaPackage) ? packageName : javaPackage) + "." + options.getJavaOuterClassname();
  }

  private String getMessageClassName(final Descriptor descriptor) {
    // "$" joins the nested message name in the JVM binary class-name form that class loading
    // expects.
    return getOuterClassName(descriptor.getFile()) + "$" + descriptor.getName();
  }

  @Override
  public CommandMetadata newSynchronousMetadataWithoutContext(
      final ServiceAtApplication destination,
      final Message request,
      final UUID sourceApplication,
      final Optional<? extends ClientInfoMessage> clientInfo) {
    // The same as the context variant, with the request context left absent.
    return newSynchronousMetadata(destination, request, sourceApplication, Optional.absent(), clientInfo);
  }

  @Override
  public CommandMetadata newSynchronousMetadata(
      final ServiceAtApplication destination,
      final Message request,
      final UUID sourceApplication,
      final Optional<? extends RequestContextMessage> requestContext,
      final Optional<? extends ClientInfoMessage> clientInfo) {
    // Synchronous requests carry the start stream control like every request built here.
    return newRequestMetadata(destination, sourceApplication, request, CommandType.sync, StreamControl.start, requestContext, clientInfo);
  }

  @Override
  public CommandMetadata newSynchronousStreamMetadataWithoutContext(
      final ServiceAtApplication destination,
      final Message request,
      final UUID sourceApplication,
      final Optional<? extends ClientInfoMessage> clientInfo) {
    return newSynchronousStreamMetadata(destination, request, sourceApplication, Optional.absent(), clientInfo);
  }

  @Override
  public CommandMetadata newSynchronousStreamMetadata(
      final ServiceAtApplication destination,
      final Message request,
      final UUID sourceApplication,
      final Optional<? extends RequestContextMessage> requestContext,
      final Optional<? extends ClientInfoMessage> clientInfo) {
    return newRequestMetadata(destination, sourceApplication, request, CommandType.syncStream, StreamControl.start, requestContext, clientInfo);
  }

  @Override
  public CommandMetadata newAsynchronousMetadataWithoutContext(
      final ServiceAtApplication destination,
      final Message request,
      final UUID sourceApplication) {
    return newAsynchronousMetadata(destination, request, sourceApplication, Optional.absent());
  }

  @Override
  public CommandMetadata newAsynchronousMetadata(
      final ServiceAtApplication destination,
      final Message request,
      final UUID sourceApplication,
      final Optional<? extends RequestContextMessage> requestContext) {
    // Asynchronous requests never carry client info.
    return newRequestMetadata(destination, sourceApplication, request, CommandType.async, StreamControl.start, requestContext, Optional.absent());
  }

  /**
   * Creates a new {@link CommandMetadata} for a stream pause command. The returned metadata will contain all the values
   * from {@code request} except that its {@code streamControl} will be set to {@code pause}.
   *
   * @param request original request to pause. Must not be {@code null}
   * @return command metadata that will instruct the other party to pause streaming of messages
   */
  @Override
  public CommandMetadata newPauseMetadata(final RequestInfo request) {
    // Copies every request field and changes only the stream control. newMetadata() adds no wire
    // ids, so this metadata carries only versions, length 0 and the request.
    final RequestInfo.Builder requestInfo = RequestInfo.newBuilder(request)
        .setStreamControl(StreamControl.pause);
    final CommandMetadata metadata = newMetadata()
        .setRequest(requestInfo)
        .build();
    // Guards the rule that metadata holds a request or a response, never both.
    checkState(
        metadata.hasRequest() && !metadata.hasResponse(),
        "Metadata for pause request must not contain response info");
    return metadata;
  }

  /**
   * Creates a new {@link CommandMetadata} for a stream un-pause command. The returned metadata will contain all the values
   * from {@code request} except that its {@code streamControl} will be set to {@code unpause}.
   *
   * @param request original request to un-pause. Must not be {@code null}
   * @return command metadata that will instruct the other party to un-pause streaming of messages
   */
  @Override
  public CommandMetadata newUnpauseMetadata(final RequestInfo request) {
    final RequestInfo.Builder requestInfo = RequestInfo.newBuilder(request)
        .setStreamControl(StreamControl.unpause);
    final CommandMetadata metadata = newMetadata()
        .setRequest(requestInfo)
        .build();
    checkState(
        metadata.hasRequest() && !metadata.hasResponse(),
        "Metadata for unpause request must not contain response info");
    return metadata;
  }

  /**
   * Creates a new {@link CommandMetadata} for a stream stop command. The returned metadata will
   * contain all the values from {@code request} except that its {@code streamControl} will be set
   * to {@code stop}.
   *
   * @param request original request to stop. Must not be {@code null}
   * @return command metadata that will instruct the other party to stop streaming messages
   */
  @Override
  public CommandMetadata newStopMetadata(final RequestInfo request) {
    final RequestInfo.Builder requestInfo = RequestInfo.newBuilder(request)
        .setStreamControl(StreamControl.stop);
    final CommandMetadata metadata = newMetadata()
        .setRequest(requestInfo)
        .build();
    checkState(
        metadata.hasRequest() && !metadata.hasResponse(),
        "Metadata for stop request must not contain response info");
    return metadata;
  }

  @Override
  public CommandMetadata newFinalSuccessMetadata(final RequestInfo request, final Descriptor descriptor) {
    // Final responses carry StreamState.done.
    final ResponseInfo.Builder responseInfo = newFinalResponseBuilder(request);
    // Built from a descriptor with no payload instance, so the command length is 0 while the wire
    // ids come from the descriptor's options.
    final CommandMetadata metadata = newMetadata(descriptor)
        .setResponse(responseInfo)
        .build();
    checkState(
        metadata.hasResponse() && !metadata.hasRequest(),
        "Metadata for final success response must not contain request info");
    return metadata;
  }

  @Override
  public CommandMetadata newFinalSuccessMetadata(final RequestInfo request, final Message response) {
    final ResponseInfo.Builder responseInfo = newFinalResponseBuilder(request);
    // The command length is the response's serialized size.
    final CommandMetadata metadata = newMetadata(response)
        .setResponse(responseInfo)
        .build();
    checkState(
        metadata.hasResponse() && !metadata.hasRequest(),
        "Metadata for final success response must not contain request info");
    return metadata;
  }

  @Override
  public CommandMetadata newIntermediateSuccessMetadata(final RequestInfo request, final Message response) {
    // Intermediate responses carry StreamState.normal, so more messages are expected.
    final ResponseInfo.Builder responseInfo = newIntermediateResponseBuilder(request);
    final CommandMetadata metadata = newMetadata(response)
        .setResponse(responseInfo)
        .build();
    checkState(
        metadata.hasResponse() && !metadata.hasRequest(),
        "Metadata for normal success response must not contain request info");
    return metadata;
  }

  @Override
  public CommandMetadata newRetriableFailureMetadata(final RequestInfo request, final Throwable e, final long minRetryDelayMillis) {
    // A failure response has no payload. Its error carries a retry strategy with the given minimum
    // delay.
    final ResponseInfo.Builder responseInfo = newFinalResponseBuilder(request).setError(newRetriableServiceError(e, minRetryDelayMillis));
    final CommandMetadata metadata = newMetadata()
        .setResponse(responseInfo)
        .build();
    checkState(
        metadata.hasResponse() && !metadata.hasRequest(),
        "Metadata for failure response must not contain request info");
    return metadata;
  }

  @Override
  public CommandMetadata newFailureMetadata(final RequestInfo request, final Throwable e) {
    final ResponseInfo.Builder responseInfo = newFinalResponseBuilder(request).setError(newServiceError(e));
    final CommandMetadata metadata = newMetadata()
        .setResponse(responseInfo)
        .build();
    checkState(
        metadata.hasResponse() && !metadata.hasRequest(),
        "Metadata for failure response must not contain request info");
    return metadata;
  }

  @Override
  public CommandMetadata newFailureMetadata(final ResponseInfo response, final Throwable e) {
    // Keeps the existing response info and only attaches the error.
    final CommandMetadata metadata = newMetadata()
        .setResponse(ResponseInfo.newBuilder(response).setError(newServiceError(e)))
        .build();
    checkState(
        metadata.hasResponse() && !metadata.hasRequest(),
        "Metadata for failure response must not contain request info");
    return metadata;
  }

  @Override
  public CommandMetadata newIntermediateFailureMetadata(final RequestInfo request, final Throwable e) {
    final ResponseInfo.Builder responseInfo = newIntermediateResponseBuilder(request).setError(newServiceError(e));
    final CommandMetadata metadata = newMetadata()
        .setResponse(responseInfo)
        .build();
    checkState(
        metadata.hasResponse() && !metadata.hasRequest(),
        "Metadata for failure response must not contain request info");
    return metadata;
  }

  private CommandMetadata newRequestMetadata(
      final ServiceAtApplication destination,
      final UUID sourceApplication,
      final Message request,
      final CommandType type,
      final StreamControl control,
      final Optional<? extends RequestContextMessage> requestContext,
      final Optional<? extends ClientInfoMessage> clientInfo) {
    // Builds the routing info first and then adds wire ids and the payload length derived from the
    // request.
    final RequestInfo.Builder requestInfo = newRequestInfo(destination, sourceApplication, type, control, requestContext, clientInfo);
    return newCommandMetadata(request, requestInfo);
  }

  private CommandMetadata newCommandMetadata(
      final Message request,
      final RequestInfo.Builder requestInfo) {
    final CommandMetadata metadata = newMetadata(request)
        .setRequest(requestInfo)
        .build();
    checkState(
        metadata.hasRequest() && !metadata.hasResponse(),
        "Metadata for request must not contain response info");
    return metadata;
  }

  private RequestInfo.Builder newRequestInfo(
      final ServiceAtApplication destination,
      final UUID sourceApplication,
      final CommandType type,
      final StreamControl control,
      final Optional<? extends RequestContextMessage> requestContext,
      final Optional<? extends ClientInfoMessage> clientInfo) {
    // Each call draws a fresh command UUID, so two metadata objects built for the same request
    // message still differ in command id.
    final RequestInfo.Builder requestInfo = RequestInfo
        .newBuilder()
        .setCommand(buildUuid(mIdGenerator.defaultRandomUuid()))
        .setType(type)
        .setStreamControl(control)
        .setDestinationService(destination.getService())
        .setDestinationApplication(buildUuid(destination.getApplication()))
        .setSourceApplication(buildUuid(sourceApplication));
    if (requestContext.isPresent()) {
      final RequestContextMessage context = requestContext.get();
      try {
        // The context is converted to the generic parent type. A conversion failure is reported as
        // IllegalArgumentException that includes the offending message.
        requestInfo.setRequestContext(context.toGenericParent());
      }
			catch (final InvalidProtocolBufferException e) {
				throw new IllegalArgumentException(
						"Unable to create a request context of type '"
						+ GenericRequestContext.class.getName()
						+ "' using the following message:\n"
						+ context,
						e);
			}
    }
    // Without client info the builder is returned as is.
    if (!clientInfo.isPresent()) {
      return requestInfo;
    }
    final ClientInfoMessage info = clientInfo.get();
    try {
      return requestInfo.setClientInfo(info.toGenericParent());
    }
		catch (final InvalidProtocolBufferException e) {
			throw new IllegalArgumentException(
					"Unable to create a client info of type '"
					+ GenericClientInfo.class.getName()
					+ "' using the following message:\n"
					+ info,
					e);
		}
  }

  private CommandMetadata.Builder newMetadata(final Message message) {
    // Wire ids come from the payload's descriptor, and the length is its serialized byte count.
    return newMetadata(message.getDescriptorForType(), message.getSerializedSize());
  }

  private CommandMetadata.Builder newMetadata(final Descriptor descriptor) {
    return newMetadata(descriptor, 0);
  }

  private CommandMetadata.Builder newMetadata(final Descriptor descriptor, final int serializedSize) {
    final CommandMetadata.Builder metadata = newMetadata();
    // The protocol id comes from file options and the command id from message options. A missing
    // option yields the extension default, whose ids are then 0.
    return metadata
        .setProtocolWireId(descriptor.getFile().getOptions().getExtension(CommonStructures.protocolOptions).getProtocolWireId())
        .setCommandWireId(descriptor.getOptions().getExtension(CommonStructures.commandOptions).getCommandWireId())
        .setCommandLength(serializedSize);
  }

  private CommandMetadata.Builder newMetadata() {
    // Shared base for every metadata object: version 1.0 and a zero length that the overloads
    // above may overwrite.
    return CommandMetadata.newBuilder().setMajorVersion(1).setMinorVersion(0).setCommandLength(0);
  }

  private Method getMethodWithAnnotation(
      final Class<? extends Throwable> exceptionClass,
      final Class<? extends Annotation> annotationClass) {
    // Walks up the superclasses until getSuperclass returns null, returning the first annotated
    // method it meets. A subclass's method shadows one declared higher up.
    if (exceptionClass == null) {
      // Reached the top of the class hierarchy.
      return null;
    }
    // Only methods declared by this exact class are checked at each level. Within one class, the
    // first annotated method that getDeclaredMethods returns is used.
    for (final Method m : exceptionClass.getDeclaredMethods()) {
      if (m.isAnnotationPresent(annotationClass)) {
        return m;
      }
    }

    @SuppressWarnings("unchecked") // It is safe by contract (see Class#getSuperclass)
    final Class<? extends Throwable> baseExceptionClass = (Class<? extends Throwable>) exceptionClass.getSuperclass();
    return getMethodWithAnnotation(baseExceptionClass, annotationClass);
  }

  @Override
  public CommonStructures.ServiceError newRetriableServiceError(final Throwable throwable, final long minRetryDelayMillis) {
    // The retry strategy is built as its own message type and later reinterpreted by bytes as the
    // generic strategy.
    final RetryWithFixedDelayHandlingStrategy retryStrategy = RetryWithFixedDelayHandlingStrategy
        .newBuilder()
        .setBase(BaseErrorHandlingStrategy.newBuilder().setIsRetriable(true))
        .setDelayMillis(minRetryDelayMillis)
        .build();

    try {
      final CommonStructures.BaseError baseError = newBaseError(throwable);
      // Any strategy the exception supplied through its annotated getter is replaced here by the
      // fixed-delay retry strategy.
      final CommonStructures.BaseError baseErrorWithErrorStrategy = baseError
          .toBuilder()
          .setErrorHandlingStrategy(GenericErrorHandlingStrategy.parseFrom(retryStrategy.toByteString()))
          .build();
      return ServiceError.newBuilder().setMajorVersion(1).setMinorVersion(0).setBaseError(baseErrorWithErrorStrategy).build();
    }
		catch (final InvalidProtocolBufferException exception) {
			throw new IllegalArgumentException(
					"Unable to to parse the following retry strategy as a generic one: "
					+ retryStrategy,
					exception);
		}
  }

  @Override
  public CommonStructures.ServiceError newServiceError(final Throwable throwable) {
    return ServiceError.newBuilder().setMajorVersion(1).setMinorVersion(0).setBaseError(newBaseError(throwable)).build();
  }

  @Override
  public CommonStructures.BaseError newBaseError(final Throwable throwable) {
    // Records the exception's class name, message, every stack frame and, recursively, the cause
    // chain.
    final CommonStructures.BaseError.Builder error = CommonStructures.BaseError.newBuilder()
        .setClassName(throwable.getClass().getName());
    if (throwable.getMessage() != null) {
      error.setMessage(throwable.getMessage());
    }
    final StackTraceElement stackTrace[] = throwable.getStackTrace();
    for (int i = 0; i < stackTrace.length; i++) {
      error.addTrace(newTrace(stackTrace[i]));
    }
    if (throwable.getCause() != null) {
      // The cause is encoded with the same method, so the nesting depth follows the exception
      // chain.
      error.setCause(newBaseError(throwable.getCause()));
    }

    // Optional hooks: the exception class or one of its superclasses may declare annotated getters
    // that return protobuf messages.
    final Method propertiesGetter = getMethodWithAnnotation(throwable.getClass(), ExceptionProperties.class);
    final Method errorHandlingStrategyGetter = getMethodWithAnnotation(throwable.getClass(), ErrorHandlingProperties.class);
    if (propertiesGetter == null && errorHandlingStrategyGetter == null) {
      return error.build();
    }

    if (propertiesGetter != null) {
      final Message exceptionProperties;
      try {
        // The getter runs on the throwable itself. Any reflection failure becomes
        // IllegalStateException naming the method.
        exceptionProperties = (Message) propertiesGetter.invoke(throwable);
      } catch (final Exception e) {
        throw new IllegalStateException("Unable to retrieve exception properties using method [" + propertiesGetter + "]", e);
      }
      // The properties are stored as raw bytes together with their message type name, so a
      // receiver can parse them back into that type.
      error.setProperties(
          ErrorProperties.newBuilder()
              .setProperties(exceptionProperties.toByteString())
              .setMessageName(exceptionProperties.getDescriptorForType().getFullName()));
    }

    if (errorHandlingStrategyGetter == null) {
      return error.build();
    }

    final Message errorHandlingStrategy;
    try {
      errorHandlingStrategy = (Message)errorHandlingStrategyGetter.invoke(throwable);
    } catch (final Exception e) {
      throw new IllegalStateException(
          "Unable to retrieve exception properties using method [" + errorHandlingStrategyGetter + "]",
          e);
    }

    try {
			// The returned strategy must be byte-compatible with GenericErrorHandlingStrategy,
			// otherwise IllegalStateException is thrown.
			error.setErrorHandlingStrategy(GenericErrorHandlingStrategy.parseFrom(errorHandlingStrategy.toByteString()));
    } catch (final InvalidProtocolBufferException err) {
      throw new IllegalStateException(
          "Unable to parse the error handling strategy as a generic one. "
          + "Make sure the message returned by method ["
          + errorHandlingStrategyGetter
          + "] can be parsed as a "
          + GenericErrorHandlingStrategy.class.getName()
          + ".",
          err);
    }

    return error.build();
  }

  private ErrorTraceElement.Builder newTrace(final StackTraceElement stackTraceElement) {
    final ErrorTraceElement.Builder trace = CommonStructures.ErrorTraceElement.newBuilder();
    // These frame attributes are set only when non-null, because protobuf setters refuse null.
    java.util.Optional.ofNullable(stackTraceElement.getClassLoaderName()).ifPresent(trace::setClassLoaderName);
    java.util.Optional.ofNullable(stackTraceElement.getModuleName()).ifPresent(trace::setModuleName);
    java.util.Optional.ofNullable(stackTraceElement.getModuleVersion()).ifPresent(trace::setModuleVersion);
    // A missing file name is stored as an empty string. The line number is copied as reported,
    // which may be negative.
    return trace
        .setDeclaringClass(stackTraceElement.getClassName())
        .setMethodName(stackTraceElement.getMethodName())
        .setFileName(Strings.nullToEmpty(stackTraceElement.getFileName()))
        .setLineNumber(stackTraceElement.getLineNumber());
  }

  private ResponseInfo.Builder newFinalResponseBuilder(final RequestInfo request) {
    // The response is addressed back to the requester: the request's source becomes the response's
    // destination, and its destination becomes the response's source.
    return newResponseBuilder(
        request.getCommand(),
        StreamState.done,
        request.getSourceApplication(),
        request.getDestinationApplication(),
        request.getDestinationService());
  }

  private ResponseInfo.Builder newIntermediateResponseBuilder(final RequestInfo request) {
    return newResponseBuilder(
        request.getCommand(),
        StreamState.normal,
        request.getSourceApplication(),
        request.getDestinationApplication(),
        request.getDestinationService());
  }

  private ResponseInfo.Builder newResponseBuilder(
      final Uuid commandId,
      final StreamState streamState,
      final Uuid destinationApp,
      final Uuid sourceApp,
      final String sourceService) {
    // Every response is timestamped with the injected clock at build time.
    return ResponseInfo
        .newBuilder()
        .setRequest(commandId)
        .setStreamState(streamState)
        .setDestinationApplication(destinationApp)
        .setSourceApplication(sourceApp)
        .setSourceService(sourceService)
        .setTimestamp(INSTANT_TO_TIMESTAMP.apply(now()));
  }

  @Override
  public <T extends Message> T validateRequiredFields(final T message) {
    // Builds a mirror message that holds only the fields violating non-empty constraints, so an
    // empty result means the message passed.
    final DynamicMessage.Builder builder = DynamicMessage.newBuilder(message.getDescriptorForType());
    validateRequiredFields(message, builder);
    // Partial builds allow the mirror to be incomplete. Merging it into the caller's type gives
    // back T, and the loadable id is stripped so it never appears as an error.
    final T invalidFields = (T) message.newBuilderForType().mergeFrom(builder.buildPartial()).buildPartial();
    return removeLoadableMessageType(invalidFields);
  }

  private <T extends Message> void validateRequiredFields(final T message, final DynamicMessage.Builder builder) {
    final List<FieldDescriptor> allFields = message.getDescriptorForType().getFields();
    // Singular leaves and Timestamp/Uuid values go to the constraint check. Other nested messages
    // are validated recursively.
    for (final FieldDescriptor fieldDescriptor : allFields) {
      if (fieldDescriptor.isRepeated()) {
        validateRequiredRepeatedFields(message, builder, fieldDescriptor);
      } else {
        final Object fieldValue = getFieldValue(fieldDescriptor, message);
        if (isKnownMessage(fieldValue)) {
          validateRequiredKnownMessage(message, builder, fieldDescriptor, fieldValue);
        } else {
          validateRequiredMessage(message, builder, fieldDescriptor);
        }
      }
    }
  }

  private Object getFieldValue(final FieldDescriptor fieldDescriptor, final Message message) {
    return message.getField(fieldDescriptor);
  }

  private <T extends Message> void validateRequiredMessage(final T message, final DynamicMessage.Builder builder, final FieldDescriptor fieldDescriptor) {
    final Message messageValue = (Message) getFieldValue(fieldDescriptor, message);
    final DynamicMessage.Builder valueBuilder = DynamicMessage.newBuilder(messageValue.getDescriptorForType());
    // An unset nested message that must be non-empty is flagged with an empty instance of its
    // type. Otherwise its contents are checked and the field is recorded only when something
    // inside failed.
    if (!message.hasField(fieldDescriptor) && getValidationConstraint(fieldDescriptor).getNonEmpty()) {
      builder.setField(fieldDescriptor, valueBuilder.buildPartial());
    } else {
      validateRequiredFields(messageValue, valueBuilder);
      if (!valueBuilder.getAllFields().isEmpty()) {
        builder.setField(fieldDescriptor, valueBuilder.buildPartial());
      }
    }
  }

  private void setField(final DynamicMessage.Builder builder, final FieldDescriptor fieldDescriptor, final Object value) {
    if (fieldDescriptor.isRepeated()) {
      builder.addRepeatedField(fieldDescriptor, value);
    } else {
      builder.setField(fieldDescriptor, value);
    }
  }

  private <T extends Message> void validateRequiredKnownMessage(
      final T message,
      final DynamicMessage.Builder builder,
      final FieldDescriptor fieldDescriptor,
      final Object fieldValue) {
    if (!hasValidationConstraint(fieldDescriptor)) {
      return;
    }
    final ValidationConstraint validationConstraint = getValidationConstraint(fieldDescriptor);
    // Each kind has its own notion of empty: a Timestamp lacking epoch, a Uuid whose string does
    // not parse as a UUID, or an empty String. The offending field receives a marker value in the
    // mirror.
    if (fieldValue instanceof CommonStructures.Timestamp) {
      final CommonStructures.Timestamp timestamp = (CommonStructures.Timestamp) fieldValue;
      if (validationConstraint.getNonEmpty() && !timestamp.hasEpoch()) {
        setField(builder, fieldDescriptor, CommonStructures.Timestamp.getDefaultInstance());
      }
    } else if (fieldValue instanceof CommonStructures.Uuid) {
      final CommonStructures.Uuid uuid = (CommonStructures.Uuid) fieldValue;
      if (validationConstraint.getNonEmpty()) {
        try {
        UUID.fromString(uuid.getUuid());
        } catch (final Exception err) {
          setField(builder, fieldDescriptor, CommonStructures.Uuid.getDefaultInstance());
        }
      }
    } else if (fieldValue instanceof String) {
      final String string = (String) fieldValue;
      if (validationConstraint.getNonEmpty() && string.isEmpty()) {
        setField(builder, fieldDescriptor, fieldValue);
      }
    } else {
      // Other scalars only fail when they are required and unset. Their current default value is
      // copied into the mirror as the marker.
      if (!fieldDescriptor.isRepeated() && hasMissingField(message, fieldDescriptor)) {
        builder.setField(fieldDescriptor, fieldValue);
      }
    }
  }

  private <T extends Message> void validateRequiredRepeatedFields(final T message, final DynamicMessage.Builder builder, final FieldDescriptor fieldDescriptor) {
    // Required but empty lists get a single default element as their marker. Non-empty lists are
    // checked element by element.
    if (!hasMissingRepeatedField(message, fieldDescriptor)) {
      for (int i = 0; i < message.getRepeatedFieldCount(fieldDescriptor); i++) {
        final Object fieldValue = message.getRepeatedField(fieldDescriptor, i);

        if (isKnownMessage(fieldValue)) {
          validateRequiredKnownMessage(message, builder, fieldDescriptor, fieldValue);
        }
        else {
          final Message messageValue = (Message) fieldValue;
          final DynamicMessage.Builder valueBuilder = DynamicMessage.newBuilder(messageValue.getDescriptorForType());
          validateRequiredFields(messageValue, valueBuilder);
          if (!valueBuilder.getAllFields().isEmpty()) {
            builder.addRepeatedField(fieldDescriptor, valueBuilder.buildPartial());
          }
        }
        // The check is placed after each element, so at most one invalid element is recorded per
        // repeated field.
        if (builder.getRepeatedFieldCount(fieldDescriptor) > 0) {
          // Stop at the first element reported as invalid
          return;
        }
      }
    } else {
      builder.addRepeatedField(fieldDescriptor, getDefaultValueForRepeatedField(fieldDescriptor));
    }
  }

  private Object getDefaultValueForRepeatedField(final FieldDescriptor fieldDescriptor) {
    // Produces a placeholder element for a required but empty repeated field.
    checkArgument(fieldDescriptor.isRepeated(), "Field %s should be a repeated field", fieldDescriptor.getFullName());
    if (fieldDescriptor.getType() == FieldDescriptor.Type.MESSAGE) {
      return DynamicMessage.getDefaultInstance(fieldDescriptor.getMessageType());
    } else if (fieldDescriptor.getType() == FieldDescriptor.Type.ENUM) {
      checkArgument(!fieldDescriptor.getEnumType().getValues().isEmpty()
          , "Protobuf enums should not be empty for enum %s"
          , fieldDescriptor.getEnumType().getFullName());
      // Enums use their first declared value as the placeholder, and an enum with no values is
      // rejected first.
      return fieldDescriptor.getEnumType().getValues().get(0);
    }
    return getDefaultValue(fieldDescriptor.getJavaType());
  }

  private <T extends Message> boolean hasMissingField(final T message, final FieldDescriptor fieldDescriptor) {
    // Missing means there is a non-empty constraint and the field is not set. Fields without a
    // constraint are never reported.
    return hasValidationConstraint(fieldDescriptor) && getValidationConstraint(fieldDescriptor).getNonEmpty() && !message.hasField(fieldDescriptor);
  }

  private <T extends Message> boolean hasMissingRepeatedField(final T message, final FieldDescriptor fieldDescriptor) {
    return hasValidationConstraint(fieldDescriptor) && getValidationConstraint(fieldDescriptor).getNonEmpty()
        && message.getRepeatedFieldCount(fieldDescriptor) == 0;
  }

  private Object getDefaultValue(final JavaType javaType) {
    switch (javaType) {
      case INT:
        // Zero-valued boxed scalars, an empty string or empty bytes serve as the placeholders.
        // Enum and message kinds are handled by the caller before this point.
        return new Integer(0);
      case LONG:
        return new Long(0);
      case FLOAT:
        return new Float(0);
      case DOUBLE:
        return new Double(0);
      case STRING:
        return new String("");
      case BOOLEAN:
        return new Boolean(false);
      case BYTE_STRING:
        return ByteString.EMPTY;
      default:
        throw new IllegalArgumentException("Unknown JavaType " + javaType);
    }
  }

  private boolean isKnownMessage(final Object value) {
    // Non-message values count as "known", as do Timestamp and Uuid, so validation and field
    // listing treat all of them as leaves rather than recursing into them.
    if (!(value instanceof Message)) {
      return true;
    }
    final String messageName = ((Message) value).getDescriptorForType().getFullName();
    if (messageName.equals(CommonStructures.Timestamp.getDescriptor().getFullName())
        || messageName.equals(CommonStructures.Uuid.getDescriptor().getFullName())) {
      return true;
    }
    return false;
  }

  @Override
  public <T extends Message> T validateFields(final T message) {
    // Same mirror approach as validateRequiredFields, but the checks here are numeric range
    // constraints.
    final DynamicMessage.Builder builder = DynamicMessage.newBuilder(message.getDescriptorForType());
    validateFields(message, builder);
    final T invalidFields = (T) message.newBuilderForType().mergeFrom(builder.buildPartial()).buildPartial();
    return removeLoadableMessageType(invalidFields);
  }

  private void validateFields(final Message message, final DynamicMessage.Builder builder) {
    final List<FieldDescriptor> allFields = message.getDescriptorForType().getFields();
    for (final FieldDescriptor fieldDescriptor : allFields) {
      if (fieldDescriptor.isRepeated()) {
        validateRepeatedFields(message, builder, fieldDescriptor);
      } else if (message.hasField(fieldDescriptor)) {
        if (fieldDescriptor.getType() == FieldDescriptor.Type.MESSAGE) {
          final Message messageValue = (Message) message.getField(fieldDescriptor);
          final DynamicMessage.Builder valueBuilder = DynamicMessage.newBuilder(messageValue.getDescriptorForType());
          validateFields(messageValue, valueBuilder);
          if (!valueBuilder.getAllFields().isEmpty()) {
            builder.setField(fieldDescriptor, valueBuilder.buildPartial());
          }
        } else {
          if (hasValidationConstraint(fieldDescriptor)) {
            final Object value = message.getField(fieldDescriptor);
            // A non-null result is the offending value itself, which is copied into the mirror.
            if (validateNumber(getValidationConstraint(fieldDescriptor), value) != null) {
              builder.setField(fieldDescriptor, value);
            }
          }
        }
      }
    }
  }

  private void validateRepeatedFields(final Message message, final DynamicMessage.Builder builder, final FieldDescriptor field) {
    // Repeated scalars without a constraint are skipped. Repeated messages are always descended so
    // their inner constraints are checked.
    if (!hasValidationConstraint(field) && field.getType() != FieldDescriptor.Type.MESSAGE) {
      return;
    }
    for (int i = 0; i < message.getRepeatedFieldCount(field); i++) {
      final Object value = message.getRepeatedField(field, i);
      if (field.getType() == FieldDescriptor.Type.MESSAGE) {
        final Message messageValue = (Message) value;
        final DynamicMessage.Builder valueBuilder = DynamicMessage.newBuilder(messageValue.getDescriptorForType());
        validateFields(messageValue, valueBuilder);
        if (!valueBuilder.getAllFields().isEmpty()) {
          builder.addRepeatedField(field, valueBuilder.buildPartial());
        }
      } else {
        // For repeated scalars only the first violating element is recorded. Repeated messages
        // instead record every element that contains a failure.
        if (validateNumber(getValidationConstraint(field), value) != null) {
          builder.addRepeatedField(field, value);
          return;
        }
      }
    }
  }

  private Object validateNumber(final ValidationConstraint constraint, final Object value) {
    // Strings, enums and other non-numbers never fail here.
    if (!(value instanceof Number)) {
      return null;
    }
    final Number number = (Number) value;
    // The checks are applied in order, all on the double value. For example, with positive set, 0
    // fails, and with a range of 1 to 10 both 1 and 10 pass while 10.5 fails.
    if (constraint.getNonNegative() && number.doubleValue() < 0) {
      return value;
    }
    if (constraint.getPositive() && number.doubleValue() <= 0) {
      return value;
    }
    if (constraint.hasWithinRange()) {
      final double doubleValue = number.doubleValue();
      if (doubleValue < constraint.getWithinRange().getMinValue()
          || doubleValue > constraint.getWithinRange().getMaxValue()) {
        return value;
      }
    }
    return null;
  }

  @Override
  public <T extends Message> T extractMappings(final Class<T> mappedDestination, final Message source) {
    // Starts from an empty destination builder created reflectively, and the result is built
    // partially, so unmapped required fields do not throw.
    final Message.Builder builder = newBuilderForType(mappedDestination);
    appendMappings(builder, source);
    return (T) builder.buildPartial();
  }

  private void appendMappings(final Message.Builder builder, final Message source) {
    // Specs are matched against the destination's fully qualified name, so a single source can
    // carry mappings for several destination types.
    final String messageName = builder.getDescriptorForType().getFullName();
    for (final Entry<FieldDescriptor, Object> field : source.getAllFields().entrySet()) {
      final FieldDescriptor descriptor = field.getKey();
      if (!hasMessageMappingSpecs(descriptor)) {
        if (JavaType.MESSAGE.equals(descriptor.getJavaType())) {
          // Fields without specs are descended into when they hold messages, so mappings nested at
          // any depth in the source are found. Repeated message fields are walked element by
          // element.
          for (final Object value : descriptor.isRepeated() ? (List<?>) field.getValue() : Collections.singletonList(field.getValue())) {
            appendMappings(builder, (Message) value);
          }
        }
        continue;
      }
      final List<FormattedMessageMappingSpecification> specs = formatMessageMappingSpecs(getMessageMappingSpecs(descriptor));
      for (final FormattedMessageMappingSpecification spec : specs) {
        if (!messageName.equals(spec.getMessageName())) {
          continue;
        }
        // The set field's value is copied as is, so its Java type must suit the destination field.
        mapField(builder, spec, field.getValue());
      }
    }
  }

  private List<FormattedMessageMappingSpecification> formatMessageMappingSpecs(final List<MessageMappingSpecification> messageMappingSpecs) {
    final List<FormattedMessageMappingSpecification> formattedMessageMappingSpecifications = Lists.newArrayList();
    for (final MessageMappingSpecification rawSpec : messageMappingSpecs) {
      final List<String> messageAndPath = Lists.newArrayList(rawSpec.getPathList());
      // Each spec is exactly [destination message name, dotted field path].
      if (messageAndPath.size() != 2) {
        throw new IllegalArgumentException(
            "Message mapping path must contain exactly 2 elements: the fully qualified message name of the destination"
                                               + " and the dot (.) separated field name");
      }
      final String messageName = messageAndPath.get(0);
      final List<String> path = Lists.newArrayList(Splitter.on('.').trimResults().split(messageAndPath.get(1)));
      if (path.isEmpty()) {
        throw new IllegalArgumentException("Path of the field for message '" + messageName + "' must be present");
      }

      // Splits the path at dots: the last part is the field to set and the rest is the route. For
      // example, "header.meta.owner" gives path [header, meta] and field owner.
      formattedMessageMappingSpecifications.add(
          FormattedMessageMappingSpecification.newBuilder()
              .setMessageName(messageName)
              .setField(path.remove(path.size() - 1))
              .addAllPath(path)
              .build()
      );
    }
    return formattedMessageMappingSpecifications;
  }

  private void mapField(final Message.Builder destinationBuilder, final FormattedMessageMappingSpecification specs, final Object sourceValue) {
    Message.Builder destinationField = destinationBuilder; // Initially dig into the root destination message...
    // getFieldBuilder descends into, and creates as needed, each nested message builder along the
    // route.
    for (final String path : specs.getPathList()) {
      final Descriptor fieldDescriptor = destinationField.getDescriptorForType();
      destinationField = destinationField.getFieldBuilder(fieldDescriptor.findFieldByName(path)); // Find the field
    }
    final FieldDescriptor destinationDescriptor = destinationField.getDescriptorForType().findFieldByName(specs.getField()); // .. ending up with the final field.
    // Setting overwrites earlier values, so when several sources map to the same field, the last
    // one visited wins.
    destinationField.setField(destinationDescriptor, sourceValue); // Set the actual value.
  }

  @Override
  public <T extends Message> T getDefaultInstanceForCommandUuid(final UUID originalRequestCommandClassUuid, final MessageRegistry fds) {
    final java.util.Optional<Descriptor> descriptor = fds.getDescriptorByCommandClass(originalRequestCommandClassUuid);
    // Null, not an exception, when the registry knows no descriptor for the command class UUID.
    return (T) descriptor.map(this::getDefaultInstance).orElse(null);
  }

  /**
   * The payload of a loadable message might have a special identifier field to support message loading.
   * Keeping this field visible to other party does not make sense, return a new copy of the same message
   * with this field removed.
   */
  @Override
  public <T extends Message> T removeLoadableMessageType(final T message) {
    final Descriptor descriptor = message.getDescriptorForType();
    // Non-loadable types are returned unchanged.
    if (!descriptor.getOptions().hasExtension(CommonStructures.loadableMessageOptions)) {
      return message; // Not a loadable message.
    }
    final FieldDescriptor loadableMessageIdField = getLoadableMessageIdField(descriptor);
    if (!message.hasField(loadableMessageIdField)) {
      return message; // The field is not set
    }
    final LoadableMessageOptions opts = descriptor.getOptions().getExtension(CommonStructures.loadableMessageOptions);
    if (!opts.hasGenericParentUuid()) {
      // No specialization. Remove the field and return the message.
      return removeFieldByFieldDescriptor(message, loadableMessageIdField);
    }
    final String genericParentUuid = opts.getGenericParentUuid();

    // The id field is removed only when it names the generic parent type itself. A more specific
    // UUID is kept so the receiver can still choose the specialized class.
    final Optional<String> typeUuid = getTypeUuid(message.getField(loadableMessageIdField));
    if (typeUuid.isPresent() && typeUuid.get().equals(genericParentUuid)) {
      return removeFieldByFieldDescriptor(message, loadableMessageIdField);
    }
    return message; // There is a special message class to be loaded.
  }

  private <T extends Message> T removeFieldByFieldDescriptor(final T message, final FieldDescriptor loadableMessageIdField) {
    // Rebuilds a copy with the field cleared, leaving the input message unchanged.
    return (T) message.toBuilder().clearField(loadableMessageIdField).build();
  }

  @Override
  public <T extends Message> boolean isCommand(final CommandMetadata metaData, final Class<T> messageClass) {
    // Both the command wire id and the protocol wire id must match. The same command id under
    // another protocol is not a match.
    return this.getCommandOptions(messageClass).getCommandWireId() == metaData.getCommandWireId()
        && this.getProtocolOptions(messageClass).getProtocolWireId() == metaData.getProtocolWireId();
  }

}
