package com.syrobex.common.utilities.lib;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.UUID;

public class EclipseLaunchConfigurationBuilderImpl implements EclipseLaunchConfigurationBuilder {

    private static final String PROPERTY_PREFIX = "-D";
    private static final String JAVA_SUFFIX = ".java";
    private static final String GROOVY_SUFFIX = ".groovy";
    private static final String ATLAS_PREFIX = "Atlas";
    private static final String LAUNCH_CONFIGURATION_SUFFIX = ".launch";
    private static final String GROOVY_VM_ARGUMENTS_PREFIX =
            "-Dgroovy.starter.conf=&quot;${groovy_home}/conf/groovy-starter.conf&quot; "
                    + "-Dgroovy.home=&quot;${groovy_home}&quot; ";
    private static final String PRINT_GC_TO_CONSOLE = "-XX:+PrintGCDetails -XX:+PrintGCDateStamps -verbose:gc";
    private static final String SWEEP_PERMGEN = "-XX:+CMSClassUnloadingEnabled -XX:+UseConcMarkSweepGC";

    private static final String DEPLOYMENT_SUFFIX = ".deployed";

    private final CommonScriptUtilities mUtilities;
    private final SystemPropertiesHelper mHelper;
    private final LbeSystemHelper mLbeHelper;

    @Inject
    EclipseLaunchConfigurationBuilderImpl(CommonScriptUtilities utilities,
            SystemPropertiesHelper helper, LbeSystemHelper lbeHelper) {
        mUtilities = Preconditions.checkNotNull(utilities);
        mHelper = Preconditions.checkNotNull(helper);
        mLbeHelper = Preconditions.checkNotNull(lbeHelper);
    }

    /*
     * MAPPED_RESOURCE_PATHS - path relative to the workspace MAPPED_RESOURCE_TYPES - 1 for file, 2 for folder,
     * 4 for project PROGRAM_ARGUMENTS - data files etc.
     */
    private static final String LOCAL_JAVA_APPLICATION_PATTERN =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                    + "<launchConfiguration type=\"org.eclipse.jdt.launching.localJavaApplication\">\n"
                    + "<listAttribute key=\"org.eclipse.debug.core.MAPPED_RESOURCE_PATHS\">\n" + "<listEntry value=\"{0}\"/>\n"
                    + "</listAttribute>\n"
                    + "<listAttribute key=\"org.eclipse.debug.core.MAPPED_RESOURCE_TYPES\">\n" + "<listEntry value=\"1\"/>\n"
                    + "</listAttribute>\n"
                    + "<listAttribute key=\"org.eclipse.debug.ui.favoriteGroups\">\n"
                    + "<listEntry value=\"org.eclipse.debug.ui.launchGroup.debug\"/>\n" + "<listEntry value=\"org.eclipse.debug.ui.launchGroup.run\"/>\n"
                    + "</listAttribute>\n"
                    + "<stringAttribute key=\"org.eclipse.jdt.launching.JRE_CONTAINER\" value=\"org.eclipse.jdt.launching.JRE_CONTAINER/org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType/jdk-1.8\"/>\n" + "<stringAttribute key=\"org.eclipse.jdt.launching.MAIN_TYPE\" value=\"{1}\"/>\n"
                    + "<stringAttribute key=\"org.eclipse.jdt.launching.PROGRAM_ARGUMENTS\" value=\"{2}\"/>\n"
                    + "<stringAttribute key=\"org.eclipse.jdt.launching.PROJECT_ATTR\" value=\"{4}\"/>\n"
                    + "<stringAttribute key=\"org.eclipse.jdt.launching.VM_ARGUMENTS\" value=\"{3}\"/>\n"
                    + "</launchConfiguration>\n";

    // {0} - script name
    // {1} - main script path
    // {2} - VM arguments for the groovy starter which are similar to the above +
    // -Dgroovy.starter.conf=\"${groovy_home}/conf/groovy-starter.conf\" -Dgroovy.home=\"${groovy_home}\"
    // {3} - project name
    // {4} - program arguments
    private static final String GROOVY_SCRIPT_LAUNCH_CONFIGURATION_PATTERN =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                    + "<launchConfiguration type=\"org.codehaus.groovy.eclipse.groovyScriptLaunchConfiguration\">\n"
                    + "<stringAttribute key=\"org.codehaus.groovy.eclipse.launch.runType\" value=\"{0}\"/>\n"
                    + "<listAttribute key=\"org.eclipse.debug.core.MAPPED_RESOURCE_PATHS\">\n" + "<listEntry value=\"/{3}\"/>\n"
                    + "</listAttribute>\n"
                    + "<listAttribute key=\"org.eclipse.debug.core.MAPPED_RESOURCE_TYPES\">\n" + "<listEntry value=\"4\"/>\n"
                    + "</listAttribute>\n"
                    + "<listAttribute key=\"org.eclipse.debug.ui.favoriteGroups\">\n"
                    + "<listEntry value=\"org.eclipse.debug.ui.launchGroup.debug\"/>\n" + "<listEntry value=\"org.eclipse.debug.ui.launchGroup.run\"/>\n"
                    + "</listAttribute>\n"
                    + "<stringAttribute key=\"org.eclipse.jdt.launching.JRE_CONTAINER\" value=\"org.eclipse.jdt.launching.JRE_CONTAINER/org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType/jdk-1.8\"/>\n"
                    + "<stringAttribute key=\"org.eclipse.jdt.launching.MAIN_TYPE\" value=\"org.codehaus.groovy.tools.GroovyStarter\"/>\n"
                    + "<stringAttribute key=\"org.eclipse.jdt.launching.PROGRAM_ARGUMENTS\" value=\"--classpath &quot;$'{'workspace_loc:/{3}'}'/build.eclipse&quot; --main groovy.ui.GroovyMain &quot;$'{'resource_loc:{1}'}'&quot; {4}\"/>\n"
                    + "<stringAttribute key=\"org.eclipse.jdt.launching.PROJECT_ATTR\" value=\"{3}\"/>\n"
                    + "<stringAttribute key=\"org.eclipse.jdt.launching.VM_ARGUMENTS\" value=\"{2}\"/>\n"
                    + "<stringAttribute key=\"org.eclipse.jdt.launching.WORKING_DIRECTORY\" value=\"$'{'workspace_loc:/{3}'}'\"/>\n"
                    + "</launchConfiguration>\n";

