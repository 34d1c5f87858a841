/*
 * Checks that EDPLaunchShell opens an RSE terminal whose host alias is the given prefix, a dash
 * and the element's address. Demo mode is switched off around each launch and switched back on in
 * finally, so that other tests keep running in demo mode. The second test deletes a node's RSE
 * host and ticks that node in the view, showing that the tick event alone creates the connection
 * the terminal needs.
 */
package com.jaltatia.eclipse.plugin.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jaltatia.eclipse.plugin.Host;
import com.jaltatia.eclipse.plugin.PluginUtilities;
import com.jaltatia.eclipse.plugin.ServerTreeView;
import com.jaltatia.eclipse.plugin.model.ElementInfo;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.model.ISystemRegistry;
import org.eclipse.rse.internal.terminals.ui.views.TerminalsUI;
import org.eclipse.rse.subsystems.terminals.core.ITerminalServiceSubSystem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

/** A terminal opens in the Terminals view on the RSE host of the node. */
@SuppressWarnings("restriction")
class EDPLaunchShellTest {

	@Test
	void terminalReachesTheNodesHost() throws Exception {
		Host.addSystemManagerAndCheckCluster();
		PluginUtilities.getInstance().setDemoMode(false);
		try {
			// execute(null) opens the terminal; the newest one is taken as the last in the
			// Terminals view's list.
			new EDPLaunchShell("Jaltatia Breeze Server", ElementInfo.createCE("ce-1", Host.CE1)).execute(null);
			List<ITerminalServiceSubSystem> open = TerminalsUI.getInstance().activateTerminalsView().getTerminals();
			// The expected alias is the prefix passed to EDPLaunchShell, a dash and the node's
			// address.
			assertEquals("Jaltatia Breeze Server-" + Host.CE1, open.get(open.size() - 1).getHost().getAliasName());
			// An address with no RSE connection behind it makes execute throw ExecutionException
			// instead of opening a terminal.
			assertThrows(ExecutionException.class,
					() -> new EDPLaunchShell("SMGR", ElementInfo.createSMGR("x", "127.0.0.99")).execute(null));
		} finally {
			PluginUtilities.getInstance().setDemoMode(true);
		}
	}

	@Test
	void terminalReachesANodeRightAfterItIsTickedInTheView() throws Exception {
		Host.addSystemManagerAndCheckCluster();
		// a node not ticked when the tree was loaded has no RSE connection yet
		ISystemRegistry rse = RSECorePlugin.getTheSystemRegistry();
		// Removes the second node's RSE host, so that only the tick below can create it again.
		rse.deleteHost(rse.getHost(rse.getSystemProfileManager().getDefaultPrivateSystemProfile(), "Jaltatia Breeze Server-" + Host.CE2));
		Shell shell = new Shell(Display.getDefault());
		try {
			ServerTreeView view = new ServerTreeView();
			view.createPartControl(shell);
			view.getViewer().expandAll();
			// System Manager, then cluster1, then its second node.
			TreeItem ce2 = view.getViewer().getTree().getItem(0).getItem(0).getItem(1);
			// Sets the checkbox and sends the Selection event with detail CHECK that a real click
			// would send, since setChecked fires none.
			ce2.setChecked(true);
			Event click = new Event();
			click.detail = SWT.CHECK;
			click.item = ce2;
			view.getViewer().getTree().notifyListeners(SWT.Selection, click);
		} finally {
			shell.dispose();
		}
		PluginUtilities.getInstance().setDemoMode(false);
		try {
			// execute returns the terminal subsystem it opened, so the alias can be checked on it
			// directly.
			Object terminal = new EDPLaunchShell("Jaltatia Breeze Server", ElementInfo.createCE("ce-2", Host.CE2)).execute(null);
			assertEquals("Jaltatia Breeze Server-" + Host.CE2, ((ITerminalServiceSubSystem) terminal).getHost().getAliasName());
		} finally {
			PluginUtilities.getInstance().setDemoMode(true);
		}
	}
}
