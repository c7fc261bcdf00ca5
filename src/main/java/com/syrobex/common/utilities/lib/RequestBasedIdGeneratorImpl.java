/*
 * Derives a UUID for a received channel message from its command metadata: a request's own command
 * UUID, or else the UUID of the request a response answers.
 */
package com.syrobex.common.utilities.lib;

import io.netty.channel.ChannelHandlerContext;

import java.util.UUID;

class RequestBasedIdGeneratorImpl implements MessageReceivedIdGenerator<AtlasChannelMessageEvent> {

	@Override
	public UUID generateId(final ChannelHandlerContext ctx, final AtlasChannelMessageEvent message) {

		CommonStructures.CommandMetadata metadata = message.getMessageEvent().getMetadata();

		if (metadata.hasRequest()) {

			// UUID.fromString throws IllegalArgumentException when the string is not in UUID form.
			return UUID.fromString(metadata.getRequest().getCommand().getUuid());
		} else {

			return UUID.fromString(metadata.getResponse().getRequest().getUuid());
		}
	}
}
