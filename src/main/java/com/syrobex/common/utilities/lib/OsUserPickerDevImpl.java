/*
 * Answers both the application and the DBMS user name with the current user name from the injected
 * SystemPropertiesHelper, so the two names always match.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

public class OsUserPickerDevImpl implements OsUserPicker
{
  private SystemPropertiesHelper mSystemHelper;

  @Inject
  OsUserPickerDevImpl(final SystemPropertiesHelper systemHelper)
  {
    // Rejects a null helper when the object is built.
    mSystemHelper = Preconditions.checkNotNull(systemHelper);
  }

  @Override
  public String getApplicationUserName()
  {
    return mSystemHelper.getUserName();
  }

  @Override
  public String getDbmsUserName()
  {
    return mSystemHelper.getUserName();
  }
}
