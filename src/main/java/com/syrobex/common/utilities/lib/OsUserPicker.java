package com.syrobex.common.utilities.lib;

/**
 * Singleton used to capture who is the OS user for the application to work properly.
 *
 */
public interface OsUserPicker
{
  /**
   * Get the application user name for the Atlas application on the provisioned system.
   * <br>
   * @return Operating system user for the atlas application.
   */
  String getApplicationUserName();

  /**
   * Get the application user name for the DBMS system monitor on the provisioned system.
   * <br>
   * @return Operating system user name for the dbms system monitor.
   */
  String getDbmsUserName();
}
