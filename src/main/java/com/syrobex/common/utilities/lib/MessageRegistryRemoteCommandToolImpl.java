/*
 * Keeps a two-way index of remote commands. Each added command is stored once under its (protocol
 * id, command wire id) pair and once under its command class UUID, so a lookup by either key
 * reaches the same element and reads its full name, class id or invariant flag. Lookups by the id
 * pair build a partial element that holds only the two ints; this works because ordering and
 * equality look at nothing else.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

public class MessageRegistryRemoteCommandToolImpl implements MessageRegistryRemoteCommandTool
{
    /**
     * TreeMap finds keys through compareTo, so two elements with the same protocol and wire id
     * count as one key. Storing the element as its own value lets a partial key return the full
     * record.
     */
    private TreeMap<RemoteCommandElement, RemoteCommandElement> mElementToElement = Maps.newTreeMap();
    private TreeMap<UUID, RemoteCommandElement> mCommandClassIdToElement = Maps.newTreeMap();

    @Override
    public void addRemoteCommand(int aProtocolId, int aCommandId, UUID aCommandClassId, boolean aInvariant, String aFullName)
    {
        Preconditions.checkNotNull(aCommandClassId, "The command class ID cannot be null");

        RemoteCommandElement element = new RemoteCommandElement(aProtocolId, aCommandId, aCommandClassId, aInvariant, aFullName);
        // Adding (1, 5, A) and then (1, 5, B) replaces the value, so pair lookups return B. The
        // entry under A in the class-id map still points to the first element.
        mElementToElement.put(element, element);
        // A repeated class UUID replaces the earlier element in this map only.
        mCommandClassIdToElement.put(aCommandClassId, element);
    }

    @Override
    public Optional<String> getRemoteCommand(int aProtocolId, int aCommandId)
    {
        // The class id and name are null here. The lookup still matches because compareTo reads
        // only the protocol and wire ids.
        RemoteCommandElement partialElement = new RemoteCommandElement(aProtocolId, aCommandId);

        return Optional.ofNullable(mElementToElement.get(partialElement)).map(e -> e.getFullName());
    }

    @Override
    public Optional<UUID> getRemoteCommandClass(int aProtocolId, int aCommandId)
    {
        RemoteCommandElement partialElement = new RemoteCommandElement(aProtocolId, aCommandId);

        return Optional.ofNullable(mElementToElement.get(partialElement)).map(e -> e.getCommandClass());
    }

    @Override
    public Optional<String> getRemoteCommand(UUID aCommandClassId)
    {
        return Optional.ofNullable(mCommandClassIdToElement.get(aCommandClassId)).map(e -> e.getFullName());
    }

    @Override
    public List<UUID> getRemoteCommandClassIds()
    {
        // Returns a copy in UUID natural order, so callers can change the list without touching
        // the index.
        return Lists.newArrayList(mCommandClassIdToElement.keySet());
    }

    @Override
    public Optional<Boolean> isInvariantRemoteCommand(int aProtocolId, int aCommandId)
    {
        RemoteCommandElement partialElement = new RemoteCommandElement(aProtocolId, aCommandId);

        return Optional.ofNullable(mElementToElement.get(partialElement)).map(e -> e.isInvariant());
    }

    @Override
    public Optional<Boolean> isInvariantRemoteCommand(UUID aCommandClassId)
    {
        return Optional.ofNullable(mCommandClassIdToElement.get(aCommandClassId)).map(e -> e.isInvariant());
    }

    private static final class RemoteCommandElement implements Comparable<RemoteCommandElement>
    {
        private final int mProtocolId;
        private final int mCommandWireId;

        private final UUID mCommandClassId;

        private final boolean mInvariant;

        private final String mFullName;

        /**
         * Used only to build lookup keys for the pair-based queries.
         */
        private RemoteCommandElement(int aProtocolId, int aCommandWireId)
        {
            this(aProtocolId, aCommandWireId, null, false, null);
        }

        private RemoteCommandElement(int aProtocolId, int aCommandWireId, UUID aCommandClassId, boolean aInvariant, String aFullName)
        {
            mProtocolId = aProtocolId;
            mCommandWireId = aCommandWireId;
            mCommandClassId = aCommandClassId;
            mInvariant = aInvariant;
            mFullName = aFullName;
        }

        private boolean isInvariant()
        {
            return mInvariant;
        }

        public String getFullName()
        {
            return mFullName;
        }

        private UUID getCommandClass()
        {
            return mCommandClassId;
        }

        /**
         * Orders by protocol id first, then by wire id. Because this subtracts this from the
         * other, larger ids sort first: protocol 1 compared with protocol 2 gives 2 - 1 = 1, which
         * places protocol 1 after protocol 2.
         */
        @Override
        public int compareTo(RemoteCommandElement aOther)
        {
            if(aOther.mProtocolId == this.mProtocolId)
            {
                return aOther.mCommandWireId - this.mCommandWireId;
            }
            else
            {
                return aOther.mProtocolId - this.mProtocolId;
            }
        }

        /**
         * Hashes the same two ints that compareTo and equals use, so all three agree on which
         * elements are equal.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + mCommandWireId;
            result = prime * result + mProtocolId;
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if(this == obj)
            {
                return true;
            }

            if(obj == null)
            {
                return false;
            }

            if(getClass() != obj.getClass())
            {
                return false;
            }

            return equalsElement((RemoteCommandElement)obj);
        }

        private boolean equalsElement(RemoteCommandElement aOther)
        {
            if(mCommandWireId != aOther.mCommandWireId)
            {
                return false;
            }

            if(mProtocolId != aOther.mProtocolId)
            {
                return false;
            }

            return true;
        }
    }
}
