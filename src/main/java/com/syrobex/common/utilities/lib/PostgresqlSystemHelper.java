package com.syrobex.common.utilities.lib;

import java.io.File;

/**
 * Used to provide all properties needed to run a postgresql database for the provisioned system.
 *
 */
public interface PostgresqlSystemHelper
{
  /**
   * Get the postgresql properties for the given version.
   *
   * @param version
   *        version of DBMS to retrieve property for.
   *
   * @return {@link PostgresqlProperties} for the requested version.
   */
  PostgresqlProperties getProperties(PgVersion version);

  /**
   * Directory layout for one version, as returned by getProperties. getUpgradeBinDirectory takes a
   * separate PgVersion, so its result depends on both this set's version and the argument.
   */
  public interface PostgresqlProperties
  {
    /**
     * @return version for this set of properties.
     */
    PgVersion getVersion();

    /**
     * Get the bin directory of this version of postgres.
     *
     * @return bin directory of this version of postgres.
     */
    File getBinDirectory();

    /**
     * Get the lib directory of this version of postgres.
     *
     * @return lib directory of this version of postgres.
     *
     */
    File getLibDirectory();

    /**
     * Get the upgrade bin directory for a particular version prefix.
     *
     * @param pgVersion
     *        {@link PgVersion} used to retrieve the version.
     *
     * @return Upgrade bin {@link File} representing the location of the upgrade
     */
    File getUpgradeBinDirectory(PgVersion pgVersion);
  }
}
