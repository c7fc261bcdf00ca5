/*
 * Name indexes are built once in the constructor by letting a caller-supplied routine feed every
 * known message to a MessageVisitor. Protobuf descriptors are loaded lazily by reflection, one
 * outer class at a time, the first time a lookup needs them, and are cached in concurrent maps.
 * Command metadata goes to the remote command tool. Wire-id and command-class lookups get a full
 * name from that tool and resolve it through getDescriptorByFullName. Bulk accessors load every
 * outer class first.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.google.protobuf.Descriptors;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;

/**
 * A {@linkplain MessageRegistry} which computes its mapping information on object construction.
 */
public class PrecomputedMessageRegistry implements MessageRegistry {

    // Fields

    private final ConcurrentSkipListMap<String, Descriptors.Descriptor> mFullNameToDescriptor = new ConcurrentSkipListMap<>();
    /**
     * Keyed by outer class name and filled only when an outer class's descriptors are loaded.
     */
    private final ConcurrentSkipListMap<String, Descriptors.FileDescriptor> mOuterClassNameToFileDescriptor = new ConcurrentSkipListMap<>();
    private final Set<String> mLoadedStructures = Sets.newHashSet();
    private final TreeMap<String, String> mFullNameToOuterClassName;
    /**
     * Loadable IDs are stored as UUID strings, so lookups by UUID convert with toString.
     */
    private final TreeMap<String, String> mLoadableMessageIdToFullName;
    private final MessageRegistryRemoteCommandTool mRemoteCommandTool;


    // Constructors

    @AssistedInject
    PrecomputedMessageRegistry(
            @Assisted Consumer<MessageVisitor> visit,
            Provider<MessageRegistryRemoteCommandTool> remoteCommandToolProvider) {
        Preconditions.checkNotNull(visit);
        // The tool is resolved here, before the visitor runs, because the visitor lambda calls it.
        mRemoteCommandTool = Preconditions.checkNotNull(remoteCommandToolProvider).get();

        TreeMap<String, String> fullNameToOuterClassName = Maps.newTreeMap();
        TreeMap<String, String> loadableMessageIdToFullName = Maps.newTreeMap();
        // The visitor fills local maps that become the fields only after visit returns, so they
        // are not changed afterwards. A repeated full name keeps the last outer class, and
        // messages without a loadable ID are still found by full name.
        MessageVisitor visitor = (fullName, outerClassName, loadableMessageId, protocolWireId, commandWireId, commandClassId, invariant) -> {
            fullNameToOuterClassName.put(fullName, outerClassName);
            if (loadableMessageId != null) {
                loadableMessageIdToFullName.put(loadableMessageId, fullName);
            }
            if (isCommand(protocolWireId, commandWireId, commandClassId)) {
                // commandClassId must be UUID text; otherwise UUID.fromString throws and
                // construction fails.
                mRemoteCommandTool.addRemoteCommand(protocolWireId, commandWireId, UUID.fromString(commandClassId), invariant, fullName);
            }
        };

        visit.accept(visitor);

        mFullNameToOuterClassName = fullNameToOuterClassName;
        mLoadableMessageIdToFullName = loadableMessageIdToFullName;
    }


    // MessageRegistry

    @Override
    public Optional<Descriptors.Descriptor> getDescriptorByFullName(String fullName) {
        Preconditions.checkNotNull(fullName);
        Descriptors.Descriptor descriptor = mFullNameToDescriptor.get(fullName);
        if (descriptor != null) {
            return Optional.of(descriptor);
        }
        String outerClassName = mFullNameToOuterClassName.get(fullName);
        if (outerClassName == null) {
            return Optional.empty();
        }
        // Loading indexes every top-level message of the outer class, so the second get can still
        // be empty when the class is outside com.syrobex or does not define that name.
        loadOuterClassDescriptors(outerClassName);
        return Optional.ofNullable(mFullNameToDescriptor.get(fullName));
    }

    @Override
    public Map<String, Descriptors.Descriptor> getDescriptorsByMessageName() {
        loadAllDescriptors();
        // A copy, so descriptors loaded later do not appear in it.
        return ImmutableMap.copyOf(mFullNameToDescriptor);
    }

    @Override
    public Collection<Descriptors.FileDescriptor> getFileDescriptors() {
        loadAllDescriptors();
        // A live view of the concurrent map, so it does reflect descriptors loaded later.
        return mOuterClassNameToFileDescriptor.values();
    }

