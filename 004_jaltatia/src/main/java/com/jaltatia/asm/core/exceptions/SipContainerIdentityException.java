package com.jaltatia.asm.core.exceptions;

/**
 * Represents an exception thrown when the local SIP container identity cannot be retrieved.
 */
public class SipContainerIdentityException extends Exception {

	private static final long serialVersionUID = 3697791159942635587L;
	private boolean isDnsRelated;

	public SipContainerIdentityException(String message, boolean isDnsRelated) {
		super(message);
		// Fixed at construction; there is no setter.
		this.isDnsRelated = isDnsRelated;
	}
	
	public boolean isDnsRelated() {
		return isDnsRelated;
	}
}
