/*
 * Ensures JAVA_HOME is resolved before the shared run performs the clean build and deploy. Because
 * the target is BOTH, both SMGR and CE connections are checked and a selected project is required.
 */
package com.jaltatia.eclipse.plugin.action;

import com.jaltatia.eclipse.plugin.PluginUtilities;
import com.jaltatia.eclipse.plugin.PropertyWindowEditor;

import java.util.Properties;

import org.eclipse.jface.action.IAction;

/**
 * Deploy placed on a selected snapin project will be deployed on the list of
 * selected CE
 * 
 */
public class CEMavenCleanDeployAction extends CEActionDelegate {
	@Override
	public String getServiceType() {
		return "CLEAN_BUILD_DEPLOY";
	}

	@Override
	public void run(IAction action) {
		// Lookup order is the environment, then the saved server properties, then readJavaHome.
		String javaHome = System.getenv("JAVA_HOME");
		if (javaHome == null || javaHome.isEmpty()) {
			Properties prop = PropertyWindowEditor.getServerConfProperties();
			javaHome = prop.getProperty("JAVA_HOME");
			if (javaHome == null || javaHome.isEmpty()) {
				javaHome = PluginUtilities.getInstance().readJavaHome();
				// The value read is stored and persisted, so later runs find it in the properties.
				prop.setProperty("JAVA_HOME", javaHome);
				PropertyWindowEditor.updateProperties();
			}
			// Set as a system property because the process environment cannot be changed. This
			// step is skipped when the environment already holds a value.
			System.setProperty("JAVA_HOME", javaHome);
		}
		super.run(action);
	}

	@Override
	public String getServiceDescription() {
		return "Maven Clean,Package,Deploy service ";
	}

	@Override
	public String getServiceTarget() {
		return "BOTH";
	}
}
