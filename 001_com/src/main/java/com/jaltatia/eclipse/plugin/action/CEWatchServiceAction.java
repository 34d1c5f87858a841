package com.jaltatia.eclipse.plugin.action;

/**
 * Watch all logs from the Jaltatia Breeze{®} menu or context menu on the selected CE
 * nodes
 * 
 */
public class CEWatchServiceAction extends ActionDelegateAbstract {

	@Override
	public String getServiceType() {
		return "watch log";
	}

	@Override
	public String getServiceDescription() {
		return "View All Jaltatia Breeze Logs";
	}

	@Override
	public String getServiceTarget() {
		return "CE";
	}

}
