package com.jaltatia.eclipse.plugin.action;

/**
 * This class extended from Jaltatia Breeze{®} action launches the menu item to list
 * services on all CE based on node selection
 * 
 */
public class CEListServicesVerboseAction extends ActionDelegateAbstract {

	@Override
	public String getServiceType() {
		// Project-free type. The description is used as is, with no service name appended.
		return "list services verbose";
	}

	@Override
	public String getServiceDescription() {
		return "List all Jaltatia Breeze Services";
	}

	@Override
	public String getServiceTarget() {
		return "CE";
	}

}
