package com.syrobex.common.utilities.lib;

import java.util.Properties;

/**
 * Utility interface for parsing host properties of a group persistent components.
 */
public interface StandardAtlasHostsPropertiesFactory {

   /**
    * @param properties example properties: <code>mysql.test.hosts=127.0.0.1, localhost</code>, defining a component
    *           <code>mysql.test</code> and a property <code>hosts</code>
    * @return an {@link AtlasHostsProperties} instance constructed with defaults where appropriate.
    * @throws IllegalArgumentException when expected properties are missing or if an illegal value is specified for any
    *            of the various properties.
    */
   AtlasHostsProperties parseHostProperties(Properties properties);
}
