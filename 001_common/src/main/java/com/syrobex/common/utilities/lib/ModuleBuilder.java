package com.syrobex.common.utilities.lib;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.util.Types;

import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Map;

/**
 * Used to streamline the declaration of modules for our applications.
 *
 * <pre>
 * Module module = ModuleBuilder.newModule()
 *                              .bind(MyClass1.class)
 *                              .bind(MyClass2.class)
 *                              .build();
 * </pre>
 *
 */
public class ModuleBuilder {

    /**
     * Before using this, consider if it is the most appropriate class to use.
     * There are often more appropriate and safer ways to bind when not using module builder.
     */
    public static Module with(Class<?>... classes) {
        ModuleBuilder builder = ModuleBuilder.newModule();
        for (Class<?> clazz : classes) {
            builder.bind(clazz);
        }
        return builder.build();
    }

    /**
     * ModuleBuilder is not thread-safe.
     * @return a new builder
     */
    public static ModuleBuilder newModule() {
        return new ModuleBuilder();
    }

    /**
     * Creates a Factory bound using the factory module builder for source.
     * @param source class for which we need a factory
     * @param factoryInterface fully qualified interface the factory will be defined by
     * @return the module containing the factory
     */
    public static <T, F> Module withFactory(Class<T> source, Class<F> factoryInterface) {
        return newModule().bindFactory(source, factoryInterface).build();
    }

    /**
     * Creates a Factory bound using the factory module builder for source.
     * @param source class for which we need a factory
     * @param target class which will be returned as source when factory is invoked
     * @param factoryInterface fully qualified interface the factory will be defined by
     * @return the module containing the factory
     */
    public static <T, F> Module withFactory(Class<T> source, Class<? extends T> target, Class<F> factoryInterface) {
        return newModule().bindFactory(source, target, factoryInterface).build();
    }

    /**
     * Creates a parameterized type representing a parameterized type that may be an inner class.
     * @param type The class type
     * @param typeArguments The arguments to the parameterized type.
     * @return A ParameterizedType
     */
    public static ParameterizedType newParameterizedType(Class<?> type, Class<?>... typeArguments)
    {
        Class<?> enclosingClass = type.getEnclosingClass();

        if(enclosingClass != null) {
            return Types.newParameterizedTypeWithOwner(enclosingClass, type, typeArguments);
        }

        return Types.newParameterizedType(type, typeArguments);
    }

    private final Map<Class<?>, Class<?>> mBindingMap = Maps.newHashMap();

    private final Map<Class<?>, Object> mInstanceMap = Maps.newHashMap();

    private final List<Class<?>> mBindingList = Lists.newArrayList();

    private final List<Module> mModules = Lists.newArrayList();

    public <T> ModuleBuilder bind(Class<T> type) {
        mBindingList.add(type);
        return this;
    }

    public <T> ModuleBuilder bind(Class<T> type, Class<? extends T> implementation) {
        mBindingMap.put(type, implementation);
        return this;
    }

    public <T> ModuleBuilder bindInstance(Class<T> type, T instance) {
        mInstanceMap.put(type, instance);
        return this;
    }

    public <T, F> ModuleBuilder bindFactory(Class<T> source, Class<F> factoryInterface) {
        return bindFactory(source, source, factoryInterface);
    }

    public <T, F> ModuleBuilder bindFactory(Class<T> source, Class<? extends T> target, Class<F> factoryInterface) {
        mModules.add(new FactoryModuleBuilder()
                .implement(source, target)
                .build(factoryInterface));
        return this;
    }

    public Module build() {
        return new ModuleBuilderModule(mBindingMap, mInstanceMap, mBindingList, mModules);
    }

    private static class ModuleBuilderModule extends AbstractModule {

        private final Map<Class<?>, Class<?>> mBindingMap;

        private final Map<Class<?>, Object> mInstanceMap;

        private final List<Class<?>> mBindingList;

        private final List<Module> mModules;

        public ModuleBuilderModule(Map<Class<?>, Class<?>> bindings,
                                   Map<Class<?>, Object> instanceMap,
                                   List<Class<?>> bindingList,
                                   List<Module> modules) {
            mBindingMap = ImmutableMap.copyOf(bindings);
            mInstanceMap = ImmutableMap.copyOf(instanceMap);
            mBindingList = ImmutableList.copyOf(bindingList);
            mModules = ImmutableList.copyOf(modules);
        }

        @Override
        protected void configure() {
            for (Class<?> type : mBindingMap.keySet()) {
                bindImplementation(type);
            }

            for (Class<?> type : mInstanceMap.keySet()) {
                Object instance = mInstanceMap.get(type);
                bindInstance(type, instance);
            }

            for (Class<?> type : mBindingList) {
                bind(type);
            }

            for (Module module : mModules) {
                install(module);
            }
        }

        private <T> void bindImplementation(Class<T> type) {
            Class<? extends T> implementation = (Class<? extends T>) mBindingMap.get(type);
            bind(type).to(implementation);
        }

        private <T> void bindInstance(Class<T> type, Object instance) {
            T typedInstance = (T) instance;
            bind(type).toInstance(typedInstance);
        }

    }

}
