/* Stand-in for the Eclipse RSE (Target Management) type of the same name; RSE is served by p2 only. */
package org.eclipse.rse.core.model;

import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.core.subsystems.ISubSystemConfiguration;

public interface ISystemRegistry {
	ISubSystem[] getSubSystems(IHost host);
	ISystemProfileManager getSystemProfileManager();
	ISubSystemConfiguration[] getSubSystemConfigurationsBySystemType(IRSESystemType type, boolean filterDuplicates);
	IHost getHost(ISystemProfile profile, String alias);
	void deleteHost(IHost host);
	IHost createHost(String profileName, IRSESystemType type, String alias, String hostName, String description,
			String userId, int userIdLocation, ISubSystemConfigurator[] configurators) throws Exception;
}
