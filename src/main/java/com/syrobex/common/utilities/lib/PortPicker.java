package com.syrobex.common.utilities.lib;

import java.util.UUID;

/**
 * Singleton used to provide a port based on a location id.
 *
 */
public interface PortPicker
{
  /**
   * Return a port for the application based on a location id.
   *
   * @param location
   *        Number is used to affect the port chosen.
   * @param configuration
   *        Port range for the application.
   * <br>
   *
   * @return Get the port to be used by the application.
   */
  int pickPort(UUID location, CommonStructures.PortConfiguration configuration);
}
