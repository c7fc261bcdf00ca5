/*
 * Collects text files, versioned text files, properties, protobuf descriptor sets, folders and
 * classes from the class path or the file system into maps, then hands them to a ResourceBundle.
 * Each public add method calls a private try method. When that throws ResourceBundleException, the
 * add method records the exception under the requested name, so one missing resource does not stop
 * the chain. Discovery goes through listResources, which returns a loader for each file or jar
 * entry, keyed by its relative name; content is read only when a try method calls load. build()
 * passes the current maps on, and reset() then starts a fresh set.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.google.inject.Inject;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang3.StringUtils;

public class ResourceBundleBuilderImpl implements ResourceBundleBuilder {

	private static final String FILE_PROTOCOL = "file";
	private static final String JAR_PROTOCOL = "jar";

	/**
	 * Consulted only to enrich the error message when a folder cannot be located.
	 */
	private final SystemPropertiesHelper mSystemProperties;

	/**
	 * Base name to its versions, sorted by ResourceVersion in a TreeMap, each mapped to the loaded
	 * text.
	 */
	private Map<String, SortedMap<ResourceVersion, String>> mVersionedTextResources;
	private Map<String, String> mTextResources;
	private Map<String, DescriptorProtos.FileDescriptorSet> mFileDescriptorSets;
	private Map<String, Properties> mProperties;
	private Map<String, File> mDirectories;
	private Map<String, Class<?>> mClasses;
	/**
	 * Requested name, or property name for classes, to the exception that stopped it; an entry
	 * here can sit beside partial data already stored in the other maps.
	 */
	private Map<String, ResourceBundleException> mUnavailableResources;

	/**
	 * Defers reading until content is needed, so resources that are listed but later filtered out,
	 * as in tryAddVersionedTextResource, cost no I/O.
	 */
	private interface TextResourceLoader {

		String load() throws ResourceBundleException;

	}

	private static final class FileLoader implements TextResourceLoader {

		private final File mFile;

		private FileLoader(File file) {
			mFile = Preconditions.checkNotNull(file);
		}

		@Override
		public String load() throws ResourceBundleException {
			try {
				// Reads the whole file with the platform default charset, so non-ASCII text
				// depends on the JVM's settings.
				return Files.toString(mFile, Charset.defaultCharset());
			} catch (IOException e) {
				throw new ResourceBundleException("Unable to load resource file '" + mFile.getAbsolutePath()
						+ "' using default charset", e);
			}
		}

	}

	private static final class UrlLoader implements TextResourceLoader {

		private final URL mUrl;

		private UrlLoader(URL url) {
			mUrl = Preconditions.checkNotNull(url);
		}

		@Override
		public String load() throws ResourceBundleException {
			try {
				// Same default-charset read as FileLoader, but through the URL so jar entries can
				// be read too.
				return Resources.toString(mUrl, Charset.defaultCharset());
			} catch (IOException e) {
				throw new ResourceBundleException("Unable to load resource URL '" + mUrl + "' using default charset",
						e);
			}
		}

	}

	@Inject
	ResourceBundleBuilderImpl(SystemPropertiesHelper systemProperties) {
		mSystemProperties = Preconditions.checkNotNull(systemProperties);
		// Starts with empty maps so the add methods can store into them straight away.
		reset();
	}

	@Override
	public ResourceBundleBuilder addVersionedTextResource(String baseName) {
		// On failure the builder is still returned, so calls can keep chaining.
		try {
			tryAddVersionedTextResource(baseName);
		} catch (ResourceBundleException e) {
			mUnavailableResources.put(baseName, e);
		}
		return this;
	}

	private void tryAddVersionedTextResource(String baseName) throws ResourceBundleException {
		// Splits the base name into the folder to scan and the file prefix; for example
		// "sql/schema" scans "sql" and looks for files named "schema.<version>".
		String versionsDirectory = new File(baseName).getParent();
		String baseResourceName = new File(baseName).getName();
		Map<String, TextResourceLoader> resourceLoaders = listResources(versionsDirectory);

		SortedMap<ResourceVersion, String> versions = Maps.newTreeMap();
		// Registered before any file is loaded, so if a load fails midway the partly filled map
		// stays in the bundle alongside the recorded failure.
		mVersionedTextResources.put(baseName, versions);
		for (Map.Entry<String, TextResourceLoader> resourceEntry : resourceLoaders.entrySet()) {
			File resource = new File(resourceEntry.getKey());

			ResourceVersion version;
			try {
				// The version text is everything after the first dot of the file name; a suffix
				// that does not parse skips that file rather than failing the scan.
				version = new ResourceVersion(StringUtils.substringAfter(resource.getName(), "."));
			} catch (NumberFormatException e) {
				continue;
			}

			// The name rebuilt from the parsed version must equal the file name exactly, which
			// drops files of other base names in the same folder and any whose version text does
			// not print back identically.
			if (resource.getName().equals(baseResourceName + "." + version)) {
				versions.put(version, resourceEntry.getValue().load());
			}
		}
	}

	@Override
	public ResourceBundleBuilder addUnversionedTextResource(String name) {
		try {
			tryAddUnversionedTextResource(name);
		} catch (ResourceBundleException e) {
			mUnavailableResources.put(name, e);
		}
		return this;
	}

	private void tryAddUnversionedTextResource(String name) throws ResourceBundleException {
		Map<String, TextResourceLoader> resources = listResources(name);
		for (Map.Entry<String, TextResourceLoader> resource : resources.entrySet()) {
			// A later resource with the same key replaces the earlier one, and a failed load
			// leaves the entries stored before it in place.
			mTextResources.put(resource.getKey(), resource.getValue().load());
		}
	}

	@Override
	public ResourceBundleBuilder addUnversionedProperties(String name) {
		try {
			tryAddUnversionedProperties(name);
		} catch (ResourceBundleException e) {
			mUnavailableResources.put(name, e);
		}
		return this;
	}

	private void tryAddUnversionedProperties(String name) throws ResourceBundleException {
		for (Map.Entry<String, TextResourceLoader> resource : listResources(name).entrySet()) {
			Properties properties = new Properties();
			try {
				// Parsing loaded text through a StringReader lets the loader's default charset
				// decide the encoding, instead of the ISO-8859-1 that Properties.load(InputStream)
				// assumes.
				properties.load(new StringReader(resource.getValue().load()));
			} catch (IOException e) {
				throw new ResourceBundleException("Unable to load properties for resource '" + resource.getKey() + "'",
						e);
			}
			mProperties.put(resource.getKey(), properties);
		}
	}

	@Override
	public ResourceBundleBuilder addFileDescriptorSet(String name) {
		try {
			tryAddFileDescriptorSet(name);
		} catch (ResourceBundleException e) {
			mUnavailableResources.put(name, e);
		}
		return this;
	}

	private void tryAddFileDescriptorSet(String name) throws ResourceBundleException {
		// Only the keys are used here, because loadFileDescriptorSet reopens each resource by
		// name.
		for (String resource : listResources(name).keySet()) {
			mFileDescriptorSets.put(resource, loadFileDescriptorSet(resource));
		}
	}

	@Override
	public ResourceBundle build() {
		try {
			return new ResourceBundle(mVersionedTextResources, mTextResources, mFileDescriptorSets, mProperties,
					mDirectories, mClasses, mUnavailableResources);
		} finally {
			// In a finally block, so the builder is emptied even if the ResourceBundle constructor
			// throws.
			reset();
		}
	}

	@Override
	public ResourceBundleBuilder addFolderLocation(String directory) {
		try {
			tryAddDirectoryLocation(directory);
		} catch (ResourceBundleException e) {
			mUnavailableResources.put(directory, e);
		}
		return this;
	}

	private void tryAddDirectoryLocation(String directory) throws ResourceBundleException {
		// Only a non-jar URL can name a real folder, so the first one found wins and jar URLs are
		// passed over.
		List<URL> resources = getResourceUrls(directory);
		for (URL resource : resources) {
			if (!JAR_PROTOCOL.equals(resource.getProtocol())) {
				// URI.getPath decodes escapes such as %20 that URL.toString keeps.
				mDirectories.put(directory, new File(URI.create(resource.toString()).getPath()));
				return;
			}
		}
		// Try relative path
		File path = new File(directory);
		// exists() accepts a plain file as well as a folder.
		if (path.exists()) {
			mDirectories.put(directory, path);
			return;
		}
		throw new ResourceBundleException("Unable to categorize resource '" + directory
				+ "' as a directory. Available URLs are " + resources + ", directory '" + directory
				+ "' does not exist in the classpath directories '" + mSystemProperties.getFoldersInClasspath()
				+ "', and path '" + path.getAbsolutePath() + "' does not exist or is not visible to user '"
				+ mSystemProperties.getUserName() + "'");
	}

	@Override
	public ResourceBundleBuilder addClass(String propertyName, String className) {
		try {
			tryAddClass(propertyName, className);
		} catch (ResourceBundleException e) {
			// Keyed by the property name rather than the class name, the same key a success would
			// use in mClasses.
			mUnavailableResources.put(propertyName, e);
		}
		return this;
	}

	private void tryAddClass(String propertyName, String className) throws ResourceBundleException {
		try {
			// Uses this class's own loader, so only classes visible to it resolve;
			// ClassLoader.loadClass does not run static initializers.
			mClasses.put(propertyName, getClass().getClassLoader().loadClass(className));
		} catch (ClassNotFoundException e) {
			throw new ResourceBundleException("Unable to load class '" + className + "'", e);
		}
	}

	private List<URL> getResourceUrls(String baseName) throws ResourceBundleException {
		try {
			// Collects every match on the loader's path, so a name present in several jars or
			// folders yields several URLs.
			return Collections.list(getClass().getClassLoader().getResources(baseName));
		} catch (IOException e) {
			throw new ResourceBundleException("Unable to retrieve resource URLs for base name '" + baseName + "'", e);
		}
	}

	private Map<String, TextResourceLoader> listResources(String baseName) throws ResourceBundleException {
		List<URL> resources = getResourceUrls(baseName);
		// With no class path match, the name is treated as a path relative to the working folder:
		// for "conf/app" run from "/opt/svc", path is "/opt/svc/conf/app", absoluteLocation is
		// "/opt/svc/" and keys come out as "conf/app/...".
		if (resources.isEmpty()) {
			String path = new File(baseName).getAbsolutePath();
			String absoluteLocation = StringUtils.substringBefore(path, baseName);
			return listFileResources(Maps.<String, TextResourceLoader> newHashMap(), path, absoluteLocation);
		} else {
			Map<String, TextResourceLoader> loaders = Maps.newHashMap();
			for (URL resource : resources) {
				// Results from all URLs are merged; where two share a key, the loader from the
				// later URL wins.
				loaders.putAll(listResources(resource, baseName));
			}
			return loaders;
		}
	}

	private Map<String, TextResourceLoader> listResources(URL resource, String baseName)
			throws ResourceBundleException {
		String protocol = resource.getProtocol();
		// Jar entry names are already relative to the jar root, so they serve directly as keys.
		if (protocol.equalsIgnoreCase(JAR_PROTOCOL)) {
			try {
				return listJarResources(resource);
			} catch (IOException e) {
				throw new ResourceBundleException("Unable to list jar resources for resource '" + resource + "'", e);
			}
		}
		if (protocol.equalsIgnoreCase(FILE_PROTOCOL)) {
			String path = URI.create(resource.toString()).getPath();
			// Cutting the path before baseName leaves keys relative to the class path folder, e.g.
			// "/opt/svc/classes/conf/app" gives the prefix "/opt/svc/classes/".
			String absoluteLocation = StringUtils.substringBefore(path, baseName);
			return listFileResources(Maps.<String, TextResourceLoader> newHashMap(), path,
					absoluteLocation);
		}
		// Unchecked, so the add methods do not catch it and it reaches the caller.
		throw new IllegalStateException("Unsupported resource protocol '" + protocol + "' for resource '" + resource
				+ "'");
	}

	/**
	 * Walks depth first, adding a FileLoader for each non-folder into the map passed in; a path
	 * that does not exist still gets a loader, whose load then throws.
	 */
	private Map<String, TextResourceLoader> listFileResources(Map<String, TextResourceLoader> resources,
			String resource, String absoluteLocation) {
		File file = new File(resource);
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				listFileResources(resources, resource + File.separator + child.getName(), absoluteLocation);
			}
			return resources;
		}
		resources.put(StringUtils.substringAfter(resource, absoluteLocation), new FileLoader(file));
		return resources;
	}

	private Map<String, TextResourceLoader> listJarResources(URL url) throws IOException {
		JarURLConnection connection = (JarURLConnection) url.openConnection();
		JarFile jarFile = connection.getJarFile();
		String baseEntry = connection.getJarEntry().getName();
		Map<String, TextResourceLoader> entries = Maps.newHashMap();
		for (JarEntry entry : Collections.list(jarFile.entries())) {
			String name = entry.getName();
			// Skips folder entries and matches by prefix, so a base "conf/app" would also take
			// "conf/application.txt".
			if (name.startsWith(baseEntry) && !name.endsWith(File.separator)) {
				// The leading slash makes the name absolute within the jar, replacing the matched
				// entry in the URL instead of being appended to it.
				entries.put(name, new UrlLoader(new URL(url, "/" + name)));
			}
		}
		return entries;
	}

	private DescriptorProtos.FileDescriptorSet loadFileDescriptorSet(String fullName) throws ResourceBundleException {
		DescriptorProtos.FileDescriptorSet fds;
		// a descriptor set that is not on the classpath was found as a path
		InputStream resource = getClass().getClassLoader().getResourceAsStream(fullName);
		// Try-with-resources closes whichever stream was opened; if the resource is absent from
		// both, FileInputStream throws FileNotFoundException and it is reported as a load failure.
		try (InputStream stream = resource != null ? resource : new FileInputStream(fullName)) {
			fds = DescriptorProtos.FileDescriptorSet.parseFrom(stream);
		} catch (IOException e) {
			throw new ResourceBundleException("Unable to load FDS '" + fullName + "'", e);
		}
		try {
			// The first parse leaves custom options as unknown fields; reparsing the same bytes
			// with a registry filled from the generated classes turns them into typed extensions.
			return registerExtensions(fds);
		} catch (InvalidProtocolBufferException e) {
			throw new ResourceBundleException("Unable to register extensions on FDS '" + fullName + "'", e);
		}
	}

	private DescriptorProtos.FileDescriptorSet registerExtensions(DescriptorProtos.FileDescriptorSet fds)
			throws InvalidProtocolBufferException {
		return DescriptorProtos.FileDescriptorSet.parseFrom(fds.toByteString(),
				populateExtensionRegistry(ExtensionRegistry.newInstance(), fds));
	}

	@SuppressWarnings("unchecked")
	private ExtensionRegistry populateExtensionRegistry(ExtensionRegistry registry, Set<Class<?>> bundle) {
		for (Class<?> outerClass : bundle) {
			try {
				// Generated outer classes expose a static
				// registerAllExtensions(ExtensionRegistry), invoked reflectively with a null
				// receiver.
				outerClass.getMethod("registerAllExtensions", ExtensionRegistry.class).invoke(null, registry);
			} catch (Exception e) {
				// Becomes an unchecked IllegalArgumentException, which propagates past the add
				// methods.
				throw new IllegalArgumentException("Unable to register extensions for class "
						+ outerClass.getName(), e);
			}
		}
		return registry;
	}

	@SuppressWarnings("unchecked")
	private ExtensionRegistry populateExtensionRegistry(ExtensionRegistry registry,
			DescriptorProtos.FileDescriptorSet fds) {
		Set<Class<?>> bundle = Sets.newHashSet();
		for (DescriptorProtos.FileDescriptorProto file : fds.getFileList()) {
			// Only files that declare extensions need their generated class, so the others are
			// skipped.
			if (file.getExtensionList().isEmpty()) {
				continue;
			}
			String outerClassName = getOuterClassName(file.getOptions(), file.getPackage());
			// The set collapses duplicates, so each class registers once.
			bundle.add(CommonStaticUtilities.loadClass(outerClassName));
		}
		populateExtensionRegistry(registry, bundle);
		return registry;
	}

	private String getOuterClassName(DescriptorProtos.FileOptions options, String packageName) {
		String javaPackage = options.getJavaPackage();
		// Falls back to the proto package when java_package is empty: package "a.b", no
		// java_package and outer class "Foo" give "a.b.Foo".
		return (Strings.isNullOrEmpty(javaPackage) ? packageName : javaPackage) + "." + options.getJavaOuterClassname();
	}

	private void reset() {
		// Assigns new maps instead of clearing, so a bundle built from the previous maps keeps its
		// contents.
		mVersionedTextResources = Maps.newHashMap();
		mTextResources = Maps.newHashMap();
		mFileDescriptorSets = Maps.newHashMap();
		mProperties = Maps.newHashMap();
		mDirectories = Maps.newHashMap();
		mClasses = Maps.newHashMap();
		mUnavailableResources = Maps.newHashMap();
	}

}
