/*
 * Runs the disableDebugCe command over SSH on each CE node inside a background job. It pauses five
 * seconds after each successful node. No per-node connection check runs before connecting. A
 * failure on one node does not stop the loop.
 */
package com.jaltatia.eclipse.plugin.action;

import com.jaltatia.eclipse.plugin.CEProjectModel;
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
 * Runs the disableDebugCE command on the CE nodes
 * 
 */
public class DisableDebugOnCE extends ActionDelegateAbstract {

	@Override
	public void run(IAction action) {
		PropertyWindowEditor.validateConfigurations(true);

		Job myJob = new Job("Disable Debug on selected Jaltatia Breeze nodes") {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				List<ElementInfo> ceElements = PropertyWindowEditor
						.getCEElements(PropertyWindowEditor.getSMGREmements());
				// Starts as OK and is overwritten on each failure, so only the last failure is
				// reported. For example, if nodes A and C fail, the returned status carries C's
				// exception.
				IStatus result = Status.OK_STATUS;
				// A missing or empty list shows the error.
				if (ceElements == null || ceElements.size() == 0) {
					CEOperation.openErrorDialog("Operation Disable Debug on Jaltatia Breeze nodes Failure",
							"Please select at least one Jaltatia Breeze® node to proceed with Jaltatia Breeze® Eclipse plug-in action.");
				}
				else {
					CEProjectModel cep = new CEProjectModel();
					cep.setAssociatedElements(TreeLoader.getInstance().getSelectedNodesAsElement());
					for (final ElementInfo ce : ceElements) {
						try {
							SSHConnection sshce = SSHConnector.getInstance().getSSHConnection(ce);
							sshce.execute("disableDebugCe");
							// The pause follows only a successful command, because an exception
							// jumps straight to the catch. Three successful nodes take at least 15
							// seconds.
							Thread.sleep(5000);
						} catch (Exception e) {
							// failures on a single node are reported in the job result
							result = new Status(IStatus.ERROR, DisableDebugOnCE.class.getName(),
									"Disable Debug failed on a Jaltatia Breeze® node", e);
						}
					}
				}
				// The job reports an error if any individual node failed.
				return result;
			}
		};
		// Scheduling returns at once, and the SSH work runs later on a job thread.
		myJob.schedule();
	}

}
