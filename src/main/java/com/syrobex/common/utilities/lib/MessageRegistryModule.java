package com.syrobex.common.utilities.lib;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

/**
 * <p>
 * The MessageRegistryModule exposes an AssistedInject factory that will enable the creation of a new MessageRegistry with a single
 * method call.
 * </p>
 */
public class MessageRegistryModule extends AbstractModule
{
    @Override
    protected void configure()
    {
        bind(MessageRegistryRemoteCommandTool.class).to(MessageRegistryRemoteCommandToolImpl.class);

        // Both factory methods return MessageRegistry. Only the binding annotation tells them
        // apart, so each annotation is mapped to its own implementation.
        com.google.inject.Module factoryModule = new FactoryModuleBuilder().implement(MessageRegistry.class, MessageRegistry.PrecomputedRegistry.class,
            PrecomputedMessageRegistry.class).implement(MessageRegistry.class, MessageRegistry.FileDescriptorSetRegistry.class,
            FileDescriptorSetMessageRegistry.class).build(MessageRegistry.MessageRegistryFactory.class);

        install(factoryModule);
    }
}
