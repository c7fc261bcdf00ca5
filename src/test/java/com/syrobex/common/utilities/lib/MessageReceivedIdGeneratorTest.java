/*
 * Checks the two MessageReceivedIdGenerator bindings, looked up by their keys, against events that
 * carry request or response metadata. The source-based generator must return the source
 * application id. The request-based generator must return a request's command id or a response's
 * request id. The destination is set only to show that it is never the one picked.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.syrobex.common.utilities.lib.CommonStructures.CommandMetadata;
import com.syrobex.common.utilities.lib.CommonStructures.RequestInfo;
import com.syrobex.common.utilities.lib.CommonStructures.ResponseInfo;
import com.syrobex.common.utilities.lib.CommonStructures.Uuid;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class MessageReceivedIdGeneratorTest {
   private static final Injector INJECTOR =
         Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule());
   /**
    * Three distinct ids, so the value returned shows which metadata field was used.
    */
   private static final UUID FIRST = UUID.fromString("00000000-0000-4000-8000-000000000001");
   private static final UUID SECOND = UUID.fromString("00000000-0000-4000-8000-000000000002");
   private static final UUID THIRD = UUID.fromString("00000000-0000-4000-8000-000000000003");

   private final MessageReceivedIdGenerator<AtlasChannelMessageEvent> mSourceBased =
         INJECTOR.getInstance(MessageReceivedIdGenerator.SOURCE_BASED_KEY);
   private final MessageReceivedIdGenerator<AtlasChannelMessageEvent> mRequestBased =
         INJECTOR.getInstance(MessageReceivedIdGenerator.REQUEST_BASED_KEY);

   /**
    * Wraps a java.util.UUID into the string-based Uuid protobuf.
    */
   private static Uuid uuid(final UUID uuid) {
      return Uuid.newBuilder().setUuid(uuid.toString()).build();
   }

   /**
    * The event is built as a lambda that returns the same ProtobufAndMetadata each time, pairing a
    * default Ping with the given metadata.
    */
   private static AtlasChannelMessageEvent event(final CommandMetadata metadata) {
      ProtobufAndMetadata message = new ProtobufAndMetadata(TestMessages.Ping.getDefaultInstance(), metadata);
      return () -> message;
   }

   @Test
   void idsOfRequest() {
      AtlasChannelMessageEvent request = event(CommandMetadata.newBuilder().setRequest(
            RequestInfo.newBuilder().setCommand(uuid(FIRST)).setSourceApplication(uuid(SECOND))
                       .setDestinationApplication(uuid(THIRD))).build());

      // The first argument is null here; the expected results come from the event alone.
      assertEquals(SECOND, mSourceBased.generateId(null, request));
      assertEquals(FIRST, mRequestBased.generateId(null, request));
   }

   @Test
   void idsOfResponse() {
      AtlasChannelMessageEvent response = event(CommandMetadata.newBuilder().setResponse(
            ResponseInfo.newBuilder().setRequest(uuid(FIRST)).setSourceApplication(uuid(SECOND))
                        .setDestinationApplication(uuid(THIRD))).build());

      assertEquals(SECOND, mSourceBased.generateId(null, response));
      // For a response, the request-based id is the id of the request being answered, which is
      // FIRST again.
      assertEquals(FIRST, mRequestBased.generateId(null, response));
   }
}
