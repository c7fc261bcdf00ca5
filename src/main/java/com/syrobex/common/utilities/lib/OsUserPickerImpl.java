/*
 * Returns two fixed OS user names, one for the application and one for the DBMS monitor, without
 * reading the environment.
 */
package com.syrobex.common.utilities.lib;

public class OsUserPickerImpl implements OsUserPicker
{
  private static final String ATLAS_APPLICATION = "atlasapplication";
  private static final String RUNTIME_MONITOR = "runtimemonitor";

  @Override
  public String getApplicationUserName()
  {
    return ATLAS_APPLICATION;
  }

  @Override
  public String getDbmsUserName()
  {
    return RUNTIME_MONITOR;
  }
}
