/*
 * Builds Eclipse launch-configuration XML, and the matching `.launch` file names and deployment
 * variable, for either a Java main class or a Groovy script run through `GroovyStarter`. Each
 * launch string fills a `MessageFormat` pattern with values from private helpers: a project name
 * derived from the branch, VM arguments with GC flags and a host property, and XML-escaped program
 * arguments. For a Java application the class is loaded first and its source file is then located
 * by searching the working folder, which must give exactly one match. The branch helper's answers
 * drive file names, the project name and the deployment variable alike.
 */
package com.syrobex.common.utilities.lib;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.syrobex.common.utilities.lib.CommonStaticUtilities.loadClass;
import static com.syrobex.common.utilities.lib.ResourceBundleBuilder.DEFAULT_BOOTSTRAP_MODULE;
import static com.syrobex.common.utilities.lib.ResourceBundleBuilder.PROPERTY_ATLAS_HOST;
import static com.syrobex.common.utilities.lib.ResourceBundleBuilder.PROPERTY_BOOTSTRAP_FILE;
import static com.syrobex.common.utilities.lib.ResourceBundleBuilder.PROPERTY_BOOTSTRAP_MODULE;
import static java.text.MessageFormat.format;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.xml.XmlEscapers;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("PMD.LawOfDemeterRule")
public class EclipseLaunchConfigurationBuilderImpl implements EclipseLaunchConfigurationBuilder {

    private static final String PROPERTY_PREFIX = "-D";

    private static final String JAVA_SUFFIX = ".java";

    private static final String GROOVY_SUFFIX = ".groovy";

    private static final String ATLAS_PREFIX = "Atlas";

    private static final String LAUNCH_CONFIGURATION_SUFFIX = ".launch";

    /**
     * Already XML-escaped with `&quot;` because it is placed into the `VM_ARGUMENTS` attribute
     * without further escaping; the trailing space lets the host arguments be appended directly.
     */
    private static final String GROOVY_VM_ARGUMENTS_PREFIX =
            "-Dgroovy.starter.conf=&quot;${groovy_home}/conf/groovy-starter.conf&quot; "
                    + "-Dgroovy.home=&quot;${groovy_home}&quot; ";

    private static final String PRINT_GC_TO_CONSOLE = "-Xlog:gc*:time -verbose:gc -verbose:gc";

    private static final String SWEEP_PERMGEN = "-XX:+CMSClassUnloadingEnabled -XX:+UseConcMarkSweepGC";

    private static final String DEPLOYMENT_SUFFIX = ".deployed";

    /**
     * Placeholders: {0} workspace path of the source file, {1} main class name, {2} escaped
     * program arguments, {3} VM arguments, {4} project name. The pattern contains no single
     * quotes, so `MessageFormat` copies every other character literally.
     */
    private static final String LOCAL_JAVA_APPLICATION_PATTERN =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" + //
                    "<launchConfiguration type=\"org.eclipse.jdt.launching.localJavaApplication\">\n" + //
                    "<listAttribute key=\"org.eclipse.debug.core.MAPPED_RESOURCE_PATHS\">\n" + //
                    "<listEntry value=\"{0}\"/>\n" + //
                    "</listAttribute>\n" + //
                    "<listAttribute key=\"org.eclipse.debug.core.MAPPED_RESOURCE_TYPES\">\n" + //
                    "<listEntry value=\"1\"/>\n" + //
                    "</listAttribute>\n" + //
                    "<listAttribute key=\"org.eclipse.debug.ui.favoriteGroups\">\n" + //
                    "<listEntry value=\"org.eclipse.debug.ui.launchGroup.debug\"/>\n" + //
                    "<listEntry value=\"org.eclipse.debug.ui.launchGroup.run\"/>\n" + //
                    "</listAttribute>\n" + //
                    "<stringAttribute " + //
                    "key=\"org.eclipse.jdt.launching.JRE_CONTAINER\" " + //
                    "value=\"org.eclipse.jdt.launching.JRE_CONTAINER/org.eclipse.jdt.internal.debug.ui." + //
                    "launcher.StandardVMType/openjdk-11-64\"/>\n" + //
                    "<stringAttribute key=\"org.eclipse.jdt.launching.MAIN_TYPE\" value=\"{1}\"/>\n" + // Argument 1
                    "<stringAttribute key=\"org.eclipse.jdt.launching.PROGRAM_ARGUMENTS\" value=\"{2}\"/>\n" + //
                    "<stringAttribute key=\"org.eclipse.jdt.launching.PROJECT_ATTR\" value=\"{4}\"/>\n" + //
                    "<stringAttribute key=\"org.eclipse.jdt.launching.VM_ARGUMENTS\" value=\"{3}\"/>\n" + //
                    "</launchConfiguration>\n";

