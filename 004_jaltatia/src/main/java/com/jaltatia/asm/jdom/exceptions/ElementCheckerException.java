/*
 * Base for checker errors; getMessage, getLocalizedMessage and getDetails all return the details
 * string that subclasses set.
 */
package com.jaltatia.asm.jdom.exceptions;

public abstract class ElementCheckerException extends Exception {

    protected String details;

    public String getMessage() {
		return details;
	}

	public String getLocalizedMessage() {
		return details;
	}

	public String getDetails () {
		return details;
	}
}
