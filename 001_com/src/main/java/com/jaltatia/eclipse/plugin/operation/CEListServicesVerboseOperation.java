/*
 * Lists the verbose deployment status on the nodes of every selected SMGR. execute builds a model
 * from the selection, but startOperation reads the SMGR elements from the property window and does
 * not use that model. Each element's nodes run deploy_service -lv between startUpdating and
 * stopUpdating calls on this operation. Failures are shown in a dialog and are not logged.
 */
package com.jaltatia.eclipse.plugin.operation;

import com.jaltatia.eclipse.plugin.CEProjectModel;
import com.jaltatia.eclipse.plugin.CEProjectUtils;
import com.jaltatia.eclipse.plugin.PropertyWindowEditor;
import com.jaltatia.eclipse.plugin.model.ElementInfo;
import com.jaltatia.ssh.SSHConnectionGroup;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * 
 * Main class to list service in verbose
 *
 */
public class CEListServicesVerboseOperation extends CEOperation {


	/**
	 * Constructor of ListServicesVerboseOperation
	 * @param project
	 */
	public CEListServicesVerboseOperation(final IProject project) {
		super();
		this.project = project;
	}
	
	/**
	 * Default constructor
	 */
	public CEListServicesVerboseOperation() {
		this(null);
	}

	

	/**
	 * execute the list services operation
	 */
	@Override
	public IStatus execute(final IProgressMonitor monitor) {
		final CEProjectModel  ceModelP = new CEProjectModel();
		CEProjectUtils.setAssociatedElements(ceModelP);
		setMessageConsoleStream();
		final IStatus  status = Status.OK_STATUS;
		startOperation(ceModelP);
		return status ;
	}

	/**
	 * operation to list services verbose on the basis of SMGR
	 * 
	 * @param cep
	 */
	public void startOperation(final CEProjectModel cep) {
		try {
			final List<ElementInfo> elems = PropertyWindowEditor.getSMGREmements();
			// A null or empty selection gets an error dialog and runs nothing.
			if((elems == null) || (elems.size() == 0) ){
				openErrorDialog("Operation List Services Versbose Failure","Please select at least one Jaltatia Breeze\u00ae node to proceed with Jaltatia Breeze\u00ae Eclipse plug-in action.");
				return;
			}
			for(final ElementInfo elem : elems){
				final SSHConnectionGroup sshce = new SSHConnectionGroup (elem.getAssociatedElements());
				// Start and stop updating are called around each group's command, so each element
				// is handled one at a time.
				sshce.startUpdating(this);
				sshce.execute("deploy_service -lv");
				sshce.stopUpdating(this);
			}
		} catch (final Exception e) {
			openDialog("List Services Execution Failure",e.getMessage());
		}
	}
}
