package com.jaltatia.eclipse.plugin.util;

import com.jaltatia.eclipse.plugin.CEProjectModel;
import com.jaltatia.eclipse.plugin.PluginUtilities;

import org.eclipse.core.resources.IProject;

/**
 * This operation is used to find the project selected for an operation.
 */
public class SelectedProjectFinder {

	public static IProject getCurrentProject() {
		return PluginUtilities.getInstance().getCurrentProject();
	}

    /**
     * Returns the '|' columns of the first line whose first column contains the full service name,
     * or null if none matches. This is a substring match, so "foo" also matches a "foobar" row.
     */
    public static String[] getServiceStatus(String serviceListText,
			CEProjectModel cep) {
		String servicesArr [] = serviceListText.split("\n");
		for (String serData : servicesArr) {
			String serArr[] = serData.split("[|]");
			if(serArr.length > 0 ){
				if(serArr[0].trim().contains(cep.getFullServiceName()))
					return serArr;
			}
		}
		return null;
	}

	public static boolean getServiceStatusOnCE(String serviceListText,
			CEProjectModel cep) {
		// The first line naming the service decides whether its deploy step succeeded
		String servicesArr [] = serviceListText.split("\n");
		for (String serData : servicesArr) {
			if( serData.trim().contains(cep.getFullServiceName()) )
				return serData.contains("deploy: +");
		}
		return false;
	}
}