    @Override
    public String newLocalJavaApplicationLaunch(String className, UUID host,
            String bootstrapFile, String... args) throws IOException {
        Class<?> application = CommonStaticUtilities.loadClass(className);

        String classFilePath = getClassFilePath(application);
        String projectName = getProjectName();
        String name = application.getName();
        String programArguments = getProgramArguments(args);
        String vmArguments = getVmArguments(host, bootstrapFile);

        return MessageFormat.format(LOCAL_JAVA_APPLICATION_PATTERN, classFilePath, name, programArguments, vmArguments,
                projectName);
    }

    @Override
    public String newGroovyScriptLaunch(String groovyScript, UUID host, String... args) {
        String scriptName = getScriptName(groovyScript);
        String scriptPath = getScriptPath(groovyScript);
        String vmArguments = GROOVY_VM_ARGUMENTS_PREFIX + getVmArguments(host, null);
        String projectName = getProjectName();
        String programArguments = getProgramArguments(args);

        return MessageFormat.format(GROOVY_SCRIPT_LAUNCH_CONFIGURATION_PATTERN, scriptName, scriptPath, vmArguments,
                projectName, programArguments);
    }

    @Override
    public File getLaunchConfigurationFileForClass(File folder, String applicationClassName, String suffix) {
        String fixedClassName = applicationClassName.substring(applicationClassName.lastIndexOf('.') + 1);
        String branchName = mLbeHelper.getBranch();
        String suffixPart = Strings.isNullOrEmpty(suffix) ? "" : "_" + suffix;
        String fileName = fixedClassName + "_" + branchName + suffixPart + LAUNCH_CONFIGURATION_SUFFIX;
        return new File(folder, fileName);
    }

    @Override
    public File getLaunchConfigurationFileForScript(File folder, String scriptName, String suffix) {
        return new File(folder, getScriptName(scriptName) + "_" + mLbeHelper.getBranch()
                + (Strings.isNullOrEmpty(suffix) ? "" : "_" + suffix) + LAUNCH_CONFIGURATION_SUFFIX);
    }

    @Override
    public String getDeploymentLocationVariable() {
        return "${workspace_loc:/" + getProjectName() + "/" + mLbeHelper.getBranch() + DEPLOYMENT_SUFFIX + "}";
    }

    private String getScriptName(String groovyScript) {
        return new File(groovyScript).getName();
    }

    private String getScriptPath(String groovyScript) {
        return "/" + getProjectName() + File.separator + groovyScript + GROOVY_SUFFIX;
    }

    private String getClassFilePath(Class<?> application) throws IOException {
        String fileName = application.getSimpleName() + JAVA_SUFFIX;
        File workfolder = mHelper.getWorkingFolder();
        List<File> files;
        try {
            files = mUtilities.find(workfolder, fileName);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(
                    "Interrupted while finding file '" + fileName + "' in folder '" + workfolder.getAbsolutePath() + "'",
                    e);
        }
        Preconditions.checkState(files.size() == 1,
                "Expected to find a single file with name '%s' in folder '%s' but %s files were found", fileName,
                workfolder.getAbsolutePath(), files.size());
        String relativeFilePath = files.get(0).getAbsolutePath().substring(workfolder.getAbsolutePath().length());
        return "/" + getProjectName() + relativeFilePath;
    }

    private String getVmArguments(UUID host, String bootstrapFile) {
        String result = PRINT_GC_TO_CONSOLE + " " + SWEEP_PERMGEN + " " + PROPERTY_PREFIX + "syrobex.atlas.host"
                +   "=" + host;
        if (!Strings.isNullOrEmpty(bootstrapFile)) {
            result +=  " " + PROPERTY_PREFIX +  "syrobex.modules.bootstrap" + "="
                     + "com.syrobex.core.directory.lib.ResourceBasedApplicationBootstrapModule "
                     + PROPERTY_PREFIX +  "syrobex.modules.bootstrap.file" + "=" + bootstrapFile;
        }
        return result;
    }

    private String getProgramArguments(String[] args) {
        return Joiner.on(" ").join(args);
    }

    private String getProjectName() {
        return mLbeHelper.isDefaultBranch() ? ATLAS_PREFIX
                : CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, mLbeHelper.getBranch());
    }
}
