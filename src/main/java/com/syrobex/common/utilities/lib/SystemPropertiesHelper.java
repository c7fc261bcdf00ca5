/*
 * Declares read-only accessors for settings of the running installation: classpath forms, user,
 * working, JRE, JDK and temp folders, bootstrap and module names, several named folders, a host
 * UUID, an optional host index and a worker pool size. Folder accessors return either File or
 * String, depending on the accessor.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 *
 * This interface can be used to retrieve various system properties.
 *
 *
 */
public interface SystemPropertiesHelper {

    String getAtlasBootstrap( );

    String getClasspath( );

    String getAbsoluteClasspath( );

    List<File> getFoldersInClasspath( );

    String getUserName( );

    /**
     * Gets the home folder.
     *
     * @return the home folder
     */
    File getUserHome( );

    File getWorkingFolder( );

    File getJreFolder( );

    File getJdkFolder( );

    File getTempFolder( );

    String getBootstrapFolder( );

    String getBootstrapFile( );

    String getBootstrapModule( );

    String getApplicationLockFolder( );

    String getApplicationRunFolder( );

    String getBaseLogFolder( );

    String getEventRecordingModule( );

    String getIpmonIntegrationFolder( );

    String getScriptsFolder( );

    String getLibexecFolder( );

    String getSyrobexLibexecFolder( );

    String getSyrobexEtcFolder( );

    UUID getAtlasHost( );

    /**
     * Optional, so callers must handle the case where no index is available.
     */
    Optional<Integer> getAtlasHostIndex( );

    int getWorkerPoolSize( );
}
