package com.syrobex.common.utilities.lib;

import com.google.inject.BindingAnnotation;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import io.netty.channel.ChannelHandlerContext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface MessageReceivedIdGenerator<T> {

    Object generateId(ChannelHandlerContext ctx, T msg);

    Key<MessageReceivedIdGenerator<AtlasChannelMessageEvent>> SOURCE_BASED_KEY =
            Key.get(new TypeLiteral<MessageReceivedIdGenerator<AtlasChannelMessageEvent>>() {}, SourceBasedIdGenerator.class);

    Key<MessageReceivedIdGenerator<AtlasChannelMessageEvent>> REQUEST_BASED_KEY =
            Key.get(new TypeLiteral<MessageReceivedIdGenerator<AtlasChannelMessageEvent>>() {}, RequestBasedIdGenerator.class);

    @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    @BindingAnnotation
    @interface SourceBasedIdGenerator {
    }

    @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    @BindingAnnotation
    @interface RequestBasedIdGenerator {
    }
}
