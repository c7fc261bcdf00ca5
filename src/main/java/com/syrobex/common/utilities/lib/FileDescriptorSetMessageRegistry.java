/*
 * Builds protobuf `FileDescriptor`s from a `FileDescriptorSet` once, in the constructor, and
 * indexes their top-level message types three ways. The three indexes are by full name, by the
 * UUID in the loadable-message option, and by protocol and command wire ids registered in a
 * remote-command tool. Order matters: file descriptors are built first, the two maps are derived
 * from them, and the final scan fills the tool that later command lookups query. Command lookups
 * turn ids into a full name through the tool, then resolve that name through the full-name index.
 * Nested message types are never visited, so they appear in no index.
 */
package com.syrobex.common.utilities.lib;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Maps.newTreeMap;
import static com.google.protobuf.Descriptors.FileDescriptor.buildFrom;

import com.google.common.collect.ImmutableMap;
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

/**
 * This class is responsible for holding the message descriptors loaded from a {@link FileDescriptorSet}, indexed by
 * full name, loadable message id and remote command ids.
 */
public class FileDescriptorSetMessageRegistry implements MessageRegistry {
    // A mapping from file names to their file descriptors.
    private final TreeMap<String, FileDescriptor> mOuterClassNameToFileDescriptor;

    // A mapping from all message full names to their associated descriptors.
    private final TreeMap<String, Descriptor> mFullNameToDescriptor;

    // A mapping from loadable message UUIDs to their associated descriptors.
    private final TreeMap<String, Descriptor> mLoadableMessageIdToDescriptor;

    // An object responsible for processing remote commands.
    private final MessageRegistryRemoteCommandTool mRemoteCommandTool;

    /**
     * Create an instance of {@code FileDescriptorSetMessageRegistry} based on the {@link FileDescriptorSet} {@code fds}.
     *
     * @param fds {@link FileDescriptorSet} containing all necessary descriptor of .proto endpoints.
     */
    @AssistedInject
    public FileDescriptorSetMessageRegistry(@Assisted FileDescriptorSet fds,
                                            Provider<MessageRegistryRemoteCommandTool> remoteCommandTool) {
        // Must run first, because the next two computations and the command scan read this field.
        mOuterClassNameToFileDescriptor = computeFileDescriptorMap(checkNotNull(fds));
        mFullNameToDescriptor = computeDescriptorMap();
        mLoadableMessageIdToDescriptor = computeLoadableMessageDescriptorMap();

        // The provider is called once; this single tool instance is filled by the scan and queried
        // by every command lookup.
        mRemoteCommandTool = checkNotNull(remoteCommandTool).get();
        scanRemoteCommands(mRemoteCommandTool);
    }

    @Override
    public Optional<Descriptor> getDescriptorByFullName(String fullName) {
        checkNotNull(fullName);
        // An unknown name gives an empty `Optional` rather than null.
        return Optional.ofNullable(mFullNameToDescriptor.get(fullName));
    }

    @Override
    public Map<String, Descriptor> getDescriptorsByMessageName() {
        // The copy keeps callers from changing the internal map and preserves the `TreeMap` order,
        // sorted by full name.
        return ImmutableMap.copyOf(mFullNameToDescriptor);
    }

    @Override
    public Collection<FileDescriptor> getFileDescriptors() {
        // This is a view of the map's values in file-name order; the map is never modified after
        // construction.
        return mOuterClassNameToFileDescriptor.values();
    }

    @Override
    public Optional<Descriptor> getDescriptorByLoadableId(UUID uuid) {
        // The lookup uses `uuid.toString()`, the lowercase hyphenated form, so it matches only
        // option strings written exactly that way; a null uuid throws `NullPointerException`.
        return Optional.ofNullable(mLoadableMessageIdToDescriptor.get(uuid.toString()));
    }

