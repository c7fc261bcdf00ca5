/*
 * Tests AtlasHostsProperties built by the standard factory from Properties and generated by the
 * dev factory, each taken from a Guice injector with the real modules. The standard tests cover
 * parsing, writing back to Properties, and inputs rejected with IllegalArgumentException. The dev
 * tests cover generated ids and labels, merging into existing Properties, and the host-count
 * limits.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class AtlasHostsPropertiesTest {

   private static final String ATLAS = "2dbda38e-c2fa-4cf1-a901-16de977d052c";
   private static final String MASTER = "00000000-7732-4b53-b604-b4cc37403cf2";
   private static final String OTHER = "10000000-7732-4b53-b604-b4cc37403cf2";

   /**
    * Builds the layout the parser reads: three fixed keys plus one key per host id whose value is
    * that host's name; only hostIds varies between cases.
    */
   private static Properties hosts(String hostIds) {
      Properties properties = new Properties();
      properties.setProperty("atlasId", ATLAS);
      properties.setProperty("masterHostId", MASTER);
      properties.setProperty("hostIds", hostIds);
      properties.setProperty(MASTER, "cspine01.example.com");
      properties.setProperty(OTHER, "cspine02.example.com");
      return properties;
   }

   private static StandardAtlasHostsPropertiesFactory standardFactory() {
      return Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule())
                  .getInstance(StandardAtlasHostsPropertiesFactory.class);
   }

   @Test
   void parsesHostPropertiesAndWritesThemBack() {
      AtlasHostsProperties parsed = standardFactory().parseHostProperties(hosts("['" + OTHER + "', '" + MASTER + "']"));

      assertEquals(UUID.fromString(ATLAS), parsed.getAtlasId());
      assertEquals(UUID.fromString(MASTER), parsed.getMasterDirectoryHost());
      assertEquals(Set.of(UUID.fromString(MASTER), UUID.fromString(OTHER)), parsed.getHosts());
      assertEquals("cspine02.example.com", parsed.getHostName(UUID.fromString(OTHER)));
      // The written list puts MASTER first with no space after the comma, though the input listed
      // OTHER first with spaces, so equality needs that exact form.
      assertEquals(hosts("['" + MASTER + "','" + OTHER + "']"), parsed.toProperties());
   }

   @Test
   void malformedHostPropertiesAreRejected() {
      StandardAtlasHostsPropertiesFactory factory = standardFactory();
      // Each case breaks one rule: empty hostIds, a bad atlasId, a listed host with no name key,
      // an empty list, an entry that is not a UUID, and a list without the master host.
      Properties noHostIds = hosts("");
      Properties badAtlasId = hosts("['" + MASTER + "']");
      badAtlasId.setProperty("atlasId", "not-a-uuid");
      Properties noName = hosts("['" + MASTER + "', '20000000-7732-4b53-b604-b4cc37403cf2']");
      for (Properties properties : List.of(noHostIds, badAtlasId, noName, hosts("[]"), hosts("['nope']"),
                                           hosts("['" + OTHER + "']"))) {
         assertThrows(IllegalArgumentException.class, () -> factory.parseHostProperties(properties),
                      properties.toString());
      }
      AtlasHostsProperties parsed = factory.parseHostProperties(hosts("['" + MASTER + "']"));
      // With MASTER as the only parsed host, OTHER is unknown even though the Properties still
      // carry a name key for it.
      assertThrows(IllegalArgumentException.class, () -> parsed.getHostName(UUID.fromString(OTHER)));
   }

   @Test
   void devPropertiesAreGeneratedAndMerged() {
      Injector injector = Guice.createInjector(new CommonUtilitiesModule(), new CommonDevDeploymentModule(),
                                               new CommonLbeModule());
      DevAtlasHostsPropertiesFactory factory = injector.getInstance(DevAtlasHostsPropertiesFactory.class);
      // Every dev host gets the local host name, and labels are built from its first dot-separated
      // part.
      String localHost = injector.getInstance(CommonUtilitiesModule.localHostKey());
      String shortName = localHost.split("\\.")[0];

      AtlasHostsProperties single = factory.newDevHostProperties(1);
      assertEquals(Set.of(single.getMasterDirectoryHost()), single.getHosts());
      // With a single host the label is the bare short name, without the suffix seen for two hosts
      // below.
      assertEquals(shortName, single.getHostLabel(single.getMasterDirectoryHost()).get());

      AtlasHostsProperties dev = factory.newDevHostProperties(2);
      UUID master = dev.getMasterDirectoryHost();
      // The generated master id begins with 0, and each label is the short name, an underscore and
      // the first character of the host id, for example shortName_0 for the master.
      assertTrue(master.toString().startsWith("0"));
      assertEquals(2, dev.getHosts().size());
      for (UUID host : dev.getHosts()) {
         assertEquals(localHost, dev.getHostName(host));
         assertEquals(shortName + "_" + host.toString().charAt(0), dev.getHostLabel(host).get());
      }

      // Merging up to 3 keeps the atlas id, the master and the existing hosts, and adds one host.
      AtlasHostsProperties merged = factory.mergeDevHostProperties(dev.toProperties(), 3);
      assertEquals(dev.getAtlasId(), merged.getAtlasId());
      assertEquals(master, merged.getMasterDirectoryHost());
      assertTrue(merged.getHosts().containsAll(dev.getHosts()));
      assertEquals(3, merged.getHosts().size());

      // Without atlasId a new one is generated, while the master and the hosts carry over.
      Properties noAtlasId = dev.toProperties();
      noAtlasId.remove("atlasId");
      AtlasHostsProperties filled = factory.mergeDevHostProperties(noAtlasId, 2);
      assertNotEquals(dev.getAtlasId(), filled.getAtlasId());
      assertEquals(master, filled.getMasterDirectoryHost());
      assertEquals(dev.getHosts(), filled.getHosts());
   }

   @Test
   void devHostCountMustBePositiveAndCannotShrink() {
      DevAtlasHostsPropertiesFactory factory =
            Guice.createInjector(new CommonUtilitiesModule(), new CommonDevDeploymentModule(), new CommonLbeModule())
                 .getInstance(DevAtlasHostsPropertiesFactory.class);

      // Zero hosts is rejected, and so is merging two existing hosts down to one.
      assertThrows(IllegalArgumentException.class, () -> factory.newDevHostProperties(0));
      assertThrows(IllegalArgumentException.class,
                   () -> factory.mergeDevHostProperties(hosts("['" + MASTER + "', '" + OTHER + "']"), 1));
   }
}
