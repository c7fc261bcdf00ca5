/*
 * Exposes the identity of the running application and its host: a name, several UUIDs, a hostname
 * and a version structure.
 */
package com.syrobex.common.eventrecording.lib;

import com.syrobex.common.utilities.lib.CommonStructures;

import java.util.UUID;

public interface ApplicationContext
{
    String getApplicationName();

    UUID getApplicationId();

    UUID getApplicationRunningId();

    UUID getHostUuid();

    String getHostname();

    CommonStructures.AtlasVersion getAtlasVersion();
}
