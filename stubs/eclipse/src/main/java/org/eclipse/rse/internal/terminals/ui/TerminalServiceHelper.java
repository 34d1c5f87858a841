/* Stand-in for the Eclipse RSE (Target Management) type of the same name; RSE is served by p2 only. */
package org.eclipse.rse.internal.terminals.ui;

import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.subsystems.terminals.core.ITerminalServiceSubSystem;

public class TerminalServiceHelper {
	/** A terminal subsystem bound to the host. */
	public static ITerminalServiceSubSystem getTerminalSubSystem(IHost host) {
		return host == null ? null : () -> host;
	}
}
