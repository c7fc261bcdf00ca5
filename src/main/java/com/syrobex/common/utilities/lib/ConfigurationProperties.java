/*
 * Gets, tests and sets keyed properties held as a list of text lines; an assisted factory builds
 * an instance from those lines.
 */
package com.syrobex.common.utilities.lib;

import java.util.List;

/** Manipulates the lines of a configuration file */
public interface ConfigurationProperties {
   List<String> getLines();

   boolean hasProperty(String key);

   String getProperty(String key);

   void setProperty(String key, String value);

   /**
    * CommonUtilitiesModule installs this as an assisted factory backed by
    * ConfigurationPropertiesImpl.
    */
   interface ConfigurationPropertiesFactory {
      ConfigurationProperties newProperties(List<String> lines);
   }
}
