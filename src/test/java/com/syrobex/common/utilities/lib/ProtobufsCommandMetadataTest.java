/*
 * Tests how Protobufs builds command metadata: sync, stream and async requests, stream-control
 * follow-ups, success and failure responses, and the wire-id check. request() builds one plain
 * synchronous Ping request, and most tests derive their follow-ups and responses from it, so each
 * response can be compared field by field with the request that caused it. Optional context and
 * client-info suppliers are converted into the request, and a supplier that fails to produce its
 * message becomes an IllegalArgumentException.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Optional;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.protobuf.InvalidProtocolBufferException;
import com.syrobex.common.utilities.lib.CommonStructures.CommandMetadata;
import com.syrobex.common.utilities.lib.CommonStructures.CommandType;
import com.syrobex.common.utilities.lib.CommonStructures.GenericClientInfo;
import com.syrobex.common.utilities.lib.CommonStructures.GenericRequestContext;
import com.syrobex.common.utilities.lib.CommonStructures.RequestInfo;
import com.syrobex.common.utilities.lib.CommonStructures.ResponseInfo;
import com.syrobex.common.utilities.lib.CommonStructures.StreamControl;
import com.syrobex.common.utilities.lib.CommonStructures.StreamState;
import com.syrobex.common.utilities.lib.TestMessages.Ping;
import com.syrobex.common.utilities.lib.TestMessages.Pong;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProtobufsCommandMetadataTest {
   private static final Injector INJECTOR =
         Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule());
   private static final UUID DESTINATION = UUID.fromString("00000000-0000-4000-8000-0000000000d1");
   private static final UUID SOURCE = UUID.fromString("00000000-0000-4000-8000-0000000000e1");
   /**
    * The payload has a non-empty text, so the commandLength checks compare against a real
    * serialized size.
    */
   private static final Ping PING = Ping.newBuilder().setText("hi").build();

   private final Protobufs mProtobufs = INJECTOR.getInstance(Protobufs.class);

   private CommandMetadata request() {
      // The last argument is the optional client-info supplier, left absent here.
      return mProtobufs.newSynchronousMetadataWithoutContext(new ServiceAtApplication("svc", DESTINATION), PING,
                                                             SOURCE, Optional.absent());
   }

   @Test
   void synchronousRequest() {
      CommandMetadata metadata = request();

      // The test expects protocol id 7 and command id 3 for Ping; isCommand compares these same
      // two fields.
      assertEquals(7, metadata.getProtocolWireId());
      assertEquals(3, metadata.getCommandWireId());
      assertEquals(PING.getSerializedSize(), metadata.getCommandLength());
      assertFalse(metadata.hasResponse());
      RequestInfo request = metadata.getRequest();
      assertEquals(CommandType.sync, request.getType());
      assertEquals(StreamControl.start, request.getStreamControl());
      assertEquals("svc", request.getDestinationService());
      assertEquals(DESTINATION.toString(), request.getDestinationApplication().getUuid());
      assertEquals(SOURCE.toString(), request.getSourceApplication().getUuid());
      // Parsing the command id throws if it is not a valid UUID string, and that is the whole
      // check here.
      UUID.fromString(request.getCommand().getUuid());
      assertTrue(mProtobufs.isCommand(metadata, Ping.class));
   }

   @Test
   void streamAndAsynchronousRequestsCarryTypeAndContext() {
      ServiceAtApplication destination = new ServiceAtApplication("svc", DESTINATION);
      // Each supplier's message is put into the request, so both has-checks below hold, while the
      // async request built without suppliers has neither.
      CommandMetadata stream = mProtobufs.newSynchronousStreamMetadata(
            destination, PING, SOURCE, Optional.of(() -> GenericRequestContext.getDefaultInstance()),
            Optional.of(() -> GenericClientInfo.getDefaultInstance()));
      assertEquals(CommandType.syncStream, stream.getRequest().getType());
      assertTrue(stream.getRequest().hasRequestContext());
      assertTrue(stream.getRequest().hasClientInfo());

      CommandMetadata async = mProtobufs.newAsynchronousMetadataWithoutContext(destination, PING, SOURCE);
      assertEquals(CommandType.async, async.getRequest().getType());
      assertFalse(async.getRequest().hasRequestContext());
      assertFalse(async.getRequest().hasClientInfo());
   }

   @Test
   void unconvertibleContextOrClientInfoIsRejected() {
      ServiceAtApplication destination = new ServiceAtApplication("svc", DESTINATION);
      // Both lambdas fail the way a bad conversion would, with InvalidProtocolBufferException.
      RequestContextMessage badContext = () -> {
         throw new InvalidProtocolBufferException("bad");
      };
      ClientInfoMessage badClient = () -> {
         throw new InvalidProtocolBufferException("bad");
      };
      // The checked parse failure is reported as IllegalArgumentException whether it comes from
      // the context or from the client-info supplier.
      assertThrows(IllegalArgumentException.class,
                   () -> mProtobufs.newAsynchronousMetadata(destination, PING, SOURCE, Optional.of(badContext)));
      assertThrows(IllegalArgumentException.class,
                   () -> mProtobufs.newSynchronousMetadataWithoutContext(destination, PING, SOURCE,
                                                                         Optional.of(badClient)));
   }

   @Test
   void pauseUnpauseAndStopChangeOnlyStreamControl() {
      RequestInfo request = request().getRequest();

      CommandMetadata pause = mProtobufs.newPauseMetadata(request);
      CommandMetadata unpause = mProtobufs.newUnpauseMetadata(request);
      CommandMetadata stop = mProtobufs.newStopMetadata(request);

      // Each follow-up is the original request with only streamControl replaced, so equality
      // against a rebuilt copy shows that no other field moved.
      assertEquals(request.toBuilder().setStreamControl(StreamControl.pause).build(), pause.getRequest());
      assertEquals(request.toBuilder().setStreamControl(StreamControl.unpause).build(), unpause.getRequest());
      assertEquals(request.toBuilder().setStreamControl(StreamControl.stop).build(), stop.getRequest());
      assertFalse(stop.hasResponse());
      // A stop carries no payload, hence a length of 0.
      assertEquals(0, stop.getCommandLength());
   }

   @Test
   void successResponsesAnswerTheRequester() {
      RequestInfo request = request().getRequest();
      Pong pong = Pong.newBuilder().setTarget(Pong.Target.getDefaultInstance()).build();

      // Reading the clock before and after the call bounds the timestamp, which must therefore be
      // in epoch milliseconds.
      long before = System.currentTimeMillis();
      CommandMetadata done = mProtobufs.newFinalSuccessMetadata(request, pong);
      long after = System.currentTimeMillis();
      ResponseInfo response = done.getResponse();
      assertFalse(done.hasRequest());
      assertEquals(pong.getSerializedSize(), done.getCommandLength());
      assertEquals(StreamState.done, response.getStreamState());
      // The response points back at the request's command id and swaps the two applications so it
      // travels back to the requester; its source service is the request's destination service.
      assertEquals(request.getCommand(), response.getRequest());
      assertEquals(request.getSourceApplication(), response.getDestinationApplication());
      assertEquals(request.getDestinationApplication(), response.getSourceApplication());
      assertEquals("svc", response.getSourceService());
      assertTrue(response.getTimestamp().getEpoch() >= before && response.getTimestamp().getEpoch() <= after);

      // Intermediate responses keep the stream open with state normal, whereas a final one uses
      // done.
      assertEquals(StreamState.normal, mProtobufs.newIntermediateSuccessMetadata(request, pong).getResponse()
                                                 .getStreamState());
      // Built from a descriptor, the response names Ping's command id but has no payload, so its
      // length is 0.
      CommandMetadata byDescriptor = mProtobufs.newFinalSuccessMetadata(request, Ping.getDescriptor());
      assertEquals(3, byDescriptor.getCommandWireId());
      assertEquals(0, byDescriptor.getCommandLength());
   }

   @Test
   void failureResponsesCarryTheError() {
      RequestInfo request = request().getRequest();
      IllegalStateException failure = new IllegalStateException("boom");

      ResponseInfo finalFailure = mProtobufs.newFailureMetadata(request, failure).getResponse();
      assertEquals(StreamState.done, finalFailure.getStreamState());
      assertEquals(request.getCommand(), finalFailure.getRequest());
      assertEquals("boom", finalFailure.getError().getBaseError().getMessage());

      ResponseInfo intermediate = mProtobufs.newIntermediateFailureMetadata(request, failure).getResponse();
      assertEquals(StreamState.normal, intermediate.getStreamState());
      assertEquals(IllegalStateException.class.getName(), intermediate.getError().getBaseError().getClassName());

      // A failure can also follow an earlier response, and fields such as sourceService carry over
      // from it.
      ResponseInfo earlier = ResponseInfo.newBuilder().setStreamState(StreamState.normal).setSourceService("s").build();
      ResponseInfo fromResponse = mProtobufs.newFailureMetadata(earlier, failure).getResponse();
      assertEquals("s", fromResponse.getSourceService());
      assertEquals("boom", fromResponse.getError().getBaseError().getMessage());
   }

   @Test
   void isCommandNeedsBothWireIds() {
      CommandMetadata metadata = request();
      // Changing either wire id alone is enough for isCommand to return false.
      assertFalse(mProtobufs.isCommand(metadata.toBuilder().setCommandWireId(4).build(), Ping.class));
      assertFalse(mProtobufs.isCommand(metadata.toBuilder().setProtocolWireId(8).build(), Ping.class));
      assertFalse(mProtobufs.isCommand(metadata, Pong.class));
   }
}
