/*
 * Declares a fluent builder for a ResourceBundle, together with shared string constants and three
 * Guice binding annotations. Each add method returns a ResourceBundleBuilder so that calls can
 * chain, and build ends the chain. The annotations let an injector tell apart several bound
 * instances of one type.
 */
package com.syrobex.common.utilities.lib;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface ResourceBundleBuilder

{
    public static final String ATLAS_FDS = "infrastructure/atlas.fds";

    /**
     * Many constants come in pairs: a dotted "syrobex." key and a DEFAULT value beside it. The
     * values are plain strings that nothing here checks.
     */
    public static final String PROPERTY_BOOTSTRAP_FOLDER = "syrobex.bootstrap.directory";
    public static final String DEFAULT_BOOTSTRAP_FOLDER = "directory";

    public static final String PROPERTY_ATLAS_BOOTSTRAP = "syrobex.atlas.bootstrap";
    public static final String DEFAULT_ATLAS_BOOTSTRAP = "atlas.bootstrap";

    /**
     * Both suffixes start with a dot, so appending one to a base name "x" gives "x.bootstrap" or
     * "x.applicationBootstrap" with no separator to add.
     */
    public static final String HOST_CONFIGURATION_BOOTSTRAP_SUFFIX = ".bootstrap";

    public static final String APPLICATION_CONFIGURATION_BOOTSTRAP_SUFFIX = ".applicationBootstrap";

    public static final String PROPERTY_SCRIPTS_FOLDER = "syrobex.scripts.base.directory";
    public static final String DEFAULT_SCRIPTS_FOLDER = "scripts";

    public static final String TAB_COMPLETE_FOLDER = "tabCompleteSource";

    public static final String PROPERTY_ATLAS_HOST = "syrobex.atlas.host";

    public static final String PROPERTY_ATLAS_HOST_INDEX = "syrobex.atlas.hostIndex";

    public static final String PROPERTY_BASE_DB_FOLDER = "syrobex.db.base.directory";
    public static final String DEFAULT_BASE_DB_FOLDER = "database";

    public static final String PROPERTY_APPLICATION_LOCK = "syrobex.application.lock.directory";
    public static final String DEFAULT_APPLICATION_LOCK_FOLDER = "lock";

    public static final String PROPERTY_APPLICATION_RUN = "syrobex.application.run.directory";
    public static final String DEFAULT_APPLICATION_RUN_FOLDER = "run";

    public static final String PROPERTY_MODULES_LOGGING = "syrobex.modules.logging";
    /**
     * This constant and DEFAULT_BOOTSTRAP_MODULE hold fully qualified class names as text. The
     * compiler does not catch a move or rename of those classes; it breaks only when the name is
     * used.
     */
    public static final String DEFAULT_MODULES_LOGGING = "com.syrobex.core.eventrecording.lib.BaseEventRecorderModule";

    public static final String PROPERTY_BASE_LOGS_FOLDER = "syrobex.log.base.directory";
    public static final String DEFAULT_BASE_LOGS_FOLDER = "log";

    public static final String PROPERTY_BOOTSTRAP_MODULE = "syrobex.modules.bootstrap";

    public static final String PROPERTY_BOOTSTRAP_FILE = "syrobex.modules.bootstrap.file";
    public static final String DEFAULT_BOOTSTRAP_MODULE =
            "com.syrobex.core.directory.lib.ResourceBasedApplicationBootstrapModule";

    public static final String PROPERTY_LIBEXEC_FOLDER = "syrobex.libexec.base.directory";
    public static final String DEFAULT_LIBEXEC_FOLDER = "libexec";

    public static final String PROPERTY_SYROBEX_LIBEXEC_FOLDER = "syrobex.syrobex-libexec.base.directory";
    public static final String DEFAULT_SYROBEX_LIBEXEC_FOLDER = "syrobex-libexec";

    public static final String PROPERTY_SYROBEX_ETC_FOLDER = "syrobex.syrobex-etc.base.directory";
    public static final String DEFAULT_SYROBEX_ETC_FOLDER = "syrobex-etc";

    public static final String PROPERTY_IPMON_INTEGRATION_RESOURCE_FOLDER = "syrobex.ipmonintegration.base.directory";
    public static final String DEFAULT_IPMON_INTEGRATION_RESOURCE_FOLDER = "ipmonIntegration";

    /**
     * These last folder defaults have no matching PROPERTY key in this interface.
     */
    public static final String DEFAULT_EVENT_RECORDER_LEGACY_PROPERTIES_FOLDER = "eventRecorderLegacyProperties";

    public static final String DEFAULT_MONITORING_PROPERTIES_FOLDER = "monitoringProperties";

    public static final String DEFAULT_EMAIL_ALERT_FOLDER = "emailAlert";

    public static final String PROPERTY_WORKER_POOL_SIZE = "syrobex.application.workerPool.size";
    /**
     * The default size is a String, not an int, so whoever reads it must parse it; "5" parses to
     * 5.
     */
    public static final String DEFAULT_WORKER_POOL_SIZE = "5";

    @BindingAnnotation
    @Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface DefaultResources
    {
    }

    @BindingAnnotation
    @Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface CommonResources

    {
    }

    @BindingAnnotation
    @Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface AtlasFds

    {
    }

    /**
     * Each add method returns the builder type, so calls chain, as in
     * addFolderLocation(a).addClass(b, c).build().
     */
    ResourceBundleBuilder addVersionedTextResource(String name);

    ResourceBundleBuilder addUnversionedTextResource(String name);

    ResourceBundleBuilder addFileDescriptorSet(String path);

    ResourceBundleBuilder addUnversionedProperties(String name);

    ResourceBundleBuilder addFolderLocation(String name);

    ResourceBundleBuilder addClass(String name, String qualifiedName);

    ResourceBundle build();
}
