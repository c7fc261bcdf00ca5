/*
 * Declares a registry of remote commands that can be looked up either by protocol id plus command
 * id or by command class UUID, with lookups returning Optional results.
 */
package com.syrobex.common.utilities.lib;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface MessageRegistryRemoteCommandTool {

    void addRemoteCommand(int protocolId, int commandWireId, UUID commandClassId, boolean isInvariant, String fullName);

    Optional<String> getRemoteCommand(int protocolId, int commandId);

    Optional<UUID> getRemoteCommandClass(int protocolId, int commandId);

    Optional<String> getRemoteCommand(UUID commandClassId);

    Optional<Boolean> isInvariantRemoteCommand(int protocolId, int commandId);

    Optional<Boolean> isInvariantRemoteCommand(UUID commandClassId);

    List<UUID> getRemoteCommandClassIds();

    /**
     * Describes one registered command by its protocol id, wire id, class UUID and invariance
     * flag.
     */
    interface RemoteCommandElement {

        int getProtocolId();

        int getCommandWireId();

        UUID getCommandClassId();

        boolean isInvariant();

    }

}
