/* Stand-in for the Eclipse RSE (Target Management) type of the same name; RSE is served by p2 only. */
package org.eclipse.rse.internal.terminals.ui.views;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rse.subsystems.terminals.core.ITerminalServiceSubSystem;

/** The Terminals view: keeps the terminals opened in it. */
public class TerminalViewer {
	private final List<ITerminalServiceSubSystem> terminals = new ArrayList<>();

	public void addTerminal(ITerminalServiceSubSystem subSystem) {
		terminals.add(subSystem);
	}

	public List<ITerminalServiceSubSystem> getTerminals() {
		return terminals;
	}
}
