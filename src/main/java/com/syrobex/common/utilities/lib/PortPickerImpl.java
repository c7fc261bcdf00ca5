/*
 * Ignores the location and always returns the configured minimum port, once the minimum is checked
 * to be positive and not above the maximum; an invalid range throws IllegalArgumentException.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;

import java.util.UUID;

public class PortPickerImpl implements PortPicker
{
  @Override
  public int pickPort(final UUID location, final CommonStructures.PortConfiguration configuration)
  {
    Preconditions.checkArgument(configuration.getMinPort() > 0,
                  "The minimum configured port must be positive:\n%s",
                  configuration);
    Preconditions.checkArgument(configuration.getMinPort() <= configuration.getMaxPort(),
                  "The following port configuration range is invalid:\n%s",
                  configuration);

    return configuration.getMinPort();
  }
}
