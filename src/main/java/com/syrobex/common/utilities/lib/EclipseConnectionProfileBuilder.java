/*
 * Renders an Eclipse connection profile as a string from database connection details, and gives
 * the profile file for a database and suffix inside a folder. Only CommonDevDeploymentModule binds
 * it.
 */
package com.syrobex.common.utilities.lib;

import java.io.File;

public interface EclipseConnectionProfileBuilder {

   String newConnectionProfile(String host,
                               int port,
                               String database,
                               String dbUser,
                               String dbPassword);

   File getConnectionProfileFile(final File profileFolder,
                                 final String database,
                                 final String suffix);
}
