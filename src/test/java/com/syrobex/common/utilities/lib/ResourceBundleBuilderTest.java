package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.protobuf.DescriptorProtos;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceBundleBuilderTest {

   private final ResourceBundleBuilder mBuilder =
         Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule())
              .getInstance(ResourceBundleBuilder.class);

   @Test
   void buildsABundleFromPathsAndTheClasspath(@TempDir Path dir) throws IOException {
      Path versions = Files.createDirectory(dir.resolve("versions"));
      for (String name : List.of("schema.1", "schema.10", "schema.2", "schema.1.5", "schema.txt", "other.3")) {
         Files.writeString(versions.resolve(name), "text of " + name);
      }
      String schema = versions.resolve("schema").toString();
      String text = Files.writeString(dir.resolve("notes.txt"), "hello").toString();
      String props = Files.writeString(dir.resolve("app.properties"), "# c\nport = 8080\n").toString();

      ResourceBundle bundle = mBuilder.addVersionedTextResource(schema)
                                      .addUnversionedTextResource(text)
                                      .addUnversionedProperties(props)
                                      .addFolderLocation(dir.toString())
                                      .addClass("string", "java.lang.String")
                                      .addFileDescriptorSet(ResourceBundleBuilder.ATLAS_FDS)
                                      .addFolderLocation("libexec")
                                      .addUnversionedTextResource("libexec/atlasId")
                                      .build();

      assertEquals(Set.of(), bundle.getUnavailableResources());
      assertEquals(List.of("1", "1.5", "2", "10"), bundle.getVersionedTextResource(schema).keySet().stream()
                                                         .map(ResourceVersion::toString).collect(Collectors.toList()));
      assertEquals("text of schema.10", bundle.getVersionedTextResource(schema).get(new ResourceVersion("10")));
      assertEquals("hello", bundle.getTextResource(text));
      assertEquals("8080", bundle.getProperties(props).getProperty("port"));
      assertEquals(dir.toFile(), bundle.getFolder(dir.toString()));
      assertSame(String.class, bundle.getClass("string"));
      DescriptorProtos.FileDescriptorSet fds = bundle.getFileDescriptorSet(ResourceBundleBuilder.ATLAS_FDS);
      assertTrue(fds.getFileList().stream().anyMatch(f -> f.getName().equals("common_structures.proto")));
      assertTrue(new File(bundle.getFolder("libexec"), "atlasDf").isFile());
      assertTrue(bundle.getTextResource("libexec/atlasId").contains("id -u"));
   }

   @Test
   void loadsFromAJarAndAFolderWithASpaceOnTheClasspath(@TempDir Path dir) throws Exception {
      Path jar = dir.resolve("conf.jar");
      try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
         out.putNextEntry(new JarEntry("conf/"));
         out.putNextEntry(new JarEntry("conf/hello.txt"));
         out.write("hello".getBytes(StandardCharsets.UTF_8));
         out.putNextEntry(new JarEntry("conf/app.properties"));
         out.write("port = 8080".getBytes(StandardCharsets.UTF_8));
      }
      Path folder = Files.createDirectories(dir.resolve("class folder"));
      Files.writeString(Files.createDirectory(folder.resolve("extra")).resolve("note.txt"), "note");
      List<URL> urls = new ArrayList<>(List.of(jar.toUri().toURL(), folder.toUri().toURL()));
      for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
         urls.add(new File(entry).toURI().toURL());
      }

      // The builder reads the classpath of its own class loader, so it runs in one that also holds the jar
      try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
         Method loadFromClasspath = loader.loadClass(getClass().getName()).getMethod("loadFromClasspath");
         loadFromClasspath.setAccessible(true);
         assertEquals("[] hello 8080 note true", loadFromClasspath.invoke(null));
      }
   }

   public static String loadFromClasspath() {
      ResourceBundle bundle = new ResourceBundleBuilderTest().mBuilder.addUnversionedTextResource("conf/hello.txt")
                                                                      .addUnversionedProperties("conf")
                                                                      .addUnversionedTextResource("extra/note.txt")
                                                                      .addFolderLocation("extra")
                                                                      .build();
      return bundle.getUnavailableResources() + " " + bundle.getTextResource("conf/hello.txt") + " "
             + bundle.getProperties("conf/app.properties").getProperty("port") + " "
             + bundle.getTextResource("extra/note.txt") + " " + bundle.getFolder("extra").isDirectory();
   }

   @Test
   void loadsADescriptorSetFromAPathWhoseFileSetsNoJavaPackage(@TempDir Path dir) throws IOException {
      DescriptorProtos.FileDescriptorProto common = CommonStructures.getDescriptor().toProto();
      DescriptorProtos.FileDescriptorProto noJavaPackage = common.toBuilder()
            .setPackage(CommonStructures.class.getPackageName())
            .setOptions(common.getOptions().toBuilder().clearJavaPackage()).build();
      Path fds = Files.write(dir.resolve("no-java-package.fds"),
                             DescriptorProtos.FileDescriptorSet.newBuilder().addFile(noJavaPackage).build().toByteArray());

      ResourceBundle bundle = mBuilder.addFileDescriptorSet(fds.toString()).build();

      assertEquals(Set.of(), bundle.getUnavailableResources());
      assertEquals(List.of(noJavaPackage), bundle.getFileDescriptorSet(fds.toString()).getFileList());
   }

   @Test
   void unavailableResourcesAreReportedAndThrowWhenRead(@TempDir Path dir) {
      String missing = dir.resolve("missing").toString();
      ResourceBundle bundle = mBuilder.addUnversionedTextResource(missing + ".txt")
                                      .addUnversionedProperties(missing + ".properties")
                                      .addFolderLocation(missing)
                                      .addClass("nope", "com.example.NoSuchClass")
                                      .build();

      assertEquals(Set.of(missing + ".txt", missing + ".properties", missing, "nope"),
                   bundle.getUnavailableResources());
      assertThrows(IllegalStateException.class, () -> bundle.getTextResource(missing + ".txt"));
      assertThrows(IllegalStateException.class, () -> bundle.getProperties(missing + ".properties"));
      assertThrows(IllegalStateException.class, () -> bundle.getFolder(missing));
      assertThrows(IllegalStateException.class, () -> bundle.getClass("nope"));
      assertThrows(NullPointerException.class, () -> bundle.getTextResource("never-added"));
   }

   @Test
   void buildingStartsTheNextBundleEmpty(@TempDir Path dir) {
      mBuilder.addFolderLocation(dir.toString()).addClass("nope", "com.example.NoSuchClass").build();

      ResourceBundle next = mBuilder.build();

      assertEquals(Set.of(), next.getFolders());
      assertEquals(Set.of(), next.getUnavailableResources());
   }
}
