package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

/**
 * Supported PostgreSQL versions.
 */
public enum PgVersion
{
  PG_91(9, 1, "9.1", "postgres9.1"),
  PG_92(9, 2, "9.2", "postgres9.2"),
  PG_94(9, 4, "9.4", "postgres9.4"),
  PG_95(9, 5, "9.5", "postgres9.5"),
  PG_103(10, 3, "10", "postgres10.3");

  private final int mMajorVersion;
  private final int mMinorVersion;
  private final String mTextVersion;
  private final String mProductVersionString;

  public static PgVersion latest()
  {
    return PG_103;
  }
  /**
   * Returns the corresponding PgVersion to the give text version.
   *
   * @param textVersion
   *        the text version to lookup.
   *
   * @return the found PgVersion.
   *
   * @throws IllegalArgumentException
   *         when the give textVersion was not found.
   */
  public static PgVersion of(final String textVersion)
  {
    for (final PgVersion version : PgVersion.values())
    {
      if (version.getTextVersion().equals(textVersion))
      {
        return version;
      }
    }
    throw new IllegalArgumentException("Unknown PgVersion " + textVersion);
  }

  /**
   * Returns if the textVersion corresponds to a valid PgVersion.
   *
   * @param textVersion
   *        the text version to lookup.
   *
   * @return true when the textVersion corresponds to a valid PgVersion.
   */
  public static boolean isValid(final String textVersion)
  {
    try
    {
      PgVersion.of(textVersion);
      return true;
    }
    catch (final IllegalArgumentException exception)
    {
      return false;
    }
  }

  private PgVersion(final int majorVersion,
                    final int minorVersion,
          final String textVersion,
          final String productVersionString)
  {
    Preconditions.checkArgument(majorVersion >= 0);
    Preconditions.checkArgument(minorVersion >= 0);
    Preconditions.checkArgument(StringUtils.isNotBlank(textVersion));
    Preconditions.checkArgument(StringUtils.isNotBlank(productVersionString));
    mMajorVersion = majorVersion;
    mMinorVersion = minorVersion;
    mTextVersion = Preconditions.checkNotNull(textVersion);
    mProductVersionString = Preconditions.checkNotNull(productVersionString);
  }

  public int getMajorVersion()
  {
    return mMajorVersion;
  }

  public int getMinorVersion()
  {
    return mMinorVersion;
  }

  public String getTextVersion()
  {
    return mTextVersion;
  }

  public String getProductVersionString()
  {
    return mProductVersionString;
  }

  public String getMajorMinorVersion()
  {
    return String.format("%s.%s", mMajorVersion, mMinorVersion);
  }
}
