/*
 * Tests how Protobufs turns exceptions into ServiceError and BaseError messages, and how it packs
 * reply values into a SimpleResponse and back. Methods annotated @ExceptionProperties and
 * @ErrorHandlingProperties on an exception class or a superclass are called to fill in the error's
 * properties and handling strategy, and failures in those methods surface as
 * IllegalStateException. Replies cover several scalar types, UUIDs, time values and collections of
 * some of these, while types without a matching field are refused.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.syrobex.common.utilities.lib.CommonStructures.BaseError;
import com.syrobex.common.utilities.lib.CommonStructures.BaseErrorHandlingStrategy;
import com.syrobex.common.utilities.lib.CommonStructures.RetryWithFixedDelayHandlingStrategy;
import com.syrobex.common.utilities.lib.CommonStructures.ServiceError;
import com.syrobex.common.utilities.lib.CommonStructures.SimpleResponse;
import com.syrobex.common.utilities.lib.CommonStructures.Uuid;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProtobufsErrorsAndRepliesTest {
   private static final Injector INJECTOR =
         Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule());

   private final Protobufs mProtobufs = INJECTOR.getInstance(Protobufs.class);

   /**
    * The two annotated getters supply the properties message and the retry strategy that
    * newServiceError picks up.
    */
   static class PropertiesException extends RuntimeException {
      PropertiesException(final Throwable cause) {
         super("outer", cause);
      }

      @ExceptionProperties
      Uuid properties() {
         return Uuid.newBuilder().setUuid("u").build();
      }

      @ErrorHandlingProperties
      RetryWithFixedDelayHandlingStrategy strategy() {
         return RetryWithFixedDelayHandlingStrategy.newBuilder()
               .setBase(BaseErrorHandlingStrategy.newBuilder().setIsRetriable(true)).setDelayMillis(9).build();
      }
   }

   static class DerivedException extends PropertiesException {
      DerivedException() {
         // A null cause means the built error has no cause field.
         super(null);
      }
   }

   static class FailingPropertiesException extends RuntimeException {
      @ExceptionProperties
      Uuid properties() {
         throw new IllegalStateException("no properties");
      }
   }

   static class UnparsableStrategyException extends RuntimeException {
      @ErrorHandlingProperties
      Uuid strategy() {
         return Uuid.newBuilder().setUuid("x").build();
      }
   }

   @Test
   void serviceErrorFromException() throws Exception {
      PropertiesException exception = new PropertiesException(new IllegalArgumentException("inner"));

      ServiceError error = mProtobufs.newServiceError(exception);

      assertEquals(1, error.getMajorVersion());
      BaseError base = error.getBaseError();
      assertEquals(PropertiesException.class.getName(), base.getClassName());
      assertEquals("outer", base.getMessage());
      // The trace is copied frame by frame in order, so the count and the first method name match
      // the exception's stack.
      assertEquals(exception.getStackTrace().length, base.getTraceCount());
      assertEquals(exception.getStackTrace()[0].getMethodName(), base.getTrace(0).getMethodName());
      assertEquals(IllegalArgumentException.class.getName(), base.getCause().getClassName());
      assertEquals("inner", base.getCause().getMessage());
      // Properties are stored as the message's full type name plus its serialized bytes, which
      // parse back into the same Uuid.
      assertEquals("common.Uuid", base.getProperties().getMessageName());
      assertEquals("u", Uuid.parseFrom(base.getProperties().getProperties()).getUuid());
      RetryWithFixedDelayHandlingStrategy strategy =
            RetryWithFixedDelayHandlingStrategy.parseFrom(base.getErrorHandlingStrategy().toByteString());
      assertTrue(strategy.getBase().getIsRetriable());
      assertEquals(9, strategy.getDelayMillis());
   }

   @Test
   void retriableServiceErrorCarriesDelay() throws Exception {
      // The exception has no message, so the base error's message field stays unset.
      ServiceError error = mProtobufs.newRetriableServiceError(new IllegalStateException(), 250);

      RetryWithFixedDelayHandlingStrategy strategy =
            RetryWithFixedDelayHandlingStrategy.parseFrom(error.getBaseError().getErrorHandlingStrategy().toByteString());
      assertTrue(strategy.getBase().getIsRetriable());
      assertEquals(250, strategy.getDelayMillis());
      assertFalse(error.getBaseError().hasMessage());
   }

   @Test
   void annotatedGettersAreLookedUpThroughSuperclasses() {
      // The annotated getters are inherited from PropertiesException and are still found.
      BaseError derived = mProtobufs.newBaseError(new DerivedException());
      assertEquals("common.Uuid", derived.getProperties().getMessageName());
      assertTrue(derived.hasErrorHandlingStrategy());
      assertFalse(derived.hasCause());

      BaseError plain = mProtobufs.newBaseError(new RuntimeException());
      assertFalse(plain.hasProperties());
      assertFalse(plain.hasErrorHandlingStrategy());
   }

   @Test
   void failingAnnotatedGettersAreReported() {
      assertThrows(IllegalStateException.class, () -> mProtobufs.newBaseError(new FailingPropertiesException()));
      // A strategy getter returning a Uuid, which is not a handling strategy, is reported the same
      // way as a getter that throws.
      assertThrows(IllegalStateException.class, () -> mProtobufs.newBaseError(new UnparsableStrategyException()));
   }

   @Test
   void packedRepliesUnpackToTheSameValue() {
      UUID uuid = UUID.fromString("00000000-0000-4000-8000-000000000001");
      Instant instant = Instant.ofEpochMilli(1234);
      // packReply takes the value, its element class and a collection class, null for a single
      // value, and each value unpacks to an equal one; the Instant and the Date both travel as
      // 1234 epoch milliseconds.
      assertEquals(7, mProtobufs.unpackReply(mProtobufs.packReply(7, int.class, null), int.class));
      assertEquals(8L, mProtobufs.unpackReply(mProtobufs.packReply(8L, Long.class, null), Long.class));
      assertEquals(true, mProtobufs.unpackReply(mProtobufs.packReply(true, boolean.class, null), boolean.class));
      assertEquals("s", mProtobufs.unpackReply(mProtobufs.packReply("s", String.class, null), String.class));
      assertEquals(uuid, mProtobufs.unpackReply(mProtobufs.packReply(uuid, UUID.class, null), UUID.class));
      assertEquals(instant, mProtobufs.unpackReply(mProtobufs.packReply(instant, Instant.class, null), Instant.class));
      assertEquals(new Date(1234), mProtobufs.unpackReply(mProtobufs.packReply(new Date(1234), Date.class, null),
                                                          Date.class));

      // Collections fill repeated fields chosen by element type: strings, ints, uuids and
      // timestamps, for sets as well as lists.
      assertEquals(List.of("a", "b"), mProtobufs.packReply(List.of("a", "b"), String.class, List.class).getStringsList());
      assertEquals(List.of(1, 2), mProtobufs.packReply(List.of(1, 2), Integer.class, List.class).getIntsList());
      assertEquals(List.of(uuid.toString()),
                   mProtobufs.packReply(Set.of(uuid), UUID.class, Set.class).getUuidsList().stream()
                             .map(Uuid::getUuid).toList());
      assertEquals(List.of(1234L),
                   mProtobufs.packReply(List.of(instant), Instant.class, List.class).getTimestampsList().stream()
                             .map(CommonStructures.Timestamp::getEpoch).toList());
   }

   @Test
   void repliesThatCannotBeCarried() {
      // A null value packs to null rather than to an empty response.
      assertNull(mProtobufs.packReply(null, String.class, null));
      // Double has no matching field, either as a single value or in a list.
      assertThrows(IllegalStateException.class, () -> mProtobufs.packReply(1.5, Double.class, null));
      assertThrows(IllegalStateException.class, () -> mProtobufs.packReply(List.of(1.5), Double.class, List.class));

      SimpleResponse empty = SimpleResponse.getDefaultInstance();
      // An empty response unpacks to null for void and for boxed or reference types, but a
      // primitive int cannot be null and is refused, and Double is refused as unsupported.
      assertNull(mProtobufs.unpackReply(empty, void.class));
      assertNull(mProtobufs.unpackReply(empty, Integer.class));
      assertNull(mProtobufs.unpackReply(empty, String.class));
      assertThrows(IllegalStateException.class, () -> mProtobufs.unpackReply(empty, int.class));
      assertThrows(IllegalStateException.class, () -> mProtobufs.unpackReply(empty, Double.class));
   }
}
