/*
 * Converts protobuf messages to and from JSON text with JsonFormat, wrapping any IOException in a
 * JsonConversionException that names the message's simple class name. toMessage delegates to
 * toMessageWithoutGenerics and casts the result back to the caller's type.
 */
package com.syrobex.common.utilities.lib;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Message;
import com.googlecode.protobuf.format.JsonFormat;

import java.io.IOException;
import java.io.StringReader;

public class JsonProtobufConverterImpl implements JsonProtobufConverter {

    @Override
    public String toJson(Message message) throws JsonConversionException {
        // A fresh JsonFormat per call means no state is shared between conversions.
        JsonFormat jsonFormat = new JsonFormat();
        StringBuilder sb = new StringBuilder();
        try {
            jsonFormat.print(message, sb);
        }
        catch (IOException exception) {
            String msg = String.format("Error converting message of type %s to JSON: %s",
                    message.getClass().getSimpleName(),
                    exception.toString());
            throw new JsonConversionException(msg, exception);
        }
        return sb.toString();
    }

    @Override
    public <T extends Message> T toMessage(String json, T defaultInstance) throws JsonConversionException {
        // The cast holds because the result is built from a builder of defaultInstance's own type.
        @SuppressWarnings("unchecked")
        T result = (T)toMessageWithoutGenerics(json, defaultInstance);
        return result;
    }

    @Override
    public Message toMessageWithoutGenerics(String json, Message defaultInstance) throws JsonConversionException {
        // The builder starts empty, so fields of defaultInstance are not copied and fields missing
        // from the JSON keep their defaults.
        Message.Builder builder = defaultInstance.newBuilderForType();
        JsonFormat jsonFormat = new JsonFormat();
        try {
            // With the empty extension registry, extension fields are not recognized while
            // merging.
            jsonFormat.merge(new StringReader(json), ExtensionRegistry.getEmptyRegistry(), builder);
        }
        catch (IOException exception) {
            String msg = String.format("Error converting message of type %s to JSON: %s",
                    defaultInstance.getClass().getSimpleName(),
                    exception.toString());
            throw new JsonConversionException(msg, exception);
        }
        // build throws an unchecked exception, not JsonConversionException, if required fields are
        // still unset.
        return builder.build();
    }
}
