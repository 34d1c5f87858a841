package com.jaltatia.eclipse.plugin.action;

/**
 * Deploy placed on a selected snapin project will be deployed on the list of
 * selected CE
 *
 */
public class CEDeployAction extends CEActionDelegate {

	@Override
	public String getServiceType() {
		// This type is not project-free, so a selected CE project is required.
		return "DEPLOY";
	}

	@Override
	public String getServiceDescription() {
		return "Deploying service ";
	}

	@Override
	public String getServiceTarget() {
		return "CE";
	}

}
