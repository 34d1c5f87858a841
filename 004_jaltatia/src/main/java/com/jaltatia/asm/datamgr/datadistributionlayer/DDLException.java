package com.jaltatia.asm.datamgr.datadistributionlayer;

/**
 * DDLException - encompasses any exception or error added by the DDL.
 */
public class DDLException
	extends Exception {

	/**
	 * This ID is fixed at 0, so serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	static final long serialVersionUID = 0L;

	//
	// CONSTRUCTORS
	//
	public DDLException(String myMessage) {
		super(myMessage);
	}

	/**
	 * Returns a String representation of this Exception: the class
	 * followed by the exception's message.
	 *
	 * @return String
	 */
	public String toString() {
		// getClass() gives the runtime class, so a subclass prints its own name, e.g. "class
		// com...DDLException: msg". A null message prints "null".
		StringBuffer sb = new StringBuffer(getClass().toString() + ": ");
		sb.append(getMessage());
		return sb.toString();
	}
}
