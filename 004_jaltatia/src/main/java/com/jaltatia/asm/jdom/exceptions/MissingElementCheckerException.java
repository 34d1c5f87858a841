/*
 * Reports too few occurrences of an element; details join the element name, the target class name
 * and the supplied message.
 */
package com.jaltatia.asm.jdom.exceptions;

public class MissingElementCheckerException extends ElementCheckerException {

	private static final long serialVersionUID = 1230111676162379183L;

	public MissingElementCheckerException (String elemName, Class<?> cls, String msg) {
		details = "Missing required element <" + elemName + "> while unmarshalling " + cls.getName() + ": " + msg;
	}
}
