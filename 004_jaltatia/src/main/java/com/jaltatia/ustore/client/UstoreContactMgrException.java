package com.jaltatia.ustore.client;

/**
 * Generic Exception for Ustore ContactMgr interface
 */
public class UstoreContactMgrException extends Exception {

    private static final long serialVersionUID = 9219901382424433374L;
    
    private UstoreFaultCodes faultCode;
    private String faultString;
    private String details;
    
    /**
     * @param faultCode - see {@link UstoreFaultCodes}
     * @param faultstring - fault string
     * @param details - detail description of exception
     */
    public UstoreContactMgrException(UstoreFaultCodes faultCode, String faultstring, String details ) {
        // No message is passed to Exception, so getMessage() returns null; the fault data is
        // reachable only through the getters and toString.
        super();  
        this.setFaultCode(faultCode);
        this.setFaultString(faultstring);
        this.setFaultDetails(details);
    }
    
    /**
     * @param faultCode - see {@link UstoreFaultCodes}
     * @param details - detail description of exception
     */
    public UstoreContactMgrException(UstoreFaultCodes faultCode, String details) {
        super();  
        this.setFaultCode(faultCode);
        // The fault string defaults to the code's text. A null faultCode throws
        // NullPointerException here.
        this.setFaultString(faultCode.toString());
        this.setFaultDetails(details);
    }
    
    /**
     * @param faultCode - see {@link UstoreFaultCodes}
     */
    public UstoreContactMgrException(UstoreFaultCodes faultCode) {
        super();  
        this.setFaultCode(faultCode);
        // details stays null in this form.
        this.setFaultString(faultCode.toString());
    }    
    
    /**
     * sets fault code for exception
     * @param faultCode - see {@link UstoreFaultCodes}
     * 
     */
    public void setFaultCode(UstoreFaultCodes faultCode) {
        this.faultCode = faultCode;
    }

    /**
     * @return fault code
     */
    public UstoreFaultCodes getFaultCode() {
        return faultCode;
    }
    
    /**
     * sets fault string for exception
     * @param faultstring 
     */
    public void setFaultString(String faultstring) {
        this.faultString = faultstring;
    }    

    /**
     * @return fault string
     */
    public String getFaultString() {
        return faultString;
    }
    
    /**
     * sets fault details for exception
     * @param details 
     */
    public void setFaultDetails(String details) {
        this.details = details;
    }
    
    /**
     * @return fault details
     */
    public String getFaultDetails() {
        return details;
    }
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // The separator is ", ", so the output is a single line. Example:
        // "UstoreContactMgrException [FaultCode=InvalidUser, faultString=InvalidUser,
        // faultDetails=null]".
        String separator = ", ";
        
        result.append( "UstoreContactMgrException [").append("FaultCode=")
            .append(faultCode).append(separator).append("faultString=")
            .append(faultString).append(separator).append("faultDetails=")
            .append(details).append("]");
        
        return result.toString();
    }  
}
