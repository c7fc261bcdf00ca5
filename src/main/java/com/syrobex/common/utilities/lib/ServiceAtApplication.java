/*
 * Immutable value naming one service within one application identified by a UUID, with equality,
 * ordering and a text form "service@application" that fromString parses back.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

public class ServiceAtApplication implements Comparable<ServiceAtApplication> {

	private static final char SEPARATOR = '@';

	private final String mService;
	private final UUID mApplication;

	public ServiceAtApplication(String service, UUID application) {
		// Null and empty service names are both rejected with NullPointerException, because
		// emptyToNull turns "" into null first.
		mService = Preconditions.checkNotNull(Strings.emptyToNull(service));
		mApplication = Preconditions.checkNotNull(application);
	}

	public ServiceAtApplication(ServiceName service, UUID application) {
		this(service.getName(), application);
	}

	public final String getService() {
		return mService;
	}

	public final UUID getApplication() {
		return mApplication;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mApplication == null) ? 0 : mApplication.hashCode());
		result = prime * result + ((mService == null) ? 0 : mService.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires an exact class match, so an instance of a subclass never equals a plain
		// instance.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ServiceAtApplication other = (ServiceAtApplication) obj;
		if (mApplication == null) {
			if (other.mApplication != null) {
				return false;
			}
		} else if (!mApplication.equals(other.mApplication)) {
			return false;
		}
		if (mService == null) {
			if (other.mService != null) {
				return false;
			}
		} else if (!mService.equals(other.mService)) {
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(ServiceAtApplication o) {
		// Orders by application UUID first, and by service name only within the same application.
		int applicationComparison = mApplication.compareTo(o.getApplication());
		return applicationComparison == 0 ? mService.compareTo(o.getService()) : applicationComparison;
	}

	@Override
	public final String toString() {
		return mService + SEPARATOR + mApplication;
	}

	public static ServiceAtApplication fromString(String serviceAtApplication) {
		Preconditions.checkNotNull(Strings.emptyToNull(serviceAtApplication));
		// Splitting on every '@' means a service name containing '@' gives more than two parts and
		// is rejected, so only names without '@' survive a round trip through toString.
		List<String> components = Lists.newArrayList(Splitter.on(SEPARATOR).split(serviceAtApplication));
		Preconditions.checkArgument(components.size() == 2, "The expected format is <service name>" + SEPARATOR
				+ "<application UUID>");
		// A malformed UUID part throws IllegalArgumentException from UUID.fromString, and an empty
		// service part fails the constructor's check.
		return new ServiceAtApplication(components.get(0), UUID.fromString(components.get(1)));
	}

}
