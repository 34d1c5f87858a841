/* Stand-in for the Eclipse RSE (Target Management) type of the same name; RSE is served by p2 only. */
package org.eclipse.rse.subsystems.shells.core.subsystems.servicesubsystem;

import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.core.subsystems.ISubSystemConfiguration;

public class ShellServiceSubSystem implements ISubSystem, IShellServiceSubSystem {
	private final ISubSystemConfiguration configuration;

	public ShellServiceSubSystem(ISubSystemConfiguration configuration) {
		this.configuration = configuration;
	}

	public String getConfigurationId() { return configuration.getId(); }
	public ISubSystemConfiguration getSubSystemConfiguration() { return configuration; }
}
