package com.syrobex.common.utilities.lib;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface ResourceBundleBuilder {

    String ATLAS_FDS = "infrastructure/atlas.fds";

    String PROPERTY_BOOTSTRAP_FOLDER = "syrobex.bootstrap.directory";

    String DEFAULT_BOOTSTRAP_FOLDER = "directory";

    String PROPERTY_ATLAS_BOOTSTRAP = "syrobex.atlas.bootstrap";

    String DEFAULT_ATLAS_BOOTSTRAP = "atlas.bootstrap";

    String HOST_CONFIGURATION_BOOTSTRAP_SUFFIX = ".bootstrap";

    String APPLICATION_CONFIGURATION_BOOTSTRAP_SUFFIX = ".applicationBootstrap";

    String PROPERTY_SCRIPTS_FOLDER = "syrobex.scripts.base.directory";

    String DEFAULT_SCRIPTS_FOLDER = "scripts";

    String TAB_COMPLETE_FOLDER = "tabCompleteSource";

    String PROPERTY_ATLAS_HOST = "syrobex.atlas.host";

    String PROPERTY_ATLAS_HOST_INDEX = "syrobex.atlas.hostIndex";

    String PROPERTY_BASE_DB_FOLDER = "syrobex.db.base.directory";

    String DEFAULT_BASE_DB_FOLDER = "database";

    String PROPERTY_APPLICATION_LOCK = "syrobex.application.lock.directory";

    String DEFAULT_APPLICATION_LOCK_FOLDER = "lock";

    String PROPERTY_APPLICATION_RUN = "syrobex.application.run.directory";

    String DEFAULT_APPLICATION_RUN_FOLDER = "run";

    String PROPERTY_MODULES_LOGGING = "syrobex.modules.logging";

    String DEFAULT_MODULES_LOGGING = "com.syrobex.core.eventrecording.lib.BaseEventRecorderModule";

    String PROPERTY_BASE_LOGS_FOLDER = "syrobex.log.base.directory";

    String DEFAULT_BASE_LOGS_FOLDER = "log";

    String PROPERTY_BOOTSTRAP_MODULE = "syrobex.modules.bootstrap";

    String PROPERTY_BOOTSTRAP_FILE = "syrobex.modules.bootstrap.file";

    String DEFAULT_BOOTSTRAP_MODULE = "com.syrobex.core.directory.lib.ResourceBasedApplicationBootstrapModule";

    String PROPERTY_LIBEXEC_FOLDER = "syrobex.libexec.base.directory";

    String DEFAULT_LIBEXEC_FOLDER = "libexec";

    String PROPERTY_SYROBEX_LIBEXEC_FOLDER = "syrobex.syrobex-libexec.base.directory";

    String DEFAULT_SYROBEX_LIBEXEC_FOLDER = "syrobex-libexec";

    String PROPERTY_SYROBEX_ETC_FOLDER = "syrobex.syrobex-etc.base.directory";

    String DEFAULT_SYROBEX_ETC_FOLDER = "syrobex-etc";

    String PROPERTY_IPMON_INTEGRATION_RESOURCE_FOLDER = "syrobex.ipmonintegration.base.directory";

    String DEFAULT_IPMON_INTEGRATION_RESOURCE_FOLDER = "ipmonIntegration";

    String DEFAULT_EVENT_RECORDER_LEGACY_PROPERTIES_FOLDER = "eventRecorderLegacyProperties";

    String DEFAULT_MONITORING_PROPERTIES_FOLDER = "monitoringProperties";

    String DEFAULT_EMAIL_ALERT_FOLDER = "emailAlert";

    String PROPERTY_WORKER_POOL_SIZE = "syrobex.application.workerPool.size";

    String DEFAULT_WORKER_POOL_SIZE = "5";

    /**
     * Marks the Atlas protocol descriptor sets
     */
    @BindingAnnotation
    @Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
    @Retention(RetentionPolicy.RUNTIME)
    @interface AtlasFds {
    }

    /**
     * Marks common resources
     */
    @BindingAnnotation
    @Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
    @Retention(RetentionPolicy.RUNTIME)
    @interface CommonResources {
    }

    /**
     * Marks resources for inclusion by default
     */
    @BindingAnnotation
    @Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
    @Retention(RetentionPolicy.RUNTIME)
    @interface DefaultResources {
    }

    ResourceBundleBuilder addVersionedTextResource(String name);

    ResourceBundleBuilder addUnversionedTextResource(String name);

    ResourceBundleBuilder addFileDescriptorSet(String name);

    ResourceBundleBuilder addUnversionedProperties(String name);

    ResourceBundleBuilder addFolderLocation(String name);

    ResourceBundleBuilder addClass(String name, String className);

    ResourceBundle build();
}
