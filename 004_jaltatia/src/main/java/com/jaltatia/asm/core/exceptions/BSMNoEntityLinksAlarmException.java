/*
 * Checked exception that holds only the detail message passed in.
 */
package com.jaltatia.asm.core.exceptions;

public class BSMNoEntityLinksAlarmException extends Exception {

	private static final long serialVersionUID = 1L;

	public BSMNoEntityLinksAlarmException(String msg){
		super(msg);
	}
}
