/*
 * Supplies the delete type with target BOTH, so the shared run checks SMGR and CE connections and
 * requires a selected project.
 */
package com.jaltatia.eclipse.plugin.action;

/**
 * Deletes the selected service
 *
 */
public class CEDeleteServiceAction extends CEActionDelegate {

	@Override
	public String getServiceType() {
		return "delete service";
	}

	@Override
	public String getServiceDescription() {
		return "Deleting Service";
	}

	@Override
	public String getServiceTarget() {
		return "BOTH";
	}
}
