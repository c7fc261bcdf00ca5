/*
 * Exercises three MessageRegistry variants and MessageRegistryRemoteCommandTool. The variants are
 * a registry built from a FileDescriptorSet, the registry of this application's own messages, and
 * a precomputed registry filled through a visitor callback. Single-descriptor lookups go by full
 * name, loadable id, a pair of command numbers or a command class id, and they return an Optional
 * that is empty on a miss. Unresolvable descriptors and incomplete command entries raise
 * IllegalArgumentException when the registry is built.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.DescriptorProtos;
import com.syrobex.common.utilities.lib.TestMessages.Ping;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MessageRegistryTest {
   private static final Injector INJECTOR =
         Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule());
   /**
    * The command class id that test.Ping carries in the descriptors, alongside the command numbers
    * 7 and 3.
    */
   private static final UUID PING_CLASS = UUID.fromString("00000000-0000-0000-0000-00000000000c");
   /**
    * The loadable id that test.Circle carries; Ping has none.
    */
   private static final UUID CIRCLE_ID = UUID.fromString("00000000-0000-0000-0000-0000000000a1");

   private final MessageRegistry.MessageRegistryFactory mFactory =
         INJECTOR.getInstance(MessageRegistry.MessageRegistryFactory.class);

   /**
    * The set carries descriptor.proto and the common structures along with the test messages, so
    * references between the files can be resolved.
    */
   private MessageRegistry fdsRegistry() {
      return mFactory.newFdsRegistry(FileDescriptorSet.newBuilder()
                                                      .addFile(DescriptorProtos.getDescriptor().toProto())
                                                      .addFile(CommonStructures.getDescriptor().toProto())
                                                      .addFile(TestMessages.getDescriptor().toProto())
                                                      .build());
   }

   @Test
   void registryFromFileDescriptorSet() {
      MessageRegistry registry = fdsRegistry();

      assertEquals("test.Ping", registry.getDescriptorByFullName("test.Ping").get().getFullName());
      assertEquals("test.Circle", registry.getDescriptorByLoadableId(CIRCLE_ID).get().getFullName());
      // The pair (7, 3) maps to Ping and also yields its command class id.
      assertEquals("test.Ping", registry.getDescriptorByCommandIds(7, 3).get().getFullName());
      assertEquals(Optional.of(PING_CLASS), registry.getCommandClassByCommandIds(7, 3));
      assertEquals("test.Ping", registry.getDescriptorByCommandClass(PING_CLASS).get().getFullName());
      // Ping is the only remote command class in these descriptors.
      assertEquals(List.of(PING_CLASS), registry.getRemoteCommandClassIds());
      // The map covers every file in the set, not only the test messages.
      assertTrue(registry.getDescriptorsByMessageName().containsKey("common.Uuid"));
      assertTrue(registry.getFileDescriptors().stream().anyMatch(f -> f.getName().equals("test_messages.proto")));
   }

   @Test
   void fileDescriptorSetRegistryMisses() {
      MessageRegistry registry = fdsRegistry();

      assertFalse(registry.getDescriptorByFullName("test.Nope").isPresent());
      // The loadable-id and command-class lookups are separate, so Ping's class id finds nothing
      // as a loadable id and Circle's loadable id finds nothing as a command class.
      assertFalse(registry.getDescriptorByLoadableId(PING_CLASS).isPresent());
      // A mismatch in either number is enough for a miss, so both (7, 4) and (8, 3) are unknown.
      assertFalse(registry.getDescriptorByCommandIds(7, 4).isPresent());
      assertFalse(registry.getDescriptorByCommandIds(8, 3).isPresent());
      assertFalse(registry.getCommandClassByCommandIds(8, 3).isPresent());
      assertFalse(registry.getDescriptorByCommandClass(CIRCLE_ID).isPresent());

      // Field "x" refers to type "Nope", which no file in the set defines, so building must fail.
      FileDescriptorSet unresolved = FileDescriptorSet.newBuilder().addFile(FileDescriptorProto.newBuilder()
            .setName("bad.proto").addMessageType(DescriptorProto.newBuilder().setName("Bad").addField(
                  FieldDescriptorProto.newBuilder().setName("x").setNumber(1).setTypeName("Nope")
                                      .setLabel(FieldDescriptorProto.Label.LABEL_OPTIONAL)))).build();
      assertThrows(IllegalArgumentException.class, () -> mFactory.newFdsRegistry(unresolved));
   }

   @Test
   void thisApplicationRegistry() {
      // This registry is bound under a key and holds only the common structures, so test messages
      // are absent.
      MessageRegistry registry = INJECTOR.getInstance(MessageRegistry.THIS_APPLICATION_REGISTRY);

      // assertSame shows the registry hands back the generated descriptor instance itself.
      assertSame(CommonStructures.Uuid.getDescriptor(), registry.getDescriptorByFullName("common.Uuid").get());
      assertFalse(registry.getDescriptorByFullName("test.Ping").isPresent());
      // The registry holds one entry per message type in the common structures file.
      assertEquals(CommonStructures.getDescriptor().getMessageTypes().size(),
                   registry.getDescriptorsByMessageName().size());
      assertTrue(registry.getFileDescriptors().contains(CommonStructures.getDescriptor()));
      assertTrue(registry.getRemoteCommandClassIds().isEmpty());
   }

   @Test
   void precomputedRegistryLoadsVisitedMessagesLazily() {
      String outer = TestMessages.class.getName();
      // The visit arguments are the full name, the generated outer class name, the loadable id,
      // the two command numbers, the command class id and a boolean. A null means that part is
      // absent.
      MessageRegistry registry = mFactory.newPrecomputedRegistry(visitor -> {
         visitor.visit("test.Ping", outer, null, 7, 3, PING_CLASS.toString(), true);
         visitor.visit("test.Circle", outer, CIRCLE_ID.toString(), null, null, null, null);
      });

      // The identity checks show the registry resolves descriptors from the named generated class.
      assertSame(Ping.getDescriptor(), registry.getDescriptorByCommandIds(7, 3).get());
      assertSame(Ping.getDescriptor(), registry.getDescriptorByCommandClass(PING_CLASS).get());
      assertSame(TestMessages.Circle.getDescriptor(), registry.getDescriptorByLoadableId(CIRCLE_ID).get());
      // Ping was visited without a loadable id, so its class id does not work as one.
      assertFalse(registry.getDescriptorByLoadableId(PING_CLASS).isPresent());
   }

   @Test
   void precomputedRegistryRejectsIncompleteCommands() {
      String outer = TestMessages.class.getName();
      // Each case leaves out one part of a command (the first number, the class id or the second
      // number), and each is enough to make building fail.
      assertThrows(IllegalArgumentException.class, () -> mFactory.newPrecomputedRegistry(
            visitor -> visitor.visit("test.Ping", outer, null, null, 3, PING_CLASS.toString(), true)));
      assertThrows(IllegalArgumentException.class, () -> mFactory.newPrecomputedRegistry(
            visitor -> visitor.visit("test.Ping", outer, null, 7, 3, null, true)));
      assertThrows(IllegalArgumentException.class, () -> mFactory.newPrecomputedRegistry(
            visitor -> visitor.visit("test.Ping", outer, null, 7, null, PING_CLASS.toString(), true)));
   }

   @Test
   void remoteCommandTool() {
      MessageRegistryRemoteCommandTool tool = INJECTOR.getInstance(MessageRegistryRemoteCommandTool.class);
      UUID other = UUID.fromString("00000000-0000-0000-0000-00000000000d");
      // The arguments are the two command numbers, the class id, the boolean read back by
      // isInvariantRemoteCommand, and the message full name.
      tool.addRemoteCommand(7, 3, PING_CLASS, true, "test.Ping");
      tool.addRemoteCommand(8, 3, other, false, "other.Ping");

      assertEquals(Optional.of("test.Ping"), tool.getRemoteCommand(7, 3));
      assertEquals(Optional.of("other.Ping"), tool.getRemoteCommand(8, 3));
      assertEquals(Optional.of(PING_CLASS), tool.getRemoteCommandClass(7, 3));
      // Entries can be found both by their number pair and by their class id.
      assertEquals(Optional.of("other.Ping"), tool.getRemoteCommand(other));
      assertEquals(Optional.of(true), tool.isInvariantRemoteCommand(7, 3));
      assertEquals(Optional.of(false), tool.isInvariantRemoteCommand(other));
      // Class ids come back in the order they were added.
      assertEquals(List.of(PING_CLASS, other), tool.getRemoteCommandClassIds());
      assertFalse(tool.getRemoteCommand(7, 4).isPresent());
      assertFalse(tool.getRemoteCommand(CIRCLE_ID).isPresent());
      // Adding an entry with a null class id throws NullPointerException.
      assertThrows(NullPointerException.class, () -> tool.addRemoteCommand(7, 5, null, false, "test.Nope"));
   }
}
