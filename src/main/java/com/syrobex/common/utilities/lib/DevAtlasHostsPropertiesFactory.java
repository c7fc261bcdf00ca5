package com.syrobex.common.utilities.lib;

import java.util.Properties;

public interface DevAtlasHostsPropertiesFactory {
   AtlasHostsProperties newDevHostProperties(int componentPort);

   AtlasHostsProperties mergeDevHostProperties(Properties properties, int statePort);
}