    @Override
    public Optional<Descriptors.Descriptor> getDescriptorByLoadableId(UUID loadableMessageId) {
        // A null loadableMessageId throws NullPointerException from toString.
        String fullName = mLoadableMessageIdToFullName.get(loadableMessageId.toString());
        return fullName == null ? Optional.empty() : getDescriptorByFullName(fullName);
    }

    @Override
    public Optional<Descriptors.Descriptor> getDescriptorByCommandIds(int protocolWireId, int commandWireId) {
        // A registered command whose full name cannot be resolved yields empty, the same as an
        // unknown id pair.
        return mRemoteCommandTool.getRemoteCommand(protocolWireId, commandWireId).map(this::getDescriptorByFullName).orElse(Optional.empty());
    }

    @Override
    public Optional<UUID> getCommandClassByCommandIds(int protocolWireId, int commandWireId) {
        return mRemoteCommandTool.getRemoteCommandClass(protocolWireId, commandWireId);
    }

    @Override
    public Optional<Descriptors.Descriptor> getDescriptorByCommandClass(UUID commandClassId) {
        return mRemoteCommandTool.getRemoteCommand(commandClassId).map(this::getDescriptorByFullName).orElse(Optional.empty());
    }

    @Override
    public List<UUID> getRemoteCommandClassIds() {
        return mRemoteCommandTool.getRemoteCommandClassIds();
    }

    // internals

    private boolean isCommand(Integer protocolWireId, Integer commandWireId, String commandClassId) {
        // Without a command wire ID the message is not a command, and a class ID must then be
        // absent. With one, both the protocol wire ID and the class ID are required. For example,
        // command wire ID 7 with a null protocol ID throws IllegalArgumentException.
        if (commandWireId == null) {
            Preconditions.checkArgument(commandClassId == null, "Missing command wire ID for command with class %s", commandClassId);
            return false;
        }
        else {
            Preconditions.checkArgument(protocolWireId != null, "Missing protocol wire ID for command wire ID %s and class %s", commandWireId, commandClassId);
            Preconditions.checkArgument(commandClassId != null, "Missing command class ID for command wire ID %s and protocol id %s", commandWireId, protocolWireId);
            return true;
        }
    }

    private void loadAllDescriptors() {
        // Copying into a set visits each outer class once even when many messages share it.
        Sets.newHashSet(mFullNameToOuterClassName.values()).forEach(this::loadOuterClassDescriptors);
    }

    private void loadOuterClassDescriptors(String outerClassName) {
        // Outer classes outside com.syrobex are never loaded, so their messages stay absent from
        // lookups and bulk results.
        if (!outerClassName.startsWith("com.syrobex")) {
            return;
        }

        try {
            tryLoadOuterClassDescriptors(outerClassName);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            String msg = "Error initializing MessageRegistry: Could not call getDescriptorMap() method of outer class "
                    + outerClassName + ": " + exception.toString();
            throw new IllegalStateException(msg, exception);
        }
    }

    private void tryLoadOuterClassDescriptors(String outerClassName) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (mLoadedStructures.contains(outerClassName)) {
            return;
        }
        Class<?> structuresClass = Class.forName(outerClassName);
        // The outer class must expose a public static no-argument getDescriptor, since it is
        // invoked with a null target.
        Method getFileDescriptor = structuresClass.getMethod("getDescriptor");
        Descriptors.FileDescriptor fileDescriptor = (Descriptors.FileDescriptor) getFileDescriptor.invoke(null);
        synchronized (mOuterClassNameToFileDescriptor) {
            mOuterClassNameToFileDescriptor.put(outerClassName, fileDescriptor);
        }
        synchronized (mFullNameToDescriptor) {
            // Only top-level message types of the file are indexed, so a nested message's full
            // name is not found here.
            fileDescriptor.getMessageTypes().forEach(descriptor -> mFullNameToDescriptor.put(descriptor.getFullName(), descriptor));
        }
    }
    
    @FunctionalInterface
    public interface MessageVisitor {
        /**
         * Every argument after outerClassName may be null; a message is treated as a command only
         * when commandWireId is present.
         */
        void visit(String fullName, String outerClassName, String loadableMessageId, Integer protocolWireId, Integer commandWireId, String commandClassId, Boolean invariant);
    }
    
}
