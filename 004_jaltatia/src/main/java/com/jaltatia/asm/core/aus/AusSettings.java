/*
 * Reads the pass-through mode local setting; the static block registers the parameter definitions
 * once, when the class is first loaded, before any getter can run.
 */
package com.jaltatia.asm.core.aus;

import com.jaltatia.asm.core.LocalSettings;

public class AusSettings extends LocalSettings{

	static {
		loadLocalSettings(AusConstants.AUS_LOCAL_PARAMETERS.class);
	}
	
	public static boolean getPassThroughMode() {
		String ret = null;
		try {
			ret = getLocalParameter(AusConstants.AUS_LOCAL_PARAMETERS.PASS_THROUGH_MODE);
			// Boolean.parseBoolean gives true only for "true" in any case, so a null, empty or
			// misspelled value gives false, as does any exception thrown by the lookup.
			return Boolean.parseBoolean(ret);
		}
		catch (Exception e) {
			return false;
		}
	}
}
