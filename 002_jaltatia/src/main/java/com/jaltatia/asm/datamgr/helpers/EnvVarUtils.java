/*
 * Reads environment variables by name and returns the caller's default when a variable is unset,
 * parsing integers and booleans from the raw text.
 */
package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

/**
 * Static methods for retrieving Environment Variables
 */
public class EnvVarUtils {
	private static final Logger log = AsmLogger.getLogger(EnvVarUtils.class);

	public static Integer getEnvInteger(String name, Integer dfltValue)
	{
		String value = System.getenv(name);
		if(value == null) {
			return dfltValue;
		} else {
			Integer ivalue = null;
			try {
				// Integer.decode accepts decimal, "0x" or "#" hex, and leading-zero octal, so
				// "010" gives 8 and "0x1F" gives 31.
				ivalue = Integer.decode(value);
			} 
			catch (NumberFormatException e) {
				log.error("getEnvInteger: NumberFormatException thrown retrieving " + name + ", value=" + value);
				return dfltValue;
			}
			return ivalue;
		} 
	}

	public static Boolean getEnvBoolean(String name, Boolean dfltValue)
	{
		String value = System.getenv(name);
		if(value == null) {
			return dfltValue;
		} else {
			// Any set value other than "true" in any case, such as "yes" or "1", gives false, not
			// the default.
			return Boolean.valueOf(value);
		} 
	}

	public static String getEnvString(String name, String dfltValue)
	{
		String value = System.getenv(name);
		if(value == null) {
			return dfltValue;
		} else {
			return value;
		} 
	}


	
};
