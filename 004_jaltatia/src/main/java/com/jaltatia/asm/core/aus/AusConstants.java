package com.jaltatia.asm.core.aus;

import com.jaltatia.asm.core.AsmConstants;
import com.jaltatia.asm.core.Description;
import com.jaltatia.asm.core.Limits;

/**
 * Holds the names of this module's local settings. Each constant's value is the same text as the
 * field name.
 */
public class AusConstants {
	
    /***********************************************************************************************
     * 
     * ************LOCAL SETTINGS CONSTANTS***************************
     * 	
     * THESE NAMES MUST BE UPPERCASE ! ! !
     * 
     **********************************************************************************************/
    
    /**
     * These are local parameters that are stored in the local settings file.
     */	
	public static final class AUS_LOCAL_PARAMETERS extends AsmConstants.LOCAL_PARAMETERS {
		/**
		 * The loader reads the default false from Limits, so a missing setting denies calls whose
		 * user is not found.
		 */
		@Description("Get the mode of operation for pass through. This indicates whether to allow a call to be processed if a user for the call is not found is the mode is true. " + 
				"If the mode is false the call is denied.")
		@Limits(type=Boolean.class, defaultValue="false")
		public static final String PASS_THROUGH_MODE = "PASS_THROUGH_MODE";
	}

	

}
