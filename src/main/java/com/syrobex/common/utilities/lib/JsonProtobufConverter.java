package com.syrobex.common.utilities.lib;

import com.google.protobuf.Message;

/**
 * Various utilities that use the JSONFormat library to convert protobuf messages to/from JSON.
 */
public interface JsonProtobufConverter {

    /**
     * Converts the provided protobuf object to a JSON String.
     */
    String toJson(Message message) throws JsonConversionException;

    /**
     * Converts the JSON string specified to a protobuf message. The defaultInstance is the default instance of the
     * message type being converted to.
     * NOTE: Use with caution! There is an exactly identical toMessageWithoutGenerics(). That method
     * must be used if calling toMessage() with a message type that cannot be determined at compile time.
     */
    <T extends Message> T toMessage(String json, T defaultInstance) throws JsonConversionException;

    /**
     * Does the same as toMessage() but without Java generics enforcing message type checking.
     */
    Message toMessageWithoutGenerics(String json, Message defaultInstance) throws JsonConversionException;
}
