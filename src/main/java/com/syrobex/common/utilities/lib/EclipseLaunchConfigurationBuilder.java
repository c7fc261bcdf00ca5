/*
 * Declares how to produce Eclipse launch configuration text for a Java main class or a Groovy
 * script run against a host identified by UUID, and how to choose the file each is saved to.
 */
package com.syrobex.common.utilities.lib;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public interface EclipseLaunchConfigurationBuilder {

    String newLocalJavaApplicationLaunch(String className, UUID host,
            String bootstrapFile, String... args) throws IOException;

    String newGroovyScriptLaunch(String groovyScript, UUID host, String... args) throws IOException;

    File getLaunchConfigurationFileForClass(File folder, String applicationClassName,
            String suffix);

    File getLaunchConfigurationFileForScript(File folder, String groovyScript, String suffix);

    String getDeploymentLocationVariable();

}