    @Override
    public Optional<Descriptor> getDescriptorByCommandIds(int protocolWireId, int commandWireId) {
        // Either an unknown id pair or a name missing from the index gives empty; the second `map`
        // and the `orElse` only unwrap the nested `Optional`.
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
        // Resolves the same way as the wire-id lookup, but keyed by the command class UUID.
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
            // A validation failure is rethrown unchecked, so a bad set makes the constructor throw
            // `IllegalArgumentException`.
            return tryComputeFileDescriptorMap(fds);
        } catch (DescriptorValidationException exception) {
            throw new IllegalArgumentException("Unable to load file descriptors", exception);
        }
    }

    private TreeMap<String, FileDescriptor> tryComputeFileDescriptorMap(FileDescriptorSet fds)
            throws DescriptorValidationException {
        // Files are built in the set's order, and dependencies are looked up only among files
        // already built, so each dependency must appear before the files that import it.
        TreeMap<String, FileDescriptor> fileDescriptorMap = newTreeMap();
        for (FileDescriptorProto fileDescriptor : fds.getFileList()) {
            FileDescriptor fd = buildFrom(fileDescriptor,
                    getDependencies(fileDescriptorMap, fileDescriptor.getDependencyList()));
            // The key is the descriptor's file name, e.g. "a/b.proto".
            fileDescriptorMap.put(fd.getName(), fd);
        }
        return fileDescriptorMap;
    }

    private static FileDescriptor[] getDependencies(Map<String, FileDescriptor> loadedDescriptors,
                                                    List<String> dependencies) {
        // Array positions follow the dependency list's order; a name not yet built leaves a null
        // entry.
        FileDescriptor[] descriptors = new FileDescriptor[dependencies.size()];
        int i = 0;
        for (String name : dependencies) {
            descriptors[i++] = loadedDescriptors.get(name);
        }
        return descriptors;
    }

    private TreeMap<String, Descriptor> computeDescriptorMap() {
        TreeMap<String, Descriptor> descriptorMap = newTreeMap();
        for (FileDescriptor fileDescriptor : mOuterClassNameToFileDescriptor.values()) {
            for (Descriptor descriptor : fileDescriptor.getMessageTypes()) {
                // A repeated full name replaces the earlier entry, so the file that sorts last by
                // name wins.
                descriptorMap.put(descriptor.getFullName(), descriptor);
            }
        }
        return descriptorMap;
    }

    private TreeMap<String, Descriptor> computeLoadableMessageDescriptorMap() {
        TreeMap<String, Descriptor> loadableMessageMap = newTreeMap();

        // The key is the UUID string exactly as written in the option, with no parsing or
        // normalising.
        Consumer<Descriptor> putInMap =
                descriptor -> loadableMessageMap.put(descriptor.getOptions()
                                .getExtension(CommonStructures.loadableMessageOptions)
                                .getLoadableMessageUuid(),
                        descriptor);

        mOuterClassNameToFileDescriptor
                .values()
                .stream()
                .flatMap(file -> file.getMessageTypes().stream())
                .filter(descriptor -> descriptor.getOptions().hasExtension(CommonStructures.loadableMessageOptions)
                        && descriptor.getOptions().getExtension(CommonStructures.loadableMessageOptions)
                                .hasLoadableMessageUuid())
                .forEach(putInMap);

        return loadableMessageMap;
    }

    private void scanRemoteCommands(MessageRegistryRemoteCommandTool remoteCommandTool) {
        for (FileDescriptor fileDescriptor : mOuterClassNameToFileDescriptor.values()) {
            // Files without the protocol option are skipped entirely, even if their messages carry
            // command options.
            if (!fileDescriptor.getOptions().hasExtension(CommonStructures.protocolOptions)) {
                continue;
            }
            ProtocolOptions protocolOptions = fileDescriptor.getOptions().getExtension(CommonStructures.protocolOptions);
            int protocolId = protocolOptions.getProtocolWireId();

            for (Descriptor descriptor : fileDescriptor.getMessageTypes()) {
                if (!descriptor.getOptions().hasExtension(CommonStructures.commandOptions)) {
                    continue;
                }
                // A malformed command class UUID makes `UUID.fromString` throw
                // `IllegalArgumentException`, which fails the constructor.
                CommandOptions opts = descriptor.getOptions().getExtension(CommonStructures.commandOptions);
                remoteCommandTool.addRemoteCommand(
                        protocolId,
                        opts.getCommandWireId(),
                        UUID.fromString(opts.getCommandClassUuid()),
                        opts.getInvariantCommand(),
                        descriptor.getFullName());
            }
        }
    }
}
