package com.jaltatia.asm.core.exceptions;

/*
 * Used for throwing exception for a Manual configured Failed over user
 * Used with BSM High availability
 */
public class ManualFailedOverUserException extends Exception{

	private static final long serialVersionUID = 1L;

	public ManualFailedOverUserException(String msg){
		super(msg);
	}
}
