/*
 * Works like the clean-deploy action but passes the SMGR deploy type to the handler. JAVA_HOME is
 * resolved first, and the BOTH target checks SMGR and CE connections and needs a selected project.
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
public class CEMavenCleanDeploySMGRAction extends CEActionDelegate {
	@Override
	public String getServiceType() {
		return "CLEAN_BUILD_DEPLOY_SMGR";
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
				// The value read is saved back and persisted so later runs skip the readJavaHome
				// call.
				prop.setProperty("JAVA_HOME", javaHome);
				PropertyWindowEditor.updateProperties();
			}
			// Only reached when the environment lacks JAVA_HOME, since the environment itself
			// cannot be modified from Java.
			System.setProperty("JAVA_HOME", javaHome);
		}
		super.run(action);
	}

	@Override
	public String getServiceDescription() {
		return "Maven Clean,Package,Deploy service through SMGR ";
	}

	@Override
	public String getServiceTarget() {
		return "BOTH";
	}
}
