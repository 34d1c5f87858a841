/*
 * Provides "disable watch log", which the shared run executes without a selected project. Its CE
 * target checks CE connections only.
 */
package com.jaltatia.eclipse.plugin.action;

/**
 * Disable the logs
 * 
 */
public class CEDisableWatchServiceAction extends ActionDelegateAbstract {

	@Override
	public String getServiceType() {
		return "disable watch log";
	}

	@Override
	public String getServiceDescription() {
		return "Disable All Jaltatia Breeze Logs";
	}

	@Override
	public String getServiceTarget() {
		return "CE";
	}

}
