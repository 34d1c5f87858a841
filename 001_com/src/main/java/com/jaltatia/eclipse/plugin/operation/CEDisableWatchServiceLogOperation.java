/*
 * Turns off log watching by closing every SSH connection to the nodes under each selected element.
 * execute takes the model from the project, or from the current selection when there is no
 * project. The service-specific flag only picks the console stream, since stopOperation delegates
 * to stopOperationLoggingAll.
 */
package com.jaltatia.eclipse.plugin.operation;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.CEProjectModel;
import com.jaltatia.eclipse.plugin.CEProjectUtils;
import com.jaltatia.eclipse.plugin.model.ElementInfo;
import com.jaltatia.ssh.SSHConnectionGroup;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Main class to disable watch log
 */
public class CEDisableWatchServiceLogOperation extends CEOperation {


	/**
	 * Constructor CEDisableWatchServiceLogOperation
	 * @param project
	 */
	public CEDisableWatchServiceLogOperation(final IProject project) {
		super();
		this.project = project;
	}

	/**
	 * Default Constructor
	 */
	public CEDisableWatchServiceLogOperation() {
		this(null);
	}

	
	/**
	 * When true, output goes to the "ServiceLogs" console; otherwise it goes to the default
	 * stream.
	 */
	private boolean isServiceSpecific;

	/**
	 * This constructor does not assign project.
	 */
	public CEDisableWatchServiceLogOperation(final boolean serviceSpecific) {
		this.isServiceSpecific = serviceSpecific;
	}
	
	/**
	 * Execute disable watch log
	 */
	@Override
	public IStatus execute(final IProgressMonitor monitor) {
		IStatus  status = Status.OK_STATUS;
		// Without a project, an empty model is filled with the associated elements from the
		// current selection.
		CEProjectModel  ceModelP = null;
		if (null!=this.project) {
			ceModelP = CEProjectUtils.evaluateAsCEProject(this.project.getLocation().toFile());
		}
		else  {
			ceModelP = new CEProjectModel();
			CEProjectUtils.setAssociatedElements(ceModelP);
		}
		if(this.isServiceSpecific){
			setMessageConsoleStream("ServiceLogs");
			stopOperation(ceModelP);
		} else {
			setMessageConsoleStream();
			stopOperationLoggingAll(ceModelP);
		}
		return status ;
	}

	public void stopOperation(final CEProjectModel cep) {
		stopOperationLoggingAll(cep);

	}

	/**
	 * to disable watch log for all SMGR
	 * 
	 * @param cep
	 */
	public void stopOperationLoggingAll(final CEProjectModel cep) {
		try {
			final List<ElementInfo> smgrList = cep.getAssociatedElements();
			// An empty list gets an error dialog. A null list skips both checks and still logs the
			// success message.
			if((smgrList !=null) && (smgrList.size() == 0) ){
				openErrorDialog("Operation disable watch log failure", "Please select at least one Jaltatia Breeze\u00ae node to proceed with Jaltatia Breeze\u00ae Eclipse plug-in action.");
				return;
			}
			if((smgrList !=null) && (smgrList.size() >0)) {
				for(final ElementInfo elem : smgrList){
					// Each element's nodes are grouped and then disconnected together.
					final SSHConnectionGroup sshce = new SSHConnectionGroup (elem.getAssociatedElements());
					sshce.disConnectAll();
				}
			}
			logConsole("Operation disable watch log finished Successfully","");
		} catch (final Exception e) {
			Activator.log(Status.ERROR,Status.OK, "Error disabling log watch op", e);
			openDialog("Disable Watch Log Execution Failure",e.getMessage());
		}
	}

}
