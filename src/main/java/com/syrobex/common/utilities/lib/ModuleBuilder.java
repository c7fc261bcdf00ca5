package com.syrobex.common.utilities.lib;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.util.Types;

import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Map;

/**
 * The ModuleBuilder builds Guice modules. Using the
 * builder relieves a developer of the need to write GuiceModules. The
 * construction as follows;<code> .bind(SomeInterface.class, SomeImplementation.class)</code> .
 * This is a very common scenario that needs to be quickly performed when developing unit tests. The
 * idea is to separate the construction of entire modules in the static builder class. Otherwise,
 * not only is use of Guice constructors required but other associated classes are required and
 * hence indirectly introduced in our test code.
 *
 * To make this class even faster to use there is a <code>with</code> method that can accept a
 * varag list of classes, each of which is bound to itself,
 * <code>ModuleBuilder.with(SomeClass.class, OtherClass.class)</code>
 */
public class ModuleBuilder
{
    /**
     * Each class is bound to itself, so Guice builds it from its own injectable constructor.
     */
    public static com.google.inject.Module with(Class<?>... aClasses)
    {
        ModuleBuilder builder = newModule();
        for(Class<?> clazz : aClasses)
        {
            builder.bind(clazz);
        }
        return builder.build();
    }

    public static ModuleBuilder newModule()
    {
        return new ModuleBuilder();
    }

    /**
     * Here the factory builds aSource itself, so aSource must be a concrete class.
     */
    public static <T, F> com.google.inject.Module withFactory(Class<T> aSource, Class<F> aFactoryInterface)
    {
        return newModule().bindFactory(aSource, aFactoryInterface).build();
    }

    public static <T, F> com.google.inject.Module withFactory(Class<T> aSource, Class<? extends T> aTarget,
            Class<F> aFactoryInterface)
    {
        return newModule().bindFactory(aSource, aTarget, aFactoryInterface).build();
    }

    /**
     * Creates a new parameterized type that you can use in conjunction with
     * TypeLiteral. If the given type is also an inner class the type will be
     * automatically handled correctly.
     */
    public static ParameterizedType newParameterizedType(Class<?> aType, Class<?>... aTypeArguments)
    {
        // Nested classes need their owner type, or the built type will not equal the one Guice
        // sees on injection points.
        Class<?> enclosingClass = aType.getEnclosingClass();
        if(enclosingClass != null)
        {
            return Types.newParameterizedTypeWithOwner(enclosingClass, aType, aTypeArguments);
        }
        else
        {
            return Types.newParameterizedType(aType, aTypeArguments);
        }
    }

    public <T> ModuleBuilder bind(Class<T> aClass)
    {
        mBindingList.add(aClass);
        return this;
    }

    /**
     * Keyed by class, so a second call for the same class replaces the first; bindInstance behaves
     * the same way.
     */
    public <T> ModuleBuilder bind(Class<T> aClass, Class<? extends T> aImplementation)
    {
        mBindingMap.put(aClass, aImplementation);
        return this;
    }

    public <T> ModuleBuilder bindInstance(Class<T> aClass, T aInstance)
    {
        mInstanceMap.put(aClass, aInstance);
        return this;
    }

    public <T, F> ModuleBuilder bindFactory(Class<T> aSource, Class<F> aFactoryInterface)
    {
        return bindFactory(aSource, aSource, aFactoryInterface);
    }

    public <T, F> ModuleBuilder bindFactory(Class<T> source, Class<? extends T> aTarget, Class<F> aFactoryInterface)
    {
        mModules.add(new FactoryModuleBuilder().implement(source, aTarget).build(aFactoryInterface));
        return this;
    }

    /**
     * The module copies the current state, so later builder calls do not change modules already
     * built. ImmutableMap.copyOf throws NullPointerException if bindInstance was given a null
     * instance.
     */
    public com.google.inject.Module build()
    {
        return new ModuleBuilderModule(mBindingMap, mInstanceMap, mBindingList, mModules);
    }

    private final Map<Class<?>, Class<?>> mBindingMap = Maps.newHashMap();
    private final Map<Class<?>, Object> mInstanceMap = Maps.newHashMap();
    private final List<Class<?>> mBindingList = Lists.newArrayList();
    private final List<com.google.inject.Module> mModules = Lists.newArrayList();

    private static class ModuleBuilderModule extends AbstractModule
    {
        public ModuleBuilderModule(Map<Class<?>, Class<?>> aBindings, Map<Class<?>, Object> aInstanceMap,
            List<Class<?>> aBindingList, List<com.google.inject.Module> aModules)
        {
            this.mBindingMap = ImmutableMap.copyOf(aBindings);
            this.mInstanceMap = ImmutableMap.copyOf(aInstanceMap);
            this.mBindingList = ImmutableList.copyOf(aBindingList);
            this.mModules = ImmutableList.copyOf(aModules);
        }

        @Override
        protected void configure()
        {
            // A class passed to more than one of bind, bind with an implementation, or
            // bindInstance gets two bindings for one key, and Guice rejects that when the injector
            // is created.
            for(Class<?> type : mBindingMap.keySet())
            {
                bindImplementation(type);
            }

            for(Class<?> type : mInstanceMap.keySet())
            {
                Object instance = mInstanceMap.get(type);
                bindInstance(type, instance);
            }

            for(Class<?> type : mBindingList)
            {
                bind(type);
            }

            for(com.google.inject.Module module : mModules)
            {
                install(module);
            }
        }

        @SuppressWarnings("unchecked")
        private <T> void bindImplementation(Class<T> aType)
        {
            // The unchecked cast holds because bind(Class, Class) only stores a subtype of its
            // key.
            Class<? extends T> implementation = (Class<? extends T>)mBindingMap.get(aType);
            bind(aType).to(implementation);
        }

        @SuppressWarnings("unchecked")
        private <T> void bindInstance(Class<T> aType, Object aObject)
        {
            T typedObject = (T)aObject;
            bind(aType).toInstance(typedObject);
        }

        private final Map<Class<?>, Class<?>> mBindingMap;

        private final Map<Class<?>, Object> mInstanceMap;

        private final List<Class<?>> mBindingList;

        private final List<com.google.inject.Module> mModules;
    }
}
