package com.jaltatia.asm.core.exceptions;

/**
 * A domain name has been passed to the call routing code which has not been defined in SIP
 */
public class NoSuchDomainException extends Exception implements ExceptionParameters
{
	private static final long serialVersionUID = 1L;
	private String domainName;
	
	public NoSuchDomainException(String domainName)
	{
		// No detail message is set, so getMessage() is null. The domain is carried only in this
		// field and the key.
		this.domainName = domainName;
	}
	
	public String getDomainName()
	{
		return domainName;
	}
	
	/**
	 * Gets the parameters that are added to the event key
	 * @return the parameters that are added to the event key
	 */
	public String getExtraEventKeyParams() {
		return domainName;
	}
}
