package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.syrobex.common.utilities.lib.CommonStructures.Uuid;
import com.syrobex.common.utilities.lib.TestMessages.Batch;
import com.syrobex.common.utilities.lib.TestMessages.Circle;
import com.syrobex.common.utilities.lib.TestMessages.Order;
import com.syrobex.common.utilities.lib.TestMessages.Ping;
import com.syrobex.common.utilities.lib.TestMessages.Pong;
import com.syrobex.common.utilities.lib.TestMessages.Shape;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProtobufsValidationTest {
   private static final Injector INJECTOR =
         Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule());
   private static final Uuid ID = Uuid.newBuilder().setUuid("00000000-0000-4000-8000-000000000001").build();
   private static final Uuid SHAPE_TYPE = Uuid.newBuilder().setUuid("00000000-0000-0000-0000-0000000000a0").build();
   private static final Uuid CIRCLE_TYPE = Uuid.newBuilder().setUuid("00000000-0000-0000-0000-0000000000a1").build();

   private final Protobufs mProtobufs = INJECTOR.getInstance(Protobufs.class);

   private static FieldDescriptor field(final String name) {
      return Ping.getDescriptor().findFieldByName(name);
   }

   @Test
   void validateRequiredFieldsReportsMissingOnes() {
      Ping missing = mProtobufs.validateRequiredFields(Ping.newBuilder().setCount(-1).build());
      assertEquals(Ping.newBuilder().setText("").setId(Uuid.getDefaultInstance()).build(), missing);

      Ping badId = mProtobufs.validateRequiredFields(Ping.newBuilder().setText("a")
                                                         .setId(Uuid.newBuilder().setUuid("nope")).build());
      assertEquals(Ping.newBuilder().setId(Uuid.getDefaultInstance()).build(), badId);

      Ping complete = Ping.newBuilder().setText("a").setId(ID).build();
      assertEquals(Ping.getDefaultInstance(), mProtobufs.validateRequiredFields(complete));
   }

   @Test
   void validateFieldsReportsNumbersBreakingConstraints() {
      Ping invalid = Ping.newBuilder().setCount(0).addSizes(1).addSizes(-2).addSizes(-3).setRatio(1.5).build();
      assertEquals(Ping.newBuilder().setCount(0).addSizes(-2).setRatio(1.5).build(), mProtobufs.validateFields(invalid));

      Ping boundaries = Ping.newBuilder().setCount(1).addSizes(0).setRatio(1).build();
      assertEquals(Ping.getDefaultInstance(), mProtobufs.validateFields(boundaries));
      assertEquals(Ping.newBuilder().setRatio(-0.1).build(),
                   mProtobufs.validateFields(Ping.newBuilder().setRatio(-0.1).build()));
   }

   @Test
   void extractMappingsFillsTheMappedDestination() {
      Pong pong = mProtobufs.extractMappings(Pong.class, Ping.newBuilder().setText("a").setId(ID).build());
      assertEquals(ID, pong.getTarget().getId());

      assertEquals(Pong.getDefaultInstance(), mProtobufs.extractMappings(Pong.class, Ping.newBuilder().setText("a").build()));
      assertEquals(Shape.getDefaultInstance(), mProtobufs.extractMappings(Shape.class, Ping.newBuilder().setId(ID).build()));
   }

   @Test
   void validateFieldsReportsTheInvalidElementsOfARepeatedMessageField() {
      Order.Line bad = Order.Line.newBuilder().setQty(-2).build();
      Order lines = Order.newBuilder().addLines(Order.Line.newBuilder().setQty(5)).addLines(bad).build();

      assertEquals(Order.newBuilder().addLines(bad).build(), mProtobufs.validateFields(lines));
   }

   @Test
   void validateFieldsOfAMessageWithARequiredFieldAndAnUnconstrainedRepeatedMessageField() {
      Order.Line bad = Order.Line.newBuilder().setQty(-2).build();

      assertEquals(Batch.newBuilder().setCount(0).buildPartial(),
                   mProtobufs.validateFields(Batch.newBuilder().setName("b").setCount(0).build()));
      assertEquals(Batch.newBuilder().addLines(bad).buildPartial(), mProtobufs.validateFields(
            Batch.newBuilder().setName("b").addLines(Order.Line.newBuilder().setQty(5)).addLines(bad).build()));
   }

   @Test
   void extractMappingsWalksEachElementOfARepeatedMessageField() {
      Order lines = Order.newBuilder().setId(ID).addLines(Order.Line.newBuilder().setQty(5)).build();

      assertEquals(mProtobufs.extractMappings(Pong.class, Order.newBuilder().setId(ID).build()),
                   mProtobufs.extractMappings(Pong.class, lines));
   }

   @Test
   void malformedMappingIsRejected() {
      TestMessages.BadMapping bad = TestMessages.BadMapping.newBuilder().setName("x").build();
      assertThrows(IllegalArgumentException.class, () -> mProtobufs.extractMappings(Pong.class, bad));
   }

   @Test
   void optionLookups() {
      assertEquals(3, mProtobufs.getCommandOptions(Ping.class).getCommandWireId());
      assertEquals(UUID.fromString("00000000-0000-0000-0000-00000000000c"), mProtobufs.getCommandClassUuid(Ping.class));
      assertTrue(mProtobufs.isInvariantCommand(Ping.class));
      assertTrue(mProtobufs.isInvariantCommand(Ping.getDescriptor()));
      assertFalse(mProtobufs.isInvariantCommand(Pong.class));
      assertFalse(mProtobufs.hasCommandOptions(Pong.class));
      assertEquals(7, mProtobufs.getProtocolOptions(Ping.class).getProtocolWireId());
      assertTrue(mProtobufs.hasProtocolOptions(TestMessages.getDescriptor()));
      assertFalse(mProtobufs.hasProtocolOptions(CommonStructures.getDescriptor()));
      assertTrue(mProtobufs.getValidationConstraint(field("text")).getNonEmpty());
      assertEquals(1, mProtobufs.getValidationConstraint(field("ratio")).getWithinRange().getMaxValue());
      assertFalse(mProtobufs.hasValidationConstraint(field("tags")));
      assertTrue(mProtobufs.hasMessageMappingSpecs(field("id")));
      assertEquals(List.of("test.Pong", "target.id"), mProtobufs.getMessageMappingSpecs(field("id")).get(0).getPathList());

      DescriptorProtos.FileDescriptorSet fds = DescriptorProtos.FileDescriptorSet.newBuilder()
            .addFile(DescriptorProtos.getDescriptor().toProto())
            .addFile(CommonStructures.getDescriptor().toProto())
            .addFile(TestMessages.getDescriptor().toProto())
            .build();
      MessageRegistry registry = INJECTOR.getInstance(MessageRegistry.MessageRegistryFactory.class).newFdsRegistry(fds);
      assertSame(Ping.getDefaultInstance(),
                 mProtobufs.getDefaultInstanceForCommandUuid(mProtobufs.getCommandClassUuid(Ping.class), registry));
   }

   @Test
   void removeLoadableMessageTypeDropsOnlyGenericType() {
      Shape shape = Shape.newBuilder().setType(SHAPE_TYPE).setName("s").build();
      assertEquals(Shape.newBuilder().setName("s").build(), mProtobufs.removeLoadableMessageType(shape));

      Circle specialised = Circle.newBuilder().setType(CIRCLE_TYPE).setRadius(1).build();
      assertEquals(specialised, mProtobufs.removeLoadableMessageType(specialised));

      Circle generic = Circle.newBuilder().setType(SHAPE_TYPE).setRadius(1).build();
      assertEquals(Circle.newBuilder().setRadius(1).build(), mProtobufs.removeLoadableMessageType(generic));

      Ping notLoadable = Ping.newBuilder().setId(ID).build();
      assertSame(notLoadable, mProtobufs.removeLoadableMessageType(notLoadable));
   }
}
