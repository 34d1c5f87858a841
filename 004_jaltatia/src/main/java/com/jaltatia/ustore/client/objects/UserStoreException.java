/*
 * Checked exception carrying a message plus an optional integer error code, fault code and fault
 * description; constructors without a code leave errCode at -1 and the fault fields null.
 */
package com.jaltatia.ustore.client.objects;

public class UserStoreException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * -1 marks that no code was given.
     */
    private int errCode = -1;
    private String faultCode = null;
    private String faultDesc = null;
	

	public UserStoreException(String message, int errCode) {
		super(message);
        this.errCode = errCode;
	}

    public UserStoreException(String message, int errCode, String faultCode, String faultDesc) {
        super(message);
        this.errCode = errCode;
        this.faultCode = faultCode;
        this.faultDesc = faultDesc;
    }

	public UserStoreException(String message, Throwable e) {
		super(message, e);
	}

	public UserStoreException(String message) {
		super(message);
	}
    
    public int getErrCode() {
        return errCode;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public String getFaultDesc() {
        return faultDesc;
    }

    @Override
    public String toString() {
        // errCode appears only when above zero; message x, code 5, fault code F and no description
        // give UserStoreException: errCode=5 x (F)].
        return "UserStoreException: "
                + (errCode > 0 ? "errCode=" + errCode : "")
                + " " + getMessage()
                + (faultCode != null ? " (" + faultCode + ")" : "")
                + (faultDesc != null ? ": " + faultDesc : "")
                + "]";
    }
    
}
