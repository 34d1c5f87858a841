package com.jaltatia.asm.core.exceptions.aus;

/**
 * Exception generated when an operation on an identity cannot be performed.
 */
public class AUSIdentityException extends Exception {

    private static final long serialVersionUID = -7048737675632206429L;
    protected Long identityId = null;
    protected String name = null;
    protected boolean instanceEverResolved = false;

    /**
     * Leaves identityId and name null and instanceEverResolved false, as the message-only
     * constructor also does.
     */
    public AUSIdentityException() {
	super("");
    }

    public AUSIdentityException(String msg) {
	super(msg);
    }

    /**
     * The id and name are stored as given and may be null; toString prints them as "null".
     */
    public AUSIdentityException(String msg, Long id, String name,
	    boolean instanceEverResolved) {
	super(msg);
	this.identityId = id;
	this.name = name;
	this.instanceEverResolved = instanceEverResolved;
    }

    /**
     * 
     * returns identity id.
     * 
     * @return identity id
     */
    public Long getAUSIdentity() {
	return identityId;
    }

    /**
     * 
     * returns identity name.
     * 
     * @return identity name
     */
    public String getAUSName() {
	return name;
    }

    /**
     * returns true if the instance has ever been resolved.
     * 
     * @return true if the instance has ever been resolved
     */
    public boolean getInstanceEverResolved() {
	return instanceEverResolved;
    }

    @Override
    public String toString() {
	// Unlike the default Throwable text, this omits the class name and instanceEverResolved.
	return getMessage() + ", id=" + identityId + ", name=" + name;
    }
}
