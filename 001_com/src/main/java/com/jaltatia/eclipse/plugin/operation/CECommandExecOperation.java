/*
 * Runs one shell command over SSH on the nodes under each associated element, either of the given
 * project or, when there is no project, of a fresh model filled by CEProjectUtils. For each
 * element, startOperation builds a connection group from that element's own children, registers
 * this operation for updates around the run, and executes the command. Exceptions are logged and,
 * outside demo mode, shown in a dialog; execute returns OK.
 */
package com.jaltatia.eclipse.plugin.operation;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.CEProjectModel;
import com.jaltatia.eclipse.plugin.CEProjectUtils;
import com.jaltatia.eclipse.plugin.PluginUtilities;
import com.jaltatia.eclipse.plugin.model.ElementInfo;
import com.jaltatia.ssh.SSHConnectionGroup;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CECommandExecOperation extends CEOperation {

	private String command;
	
	/**
	 * Sets the project and the command to execute.
	 * 
	 * @param project the project
	 * @param command the command
	 */

	public CECommandExecOperation(IProject project, String command) {
		
		this.project = project;
		this.command = command;
		
	}

	/**
	 * Executes the command on the associated elements.
	 * 
	 * @param monitor
	 *            is an instance of IProgressMonitor.
	 * @return the IStatus
	 */
	
	@Override
	public IStatus execute(IProgressMonitor monitor) {
		
		setMessageConsoleStream();
		IStatus status = Status.OK_STATUS;
		CEProjectModel ceModelP = null;
		if(project != null){
			ceModelP = CEProjectUtils
					.evaluateAsCEProject(project.getLocation().toFile());
		}else{
			// Without a project, an empty model is given the currently associated elements.
			ceModelP = new CEProjectModel();
			CEProjectUtils.setAssociatedElements(ceModelP);
		}
		startOperation(ceModelP);

		return status;

	}

	public void startOperation(CEProjectModel cep) {
		try {
			List<ElementInfo> smgrList = cep.getAssociatedElements();
			// An empty list stops with an error dialog, while a null list skips both branches and
			// returns without any message.
			if (smgrList != null && smgrList.size() == 0) {
				
				openErrorDialog("Command Execution Failure",
						"Please select at least one Node 'System Manager/Jaltatia Breeze\u00ae' to proceed with Jaltatia Breeze\u00ae Eclipse plug-in action.");
				return;
			} 
	
			if (smgrList != null && smgrList.size() > 0) {
				
				
				for (ElementInfo elem : smgrList) {
					// Each element gets its own group built from its child elements, so the
					// command runs once per group.
					SSHConnectionGroup sshcg = new SSHConnectionGroup(elem.getAssociatedElements());
					sshcg.startUpdating(this);
					// If execute throws, stopUpdating is skipped for this group and the remaining
					// elements are not processed.
					sshcg.execute(command);
					sshcg.stopUpdating(this);
				}
				
			} 
		} catch (Exception e) {

			Activator.log(IStatus.ERROR, IStatus.OK, "Error executing command", e);
			if(!PluginUtilities.getInstance().isDemoMode()){
			openDialog("Command Execution Failure", e.getMessage());
			}
		}
	}
	
}
