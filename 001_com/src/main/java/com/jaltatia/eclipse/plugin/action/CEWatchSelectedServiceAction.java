package com.jaltatia.eclipse.plugin.action;

/**
 * Watch logs for the selected service on the selected list of CE
 * 
 */
public class CEWatchSelectedServiceAction extends CEActionDelegate {

	@Override
	public String getServiceType() {
		return "watch service log";
	}

	@Override
	public String getServiceDescription() {
		return "View Service Logs ";
	}

	@Override
	public String getServiceTarget() {
		return "CE";
	}

}
