/*
 * Runs a named service operation when a menu or context-menu action fires, driven by three hooks
 * that subclasses override: service type, description and target. First the configuration is
 * validated. Then connections are checked for the SMGR elements, the CE elements, or both,
 * depending on the target string. Finally a CEOperationExecutionHandler is built with the service
 * type and executed. Five listed types run without a project, while every other type needs a
 * selected CE project.
 */
package com.jaltatia.eclipse.plugin.action;

import com.jaltatia.eclipse.plugin.CEProjectModel;
import com.jaltatia.eclipse.plugin.CEProjectUtils;
import com.jaltatia.eclipse.plugin.PropertyWindowEditor;
import com.jaltatia.eclipse.plugin.handler.CEOperationExecutionHandler;
import com.jaltatia.eclipse.plugin.model.ElementInfo;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * This class contains common code for the actions accessible from the Eclipse
 * UI i.e menu, context menu etc, all though to be run.
 *
 */
public abstract class ActionDelegateAbstract implements IActionDelegate, IWorkbenchWindowActionDelegate {

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.
	 * IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction iaction, ISelection iselection) {
		// No implementation
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action) {
		PropertyWindowEditor.validateConfigurations(true);

		// The boolean results of validateConnections are ignored here, so a failed check does not
		// stop the operation below. BOTH checks SMGR elements first, then CE elements.
		if ("BOTH".equals(getServiceTarget())) {
			List<ElementInfo> smgrElements = PropertyWindowEditor.getSMGREmements();
			for (ElementInfo smgrElement : smgrElements) {
				PropertyWindowEditor.validateConnections(smgrElement, "SMGR", true);
			}
			// The CE list is derived from the SMGR list, so the SMGR elements are fetched again to
			// build it.
			List<ElementInfo> ceElements = PropertyWindowEditor.getCEElements(PropertyWindowEditor.getSMGREmements());
			for (ElementInfo ceElement : ceElements) {
				PropertyWindowEditor.validateConnections(ceElement, "CE", true);
			}
		} else if ("CE".equals(getServiceTarget())) {
			List<ElementInfo> ceElements = PropertyWindowEditor.getCEElements(PropertyWindowEditor.getSMGREmements());
			for (ElementInfo ceElement : ceElements) {
				PropertyWindowEditor.validateConnections(ceElement, "CE", true);
			}
		} else if ("SMGR".equals(getServiceTarget())) {
			List<ElementInfo> smgrElements = PropertyWindowEditor.getSMGREmements();
			for (ElementInfo smgrElement : smgrElements) {
				PropertyWindowEditor.validateConnections(smgrElement, "SMGR", true);
			}
		}

		// These types act on the nodes as a whole, so no project is needed. For example, "watch
		// log" from CEWatchServiceAction lands here, while "delete service" takes the else branch.
		if ("watch log".equals(getServiceType()) || "list services verbose".equals(getServiceType())
				|| "info logging".equals(getServiceType()) || "full logging".equals(getServiceType())
				|| "disable watch log".equals(getServiceType())) {
			CEOperationExecutionHandler ceop = new CEOperationExecutionHandler(getServiceType());
			ceop.setDescription(getServiceDescription());
			ceop.execute(null);
		} else {
			// The selected project's full service name is appended to the description, giving for
			// example "Deleting Service : " followed by that name.
			CEProjectModel cep = CEProjectUtils.getSelectedCEProject();
			if (cep != null) {
				CEOperationExecutionHandler ceop = new CEOperationExecutionHandler(getServiceType());
				ceop.setDescription(getServiceDescription() + " : " + cep.getFullServiceName());
				ceop.execute(null);
			} else {
				// Without a selected project no handler is built and nothing executes.
				CEProjectUtils.failOnInvalidProject();
			}
		}
	}

	/**
	 * The null defaults match no target branch and none of the five project-free types above.
	 */
	public String getServiceType() {
		return null;
	}

	public String getServiceDescription() {
		return null;
	}

	public String getServiceTarget() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	@Override
	public void dispose() {
		// No implementation
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.
	 * IWorkbenchWindow)
	 */
	@Override
	public void init(IWorkbenchWindow window) {
		// No implementation
	}
}
