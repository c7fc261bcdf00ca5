/*
 * Answers questions about the running JVM and the deployment layout by reading system properties
 * on every call, falling back to default constants from ResourceBundleBuilder where a property is
 * unset. Nothing is cached, so a later System.setProperty is seen by the next call. The class path
 * helpers split java.class.path on ':' and resolve each entry against the working folder. Numeric
 * and UUID values are parsed on demand, so bad text surfaces as an exception from the getter that
 * reads it.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.io.File;
import java.util.List;
import java.util.UUID;

import static com.syrobex.common.utilities.lib.ResourceBundleBuilder.*;

public class SystemPropertiesHelperImpl implements SystemPropertiesHelper {

	/**
	 * Holds no state; every answer comes from the system properties at call time.
	 */
	@Inject
	public SystemPropertiesHelperImpl() {
		// CONSTRUCTOR FOR INJECTION
	}

	@Override
	public String getAtlasBootstrap() {
		return System.getProperty(PROPERTY_ATLAS_BOOTSTRAP, DEFAULT_ATLAS_BOOTSTRAP);
	}

	@Override
	public String getClasspath() {
		return System.getProperty("java.class.path");
	}

	@Override
	public String getAbsoluteClasspath() {
		String relativeClasspath = getClasspath();
		// Splits on ':' literally; for "lib/a.jar:classes" run from "/opt/svc" the result is
		// "/opt/svc/lib/a.jar:/opt/svc/classes".
		Iterable<String> split = Splitter.on(':').split(relativeClasspath);
		List<String> absoluteClasspath = Lists.newArrayList();
		for (String cp : split) {
			absoluteClasspath.add(new File(cp).getAbsolutePath());
		}
		return Joiner.on(':').join(absoluteClasspath);
	}
	
	@Override
	public List<File> getFoldersInClasspath() {
		String relativeClasspath = getClasspath();
		Iterable<String> split = Splitter.on(':').split(relativeClasspath);
		List<File> directories = Lists.newArrayList();
		for (String cp : split) {
			File entry = new File(cp);
			// Keeps only entries that exist as folders at call time, so jar files and missing
			// paths are dropped.
			if (entry.isDirectory()) {
				directories.add(entry);
			}
		}
		return directories;
	}

	@Override
	public String getUserName() {
		return System.getProperty("user.name");
	}

	@Override
	public File getUserHome() {
		// Wraps the raw property value without checking that the folder exists.
		return new File(System.getProperty("user.home"));
	}

	@Override
	public File getWorkingFolder() {
		return new File(System.getProperty("user.dir"));
	}

	@Override
	public File getJreFolder() {
		return new File(System.getProperty("java.home"));
	}

	@Override
	public String getBaseLogFolder() {
		return System.getProperty(PROPERTY_BASE_LOGS_FOLDER, DEFAULT_BASE_LOGS_FOLDER);
	}

	@Override
	public String getEventRecordingModule() {
		return System.getProperty(PROPERTY_MODULES_LOGGING, DEFAULT_MODULES_LOGGING);
	}

	@Override
	public String getBootstrapModule() {
		return System.getProperty(PROPERTY_BOOTSTRAP_MODULE, DEFAULT_BOOTSTRAP_MODULE);
	}

	@Override
	public String getBootstrapFile() {
		// No default constant here: an unset property gives an empty string rather than null.
		return System.getProperty(PROPERTY_BOOTSTRAP_FILE, "");
	}

	@Override
	public String getApplicationLockFolder() {
		return System.getProperty(PROPERTY_APPLICATION_LOCK, DEFAULT_APPLICATION_LOCK_FOLDER);
	}

	@Override
	public String getApplicationRunFolder() {
		return System.getProperty(PROPERTY_APPLICATION_RUN, DEFAULT_APPLICATION_RUN_FOLDER);
	}

	@Override
	public String getBootstrapFolder() {
		return System.getProperty(PROPERTY_BOOTSTRAP_FOLDER, DEFAULT_BOOTSTRAP_FOLDER);
	}

	@Override
	public UUID getAtlasHost() {
		String hostId = System.getProperty(PROPERTY_ATLAS_HOST);
		// Unset or empty gives null; any other text must be a valid UUID, or UUID.fromString
		// throws IllegalArgumentException.
		if (Strings.isNullOrEmpty(hostId)) {
			return null;
		}
		return UUID.fromString(hostId);
	}

	@Override
	public Optional<Integer> getAtlasHostIndex() {
		String hostIndex = System.getProperty(PROPERTY_ATLAS_HOST_INDEX);
		// Unset or empty gives absent; non-numeric text throws NumberFormatException from
		// Integer.valueOf.
		if (Strings.isNullOrEmpty(hostIndex)) {
			return Optional.absent();
		}
		return Optional.of(Integer.valueOf(hostIndex));
	}

	@Override
	public String getScriptsFolder() {
		return System.getProperty(PROPERTY_SCRIPTS_FOLDER, DEFAULT_SCRIPTS_FOLDER);
	}

	@Override
	public File getJdkFolder() {
		// The JRE folder is used as the JDK folder
		return getJreFolder();
	}

	@Override
	public File getTempFolder() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	@Override
	public String getLibexecFolder() {
		return System.getProperty(PROPERTY_LIBEXEC_FOLDER, DEFAULT_LIBEXEC_FOLDER);
	}

	@Override
	public String getSyrobexLibexecFolder() {
		return System.getProperty(PROPERTY_SYROBEX_LIBEXEC_FOLDER, DEFAULT_SYROBEX_LIBEXEC_FOLDER);
	}

	@Override
	public String getSyrobexEtcFolder() {
		return System.getProperty(PROPERTY_SYROBEX_ETC_FOLDER, DEFAULT_SYROBEX_ETC_FOLDER);
	}

	@Override
	public String getIpmonIntegrationFolder() {
		return System.getProperty(PROPERTY_IPMON_INTEGRATION_RESOURCE_FOLDER, DEFAULT_IPMON_INTEGRATION_RESOURCE_FOLDER);
	}

	@Override
	public int getWorkerPoolSize() {
		// The default is a string constant parsed the same way, so a non-numeric property or
		// default throws NumberFormatException.
		return Integer.parseInt(System.getProperty(PROPERTY_WORKER_POOL_SIZE, DEFAULT_WORKER_POOL_SIZE));
	}

}
