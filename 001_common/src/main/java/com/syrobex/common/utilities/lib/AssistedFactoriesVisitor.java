package com.syrobex.common.utilities.lib;

import com.google.inject.Binding;
import com.google.inject.Key;
import com.google.inject.spi.DefaultBindingTargetVisitor;
import com.google.inject.spi.DefaultElementVisitor;
import com.google.inject.spi.Message;
import com.google.inject.spi.ProviderInstanceBinding;

import java.lang.reflect.ParameterizedType;

/**
 * A {@link com.google.inject.spi.ElementVisitor} that passes each visited binding and message to an
 * {@link AssistedFactoryHandler}.
 */
public class AssistedFactoriesVisitor extends DefaultElementVisitor<Void>
{
    /**
     * Receives the bindings and messages visited by an {@link AssistedFactoriesVisitor}.
     */
    public interface AssistedFactoryHandler
    {
        /**
         * Handle a message.
         *
         * @param message a message, typically from a call to
         * {@link com.google.inject.spi.Elements#getMessages(java.lang.Iterable) Elements.getMessages} fn.
         */
        void handle(Message message);

        /**
         * Handle a binding of a Guice Module.
         *
         * @param factory the parameterized type of the binding's key.
         * @param binding the visited binding.
         */
        void handle(ParameterizedType factory, ProviderInstanceBinding<?> binding);
    }

    private final AssistedFactoryHandler mHandler;

    public AssistedFactoriesVisitor(AssistedFactoryHandler mapper)
    {
        mHandler = mapper;
    }

    @Override
    public <T> Void visit(Binding<T> binding)
    {
        binding.acceptTargetVisitor(new BindingVisitor<T>(mHandler));
        return null;
    }

    @Override
    public Void visit(Message message)
    {
        mHandler.handle(message);
        return null;
    }

    private static final class BindingVisitor<T> extends DefaultBindingTargetVisitor<T, Void>
    {
        private final AssistedFactoryHandler mHandler;

        private BindingVisitor(AssistedFactoryHandler mapper)
        {
            mHandler = mapper;
        }

        @Override
        protected Void visitOther(Binding<? extends T> binding)
        {
            Key<? extends T> key = binding.getKey();
            ProviderInstanceBinding<? extends T> ipb = cast(binding);
            ParameterizedType type = (ParameterizedType) key.getTypeLiteral().getType();
            mHandler.handle(type, ipb);
            return null;
        }

        private <X> ProviderInstanceBinding<X> cast(Binding<?> binding)
        {
            return (ProviderInstanceBinding<X>) binding;
        }
    }
}
