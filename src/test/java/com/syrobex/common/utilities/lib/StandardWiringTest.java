/*
 * Builds injectors from CommonUtilitiesModule and CommonStandardDeploymentModule and checks that
 * each listed type and keyed value can be obtained. It also checks concrete values for process id,
 * start time, host name, descriptor set, message registry, version, bootstrap folder and buffer
 * pools. The second test compares the Standalone and Container contexts: which shutdown helper
 * each binds, and that both host-name bindings agree with the machine's own hostname command.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Optional;
import com.google.common.base.Ticker;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.protobuf.DescriptorProtos;

import java.io.File;
import java.lang.management.BufferPoolMXBean;
import java.time.Clock;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandardWiringTest {

   /**
    * JUnit creates a fresh folder for each test, and it serves as the bootstrap directory.
    */
   @TempDir
   File mTempDir;

   @Test
   void standardInjectorHandsOutEveryBoundType() {
      // Optional.of(mTempDir) supplies the bootstrap directory that is compared further down.
      Injector injector = Guice.createInjector(
            new CommonUtilitiesModule(InfrastructureContext.Standalone, Optional.of(mTempDir)),
            new CommonStandardDeploymentModule());

      for (Class<?> type : List.of(IdGenerator.class, Clock.class, Ticker.class, Protobufs.class,
                                   ResourceBundleBuilder.class, SystemPropertiesHelper.class,
                                   CommonScriptUtilities.class, RetryStrategy.RetryStrategyFactory.class,
                                   PostgresqlSystemHelper.class,
                                   ConfigurationProperties.ConfigurationPropertiesFactory.class,
                                   ApplicationCloser.class, StreamGobbler.class, JsonProtobufConverter.class,
                                   MessageRegistry.MessageRegistryFactory.class, MetricsHelper.class,
                                   ComponentIdGenerator.class, FolderSuffixer.class, PortPicker.class,
                                   OsUserPicker.class)) {
         // The type name is the failure message, so a missing binding is identified directly.
         assertNotNull(injector.getInstance(type), type.getName());
      }
      assertNotNull(injector.getInstance(MessageReceivedIdGenerator.SOURCE_BASED_KEY));
      assertNotNull(injector.getInstance(MessageReceivedIdGenerator.REQUEST_BASED_KEY));
      // Two lookups must give equal closers; under default object equality, that means one shared
      // instance.
      assertEquals(injector.getInstance(ApplicationCloser.class), injector.getInstance(ApplicationCloser.class));

      // The bound Integer must equal this JVM's pid, and the cast to long matches the long
      // returned by pid().
      assertEquals(ProcessHandle.current().pid(), (long) injector.getInstance(Key.get(Integer.class, ProcessId.class)));
      // The start time is bound as a string of digits only.
      assertTrue(injector.getInstance(Key.get(String.class, ProcessStartTime.class)).matches("\\d+"));
      assertFalse(injector.getInstance(CommonUtilitiesModule.localHostKey()).isEmpty());
      assertNotNull(injector.getInstance(Key.get(ResourceBundle.class, ResourceBundleBuilder.CommonResources.class)));

      DescriptorProtos.FileDescriptorSet fds =
            injector.getInstance(Key.get(DescriptorProtos.FileDescriptorSet.class, ResourceBundleBuilder.AtlasFds.class));
      // The bound descriptor set must contain a file named common_structures.proto.
      assertTrue(fds.getFileList().stream().map(DescriptorProtos.FileDescriptorProto::getName)
                    .collect(Collectors.toList()).contains("common_structures.proto"));

      MessageRegistry registry = injector.getInstance(MessageRegistry.THIS_APPLICATION_REGISTRY);
      // The registry resolves types by full protobuf name, and get() fails if the name is absent.
      assertEquals("common.Uuid", registry.getDescriptorByFullName("common.Uuid").get().getFullName());

      CommonStructures.AtlasVersion version =
            injector.getInstance(Key.get(CommonStructures.AtlasVersion.class, ThisApplication.class));
      // This application's version is bound as 1.0.
      assertEquals(1, version.getMajorVersion());
      assertEquals(0, version.getMinorVersion());

      // The module exposes the absolute form of the folder it was given.
      assertEquals(mTempDir.getAbsoluteFile(), injector.getInstance(Key.get(File.class, BootstrapDirectory.class)));
      // The anonymous TypeLiteral subclass keeps the generic List<BufferPoolMXBean> type for the
      // key.
      assertNotNull(injector.getInstance(Key.get(new TypeLiteral<List<BufferPoolMXBean>>() { }, JvmBufferPool.class)));
   }

   @Test
   void contextPicksShutdownHelperAndHostnameSource() throws Exception {
      Injector standalone = Guice.createInjector(new CommonUtilitiesModule(InfrastructureContext.Standalone),
                                                 new CommonStandardDeploymentModule());
      Injector container = Guice.createInjector(new CommonUtilitiesModule(InfrastructureContext.Container),
                                                new CommonStandardDeploymentModule());

      assertInstanceOf(StandaloneShutdownHookHelper.class, standalone.getInstance(AtlasShutdownHookHelper.class));
      assertInstanceOf(NoOpShutdownHookHelper.class, container.getInstance(AtlasShutdownHookHelper.class));

      // This runs the system hostname command, so that command must be available. startsWith
      // allows the bound names to carry extra text after the machine name.
      String machine = new String(new ProcessBuilder("hostname").start().getInputStream().readAllBytes()).trim();
      String fromLibexec = standalone.getInstance(CommonUtilitiesModule.localHostKey());
      String fromBinHostname = container.getInstance(CommonUtilitiesModule.localHostKey());
      assertTrue(fromLibexec.startsWith(machine), fromLibexec);
      assertTrue(fromBinHostname.startsWith(machine), fromBinHostname);
   }
}
