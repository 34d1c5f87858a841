/*
 * Reports a nil attribute on an element that does not allow one. Details name the element and
 * target class, and the logger is fetched on each construction.
 */
package com.jaltatia.asm.jdom.exceptions;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

public class NotNillableElementCheckerException extends ElementCheckerException {

	private static final long serialVersionUID = 4666353225341440174L;

	public NotNillableElementCheckerException (String elemName, Class<?> cls, String msg) {
		
	    final String fcn_name = "NotNillableElementCheckerException";
        final Logger log = AsmLogger.getLogger(NotNillableElementCheckerException.class);
        final boolean isFinerEnabled = log.isFinerEnabled();
        
        if (isFinerEnabled) {
            log.finer(fcn_name + ": enter" + ", elemName " + elemName + ", class " + cls.getName() + ", msg " + msg);
        }
        
        // The msg argument appears only in the finer-level log; unlike the other checker
        // exceptions, details leave it out.
        details = "Unsupported nil attribute found for <" + elemName + "> while unmarshalling " + cls.getName();
        
        if (isFinerEnabled) {
            log.finer(fcn_name + "leave");
        }
	}

}
