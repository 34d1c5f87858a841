package com.jaltatia.eclipse.plugin.action;

import com.jaltatia.eclipse.plugin.PluginUtilities;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This class contains common code for the actions accessible from the Eclipse
 * UI i.e menu, context menu etc, all though to be run.
 *
 */
public class CEActionDelegate extends ActionDelegateAbstract implements IObjectActionDelegate {

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.actions
	 * .IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// get the selection
		selectionChanged(action, targetPart.getSite().getPage().getSelection());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.
	 * IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction iaction, ISelection iselection) {
		// enabled only when the current project contains a "-svar" folder
		iaction.setEnabled(false);
		// The action stays disabled unless a direct child of the current project's folder has
		// "-svar" in its name. The passed selection is not consulted.
		IProject project = PluginUtilities.getInstance().getCurrentProject();
		if (project != null) {
			File projectFolder = project.getLocation().toFile();
			// listFiles returns null when the location is not a readable directory, and the action
			// then stays disabled.
			File[] folders = projectFolder.listFiles();
			if (folders != null) {
				// With find(), "-svar" may occur anywhere in the name, as in "billing-svar". Plain
				// files match as well as folders.
				Pattern regex = Pattern.compile(".*-svar.*");
				for (int i = 0; i < folders.length; i++) {
					Matcher regexMatcher = regex.matcher(folders[i].getName());
					if (regexMatcher.find()) {
						iaction.setEnabled(true);
						break;
					}
				}
			}
		}
	}
}
