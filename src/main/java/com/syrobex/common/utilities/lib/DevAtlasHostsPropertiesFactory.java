/*
 * Assisted factory, installed by CommonDevDeploymentModule, that creates dev AtlasHostsProperties
 * for a host count or merges them with existing Properties.
 */
package com.syrobex.common.utilities.lib;

import java.util.Properties;

public interface DevAtlasHostsPropertiesFactory {
   AtlasHostsProperties newDevHostProperties(int hostCount);

   AtlasHostsProperties mergeDevHostProperties(Properties properties, int hostCount);
}
