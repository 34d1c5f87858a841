package com.jaltatia.eclipse.plugin.action;

/**
 * Enable info logging from the Jaltatia Breeze{®} menu or context menu will affect the CE
 * nodes and how much data is logged
 * 
 */
public class CEEnableInfoLoggingAction extends ActionDelegateAbstract {

	@Override
	public String getServiceType() {
		// Listed as project-free in the base run, so this works with no project selected.
		return "info logging";
	}

	@Override
	public String getServiceDescription() {
		return "Enable Info Logging on Jaltatia Breeze";
	}

	@Override
	public String getServiceTarget() {
		return "CE";
	}

}
