/*
 * Wires the shared utilities into Guice and adds provider methods for the process id and start
 * time, the hostname, resource bundles, protobuf descriptors, JVM buffer pools and the shutdown
 * helper. The constructor fixes the infrastructure context and an optional bootstrap directory.
 * The context chooses the shutdown helper and how the hostname is found. The override replaces the
 * bootstrap folder name in both the common resource bundle and the @BootstrapDirectory binding, so
 * the two stay consistent. configure registers the shutdown-hook listener, so every
 * AtlasShutdownHook the injector builds reaches the helper chosen here.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Ticker;
import com.google.common.collect.Lists;
import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;

import java.io.File;
import java.io.IOException;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.time.Clock;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.script.ScriptEngineManager;

public class CommonUtilitiesModule extends AbstractModule {
   /**
    * Read by getShutdownHelper and getLocalHost to choose between the Standalone and Container
    * behaviour.
    */
   private final InfrastructureContext mContext;
   /**
    * When present, its absolute path replaces the system-property bootstrap folder everywhere
    * computeBootstrapDirectoryName is used.
    */
   private final Optional<File> mBootstrapDirectoryOverride;
   /**
    * The same instance is passed to bindListener as both the matcher and the listener.
    */
   private final AtlasShutdownHookRegistrar mShutdownHookRegistrar;

   /**
    * Uses the Standalone context and no bootstrap override.
    */
   public CommonUtilitiesModule() {
      this(InfrastructureContext.Standalone, Optional.absent());
   }

   public CommonUtilitiesModule(final InfrastructureContext context) {
      this(context, Optional.absent());
   }


   public CommonUtilitiesModule(final InfrastructureContext context,
                                final Optional<File> bootstrapDirectoryOverride) {
      mContext = Preconditions.checkNotNull(context);
      mBootstrapDirectoryOverride = Preconditions.checkNotNull(bootstrapDirectoryOverride);
      mShutdownHookRegistrar = new AtlasShutdownHookRegistrar();

      // An override path that does not exist fails here with IllegalArgumentException, before any
      // injector is built.
      if(bootstrapDirectoryOverride.isPresent()) {
         Preconditions.checkArgument(bootstrapDirectoryOverride.get().exists(),
                       "The optional bootstrap directory '%s', if provided, must exist",
                       bootstrapDirectoryOverride.get().getAbsolutePath());
      }
   }

   @Override
   protected void configure() {
      // Every injected type needs a binding. That is why concrete classes such as MapBuilder,
      // ScriptEngineManager and both shutdown helpers are bound to themselves below.
      binder().requireExplicitBindings();
      binder().disableCircularProxies();

      bind(IdGenerator.class).to(IdGeneratorImpl.class);
      // The system clock in the default zone. ClockBasedTicker reads it, so the Ticker binding
      // follows this same source.
      bind(Clock.class).toInstance(Clock.systemDefaultZone());
      bind(Ticker.class).to(ClockBasedTicker.class);
      bind(Protobufs.class).to(ProtobufsImpl.class);
      bind(ProtobufMergeUtilities.class).to(ProtobufMergeUtilitiesImpl.class);
      bind(ResourceBundleBuilder.class).to(ResourceBundleBuilderImpl.class);
      bind(ResourceInterpolator.class).to(ResourceInterpolatorImpl.class);
      bind(MapBuilder.class);
      bind(SystemPropertiesHelper.class).to(SystemPropertiesHelperImpl.class);
      bind(CommonScriptUtilities.class).to(CommonScriptUtilitiesImpl.class);

      // One factory interface produces three RetryStrategy implementations. Each factory method
      // gets its implementation from the binding annotation on its return type: Indefinite,
      // MaxRetries or Timeout.
      install(new FactoryModuleBuilder().implement(RetryStrategy.class,
                                                   RetryStrategy.Indefinite.class,
                                                   RetryStrategyIndefinite.class)
                                        .implement(RetryStrategy.class,
                                                   RetryStrategy.MaxRetries.class,
                                                   RetryStrategyMaxAttempts.class)
                                        .implement(RetryStrategy.class,
                                                   RetryStrategy.Timeout.class,
                                                   RetryStrategyTimeout.class)
                                        .build(RetryStrategy.RetryStrategyFactory.class));
      bind(PostgresqlSystemHelper.class).to(PostgresqlSystemHelperImpl.class);
      bind(ScriptEngineManager.class);

      //Configuration Properties
      install(new FactoryModuleBuilder()
            .implement(ConfigurationProperties.class, ConfigurationPropertiesImpl.class)
            .build(ConfigurationProperties.ConfigurationPropertiesFactory.class));

      //Termination Handling
      bind(ApplicationCloser.class).in(Singleton.class);
      // Both helpers are bound whatever the context, because getShutdownHelper takes each one as a
      // parameter.
      bind(NoOpShutdownHookHelper.class);
      bind(StandaloneShutdownHookHelper.class);
      // Hears every type the registrar matches, meaning every type assignable to
      // AtlasShutdownHook.
      bindListener(mShutdownHookRegistrar, mShutdownHookRegistrar);
      bind(StreamGobbler.class).to(StreamGobblerImpl.class);
      // Two implementations of the same interface, told apart by the two keys that
      // MessageReceivedIdGenerator defines.
      bind(MessageReceivedIdGenerator.SOURCE_BASED_KEY).to(SourceBasedIdGeneratorImpl.class);
      bind(MessageReceivedIdGenerator.REQUEST_BASED_KEY).to(RequestBasedIdGeneratorImpl.class);

      // Json/Protobuf Handling
      bind(JsonProtobufConverter.class).to(JsonProtobufConverterImpl.class);

      // Message Registry
      install(new MessageRegistryModule());

      // Metrics
      bind(MetricsHelper.class).to(MetricsHelperImpl.class);
      bind(PrometheusConfigBuilder.class).to(PrometheusConfigBuilderImpl.class);
   }


   /**
    * Only mContext decides the result. Container gets the no-op helper, and Standalone or any
    * other value gets the standalone helper.
    */
   @Provides
   AtlasShutdownHookHelper getShutdownHelper(final StandaloneShutdownHookHelper standalone,
                                             final NoOpShutdownHookHelper noop) {
      switch(mContext) {
         case Standalone:
            return standalone;
         case Container:
            return noop;
         default:
            return standalone;
      }
   }

   @Provides
   @ProcessId
   @Singleton
   int getProcessId() {
      // Parses the text before the first '@' in the runtime name, so "4321@host" gives 4321. It
      // throws NumberFormatException if that part is not numeric.
      return Integer.parseInt(Splitter.on('@').split(getProcessName()).iterator().next());
   }

   @Provides
   @ProcessStartTime
   @Singleton
   String getProcessStartTimeJiffies(@ProcessId final int pid, final CommonScriptUtilities scriptUtilities) {
      try {
         return scriptUtilities.getProcessStartTimeJiffies(pid);
      } catch (IOException e) {
         throw new IllegalStateException("Unable to extract process start time in jiffies", e);
      }
   }

   @Provides
   @Singleton
   @LocalHost
   String getLocalHost(final CommonScriptUtilities utilities) {
      try {
         // The Container context uses getHostnameManually; every other context uses the libexec
         // route.
         if(mContext.equals(InfrastructureContext.Container)) {
            return utilities.getHostnameManually();
         } else {
            return utilities.getHostnameFromLibexec();
         }
      } catch (IOException e) {
         throw new IllegalStateException("Failed to retrieve hostname through the OS command", e);
      } catch (InterruptedException e) {
         // Restores the interrupt flag before wrapping, so callers higher up can still see the
         // interruption.
         Thread.currentThread().interrupt();
         throw new IllegalStateException("Interrupted while waiting for the hostname command to return", e);
      }
   }

   /**
    * Unscoped provider, so each injection adds these folders to the injected builder again and
    * builds a new bundle.
    */
   @SuppressWarnings("unused")
   @Provides
   @ResourceBundleBuilder.CommonResources
   ResourceBundle getDefaultResources(final ResourceBundleBuilder builder,
                                      final SystemPropertiesHelper systemProperties) {
      builder.addFolderLocation(systemProperties.getScriptsFolder());
      builder.addFolderLocation(systemProperties.getBaseLogFolder());
      builder.addFolderLocation(systemProperties.getApplicationLockFolder());
      builder.addFolderLocation(systemProperties.getApplicationRunFolder());
      builder.addFolderLocation(ResourceBundleBuilder.TAB_COMPLETE_FOLDER);
      // The same name that getBootstrapFolder passes to getFolder, so that lookup finds the folder
      // registered here.
      builder.addFolderLocation(computeBootstrapDirectoryName(systemProperties));
      builder.addFolderLocation(systemProperties.getLibexecFolder());
      builder.addFolderLocation(systemProperties.getSyrobexLibexecFolder());
      builder.addFolderLocation(systemProperties.getSyrobexEtcFolder());
      builder.addFolderLocation(ResourceBundleBuilder.DEFAULT_EVENT_RECORDER_LEGACY_PROPERTIES_FOLDER);
      builder.addFolderLocation(ResourceBundleBuilder.DEFAULT_MONITORING_PROPERTIES_FOLDER);
      builder.addFolderLocation(ResourceBundleBuilder.DEFAULT_EMAIL_ALERT_FOLDER);
      builder.addClass(ResourceBundleBuilder.PROPERTY_MODULES_LOGGING, systemProperties.getEventRecordingModule());
      return builder.build();
   }

   @SuppressWarnings("unused")
   @Provides
   @Singleton
   @ResourceBundleBuilder.AtlasFds
   DescriptorProtos.FileDescriptorSet getAtlasFds(final ResourceBundleBuilder builder) {
      // Singleton, so the descriptor set is loaded once. It is read back out of the built bundle
      // under the same ATLAS_FDS name it was added with.
      return builder.addFileDescriptorSet(ResourceBundleBuilder.ATLAS_FDS).build()
                    .getFileDescriptorSet(ResourceBundleBuilder.ATLAS_FDS);
   }

   @SuppressWarnings("unused")
   @Provides
   @Singleton
   @ThisApplication
   MessageRegistry getThisApplicationFds(final MessageRegistry.MessageRegistryFactory registryFactory) {
      // The precomputed registry is filled by visitCommonStructures, which reports every message
      // type declared in CommonStructures.
      return registryFactory.newPrecomputedRegistry(CommonUtilitiesModule::visitCommonStructures);
   }


   @Provides
   @BootstrapDirectory
   File getBootstrapFolder(@ResourceBundleBuilder.CommonResources final ResourceBundle resources,
                           final SystemPropertiesHelper systemProperties) {
      // Looks up the folder by the exact string getDefaultResources registered, so with an
      // override the key is the override's absolute path.
      return resources.getFolder(computeBootstrapDirectoryName(systemProperties));
   }

   private String computeBootstrapDirectoryName(final SystemPropertiesHelper systemProperties) {
      // The override takes precedence; without it, the bootstrap folder comes from system
      // properties.
      return mBootstrapDirectoryOverride.isPresent()
             ? mBootstrapDirectoryOverride.get().getAbsolutePath()
             : systemProperties.getBootstrapFolder();
   }

   /**
    * Unscoped, so each injection queries the platform MBean server again and builds fresh proxies,
    * one for each registered java.nio BufferPool MBean.
    */
   @Provides
   @JvmBufferPool
   List<BufferPoolMXBean> getBufferPool() {
      List<BufferPoolMXBean> pools = Lists.newArrayList();
      try {
         MBeanServer server = ManagementFactory.getPlatformMBeanServer();
         // The wildcard pattern matches every BufferPool MBean under java.nio, and a null query
         // adds no further filter.
         Set<ObjectName> mbeans = server.queryNames(new ObjectName("java.nio:type=BufferPool,*"), null);
         for (ObjectName name : mbeans) {
            BufferPoolMXBean pool =
                  ManagementFactory.newPlatformMXBeanProxy(server, name.toString(), BufferPoolMXBean.class);
            pools.add(pool);
         }
         return pools;
      } catch (MalformedObjectNameException | IOException e) {
         throw new IllegalStateException("Failed to retrieve BufferPools", e);
      }
   }

   @Provides
   @ThisApplication
   CommonStructures.AtlasVersion getReleaseVersion() {
      CommonStructures.AtlasVersion release = CommonStructures.AtlasVersion.getDefaultInstance();
      // Starts from the default instance and sets only major and minor, taking each from that same
      // instance; no other field is set.
      return release.toBuilder().setMajorVersion(release.getMajorVersion()).setMinorVersion(release.getMinorVersion()).build();
   }

   private static void visitCommonStructures(final PrecomputedMessageRegistry.MessageVisitor visitor) {
      Descriptors.FileDescriptor file = CommonStructures.getDescriptor();
      // The protocol wire id comes from the file-level option. Without that option, no message
      // type is reported as a command.
      Integer protocolWireId = file.getOptions().hasExtension(CommonStructures.protocolOptions)
            ? file.getOptions().getExtension(CommonStructures.protocolOptions).getProtocolWireId()
            : null;
      for (Descriptors.Descriptor type : file.getMessageTypes()) {
         // getExtension returns a default options message when the option is unset, so the
         // has-checks below decide which values are passed or null.
         CommonStructures.LoadableMessageOptions loadable = type.getOptions().getExtension(CommonStructures.loadableMessageOptions);
         CommonStructures.CommandOptions command = type.getOptions().getExtension(CommonStructures.commandOptions);
         // A type counts as a command only if the file has a protocol wire id and the type carries
         // command options. Otherwise all four command arguments are null.
         boolean isCommand = protocolWireId != null && type.getOptions().hasExtension(CommonStructures.commandOptions);
         visitor.visit(type.getFullName(),
                       CommonStructures.class.getName(),
                       loadable.hasLoadableMessageUuid() ? loadable.getLoadableMessageUuid() : null,
                       isCommand ? protocolWireId : null,
                       isCommand ? command.getCommandWireId() : null,
                       isCommand ? command.getCommandClassUuid() : null,
                       isCommand ? command.getInvariantCommand() : null);
      }
   }

   private static String getProcessName() {
      return ManagementFactory.getRuntimeMXBean().getName();
   }

   public static Key<String> localHostKey() {
      return Key.get(String.class, LocalHost.class);
   }
}
