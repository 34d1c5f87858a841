/* Stand-in for the Eclipse RSE (Target Management) type of the same name; RSE is served by p2 only. */
package org.eclipse.rse.core.model;

import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.core.subsystems.ISubSystemConfiguration;

public interface ISubSystemConfigurator {
	boolean applyValues(ISubSystem ss);
	ISubSystemConfiguration getSubSystemConfiguration();
}
