/*
 * Runs the operation for one service type on the selected project. In demo mode it runs at once
 * with PluginUtilities' monitor and returns the resulting IStatus. Otherwise it runs as a
 * user-visible Job named by the description and returns null straight away. Deleting a service
 * asks for confirmation first, and any failure is logged and returned as an ERROR status.
 */
package com.jaltatia.eclipse.plugin.handler;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.CEProjectModel;
import com.jaltatia.eclipse.plugin.CEProjectUtils;
import com.jaltatia.eclipse.plugin.PluginUtilities;
import com.jaltatia.eclipse.plugin.operation.CEOperation;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs the operation of one service type on the selected project as a background job named by
 * the description; in demo mode it runs in the caller's thread.
 */
public class CEOperationExecutionHandler extends AbstractHandler {

	private final String serviceType;
	private String description;

	public CEOperationExecutionHandler(String serviceType) {
		this.serviceType = serviceType;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Object execute(ExecutionEvent event) {
		final PluginUtilities pu = PluginUtilities.getInstance();
		if (pu.isDemoMode()) {
			// The IStatus itself becomes the command's result here, unlike the job path.
			return run(pu.getIprojectMonitor());
		}
		Job job = new Job(description) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				return CEOperationExecutionHandler.this.run(monitor);
			}
		};
		// A user job shows its progress to the user.
		job.setUser(true);
		job.schedule();
		return null;
	}

	private IStatus run(IProgressMonitor monitor) {
		try {
			CEProjectModel cep = CEProjectUtils.getSelectedCEProject();
			// With no project selected, a null service name is passed; getOperation returning null
			// cancels the run.
			CEOperation op = CEOperation.getOperation(serviceType, cep == null ? null : cep.getFullServiceName());
			if (op == null)
				return Status.CANCEL_STATUS;
			op.setProject(PluginUtilities.getInstance().getCurrentProject());
			// The confirmation comes after the operation and project are set up; any result other
			// than 0 counts as a refusal and cancels.
			if ("delete service".equals(serviceType) && PluginUtilities.getInstance().openMessageDeleteDialog() != 0)
				return Status.CANCEL_STATUS;
			return op.execute(monitor);
		} catch (Exception e) {
			// Logged as well as returned, so the failure shows both in the log and in the job's
			// result.
			Activator.log(IStatus.ERROR, IStatus.OK, description + " failed", e);
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, description + " failed", e);
		}
	}
}
