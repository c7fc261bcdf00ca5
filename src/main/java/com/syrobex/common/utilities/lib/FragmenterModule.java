/*
 * Guice module that, for one fragment type chosen at runtime, installs an assisted-inject factory
 * so that `FragmenterFactory<T>.create(...)` returns a `FragmenterImpl<T>` typed as
 * `Fragmenter<T>`. Because generic arguments are erased, the parameterized type literals are
 * assembled at runtime from the `Class` given to `forFragmentType`.
 */
package com.syrobex.common.utilities.lib;

import static com.syrobex.common.utilities.lib.ModuleBuilder.newParameterizedType;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.syrobex.common.utilities.lib.Fragmenter.FragmenterFactory;

/**
 * Creating fragmenters with specific types can be difficult. This module may be used in order to install a module with
 * {@link Fragmenter.FragmenterFactory} bound for a specific type:
 *
 * {@code
 *      Fragmenter<byte[]> byteFragmenter = fragmenterFactory.create((idx, is) -> is.readAllBytes());
 * }
 */
public class FragmenterModule extends AbstractModule {
    private Class<?> mFragmentType;

    public static com.google.inject.Module forFragmentType(Class<?> fragmentType) {
        return new FragmenterModule(fragmentType);
    }

    private FragmenterModule(Class<?> fragmentType) {
        mFragmentType = fragmentType;
    }

    @Override
    protected void configure() {
        // Passing the field through a generic method binds its type to `T`, so all three literals
        // share the same argument.
        install(createFragmenterModule(mFragmentType));
    }

    @SuppressWarnings("unchecked")
    private <T> com.google.inject.Module createFragmenterModule(Class<T> type) {
        // `TypeLiteral.get(Type)` yields a wildcard-typed literal, hence the unchecked casts to
        // the parameterized forms.
        TypeLiteral<Fragmenter<T>> fragmenterTypeLiteral = (TypeLiteral<Fragmenter<T>>) TypeLiteral
            .get(newParameterizedType(Fragmenter.class, type));
        TypeLiteral<FragmenterImpl<T>> fragmenterImplTypeLiteral = (TypeLiteral<FragmenterImpl<T>>) TypeLiteral
            .get(newParameterizedType(FragmenterImpl.class, type));
        TypeLiteral<FragmenterFactory<T>> fragmenterFactoryTypeLiteral = (TypeLiteral<FragmenterFactory<T>>) TypeLiteral
            .get(newParameterizedType(FragmenterFactory.class, type));

        // `implement` tells the factory to construct `FragmenterImpl<T>` whenever `create` must
        // return `Fragmenter<T>`.
        return new FactoryModuleBuilder()
                .implement(fragmenterTypeLiteral, fragmenterImplTypeLiteral)
                .build(fragmenterFactoryTypeLiteral);
    }
}
