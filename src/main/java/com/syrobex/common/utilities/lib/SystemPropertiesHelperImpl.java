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

public class SystemPropertiesHelperImpl implements SystemPropertiesHelper {

	@Inject
	public SystemPropertiesHelperImpl() {
		// CONSTRUCTOR FOR INJECTION
	}

	@Override
	public String getAtlasBootstrap() {
		return System.getProperty("syrobex.atlas.bootstrap", "atlas.bootstrap");
	}

	@Override
	public String getClasspath() {
		return System.getProperty("java.class.path");
	}

	@Override
	public String getAbsoluteClasspath() {
		String relativeClasspath = getClasspath();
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
		return System.getProperty("syrobex.log.base.directory", "log");
	}

	@Override
	public String getEventRecordingModule() {
		return System.getProperty("syrobex.modules.logging",
				"com.syrobex.core.eventrecording.lib.BaseEventRecorderModule");
	}

	@Override
	public String getBootstrapModule() {
		return System.getProperty("syrobex.modules.bootstrap",
				"com.syrobex.core.directory.lib.ResourceBasedApplicationBootstrapModule");
	}

	@Override
	public String getBootstrapFile() {
		return System.getProperty("syrobex.modules.bootstrap.file", "");
	}

	@Override
	public String getApplicationLockFolder() {
		return System.getProperty("syrobex.application.lock.directory", "lock");
	}

	@Override
	public String getApplicationRunFolder() {
		return System.getProperty("syrobex.application.run.directory", "run");
	}

	@Override
	public String getBootstrapFolder() {
		return System.getProperty("syrobex.bootstrap.directory", "directory");
	}

	@Override
	public UUID getAtlasHost() {
		String hostId = System.getProperty("syrobex.atlas.host");
		if (Strings.isNullOrEmpty(hostId)) {
			return null;
		}
		return UUID.fromString(hostId);
	}

	@Override
	public Optional<Integer> getAtlasHostIndex() {
		String hostIndex = System.getProperty("syrobex.atlas.hostIndex");
		if (Strings.isNullOrEmpty(hostIndex)) {
			return Optional.absent();
		}
		return Optional.of(Integer.valueOf(hostIndex));
	}

	@Override
	public String getScriptsFolder() {
		return System.getProperty("syrobex.scripts.base.directory", "scripts");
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
		return System.getProperty("syrobex.libexec.base.directory", "libexec");
	}

	@Override
	public String getSyrobexLibexecFolder() {
		return System.getProperty("syrobex.syrobex-libexec.base.directory", "syrobex-libexec");
	}

	@Override
	public String getSyrobexEtcFolder() {
		return System.getProperty("syrobex.syrobex-etc.base.directory", "syrobex-etc");
	}

	@Override
	public String getIpmonIntegrationFolder() {
		return System.getProperty("syrobex.ipmonintegration.base.directory", "ipmonIntegration");
	}

	@Override
	public int getWorkerPoolSize() {
		return Integer.parseInt(System.getProperty("syrobex.application.workerPool.size", "5"));
	}

}
