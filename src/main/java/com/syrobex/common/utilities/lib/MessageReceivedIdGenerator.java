package com.syrobex.common.utilities.lib;

import com.google.inject.BindingAnnotation;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import io.netty.channel.ChannelHandlerContext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This class should be used to generate ids when receiving a message.
 * Two variations of this interface are available via different binding
 * annotations.
 */
public interface MessageReceivedIdGenerator<T>
{
    /**
     * TypeLiteral is subclassed anonymously so that the generic argument survives erasure and the
     * key matches only generators of AtlasChannelMessageEvent, combined with the source-based
     * annotation.
     */
    public static Key<MessageReceivedIdGenerator<AtlasChannelMessageEvent>> SOURCE_BASED_KEY =
        Key.get(new TypeLiteral<MessageReceivedIdGenerator<AtlasChannelMessageEvent>>()
        {
        }, SourceBasedIdGenerator.class);

    /**
     * Same type as SOURCE_BASED_KEY. Only the binding annotation tells the two apart, so both
     * bindings can coexist in one injector.
     */
    public static Key<MessageReceivedIdGenerator<AtlasChannelMessageEvent>> REQUEST_BASED_KEY =
        Key.get(new TypeLiteral<MessageReceivedIdGenerator<AtlasChannelMessageEvent>>()
        {
        }, RequestBasedIdGenerator.class);

    /**
     * Generates an id for a new command or notification.
     * @param ctx The ChannelHandlerContext of the parent ChannelHandler that is invoking this method. This can
     * be used to access the parent ChannelHandler (may be used implicitly in the implementation) or to
     * simply pass any useful information that the parent ChannelHandler may need.
     * @param aMsg The received message.
     * @return The id of the command or notification.
     */
    Object generateId(ChannelHandlerContext ctx, T aMsg);

    /**
     * RUNTIME retention is required so that Guice can read the annotation reflectively when it
     * resolves the binding.
     */
    @BindingAnnotation
    @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface SourceBasedIdGenerator
    {
    }

    @BindingAnnotation
    @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface RequestBasedIdGenerator
    {
    }
}
