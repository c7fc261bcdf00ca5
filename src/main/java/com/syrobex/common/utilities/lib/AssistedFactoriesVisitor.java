package com.syrobex.common.utilities.lib;

import com.google.inject.Binding;
import com.google.inject.Key;
import com.google.inject.spi.DefaultBindingTargetVisitor;
import com.google.inject.spi.DefaultElementVisitor;
import com.google.inject.spi.Message;
import com.google.inject.spi.ProviderInstanceBinding;

import java.lang.reflect.ParameterizedType;

/**
 * A visitor that passes every visited provider instance binding with a generic key and every error message to
 * the handler specified in the constructor.
 */
public class AssistedFactoriesVisitor extends DefaultElementVisitor<Void> {

    /**
     * A visitor used to find binding targets.
     */
    private static final class BindingVisitor<T> extends DefaultBindingTargetVisitor<T, Void> {

        private final AssistedFactoryHandler mHandler;

        private BindingVisitor(AssistedFactoryHandler handler) {
            mHandler = handler;
        }

        /**
         * DefaultBindingTargetVisitor routes every target kind here by default, so this is the one
         * filter. Only provider instance bindings whose key type is generic, such as a key of
         * Factory<Foo>, reach the handler; all other bindings are dropped silently.
         */
        @Override
        protected Void visitOther(Binding<? extends T> binding) {
            Key<? extends T> key = binding.getKey();
            if (!(binding instanceof ProviderInstanceBinding)
                    || !(key.getTypeLiteral().getType() instanceof ParameterizedType)) {
                return null;
            }
            ProviderInstanceBinding<? extends T> providerBinding = cast(binding);
            ParameterizedType type = (ParameterizedType) key.getTypeLiteral().getType();
            mHandler.handle(type, providerBinding);
            return null;
        }

        /**
         * The unchecked cast only drops the wildcard; visitOther runs the instanceof check before
         * calling it.
         */
        @SuppressWarnings("unchecked")
        private <X> ProviderInstanceBinding<X> cast(Binding<?> binding) {
            return (ProviderInstanceBinding<X>) binding;
        }
    }

    /**
     * A type of handler which gets invoked by the visitor every time a new binding or error
     * message is detected.
     */
    public interface AssistedFactoryHandler {

        /**
         * Callback method that is invoked every time the visitor detects an assisted factory.
         *
         * @param key the type of the binding key
         * @param binding the ProviderInstanceBinding which points to an AssistedFactory object
         */
        void handle(ParameterizedType key, ProviderInstanceBinding<?> binding);

        /**
         * Callback method that is invoked every time the visitor detects an error message during
         * its Injector traversal.
         *
         * Note that as far as it concerns assisted factories, if the computation of one assisted
         * factory fails, the error message may be for the factory being visited or any of the
         * injected dependencies in its hierarchy.
         *
         * @param message the current error detected by the visitor
         */
        void handle(Message message);
    }

    private final AssistedFactoryHandler mHandler;

    /**
     * Constructs an assisted factories visitor.
     *
     * @param handler the handler to be called when a new assisted factory or error is detected
     */
    public AssistedFactoriesVisitor(AssistedFactoryHandler handler) {
        mHandler = handler;
    }

    @Override
    public <T> Void visit(Binding<T> binding) {
        // A fresh target visitor per binding, all sharing the one handler. Elements that are
        // neither bindings nor messages fall to DefaultElementVisitor and are ignored.
        binding.acceptTargetVisitor(new BindingVisitor<>(mHandler));
        return null;
    }

    @Override
    public Void visit(Message message) {
        // Messages are passed on unfiltered, including those unrelated to assisted factories.
        mHandler.handle(message);
        return null;
    }
}
