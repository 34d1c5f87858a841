/*
 * Starts remote log watching on selected nodes and streams the output into an Eclipse console.
 * execute builds a project model and opens a console. It then either runs "ce dlogw" for one
 * service on the nodes where the service status check succeeds, or plain "ce dlogw" on every
 * selected node. Each SSHConnectionGroup receives this operation for updates and runs its command
 * asynchronously, so execute returns OK before any output arrives.
 */
package com.jaltatia.eclipse.plugin.operation;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.CEProjectModel;
import com.jaltatia.eclipse.plugin.CEProjectUtils;
import com.jaltatia.eclipse.plugin.model.ElementInfo;
import com.jaltatia.eclipse.plugin.util.SelectedProjectFinder;
import com.jaltatia.ssh.SSHConnection;
import com.jaltatia.ssh.SSHConnectionGroup;
import com.jaltatia.ssh.SSHConnector;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CEWatchServiceLogOperation extends CEOperation {
	private boolean isServiceSpecific;

	public CEWatchServiceLogOperation(IProject project) {
		this.project = project;
	}

	public CEWatchServiceLogOperation() {
		this((IProject) null);
	}

	/**
	 * Leaves project null, so execute uses the selected-elements model; the project constructors
	 * leave isServiceSpecific false.
	 */
	public CEWatchServiceLogOperation(boolean serviceSpecific) {
		this.isServiceSpecific = serviceSpecific;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor) {
		IStatus status = Status.OK_STATUS;

		CEProjectModel ceModelP = null;
		if (project != null) {
			ceModelP = CEProjectUtils.evaluateAsCEProject(project.getLocation()
					.toFile());
		} else {
			ceModelP = new CEProjectModel();
			CEProjectUtils.setAssociatedElements(ceModelP);
		}

		// Service-specific output goes to a console named "<project>-ServiceLogs", which needs
		// project set; without it, console setup falls back to System.out.
		if (isServiceSpecific) {
			setMessageConsoleStream("ServiceLogs");
			startOperation(ceModelP);
		} else {
			setMessageConsoleStream();
			startOperationLoggingAll(ceModelP);
		}
		return status;

	}

	public void startOperation(CEProjectModel cep) {
		try {
			List<ElementInfo> smgrList = cep.getAssociatedElements();
			// A null list skips both branches and does nothing; only an empty list shows the
			// selection dialog.
			if (smgrList != null && smgrList.size() == 0) {
				openErrorDialog("Log Watch Selected Service Operation Failure",
						"Please select at least one Jaltatia Breeze® node to proceed with Jaltatia Breeze® Eclipse plug-in action.");
				return;
			}
			if (smgrList != null && smgrList.size() > 0) {
				for (ElementInfo elem : smgrList) {
					SSHConnection sshc = SSHConnector.getInstance()
							.getSSHConnection(elem);
					// The listing output and the model go to getServiceStatus, and a null result
					// skips this node.
					String services = sshc
							.execute("sudo /opt/Jaltatia/AUS/install/service_util.sh -p");
					String[] servDetails = SelectedProjectFinder
							.getServiceStatus(services, cep);
					if (servDetails != null) {
						SSHConnectionGroup sshce = new SSHConnectionGroup(
								elem.getAssociatedElements());
						sshce.startUpdating(this);
						sshce.executeAsync("ce dlogw " + cep.getServiceName());
					}
				}
			}

		} catch (Exception e) {
			Activator.log(IStatus.ERROR, IStatus.OK, "Error watching service logs", e);
			// openDialog throws after queuing the dialog, so the failure leaves execute as a
			// RuntimeException.
			openDialog("Watch Service Log Execution Failure", e.getMessage());
		}
	}

	public void startOperationLoggingAll(CEProjectModel cep) {
		try {
			List<ElementInfo> smgrList = cep.getAssociatedElements();
			if (smgrList != null && smgrList.size() == 0) {
				openErrorDialog("Log Watch All Operation Failure",
						"Please select at least one Jaltatia Breeze® node to proceed with Jaltatia Breeze® Eclipse plug-in action.");
				return;
			}

			if (smgrList != null && smgrList.size() > 0) {
				for (ElementInfo elem : smgrList) {
					// One group is built per selected element, from that element's associated
					// elements, and each group watches all logs.
					SSHConnectionGroup sshcg = new SSHConnectionGroup(
							elem.getAssociatedElements());
					sshcg.startUpdating(this);
					sshcg.executeAsync("ce dlogw");
				}
			}

		} catch (Exception e) {
			Activator.log(IStatus.ERROR, IStatus.OK, "Error watching log", e);
			openDialog("Watch Log Execution Failure", e.getMessage());
		}
	}
}
