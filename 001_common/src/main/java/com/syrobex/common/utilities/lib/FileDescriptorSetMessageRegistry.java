package com.syrobex.common.utilities.lib;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.syrobex.common.utilities.lib.CommonStructures.commandOptions;
import static com.syrobex.common.utilities.lib.CommonStructures.loadableMessageOptions;
import static com.syrobex.common.utilities.lib.CommonStructures.protocolOptions;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.syrobex.common.utilities.lib.CommonStructures.CommandOptions;
import com.syrobex.common.utilities.lib.CommonStructures.ProtocolOptions;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

public class FileDescriptorSetMessageRegistry implements MessageRegistry {
    private final TreeMap<String, FileDescriptor> mOuterClassNameToFileDescriptor;
    private final TreeMap<String, Descriptor> mFullNameToDescriptor;
    private final TreeMap<String, Descriptor> mLoadableMessageIdToDescriptor;
    private final MessageRegistryRemoteCommandTool mRemoteCommandTool;

    @AssistedInject
    public FileDescriptorSetMessageRegistry(@Assisted FileDescriptorSet fds,
                                            Provider<MessageRegistryRemoteCommandTool> remoteCommandTool) {
        mOuterClassNameToFileDescriptor = computeFileDescriptorMap(checkNotNull(fds));
        mFullNameToDescriptor = computeDescriptorMap();
        mLoadableMessageIdToDescriptor = computeLoadableMessageDescriptorMap();
        mRemoteCommandTool = checkNotNull(remoteCommandTool).get();
        scanRemoteCommands(mRemoteCommandTool);
    }

    @Override
    public Optional<Descriptor> getDescriptorByFullName(String fullName) {
        checkNotNull(fullName);
        return Optional.ofNullable(mFullNameToDescriptor.get(fullName));
    }

    @Override
    public Map<String, Descriptor> getDescriptorsByMessageName() {
        return ImmutableMap.copyOf(mFullNameToDescriptor);
    }

    @Override
    public Collection<FileDescriptor> getFileDescriptors() {
        return mOuterClassNameToFileDescriptor.values();
    }

    @Override
    public Optional<Descriptor> getDescriptorByLoadableId(UUID uuid) {
        return Optional.ofNullable(mLoadableMessageIdToDescriptor.get(uuid.toString()));
    }

    @Override
    public Optional<Descriptor> getDescriptorByCommandIds(int protocolWireId, int commandWireId) {
        return mRemoteCommandTool.getRemoteCommand(protocolWireId, commandWireId)
                .map(mFullNameToDescriptor::get)
                .map(Optional::ofNullable)
                .orElse(Optional.empty());
    }

    @Override
    public Optional<UUID> getCommandClassByCommandIds(int protocolWireId, int commandWireId) {
        return mRemoteCommandTool.getRemoteCommandClass(protocolWireId, commandWireId);
    }

    @Override
    public Optional<Descriptor> getDescriptorByCommandClass(UUID commandClass) {
        return mRemoteCommandTool.getRemoteCommand(commandClass)
                .map(mFullNameToDescriptor::get)
                .map(Optional::ofNullable)
                .orElse(Optional.empty());
    }

    @Override
    public List<UUID> getRemoteCommandClassIds() {
        return mRemoteCommandTool.getRemoteCommandClassIds();
    }

    private TreeMap<String, FileDescriptor> computeFileDescriptorMap(FileDescriptorSet fds) {
        try {
            return tryComputeFileDescriptorMap(fds);
        } catch (DescriptorValidationException exception) {
            throw new IllegalArgumentException("Unable to load file descriptors", exception);
        }
    }

    private TreeMap<String, FileDescriptor> tryComputeFileDescriptorMap(FileDescriptorSet fds)
            throws DescriptorValidationException {
        TreeMap<String, FileDescriptor> fileDescriptorMap = Maps.newTreeMap();
        for (FileDescriptorProto fileDescriptor : fds.getFileList()) {
            FileDescriptor fd = FileDescriptor.buildFrom(
                    fileDescriptor,
                    getDependencies(fileDescriptorMap, fileDescriptor.getDependencyList()));
            fileDescriptorMap.put(fd.getName(), fd);
        }

        return fileDescriptorMap;
    }

    private static FileDescriptor[] getDependencies(
            Map<String, FileDescriptor> loadedDescriptors,
            List<String> dependencies) {
        FileDescriptor[] descriptors = new FileDescriptor[dependencies.size()];
        int i = 0;
        for (String name : dependencies) {
            descriptors[i++] = loadedDescriptors.get(name);
        }
        return descriptors;
    }

    private TreeMap<String, Descriptor> computeDescriptorMap() {
        TreeMap<String, Descriptor> descriptorMap = Maps.newTreeMap();

        for (FileDescriptor fileDescriptor : mOuterClassNameToFileDescriptor.values()) {
            for (Descriptor descriptor : fileDescriptor.getMessageTypes()) {
                descriptorMap.put(descriptor.getFullName(), descriptor);
            }
        }

        return descriptorMap;
    }

    private TreeMap<String, Descriptor> computeLoadableMessageDescriptorMap() {
        TreeMap<String, Descriptor> loadableMessageMap = Maps.newTreeMap();
        Consumer<Descriptor> putInMap = descriptor -> {
            Descriptor descriptor1 = loadableMessageMap
                    .put(descriptor.getOptions()
                            .getExtension(loadableMessageOptions)
                            .getLoadableMessageUuid(), descriptor);
        };

        mOuterClassNameToFileDescriptor.values().stream()
                .flatMap(file -> file.getMessageTypes().stream())
                .filter(descriptor -> descriptor.getOptions().hasExtension(loadableMessageOptions)
                        && descriptor.getOptions()
                                     .getExtension(loadableMessageOptions).hasLoadableMessageUuid())
                .forEach(putInMap);
        return loadableMessageMap;
    }

    private void scanRemoteCommands(MessageRegistryRemoteCommandTool remoteCommandTool) {
        for (FileDescriptor fileDescriptor : mOuterClassNameToFileDescriptor.values()) {
            if (!fileDescriptor.getOptions().hasExtension(protocolOptions)) {
                continue;
            }

            ProtocolOptions protocolOptions = fileDescriptor.getOptions().getExtension(
                    CommonStructures.protocolOptions);
            int protocolId = protocolOptions.getProtocolWireId();

            for (Descriptor descriptor : fileDescriptor.getMessageTypes()) {
                if (!descriptor.getOptions().hasExtension(commandOptions)) {
                    continue;
                }

                CommandOptions opts = descriptor.getOptions().getExtension(commandOptions);
                remoteCommandTool.addRemoteCommand(protocolId,
                        opts.getCommandWireId(),
                        UUID.fromString(opts.getCommandClassUuid()),
                        opts.getInvariantCommand(),
                        descriptor.getFullName());
            }
        }
    }
}
