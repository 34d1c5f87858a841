/*
 * Holds what CEProjectUtils reads from a project folder, together with the System Manager elements
 * checked in the server tree. The setters of the name, version and paths are package-private, so
 * only this package fills them, while the element list can be replaced from anywhere.
 */
package com.jaltatia.eclipse.plugin;

import com.jaltatia.eclipse.plugin.model.ElementInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A service project: name, version and file paths, and the System Managers (with their checked
 * clusters and nodes) it is deployed to.
 */
public class CEProjectModel {

	/**
	 * Starts as an empty list, so it is null only if null is set.
	 */
	private List<ElementInfo> associatedElements = new ArrayList<ElementInfo>();
	private String serviceName;
	private String serviceVersion;
	private String absolutePathToSvar;
	private String absolutePathToProperties;
	private String absolutePathToAlarms;

	public List<ElementInfo> getAssociatedElements() {
		return associatedElements;
	}

	public void setAssociatedElements(List<ElementInfo> associatedElements) {
		this.associatedElements = associatedElements;
	}

	/** "name-version", as the remote tools list it. */
	public String getFullServiceName() {
		// Example: name "billing" and version "1.0" give "billing-1.0"; a missing part prints as
		// "null".
		return serviceName + "-" + serviceVersion;
	}

	public String getServiceName() {
		return serviceName;
	}

	void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceVersion() {
		return serviceVersion;
	}

	void setServiceVersion(String serviceVersion) {
		this.serviceVersion = serviceVersion;
	}

	public String getDeploySvarName() {
		// Only the last path segment, so ".../target/billing-1.0.svar" gives "billing-1.0.svar";
		// an empty path gives "".
		return absolutePathToSvar == null ? null : new File(absolutePathToSvar).getName();
	}

	public String getAbsolutePathToSvar() {
		return absolutePathToSvar;
	}

	void setAbsolutePathToSvar(String absolutePathToSvar) {
		this.absolutePathToSvar = absolutePathToSvar;
	}

	public String getAbsolutePathToProperties() {
		return absolutePathToProperties;
	}

	void setAbsolutePathToProperties(String absolutePathToProperties) {
		this.absolutePathToProperties = absolutePathToProperties;
	}

	public String getAbsolutePathToAlarms() {
		return absolutePathToAlarms;
	}

	void setAbsolutePathToAlarms(String absolutePathToAlarms) {
		this.absolutePathToAlarms = absolutePathToAlarms;
	}
}
