/*
 * Enumerates the fault codes that UstoreContactMgrException carries. Each constant stores a text
 * equal to its own name, and toString returns that text, which the exception's two shorter
 * constructors use as the default fault string.
 */
package com.jaltatia.ustore.client;

/**
 * List of Ustore fault codes. 
 */

public enum  UstoreFaultCodes { 
    /**
     * Ordinals follow declaration order, so inserting a constant mid-list shifts every later
     * ordinal; the last two constants break the alphabetical order of the rest.
     */
    AuthenticationFailure("AuthenticationFailure"),
    ButtonNotFound("ButtonNotFound"),
    ConfigurationMismatch("ConfigurationMismatch") ,             
    ContactAddressNull("ContactAddressNull"),              
    ContactDoesNotExist("ContactDoesNotExist"),                        
    ContactNoProfile("ContactNoProfile"),                         
    DatabaseError("DatabaseError"),                             
    DatabaseNotAccessible("DatabaseNotAccessible"),                 
    DataNotAvailable("DataNotAvailable"),                          
    DeviceDataLimitExceeded("DeviceDataLimitExceeded"),             
    DuplicateContact("DuplicateContact"),                        
    InternalError("InternalError"),                              
    InvalidButtonValue("InvalidButtonValue"),                      
    InvalidContact("InvalidContact"),                            
    InvalidMessage("InvalidMessage"),                             
    InvalidUser("InvalidUser"),                                
    InvalidValue("InvalidValue"),                               
    LimitOutOfBounds("LimitOutOfBounds"),                          
    MarshallingError("MarshallingError"),                          
    NoListAvailable("NoListAvailable"),                           
    NoSuchOperation("NoSuchOperation"),                           
    NotIMUser("NotIMUser"),                                   
    RegExpError("RegExpError"),                                
    RequiredDataMissing("RequiredDataMissing"),                      
    StartOutOfBounds("StartOutOfBounds"),                          
    UnmarshallingError("UnmarshallingError"),                        
    XMLParseError("XMLParseError"),      
    CallLogNotFound("CallLogNotFound"),
    OperationNotSupported("OperationNotSupported"),
    /**
     * This lone semicolon ends the constant list, after a trailing comma Java accepts.
     */
    ;                          

    /**
     * Set only by the constructor, from the literal written beside each constant.
     */
    private String value;
    
    private UstoreFaultCodes(String text) { value = text;  }
    
    /**
     * Returns the stored text rather than name(). Since each text matches its constant,
     * DatabaseError prints "DatabaseError", and valueOf still parses it back.
     */
    @Override
    public String toString() { return value; }
}
