/*
 * Reports an unknown or over-counted element; details join the element name, the target class name
 * and the supplied message.
 */
package com.jaltatia.asm.jdom.exceptions;

public class UnexpectedElementCheckerException extends ElementCheckerException {

	private static final long serialVersionUID = 3939104623319743800L;

	public UnexpectedElementCheckerException (String elemName, Class<?> cls, String msg) {
		details = "Unexpected element <" + elemName + "> while unmarshalling " + cls.getName() + ": " + msg;
	}
}