    /**
     * Placeholders: {0} script file name, {1} script path in the workspace, {2} VM arguments, {3}
     * project name, {4} escaped script arguments. `MessageFormat` treats `'{'` and `'}'` as
     * literal braces, so with project "Atlas" the classpath becomes
     * `${workspace_loc:/Atlas}/build.eclipse`.
     */
    private static final String GROOVY_SCRIPT_LAUNCH_CONFIGURATION_PATTERN =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" + //
                    "<launchConfiguration type=\"org.codehaus.groovy.eclipse.groovyScriptLaunchConfiguration\">\n" + //
                    "<stringAttribute key=\"org.codehaus.groovy.eclipse.launch.runType\" value=\"{0}\"/>\n" + //
                    "<listAttribute key=\"org.eclipse.debug.core.MAPPED_RESOURCE_PATHS\">\n" + //
                    "<listEntry value=\"/{3}\"/>\n" + // -- The path to the project
                    "</listAttribute>\n" + //
                    "<listAttribute key=\"org.eclipse.debug.core.MAPPED_RESOURCE_TYPES\">\n" + //
                    "<listEntry value=\"4\"/>\n" + //
                    "</listAttribute>\n" + //
                    "<listAttribute key=\"org.eclipse.debug.ui.favoriteGroups\">\n" + //
                    "<listEntry value=\"org.eclipse.debug.ui.launchGroup.debug\"/>\n" + //
                    "<listEntry value=\"org.eclipse.debug.ui.launchGroup.run\"/>\n" + //
                    "</listAttribute>\n" + //
                    "<stringAttribute " + //
                    "key=\"org.eclipse.jdt.launching.JRE_CONTAINER\" " + //
                    "value=\"org.eclipse.jdt.launching.JRE_CONTAINER/org.eclipse.jdt.internal.debug.ui." + //
                    "launcher.StandardVMType/openjdk-11-64\"/>\n" + //
                    "<stringAttribute key=\"org.eclipse.jdt.launching.MAIN_TYPE\" " + //
                    "value=\"org.codehaus.groovy.tools.GroovyStarter\"/>\n" + //
                    "<stringAttribute key=\"org.eclipse.jdt.launching.PROGRAM_ARGUMENTS\" " + //
                    "value=\"--classpath " + //
                    "&quot;$'{'workspace_loc:/{3}'}'/build.eclipse&quot; " + // -- The path to the classpath
                    "--main groovy.ui.GroovyMain " + //
                    "&quot;$'{'resource_loc:{1}'}'&quot; " + // -- The path to the groovy script
                    "{4}\"/>\n" + // -- The arguments passed into the groovy script
                    "<stringAttribute key=\"org.eclipse.jdt.launching.PROJECT_ATTR\" value=\"{3}\"/>\n" + //
                    "<stringAttribute key=\"org.eclipse.jdt.launching.VM_ARGUMENTS\" value=\"{2}\"/>\n" + //
                    "<stringAttribute " + //
                    "key=\"org.eclipse.jdt.launching.WORKING_DIRECTORY\" value=\"$'{'workspace_loc:/{3}'}'\"/>\n" + //
                    "</launchConfiguration>\n";

    private final CommonScriptUtilities mUtilities;

    private final SystemPropertiesHelper mHelper;

    /**
     * Supplies the branch name and whether it is the default branch; every name and path built
     * here depends on these two answers.
     */
    private final LbeSystemHelper mLbeHelper;

    @Inject
    EclipseLaunchConfigurationBuilderImpl(CommonScriptUtilities utilities,
                                          SystemPropertiesHelper helper,
                                          LbeSystemHelper lbeHelper) {
        // Null collaborators fail here with a `NullPointerException`, not later during a build
        // call.
        mUtilities = checkNotNull(utilities);
        mHelper = checkNotNull(helper);
        mLbeHelper = checkNotNull(lbeHelper);
    }

    @Override
    public String newLocalJavaApplicationLaunch(String applicationClassName,
                                                UUID host,
                                                String bootstrapFile,
                                                String... programArguments) throws IOException {
        // The loaded class provides both the simple name used to locate its source file and
        // `getName()`, the runtime name written as `MAIN_TYPE`.
        Class<?> application = loadClass(applicationClassName);
        // `getClassFilePath` can throw `IOException` if interrupted, or `IllegalStateException`
        // unless exactly one source file matches; all format arguments are strings, so no number
        // formatting applies.
        return format(LOCAL_JAVA_APPLICATION_PATTERN,
                getClassFilePath(application),
                application.getName(),
                getProgramArguments(programArguments),
                getVmArguments(host, bootstrapFile),
                getProjectName());
    }

    @Override
    public String newGroovyScriptLaunch(String groovyScript, UUID host, String... scriptArguments) {
        // A null bootstrap file means Groovy launches only ever get the GC flags and the host
        // property, never the bootstrap properties.
        String hostVmArguments = getVmArguments(host, null);
        return format(GROOVY_SCRIPT_LAUNCH_CONFIGURATION_PATTERN,
                getScriptName(groovyScript), // Argument 0 -- name of the groovy script
                getScriptPath(groovyScript), // Argument 1 -- path to the groovy script within the workspace
                GROOVY_VM_ARGUMENTS_PREFIX + hostVmArguments,
                getProjectName(), // Argument 3 -- the name of the project
                getProgramArguments(scriptArguments));
    }

