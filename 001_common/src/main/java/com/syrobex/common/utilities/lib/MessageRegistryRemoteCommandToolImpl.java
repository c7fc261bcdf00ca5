package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

public class MessageRegistryRemoteCommandToolImpl implements MessageRegistryRemoteCommandTool {

    private TreeMap<RemoteCommandElement, RemoteCommandElement> mElementToElement;
    private TreeMap<UUID, RemoteCommandElement> mCommandClassIdToElement;

    public MessageRegistryRemoteCommandToolImpl() {
        mElementToElement = Maps.newTreeMap();
        mCommandClassIdToElement = Maps.newTreeMap();
    }

    @Override
    public void addRemoteCommand(int protocolId, int commandId, UUID commandClassId, boolean isInvariant, String fullName) {
        Preconditions.checkNotNull(commandClassId, "The command class ID cannot be null");
        RemoteCommandElement element = new RemoteCommandElement(protocolId, commandId, commandClassId, isInvariant, fullName);
        mElementToElement.put(element, element);
        mCommandClassIdToElement.put(commandClassId, element);
    }

    @Override
    public Optional<String> getRemoteCommand(int protocolId, int commandId) {
        RemoteCommandElement partialElement = new RemoteCommandElement(protocolId, commandId);
        return Optional.ofNullable(mElementToElement.get(partialElement))
                .map(RemoteCommandElement::getFullName);
    }

    @Override
    public Optional<UUID> getRemoteCommandClass(int protocolId, int commandId) {
        RemoteCommandElement partialElement = new RemoteCommandElement(protocolId, commandId);
        return Optional.ofNullable(mElementToElement.get(partialElement))
                .map(RemoteCommandElement::getCommandClass);
    }

    @Override
    public Optional<String> getRemoteCommand(UUID commandClassId) {
        return Optional.ofNullable(mCommandClassIdToElement.get(commandClassId))
                .map(RemoteCommandElement::getFullName);
    }

    @Override
    public List<UUID> getRemoteCommandClassIds() {
        return Lists.newArrayList(mCommandClassIdToElement.keySet());
    }

    @Override
    public Optional<Boolean> isInvariantRemoteCommand(int protocolId, int commandWireId) {
        RemoteCommandElement partialElement = new RemoteCommandElement(protocolId, commandWireId);
        return Optional.ofNullable(mElementToElement.get(partialElement))
                .map(RemoteCommandElement::isInvariant);
    }

    @Override
    public Optional<Boolean> isInvariantRemoteCommand(UUID commandClassId) {
        return Optional.ofNullable(mCommandClassIdToElement.get(commandClassId))
                .map(RemoteCommandElement::isInvariant);
    }

    private static final class RemoteCommandElement implements Comparable<RemoteCommandElement> {

        private final int mProtocolId;
        private final int mCommandWireId;
        private final UUID mCommandClassId;
        private final boolean mInvariant;
        private final String mFullName;

        private RemoteCommandElement(int protocolId, int commandWireId) {
            this(protocolId, commandWireId, null, false, null);
        }

        private RemoteCommandElement(int protocolId, int commandWireId, UUID commandClassId, boolean invariant, String fullName) {
            mProtocolId = protocolId;
            mCommandWireId = commandWireId;
            mCommandClassId = commandClassId;
            mInvariant = invariant;
            mFullName = fullName;
        }

        private boolean isInvariant() {
            return mInvariant;
        }

        public String getFullName() {
            return mFullName;
        }

        private UUID getCommandClass() {
            return mCommandClassId;
        }

        @Override
        public int compareTo(RemoteCommandElement other) {
            if (other.mProtocolId == mProtocolId) {
                return other.mCommandWireId - mCommandWireId;
            }
            return other.mProtocolId - mProtocolId;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mCommandWireId;
            result = prime * result + mProtocolId;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            return equalsElement((RemoteCommandElement) obj);
        }

        private boolean equalsElement(RemoteCommandElement other) {

            if (mCommandWireId != other.mCommandWireId) {
                return false;
            }

            if (mProtocolId != other.mProtocolId) {
                return false;
            }
            return true;
        }

    }

}
