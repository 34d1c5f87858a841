/*
 * Runs the enableDebugCe command over SSH on each CE node in a background job. After each
 * successful node it pauses five seconds, except in demo mode. Failures are logged per node, and
 * the job result is always OK.
 */
package com.jaltatia.eclipse.plugin.action;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.CEProjectModel;
import com.jaltatia.eclipse.plugin.PluginUtilities;
import com.jaltatia.eclipse.plugin.PropertyWindowEditor;
import com.jaltatia.eclipse.plugin.model.ElementInfo;
import com.jaltatia.eclipse.plugin.model.TreeLoader;
import com.jaltatia.eclipse.plugin.operation.CEOperation;
import com.jaltatia.ssh.SSHConnection;
import com.jaltatia.ssh.SSHConnector;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;

/**
 * Runs the enableDebugCE command on the CE nodes
 * 
 */
public class EnableDebugOnCE extends ActionDelegateAbstract {

	@Override
	public void run(IAction action) {
		PropertyWindowEditor.validateConfigurations(true);

		Job myJob = new Job("Enable Debug on selected Jaltatia Breeze nodes") {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				List<ElementInfo> ceElements = PropertyWindowEditor
						.getCEElements(PropertyWindowEditor.getSMGREmements());
				// A missing or empty list shows the error.
				if (ceElements == null || ceElements.size() == 0) {
					CEOperation.openErrorDialog("Operation Enable Debug on Jaltatia Breeze nodes Failure",
							"Please select at least one Jaltatia Breeze® node to proceed with Jaltatia Breeze® Eclipse plug-in action.");
				} else {
					CEProjectModel cep = new CEProjectModel();
					cep.setAssociatedElements(TreeLoader.getInstance().getSelectedNodesAsElement());
					for (final ElementInfo ce : ceElements) {
						try {
							SSHConnection sshce = SSHConnector.getInstance().getSSHConnection(ce);
							sshce.execute("enableDebugCe");
							// Demo mode skips the pause. For example, three successful nodes take
							// at least 15 seconds normally and have no added wait in demo mode.
							if (!PluginUtilities.getInstance().isDemoMode()) {
								Thread.sleep(5000);
							}
						} catch (Exception e) {
							// The failure is logged and the loop moves on to the next node. Unlike
							// the disable action, the job result still reports OK.
							Activator.log(IStatus.ERROR, IStatus.OK, "Failed to enable Debug on selected Jaltatia Breeze nodes", e);
						}
					}
				}
				return Status.OK_STATUS;
			}
		};
		myJob.schedule();
	}

}
