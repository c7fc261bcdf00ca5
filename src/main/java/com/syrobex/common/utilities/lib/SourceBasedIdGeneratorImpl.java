/*
 * Derives a message id from the source application's UUID in the event's command metadata. It
 * reads the request when one is present and otherwise the response.
 */
package com.syrobex.common.utilities.lib;

import io.netty.channel.ChannelHandlerContext;

import java.util.UUID;

class SourceBasedIdGeneratorImpl implements MessageReceivedIdGenerator<AtlasChannelMessageEvent> {
   @Override
   public UUID generateId(ChannelHandlerContext context, AtlasChannelMessageEvent event) {
      CommonStructures.CommandMetadata metadata = event.getMessageEvent().getMetadata();
      if ( metadata.hasRequest() ) {
         // UUID.fromString throws IllegalArgumentException when the string is not a valid UUID.
         return UUID.fromString(metadata.getRequest().getSourceApplication().getUuid());
      }
      return UUID.fromString(metadata.getResponse().getSourceApplication().getUuid());
   }
}
