/*
 * Checked exception carrying an identity id, a name and a flag for whether the instance was ever
 * resolved. Only the four-argument constructor sets these; otherwise they stay null, null and
 * false.
 */
package com.jaltatia.asm.core.exceptions;

public class SMIdentityException extends Exception
{
	private static final long serialVersionUID = 660188934513959940L;
	
	protected Long identityId = null;
	protected String name = null;
	protected boolean instanceEverResolved = false;
	
	public SMIdentityException()
	{
		super("");
	}
	
	public SMIdentityException(String msg)
	{
		super(msg);
	}
	
	public SMIdentityException(String msg, Long id, String name, boolean instanceEverResolved)
	{
		super(msg);
		this.identityId = id;
		this.name = name;
		this.instanceEverResolved = instanceEverResolved;
	}
	
	public Long getSMIdentity() {
		return identityId;
	}
	
	public String getSMName() {
		return name;
	}

	public boolean getInstanceEverResolved() {
		return instanceEverResolved;
	}
	
	/**
	 * Leaves out instanceEverResolved; message "x", id 5 and name "a" give "x, id=5, name=a".
	 */
	public String toString() {
		return getMessage() + ", id=" + identityId + ", name=" + name;
	}
}
