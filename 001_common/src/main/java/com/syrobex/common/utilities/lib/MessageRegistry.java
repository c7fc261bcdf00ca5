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

public interface MessageRegistry {

    Key<MessageRegistry> THIS_APPLICATION_REGISTRY = Key.get(MessageRegistry.class, ThisApplication.class);

    Optional<Descriptors.Descriptor> getDescriptorByFullName(String fullName);

    Map<String, Descriptors.Descriptor> getDescriptorsByMessageName();

    Collection<Descriptors.FileDescriptor> getFileDescriptors();

    Optional<Descriptors.Descriptor> getDescriptorByLoadableId(UUID id);

    Optional<Descriptors.Descriptor> getDescriptorByCommandIds(int protocolId, int commandId);

    Optional<UUID> getCommandClassByCommandIds(int protocolId, int commandId);

    Optional<Descriptors.Descriptor> getDescriptorByCommandClass(UUID commandClassId);

    List<UUID> getRemoteCommandClassIds();

    @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    @BindingAnnotation
    @interface PrecomputedRegistry {

    }

    @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    @BindingAnnotation
    @interface FileDescriptorSetRegistry {

    }

    interface MessageRegistryFactory {

        @PrecomputedRegistry
        MessageRegistry newPrecomputedRegistry(Consumer<PrecomputedMessageRegistry.MessageVisitor> precompute);

        @FileDescriptorSetRegistry
        MessageRegistry newFdsRegistry(DescriptorProtos.FileDescriptorSet fileDescriptorSet);

    }
}
