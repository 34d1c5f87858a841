/*
 * Exception that carries an identity id, a name and a flag saying whether the instance was ever
 * resolved. The alarm reads the name and the flag to choose its event code and its retry interval.
 */
package com.jaltatia.zephyr.platform.dao.common.exception;

public class AUSIdentityException extends Exception {
    private static final long serialVersionUID = -7048737675632206429L;
    private Long identityId = null;
    private String name = null;
    private boolean instanceEverResolved = false;

    /**
     * With no arguments, the message is empty, the id and name are null, and the flag is false.
     */
    public AUSIdentityException() {
        super("");
    }

    public AUSIdentityException(String message) {
        super(message);
    }

    public AUSIdentityException(String message, Long id, String name, boolean instanceEverResolved) {
        super(message);
        this.identityId = id;
        this.name = name;
        this.instanceEverResolved = instanceEverResolved;
    }

    public Long getIdentityId() {
        return identityId;
    }

    public String getName() {
        return name;
    }

    /**
     * The flag is the only field that can change after construction.
     */
    public void setInstanceEverResolved(boolean instanceEverResolved) {
        this.instanceEverResolved = instanceEverResolved;
    }

    /**
     * Returns the same field as getIdentityId, and getAUSName likewise mirrors getName.
     */
    public Long getAUSIdentity() {
        return identityId;
    }

    public String getAUSName() {
        return name;
    }

    public boolean getInstanceEverResolved() {
        return instanceEverResolved;
    }

    @Override
    public String toString() {
        // Absent values print as "null", for example "msg, id=null, name=null".
        return getMessage() + ", id=" + identityId + ", name=" + name;
    }
}
