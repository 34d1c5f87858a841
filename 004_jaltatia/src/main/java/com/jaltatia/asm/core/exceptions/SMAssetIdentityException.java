/*
 * Checked exception that may carry an asset IP address; the no-argument constructor uses an empty
 * message.
 */
package com.jaltatia.asm.core.exceptions;

public class SMAssetIdentityException extends Exception
{
	private static final long serialVersionUID = -9215982587066176546L;
	
	protected String assetIp = null;
	
	public SMAssetIdentityException()
	{
		super("");
	}
	
	public SMAssetIdentityException(String msg)
	{
		super(msg);
	}
	
	public SMAssetIdentityException(String msg, String assetIp)
	{
		super(msg);
		this.assetIp = assetIp;
	}
	
	public String getAssetIp() {
		return assetIp;
	}
	
	/**
	 * Shows "assetIp=null" when the no-argument or one-argument constructor was used.
	 */
	public String toString() {
		return getMessage() + ", assetIp=" + assetIp;
	}
}
