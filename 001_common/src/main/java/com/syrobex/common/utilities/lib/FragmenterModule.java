package com.syrobex.common.utilities.lib;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;

public class FragmenterModule extends AbstractModule {

    public static Module forFragmentType(Class<?> fragmentType) {
        return new FragmenterModule(fragmentType);
    }

    private Class<?> mFragmentType;

    private FragmenterModule(Class<?> fragmentType) {
        mFragmentType = fragmentType;
    }

    @Override
    protected void configure() {
        install(createFragmenterModule(mFragmentType));
    }

    @SuppressWarnings("unchecked")
    private <T> Module createFragmenterModule(Class<T> type) {
        TypeLiteral<Fragmenter<T>> fragmenterTypeLiteral = (TypeLiteral<Fragmenter<T>>)
                TypeLiteral.get(ModuleBuilder.newParameterizedType(Fragmenter.class, type));
        TypeLiteral<FragmenterImpl<T>> fragmenterImplTypeLiteral = (TypeLiteral<FragmenterImpl<T>>)
                TypeLiteral.get(ModuleBuilder.newParameterizedType(FragmenterImpl.class, type));
        TypeLiteral<Fragmenter.FragmenterFactory<T>> fragmenterFactoryTypeLiteral =
                (TypeLiteral<Fragmenter.FragmenterFactory<T>>) TypeLiteral.get(
                ModuleBuilder.newParameterizedType(Fragmenter.FragmenterFactory.class, type));

        return new FactoryModuleBuilder().implement(fragmenterTypeLiteral,
                fragmenterImplTypeLiteral)
                .build(fragmenterFactoryTypeLiteral);
    }
}
