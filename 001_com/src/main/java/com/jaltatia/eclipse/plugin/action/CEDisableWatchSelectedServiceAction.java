package com.jaltatia.eclipse.plugin.action;

/**
 * Disable watching logs for the selected service on the selected list of CE
 * 
 */
public class CEDisableWatchSelectedServiceAction extends CEActionDelegate {

	@Override
	public String getServiceType() {
		// Unlike "disable watch log", this type requires a selected CE project.
		return "disable watch service log";
	}

	@Override
	public String getServiceDescription() {
		return "Disable Service Logs ";
	}

	@Override
	public String getServiceTarget() {
		return "CE";
	}

}
