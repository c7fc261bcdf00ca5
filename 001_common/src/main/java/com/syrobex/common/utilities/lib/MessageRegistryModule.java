package com.syrobex.common.utilities.lib;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.assistedinject.FactoryModuleBuilder;

public class MessageRegistryModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(MessageRegistryRemoteCommandTool.class).to(MessageRegistryRemoteCommandToolImpl.class);

        Module factory =
                new FactoryModuleBuilder()
                        .implement(MessageRegistry.class,
                                MessageRegistry.PrecomputedRegistry.class,
                                PrecomputedMessageRegistry.class)
                        .implement(MessageRegistry.class,
                                MessageRegistry.FileDescriptorSetRegistry.class,
                                FileDescriptorSetMessageRegistry.class)
                        .build(MessageRegistry.MessageRegistryFactory.class);
        install(factory);
    }

}