    @Override
    public File getLaunchConfigurationFileForClass(File parent, String applicationClassName, String suffix) {
        // Example: "com.example.MainApp", branch "featureX", suffix "debug" gives
        // "MainApp_featureX_debug.launch"; a null or empty suffix drops "_debug". With no dot,
        // `lastIndexOf` returns -1 and the whole name is kept.
        String name = applicationClassName.substring(applicationClassName.lastIndexOf('.') + 1) + "_" +
                mLbeHelper.getBranch() +
                (Strings.isNullOrEmpty(suffix) ? "" : "_" + suffix) +
                LAUNCH_CONFIGURATION_SUFFIX;
        return new File(parent, name);
    }

    @Override
    public File getLaunchConfigurationFileForScript(File parent, String scriptName, String suffix) {
        // Only the last path component is used, so script "tools/run" on branch "main" with no
        // suffix gives "run_main.launch".
        String name = getScriptName(scriptName) + "_" +
                mLbeHelper.getBranch() +
                (Strings.isNullOrEmpty(suffix) ? "" : "_" + suffix) +
                LAUNCH_CONFIGURATION_SUFFIX;
        return new File(parent, name);
    }

    @Override
    public String getDeploymentLocationVariable() {
        // Example: non-default branch "myBranch" gives
        // `${workspace_loc:/MyBranch/myBranch.deployed}`; on the default branch the project
        // segment is "Atlas".
        return "${workspace_loc:/" + getProjectName() + "/" + mLbeHelper.getBranch() + DEPLOYMENT_SUFFIX + "}";
    }

    private String getScriptName(String groovyScript) {
        return new File(groovyScript).getName();
    }

    private String getScriptPath(String groovyScript) {
        // The script is given relative to the project and without extension. For example, project
        // "Atlas" and script "scripts/foo" give "/Atlas/scripts/foo.groovy" where the separator is
        // '/'.
        return '/' + getProjectName() + File.separator + groovyScript + GROOVY_SUFFIX;
    }

    private String getClassFilePath(Class<?> application) throws IOException {
        // The search matches on file name only, so same-named sources in different folders yield
        // several matches and fail the check below.
        String javaFileName = application.getSimpleName() + JAVA_SUFFIX;
        File workfolder = mHelper.getWorkingFolder();
        List<File> files;
        try {
            files = mUtilities.find(workfolder, javaFileName);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting to `IOException`, so callers up the
            // stack can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while finding file '" +
                    javaFileName +
                    "' in folder '" +
                    workfolder.getAbsolutePath() +
                    "'", e);
        }
        // Zero or several matches throw `IllegalStateException`, reporting the count.
        checkState(files.size() == 1,
                "Expected to find a single file with name '%s' in folder '%s' but %s " + "files were found",
                javaFileName,
                workfolder.getAbsolutePath(),
                files.size());
        // The working-folder prefix is stripped from the absolute path and the project name is put
        // in front: folder /w, file /w/src/a/Main.java and project Atlas give
        // "/Atlas/src/a/Main.java".
        return "/" + getProjectName() + files.get(0).getAbsolutePath().substring(workfolder.getAbsolutePath().length());
    }

    private String getVmArguments(UUID host, String bootstrapFile) {
        // The host UUID is rendered by string concatenation, so a null host becomes the text
        // "null".
        String gcAndHostProperty =
                PRINT_GC_TO_CONSOLE + " " + SWEEP_PERMGEN + " " + PROPERTY_PREFIX + PROPERTY_ATLAS_HOST + "=" + host;
        // A null or empty bootstrap file stops here, without the bootstrap module and file
        // properties.
        if (Strings.isNullOrEmpty(bootstrapFile)) {
            return gcAndHostProperty;
        }
        // Only the bootstrap file is escaped, because it is caller input placed inside a
        // `value="..."` attribute; the constants contain nothing to escape.
        return gcAndHostProperty + " " + PROPERTY_PREFIX + PROPERTY_BOOTSTRAP_MODULE + "=" +
                DEFAULT_BOOTSTRAP_MODULE + " " + PROPERTY_PREFIX +
                PROPERTY_BOOTSTRAP_FILE + "=" + XmlEscapers.xmlAttributeEscaper().escape(bootstrapFile);
    }

    private String getProgramArguments(String[] programArguments) {
        // Arguments are joined with single spaces and escaped once as a whole; an empty array
        // gives an empty string.
        return XmlEscapers.xmlAttributeEscaper().escape(Joiner.on(" ").join(programArguments));
    }

    private String getProjectName() {
        // The default branch always maps to "Atlas"; otherwise the branch is converted from lower
        // to upper camel case, so "myBranch" becomes "MyBranch".
        return mLbeHelper.isDefaultBranch() ? ATLAS_PREFIX :
                CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, mLbeHelper.getBranch());
    }
}
