/*
 * Opens one terminal per CE node whose connection check passes. The configuration is validated on
 * the calling thread. A background job then derives the CE nodes from the SMGR elements and queues
 * each shell launch onto the display thread.
 */
package com.jaltatia.eclipse.plugin.action;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.PropertyWindowEditor;
import com.jaltatia.eclipse.plugin.handler.EDPLaunchShell;
import com.jaltatia.eclipse.plugin.model.ElementInfo;
import com.jaltatia.eclipse.plugin.operation.CEOperation;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;

/**
 * Launches CE terminal
 *
 */
public class CETerminalLaunchAction extends ActionDelegateAbstract {

	@Override
	public void run(IAction action) {
		PropertyWindowEditor.validateConfigurations(true);

		Job myJob = new Job("Launch Jaltatia Breeze® Terminal") {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				List<ElementInfo> ceElements = PropertyWindowEditor
						.getCEElements(PropertyWindowEditor.getSMGREmements());
				// A null or empty list only shows an error dialog, and the job still returns OK.
				if (ceElements == null || ceElements.size() == 0) {
					CEOperation.openErrorDialog("Launch Jaltatia Breeze® ERROR",
							"Please select at least one Jaltatia Breeze® node for 'Launch Jaltatia Breeze® Terminal' Jaltatia Breeze® Eclipse plug-in action.");
				} else
					for (final ElementInfo ce : ceElements) {
						// Nodes that fail the connection check are skipped without a terminal.
						if (PropertyWindowEditor.validateConnections(ce, "CE", true)) {
							// The shell is created on the display thread, and asyncExec returns
							// before it runs. The final node variable lets each Runnable capture
							// its own node.
							Display.getDefault().asyncExec(new Runnable() {

								@Override
								public void run() {
									try {
										new EDPLaunchShell("Jaltatia Breeze Server", ce).execute(null);
									} catch (ExecutionException e) {
										// A failed launch is logged, and the other queued nodes
										// still get their terminals.
										Activator.log(IStatus.ERROR, IStatus.OK, "Error launching Jaltatia Breeze® terminal",
												e);
									}
								}
							});
						}
					}
				return Status.OK_STATUS;
			}
		};
		myJob.schedule();
	}
}
