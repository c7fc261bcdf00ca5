/*
 * Guice bindings for standard deployments. It allows explicit bindings only, forbids circular
 * proxies, installs an assisted factory for AtlasHostsProperties, and binds the standard
 * implementations of component ids, folder suffixing, port picking and OS user picking.
 */
package com.syrobex.common.utilities.lib;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

public class CommonStandardDeploymentModule extends AbstractModule {
   @Override
   protected void configure() {
      binder().requireExplicitBindings();
      binder().disableCircularProxies();

      install(new FactoryModuleBuilder()
                  .implement(AtlasHostsProperties.class, AtlasHostsProperties.class)
                  .build(StandardAtlasHostsPropertiesFactory.class));

      bind(ComponentIdGenerator.class).to(ComponentIdGeneratorImpl.class);
      bind(FolderSuffixer.class).to(FolderSuffixerImpl.class);
      bind(PortPicker.class).to(PortPickerImpl.class);
      bind(OsUserPicker.class).to(OsUserPickerImpl.class);
   }
}
