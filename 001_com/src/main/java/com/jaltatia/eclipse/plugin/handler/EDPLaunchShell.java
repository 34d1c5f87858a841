/*
 * Looks up the RSE connection "<prefix>-<ip>" in the default private profile and adds its terminal
 * subsystem to the terminal view. It fails when there is no such connection, or when the host has
 * neither a terminal nor a shell subsystem.
 */
package com.jaltatia.eclipse.plugin.handler;

import com.jaltatia.eclipse.plugin.PluginUtilities;
import com.jaltatia.eclipse.plugin.model.ElementInfo;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.ISystemRegistry;
import org.eclipse.rse.internal.terminals.ui.views.TerminalViewer;
import org.eclipse.rse.subsystems.terminals.core.ITerminalServiceSubSystem;

/**
 * Opens an RSE terminal on the host "<prefix>-<ip>" of the default private profile; returns the
 * terminal subsystem it opened.
 */
@SuppressWarnings("restriction")
public class EDPLaunchShell extends AbstractHandler {

	private final String hostPrefix;
	private final ElementInfo element;

	public EDPLaunchShell(String hostPrefix, ElementInfo element) {
		this.hostPrefix = hostPrefix;
		this.element = element;
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		PluginUtilities pu = PluginUtilities.getInstance();
		ISystemRegistry registry = pu.getTheSystemRegistry();
		String alias = hostPrefix + "-" + element.getIp();
		IHost host = registry.getHost(registry.getSystemProfileManager().getDefaultPrivateSystemProfile(), alias);
		if (host == null)
			throw new ExecutionException("No RSE connection " + alias);
		ITerminalServiceSubSystem terminal = pu.getTerminalSubSystem(host);
		// A host with only a shell subsystem passes this check, but then no terminal is added and
		// null is returned.
		if (terminal == null && pu.getShellServiceSubSystem(host) == null)
			throw new ExecutionException("No terminal or shell subsystem on " + alias);
		TerminalViewer viewer = pu.getTerminalViewer();
		// When the terminal view is not available, nothing is shown, but the subsystem is still
		// returned.
		if (viewer != null && terminal != null)
			viewer.addTerminal(terminal);
		return terminal;
	}
}
