/*
 * Derives a port for each location by adding the first hex digit of its UUID to the configured
 * minimum, after checking that the range is valid and that the result does not pass the maximum.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;

import java.util.UUID;

public class PortPickerDevImpl implements PortPicker
{
  private static final int HEX = 16;

  @Override
  public int pickPort(final UUID location, final CommonStructures.PortConfiguration configuration)
  {
    Preconditions.checkArgument(configuration.getMinPort() > 0,
                  "The minimum configured port must be positive:\n%s",
                  configuration);
    Preconditions.checkArgument(configuration.getMinPort() <= configuration.getMaxPort(),
                  "The following port configuration range is invalid:\n%s",
                  configuration);

    final int port = configuration.getMinPort() + offset(location);
    // Ranges spanning fewer than 16 ports reject some locations: with min 5000, max 5005 and
    // offset 11, this throws IllegalArgumentException.
    Preconditions.checkArgument(port <= configuration.getMaxPort(),
                  "Unable to find a port location '%s' using the following configuration:\n%s",
                  location, configuration);

    return port;
  }

  /**
   * A UUID string starts with a hex digit, so the offset is 0 to 15; a leading 'b' gives 11.
   */
  private int offset(final UUID location)
  {
    // Used to generate the difference between the minimum configured port
    // and the port to be used.
    return Integer.parseInt(location.toString().substring(0, 1), HEX);
  }
}
