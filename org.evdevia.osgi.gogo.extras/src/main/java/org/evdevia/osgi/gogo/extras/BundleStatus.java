/*
 * Wraps one Bundle for the ls listing. The id, OSGi state, start level, names, location and
 * version are read from the bundle on every call, so they reflect the moment of printing. The
 * blueprint state, missing dependencies and cause are plain fields that stay unset until a caller
 * stores the last blueprint event's data through the setters. compareTo lets a collection of these
 * sort by bundle id.
 */
package org.evdevia.osgi.gogo.extras;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.service.blueprint.container.BlueprintEvent;

/**
 * What ls prints of one bundle: the OSGi state and start level, read from the bundle when asked,
 * and the blueprint state, missing dependencies and cause of the last blueprint event. Ordered by
 * bundle id.
 */
public class BundleStatus implements Comparable<BundleStatus> {

	/**
	 * The only link to the framework; every getter except the three blueprint ones queries it
	 * afresh.
	 */
	private final Bundle bundle;

	/**
	 * A BlueprintEvent type, 0 while no blueprint event was seen.
	 */
	private int blueprintStatus;

	/**
	 * Null until setMissingDependencies is called; the array reference is stored and returned as
	 * given.
	 */
	private String[] missingDependencies;

	private Throwable cause;

	public BundleStatus(Bundle bundle) {
		this.bundle = bundle;
	}

	public long getId() {
		return this.bundle.getBundleId();
	}

	public String getStatusString() {
		switch (this.bundle.getState()) {
		case Bundle.INSTALLED:
			return "Installed";
		case Bundle.RESOLVED:
			return "Resolved";
		case Bundle.STARTING:
			return "Starting";
		case Bundle.STOPPING:
			return "Stopping";
		case Bundle.ACTIVE:
			return "Active";
		case Bundle.UNINSTALLED:
			return "Uninstalled";
		// Any state value outside the six Bundle constants prints as "Unknown" instead of failing.
		default:
			return "Unknown";
		}
	}

	public void setBlueprintStatus(int blueprintStatus) {
		this.blueprintStatus = blueprintStatus;
	}

	public String getBlueprintStatusString() {
		switch (this.blueprintStatus) {
		case BlueprintEvent.CREATING:
			return "CREATING";
		case BlueprintEvent.CREATED:
			return "CREATED";
		case BlueprintEvent.DESTROYING:
			return "DESTROYING";
		case BlueprintEvent.DESTROYED:
			return "DESTROYED";
		case BlueprintEvent.FAILURE:
			return "FAILURE";
		case BlueprintEvent.GRACE_PERIOD:
			return "GRACE_PERIOD";
		case BlueprintEvent.WAITING:
			return "WAITING";
		// No case matches 0, so a bundle without a blueprint event gets a blank blueprint column,
		// as the system bundle does in the ls test.
		default:
			return "";
		}
	}

	public int getStartLevel() {
		// In the ls test this yields 0 for the system bundle and 1 for a freshly installed test
		// bundle.
		return this.bundle.adapt(BundleStartLevel.class).getStartLevel();
	}

	public String getLocation() {
		return this.bundle.getLocation();
	}

	public String getSymbolicName() {
		return this.bundle.getSymbolicName();
	}

	/**
	 * The Bundle-Name header, else the symbolic name.
	 */
	public String getName() {
		String name = this.bundle.getHeaders().get(Constants.BUNDLE_NAME);
		// For a test bundle with "Bundle-Name: Test ls" this returns "Test ls"; without the header
		// it returns "test.ls".
		return name == null ? this.bundle.getSymbolicName() : name;
	}

	public Version getVersion() {
		return this.bundle.getVersion();
	}

	public String[] getMissingDependencies() {
		return this.missingDependencies;
	}

	public void setMissingDependencies(String[] missingDependencies) {
		this.missingDependencies = missingDependencies;
	}

	public Throwable getCause() {
		return this.cause;
	}

	public void setCause(Throwable cause) {
		this.cause = cause;
	}

	@Override
	public int compareTo(BundleStatus other) {
		// Long.compare cannot overflow the way subtracting two ids could; ids 0 and 5 give a
		// negative result, so bundle 0 sorts first.
		return Long.compare(getId(), other.getId());
	}

}
