/* Stand-in for the Eclipse RSE (Target Management) type of the same name; RSE is served by p2 only. */
package org.eclipse.rse.subsystems.terminals.core;

import org.eclipse.rse.core.model.IHost;

public interface ITerminalServiceSubSystem {
	IHost getHost();
}
