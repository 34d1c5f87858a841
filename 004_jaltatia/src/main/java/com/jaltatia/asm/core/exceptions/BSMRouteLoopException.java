package com.jaltatia.asm.core.exceptions;

/**
 * BSMRouteLoopException
 * 
 * Signals a routing loop between BSMs.
 */
public class BSMRouteLoopException extends Exception{

	/**
	 * Only the implicit no-argument constructor exists, so getMessage() is always null.
	 */
	private static final long serialVersionUID = 4478711293987966799L;
}
