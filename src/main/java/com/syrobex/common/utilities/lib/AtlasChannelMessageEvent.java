/*
 * Exposes the protobuf message and metadata carried by a channel message event.
 */
package com.syrobex.common.utilities.lib;

public interface AtlasChannelMessageEvent
{
    public ProtobufAndMetadata getMessageEvent();
}
