/* Stand-in for the Eclipse RSE (Target Management) type of the same name; RSE is served by p2 only. */
package org.eclipse.rse.core.model;

import org.eclipse.rse.core.IRSESystemType;

public class SystemSignonInformation {
	private final String hostname, userId, password;
	private final IRSESystemType systemType;

	public SystemSignonInformation(String hostname, String userId, String password, IRSESystemType systemType) {
		this.hostname = hostname;
		this.userId = userId;
		this.password = password;
		this.systemType = systemType;
	}

	public String getHostname() { return hostname; }
	public String getUserId() { return userId; }
	public String getPassword() { return password; }
	public IRSESystemType getSystemType() { return systemType; }
}
