/*
 * Guice bindings for dev deployments. It requires explicit bindings, forbids circular proxies,
 * installs an assisted factory for AtlasHostsProperties, binds the Eclipse launch and
 * connection-profile builders, and binds the dev implementations of component ids, folder
 * suffixing, port picking and OS user picking. CommonStandardDeploymentModule binds the same four
 * interfaces, so only one of the two modules can be installed.
 */
package com.syrobex.common.utilities.lib;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

public class CommonDevDeploymentModule extends AbstractModule {
   @Override
   protected void configure() {
      binder().requireExplicitBindings();
      binder().disableCircularProxies();

      install(new FactoryModuleBuilder()
                  .implement(AtlasHostsProperties.class, AtlasHostsProperties.class)
                  .build(DevAtlasHostsPropertiesFactory.class));

      bind(EclipseLaunchConfigurationBuilder.class).to(EclipseLaunchConfigurationBuilderImpl.class);
      bind(EclipseConnectionProfileBuilder.class).to(EclipseConnectionProfileBuilderImpl.class);

      bind(ComponentIdGenerator.class).to(ComponentIdGeneratorDevImpl.class);
      bind(FolderSuffixer.class).to(FolderSuffixerDevImpl.class);
      bind(PortPicker.class).to(PortPickerDevImpl.class);
      bind(OsUserPicker.class).to(OsUserPickerDevImpl.class);
   }
}
