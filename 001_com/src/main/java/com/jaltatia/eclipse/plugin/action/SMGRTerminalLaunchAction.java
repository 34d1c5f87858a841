/*
 * Opens one terminal per SMGR element whose connection check passes. Unlike the CE terminal
 * action, configuration validation runs inside the background job. Each shell launch is queued
 * onto the display thread.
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
 * Launch terminals for SMGR
 * 
 */
public class SMGRTerminalLaunchAction extends ActionDelegateAbstract {

	@Override
	public void run(IAction action) {
		Job myJob = new Job("Launch SMGR Terminal") {

			@Override
			public IStatus run(IProgressMonitor monitor) {
				// Validation here runs on the job thread rather than before scheduling.
				PropertyWindowEditor.validateConfigurations(true);
				List<ElementInfo> smgrElements = PropertyWindowEditor.getSMGREmements();
				// A null or empty list only shows an error dialog, and the job still returns OK.
				if (smgrElements == null || smgrElements.size() == 0) {
					CEOperation.openErrorDialog("Launch SMGR Terminal Failure",
							"Please select at least one System Manager for 'Launch System Manager Terminal' Jaltatia Breeze® Eclipse plug-in action.");
				}
				else {
					for (final ElementInfo smgrElement : smgrElements) {
						if (PropertyWindowEditor.validateConnections(smgrElement, "SMGR", true)) {
							try {
								// This catch covers failures while posting the Runnable. Errors
								// inside the shell launch are caught in the Runnable, since it
								// runs after asyncExec returns.
								Display.getDefault().asyncExec(new Runnable() {

									@Override
									public void run() {
										try {
											new EDPLaunchShell("SMGR", smgrElement).execute(null);
										} catch (ExecutionException e) {
											Activator.log(IStatus.ERROR, IStatus.OK, "Error launching SMGR terminal", e);
										}
									}
								});
							} catch (Exception e) {
								Activator.log(IStatus.ERROR, IStatus.OK, "Error launching SMGR terminal", e);
							}
						}
					}
				}

				return Status.OK_STATUS;
			}
		};
		myJob.schedule();
	}
}
