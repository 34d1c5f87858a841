/* Stand-in for the Eclipse RSE (Target Management) type of the same name; RSE is served by p2 only. */
package org.eclipse.rse.internal.terminals.ui.views;

public class TerminalsUI {
	private static final TerminalsUI INSTANCE = new TerminalsUI();
	private final TerminalViewer viewer = new TerminalViewer();

	public static TerminalsUI getInstance() {
		return INSTANCE;
	}

	public TerminalViewer activateTerminalsView() {
		return viewer;
	}
}
