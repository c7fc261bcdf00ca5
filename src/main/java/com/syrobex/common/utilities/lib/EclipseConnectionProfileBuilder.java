package com.syrobex.common.utilities.lib;

import java.io.File;

public interface EclipseConnectionProfileBuilder {

   String newConnectionProfile(String host,
                               int port,
                               String name,
                               String dbName,
                               String postgreSqlUrl);

   File getConnectionProfileFile(final File projectConnectionProfileFolder,
                                 final String host,
                                 final String name);
}
