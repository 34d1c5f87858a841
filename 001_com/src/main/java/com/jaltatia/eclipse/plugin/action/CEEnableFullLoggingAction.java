package com.jaltatia.eclipse.plugin.action;

/**
 * Enable full logging from the Jaltatia Breeze{®} menu or context menu will affect the CE
 * nodes and how much data is logged
 * 
 */
public class CEEnableFullLoggingAction extends ActionDelegateAbstract {

	@Override
	public String getServiceType() {
		// Listed as project-free in the base run, so this works with no project selected.
		return "full logging";
	}

	@Override
	public String getServiceDescription() {
		return "Enable Full Logging on Jaltatia Breeze";
	}

	@Override
	public String getServiceTarget() {
		return "CE";
	}

}
