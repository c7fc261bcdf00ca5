package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Message;
import com.syrobex.common.utilities.lib.CommonStructures.Uuid;
import com.syrobex.common.utilities.lib.TestMessages.Circle;
import com.syrobex.common.utilities.lib.TestMessages.Holder;
import com.syrobex.common.utilities.lib.TestMessages.Ping;
import com.syrobex.common.utilities.lib.TestMessages.Shape;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ProtobufsMapConversionTest {
   private static final Injector INJECTOR =
         Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule());
   private static final String UUID_TEXT = "6f1c2a3e-0000-4000-8000-000000000001";

   private final Protobufs mProtobufs = INJECTOR.getInstance(Protobufs.class);

   private static MessageRegistry registry() {
      DescriptorProtos.FileDescriptorSet fds = DescriptorProtos.FileDescriptorSet.newBuilder()
            .addFile(DescriptorProtos.getDescriptor().toProto())
            .addFile(CommonStructures.getDescriptor().toProto())
            .addFile(TestMessages.getDescriptor().toProto())
            .build();
      return INJECTOR.getInstance(MessageRegistry.MessageRegistryFactory.class).newFdsRegistry(fds);
   }

   private static Ping ping() {
      return Ping.newBuilder().setMajorVersion(2).setMinorVersion(1).setText("hi").setCount(3)
            .addSizes(4).addSizes(5).setRatio(0.5).setId(Uuid.newBuilder().setUuid(UUID_TEXT))
            .setAt(CommonStructures.Timestamp.newBuilder().setEpoch(1234)).setColor(TestMessages.Color.green)
            .build();
   }

   @Test
   void propertiesRoundTrip() {
      Properties properties = mProtobufs.toProperties("p", ping());

      assertEquals("hi", properties.getProperty("p.text"));
      assertEquals("5", properties.getProperty("p.sizes+1"));
      assertEquals("true", properties.getProperty("p.tags.isEmpty"));
      assertEquals("1234", properties.getProperty("p.at.epoch"));
      assertEquals(UUID_TEXT, properties.getProperty("p.id.uuid"));
      assertEquals("green", properties.getProperty("p.color"));
      assertEquals(ping(), mProtobufs.fromProperties(properties, "p", Ping.getDefaultInstance()));
   }

   @Test
   void mapRoundTripResolvesLoadableMessageThroughRegistry() throws Exception {
      MessageRegistry registry = registry();
      Circle circle = Circle.newBuilder().setType(Uuid.newBuilder().setUuid("00000000-0000-0000-0000-0000000000a1"))
            .setName("c").setRadius(2).build();
      Holder holder = Holder.newBuilder().setShape(Shape.parseFrom(circle.toByteString())).build();

      Map<String, Object> map = mProtobufs.toMap("h", holder, registry);
      assertEquals(2.0, map.get("h.shape.radius"));

      Holder back = mProtobufs.fromMap(map, "h", Holder.class, registry);
      Message loaded = mProtobufs.toLoadableMessage(back.getShape(), registry);
      assertEquals(circle, loaded);
   }

   @Test
   void versionsAreSetOnlyWhenAbsent() {
      Ping empty = mProtobufs.fromMap(Collections.emptyMap(), "p", Ping.getDefaultInstance());
      assertEquals(1, empty.getMajorVersion());
      assertEquals(0, empty.getMinorVersion());
      assertFalse(mProtobufs.fromMapNullable(Collections.emptyMap(), "p", Ping.getDefaultInstance()).isPresent());

      Ping given = mProtobufs.fromMap(Map.of("p.majorVersion", 3, "p.text", "x"), "p", Ping.getDefaultInstance());
      assertEquals(3, given.getMajorVersion());
      assertEquals(0, given.getMinorVersion());
      assertEquals("x", given.getText());
   }

   @Test
   void emptyRepeatedMarkerKeepsSubMessage() {
      CommonStructures.ServiceError error = CommonStructures.ServiceError.newBuilder()
            .setBaseError(CommonStructures.BaseError.getDefaultInstance()).build();

      Map<String, Object> map = mProtobufs.toMap("e", error);
      assertEquals(Map.of("e.baseError.trace.isEmpty", Boolean.TRUE), map);
      assertTrue(mProtobufs.fromMap(map, "e", CommonStructures.ServiceError.getDefaultInstance()).hasBaseError());
      assertTrue(mProtobufs.fromProperties(mProtobufs.toProperties("e", error), "e", error.getDefaultInstanceForType())
                            .hasBaseError());
      assertEquals(Set.of("p.sizes+", "p.tags.isEmpty"),
                   mProtobufs.getRepeatedFieldPrefixesFromMap(mProtobufs.toMap("p", ping())));
   }

   @Test
   void invalidValuesAreRejected() {
      Properties badCount = new Properties();
      badCount.setProperty("p.count", "abc");
      assertThrows(IllegalArgumentException.class,
                   () -> mProtobufs.fromProperties(badCount, "p", Ping.getDefaultInstance()));

      Map<String, Object> unknownType = Map.of("h.shape.type.uuid", "00000000-0000-0000-0000-0000000000ff",
                                               "h.shape.name", "x");
      assertThrows(IllegalStateException.class,
                   () -> mProtobufs.fromMap(unknownType, "h", Holder.getDescriptor(), registry()));
   }
}
