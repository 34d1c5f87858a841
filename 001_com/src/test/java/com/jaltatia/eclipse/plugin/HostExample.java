/*
 * Registers the System Manager and ticks its cluster through Host, then builds the server tree
 * view in an SWT shell and selects the "example" service project. It then runs the plug-in actions
 * chosen by the first argument against the checked nodes, defaulting to "tree". Afterwards it
 * opens the shell, pumps its events for about two seconds, prints the open RSE terminals,
 * disconnects and exits the JVM.
 */
package com.jaltatia.eclipse.plugin;

import com.example.editor.CEPropertiesEditorUtils;
import com.jaltatia.eclipse.plugin.action.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The IDE's part (no Eclipse with RSE here): opens the server tree view and the example property
 * editor in an SWT shell and runs one plug-in action against the local sshd of
 * stubs/ssh/setup-sshd.sh. Argument: tree | deploy | build | list | levels | debug | logs | delete | terminal | editor.
 */
public class HostExample {

	public static void main(String[] args) throws Exception {
		// With no arguments the job is "tree", which only prints what the tree discovered.
		String job = args.length > 0 ? args[0] : "tree";
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setText("Jaltatia Breeze Servers");
		// Runs before the view is created, so the view is built over a tree that already holds the
		// System Manager with its cluster ticked.
		Host.addSystemManagerAndCheckCluster();
		ServerTreeView view = new ServerTreeView();
		view.createPartControl(shell);
		view.getViewer().expandAll();
		Host.selectServiceProject("example");
		switch (job) {
		case "tree":
			// Walks two levels under the System Manager node: its children are the clusters and
			// their children the nodes, printed as one line per node.
			for (ServerTreeView.Node c : Host.smgrNode().getChildren())
				for (ServerTreeView.Node ce : c.getChildren())
					System.out.println("SMGR " + Host.SMGR + " / " + c.getElementInfo() + " / " + ce.getElementInfo());
			break;
		case "deploy": new CEDeployAction().run(null); break;
		// The platform is started before the Maven actions, as BuildAndDeployTest does, and the
		// build through the System Manager runs before the direct redeploy.
		case "build": Host.startPlatform(); new CEMavenCleanDeploySMGRAction().run(null); new CEMavenCleanDeployAction().run(null); break;
		case "list": new CEListServicesVerboseAction().run(null); break;
		case "levels": new CEEnableFullLoggingAction().run(null); new CEEnableInfoLoggingAction().run(null); break;
		// The pauses leave time for the remote debug switch to change, which ActionsTest polls for
		// instead of reading it at once.
		case "debug": new EnableDebugOnCE().run(null); Thread.sleep(3000); new DisableDebugOnCE().run(null); Thread.sleep(3000); break;
		// Full logging is switched on while the watch is open so that the watch has log output to
		// show before it is disabled.
		case "logs": new CEWatchServiceAction().run(null); new CEEnableFullLoggingAction().run(null); Thread.sleep(3000);
			new CEDisableWatchServiceAction().run(null); break;
		case "delete": new CEDeleteServiceAction().run(null); break;
		case "terminal": // the Terminals view of RSE (stubs/eclipse) outside demo mode
			PluginUtilities.getInstance().setDemoMode(false);
			new CETerminalLaunchAction().run(null);
			break;
		case "editor":
			// A minimal service descriptor with one attribute, "greeting", whose factory value is
			// "hi".
			Path xml = Files.createTempFile("service", ".xml");
			Files.writeString(xml, "<service><smgr><attribute name=\"greeting\"><displayName>Greeting</displayName>"
					+ "<factory><value>hi</value></factory></attribute></smgr></service>");
			CEPropertiesEditorUtils editor = CEPropertiesEditorUtils.getInstance();
			// The parser has to be set up on the file before the attribute and channel maps can be
			// loaded from it.
			editor.initXMLParser(xml.toString());
			editor.loadAttributeMap();
			editor.loadChannelMapMap();
			Shell editorShell = new Shell(display);
			editorShell.setLayout(new FillLayout());
			editor.createPartControl(editorShell);
			editorShell.open();
			// Prints the attribute names the editor loaded from the descriptor.
			System.out.println("attributes " + editor.getAttributeMap().keySet());
			break;
		default: throw new IllegalArgumentException(job);
		}
		shell.setSize(500, 500);
		shell.open();
		// Pumps events for 2000 ms; when readAndDispatch finds nothing to do, the loop sleeps 20
		// ms instead of spinning.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end;)
			if (!display.readAndDispatch())
				Thread.sleep(20);
		// Each entry of the Terminals view is cast to ITerminalServiceSubSystem so that its RSE
		// host alias can be printed.
		for (Object t : org.eclipse.rse.internal.terminals.ui.views.TerminalsUI.getInstance().activateTerminalsView().getTerminals())
			System.out.println("terminal on " + ((org.eclipse.rse.subsystems.terminals.core.ITerminalServiceSubSystem) t).getHost().getAliasName());
		Host.disconnect();
		display.dispose();
		// Ends the process even if threads started by the actions are still running.
		System.exit(0);
	}
}
