package com.jaltatia.asm.core.exceptions;

/**
 * Special interface for Exceptions that places a dynamic set of parameters in the event key
 * The out-of-the-box event key is the event code plus the exception class name to which we
 * append these extra parameters.
 * @see EventCode
 */
public interface ExceptionParameters {

	/**
	 * Gets the parameters that are added to the event key
	 * @return the parameters that are added to the event key
	 */
	String getExtraEventKeyParams();
}
