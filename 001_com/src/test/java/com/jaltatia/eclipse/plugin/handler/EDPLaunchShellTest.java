package com.jaltatia.eclipse.plugin.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jaltatia.eclipse.plugin.Host;
import com.jaltatia.eclipse.plugin.PluginUtilities;
import com.jaltatia.eclipse.plugin.model.ElementInfo;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.rse.internal.terminals.ui.views.TerminalsUI;
import org.eclipse.rse.subsystems.terminals.core.ITerminalServiceSubSystem;
import org.junit.jupiter.api.Test;

/** J68: a terminal opens in the Terminals view on the RSE host of the node. */
@SuppressWarnings("restriction")
class EDPLaunchShellTest {

	@Test
	void terminalReachesTheNodesHost() throws Exception {
		Host.addSystemManagerAndCheckCluster();
		PluginUtilities.getInstance().setDemoMode(false);
		try {
			new EDPLaunchShell("Jaltatia Breeze Server", ElementInfo.createCE("ce-1", Host.CE1)).execute(null);
			List<ITerminalServiceSubSystem> open = TerminalsUI.getInstance().activateTerminalsView().getTerminals();
			assertEquals("Jaltatia Breeze Server-" + Host.CE1, open.get(open.size() - 1).getHost().getAliasName());
			assertThrows(ExecutionException.class,
					() -> new EDPLaunchShell("SMGR", ElementInfo.createSMGR("x", "127.0.0.99")).execute(null));
		} finally {
			PluginUtilities.getInstance().setDemoMode(true);
		}
	}
}
