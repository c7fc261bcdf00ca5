package com.syrobex.common.utilities.lib;

import com.google.inject.BindingAnnotation;
import com.google.inject.Key;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * <p>
 * The goal of the MessageRegistry is to provide an easy way to lookup various information for a given message.  Currently
 * this class enables you to lookup messages by name, load them by id or lookup a descriptor by a wire format id.
 * </p>
 * <p>
 * The registry also abstracts the way in which the message descriptors are loaded.  Currently, two methods are supported and both
 * methods can be injected using the Factory:
 * </p>
 * <p>
 * <b>Precomputed Approach</b> - This approach can be used if precalculating all of the descriptors used in your application upfront
 * is not problematic. The advantage of the approach is that all messages across all modules can become available through the
 * MesageRegistry. All concerns of shared modules within an application become removed. The downside is that there is a penalty when
 * loading the application. This approach will become problematic when you have a very large number of messages that sometimes the
 * descriptor may not be known given the serialized descriptor may not be included in a module; thus, making it very difficult
 * to figure out what it needs to be included.
 * </p>
 * <p>
 * <b>File Descriptor Set Approach</b> - This approach can be used if precalculating descriptor upfront doesn't account for the given
 * module.  This will allow you to lookup a file descriptor set from the classpath and include it in the factory.  The downside to this
 * approach is that it could be difficult to know which module owns which messages (in particular a problem if in a module a shared
 * message is used from another module where you must include both modules for the message to exist).
 * </p>
 */
public interface MessageRegistry
{
    /**
     * Key for the registry bound under the ThisApplication annotation. Inject with that
     * annotation, or this binding is not the one selected.
     */
    Key<MessageRegistry> THIS_APPLICATION_REGISTRY = Key.get(MessageRegistry.class, ThisApplication.class);

    /**
     * Looks up by the message's fully qualified protobuf name. The result is empty when no
     * descriptor is registered under that name.
     */
    Optional<Descriptors.Descriptor> getDescriptorByFullName(String aMessageName);

    Map<String, Descriptors.Descriptor> getDescriptorsByMessageName();

    Collection<Descriptors.FileDescriptor> getFileDescriptors();

    /**
     * Loads a descriptor by its UUID id rather than by name.
     */
    Optional<Descriptors.Descriptor> getDescriptorByLoadableId(UUID aMessageId);

    /**
     * The wire format identifies a message by the pair of protocol id and command id. Both are
     * needed because command ids are only meaningful within a protocol.
     */
    Optional<Descriptors.Descriptor> getDescriptorByCommandIds(int protocolId, int commandId);

    Optional<UUID> getCommandClassByCommandIds(int protocolId, int commandId);

    Optional<Descriptors.Descriptor> getDescriptorByCommandClass(UUID commandClassId);

    List<UUID> getRemoteCommandClassIds();

    /**
     * Each method's return type carries a different binding annotation. This lets the two methods
     * be mapped to different MessageRegistry implementations even though they return the same
     * type.
     */
    public interface MessageRegistryFactory
    {
        public @PrecomputedRegistry MessageRegistry newPrecomputedRegistry(Consumer<PrecomputedMessageRegistry.MessageVisitor> aMessageVisitorConsumer);

        public @FileDescriptorSetRegistry MessageRegistry newFdsRegistry(DescriptorProtos.FileDescriptorSet aFileDescriptorSet);
    }

    /**
     * RUNTIME retention lets Guice see the annotation on the factory method's return type.
     */
    @BindingAnnotation
    @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface PrecomputedRegistry
    {
    }

    @BindingAnnotation
    @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface FileDescriptorSetRegistry
    {
    }

}
