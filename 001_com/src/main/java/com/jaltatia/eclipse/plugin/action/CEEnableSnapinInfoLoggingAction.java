package com.jaltatia.eclipse.plugin.action;

/**
 * Enable snapin info logging from the Jaltatia Breeze{®} menu or context menu will affect the CE
 * nodes and how much data is logged
 * 
 */
public class CEEnableSnapinInfoLoggingAction extends CEActionDelegate {

	@Override
	public String getServiceType() {
		// This type is not in the base project-free list, so a selected CE project is required.
		return "info snapin logging";
	}

	@Override
	public String getServiceDescription() {
		return "Enable Snapin Info Logging on Jaltatia Breeze";
	}

	@Override
	public String getServiceTarget() {
		return "CE";
	}

}
