package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the payload information for an event. It contains the
 * target type (All, Contact, CommProfile or UserCommunity), as well as an
 * optional list of Objects whose content depend upon the target type.
 * <ul>
 * <li>EventPayload.TargetType.All: The parameter list is unused
 * <li>EventPayload.TargetType.Contact: The parameter list contains Contact
 * Addresses
 * <li>EventPayload.TargetType.CommProfile: The parameter list contains Comm
 * Profile IDs
 * <li>EventPayload.TargetType.UserCommunity: The parameter list contains User
 * Communities</li>
 * <li>EventPayload.TargetType.UserDevice: The parameter list contains
 * UserDevices</li>
 * </ul>
 */

public class EventPayload implements Serializable {

  private static final long serialVersionUID = 4977374548153587647L;

  /**
   * UserDevice does not override equals. Payloads holding UserDevice parameters are therefore
   * equal only when they hold the same instances.
   */
  public static class UserDevice implements Serializable {
    private static final long serialVersionUID = -5561652791699117450L;
    public final Long commProfileId;
    public final String instanceId;
    public final String ipAddress;      // ip address added as qualifier
     

/**
 * A device built without an address has a null ipAddress.
 */
public UserDevice(Long commProfileId, String instanceId) {
	      super();
	      this.commProfileId = commProfileId;
	      this.instanceId = instanceId;
        this.ipAddress = null;
	    }

    public UserDevice(Long commProfileId, 
      String instanceId, String ipAddress) 
    { 
        super();
        this.commProfileId = commProfileId;
        this.instanceId = instanceId;
        this.ipAddress = ipAddress;
    }
	    @Override  
	    public String toString() { 
        return "UserDevice [commProfileId=" + commProfileId 
	        + ", instanceId=" + instanceId
          +  ", ipAddress="  + ipAddress +  "]";  
      } 
       
    } 

    /** 
     * The various target types 
     */  
    public enum TargetType  
    { 
        // Used for all events 
        All, 
        /** 
         * List in parameters is either of type String (target email address) or 
         * Long (target address) 
         */  
        Contact, 
        /** 
         * List in parameters is of type Long (target comm profile id) 
         */  
        CommProfile,   
        /** 
         * List in parameters is of type Long (target user community id) 
         */  
        UserCommunity,   
        /** 
         * List in parameters unused: target is always the BSM itself 
         */  
        BSM ,  
        /** 
         * List in parameters is of type UserDevice: target is always a 
         * UserDevice user and device 
         */  
        UserDevice, 
        
        Location  
    } 
 

    /** 
     * The target type 
     */  
    protected TargetType targetType; 
 
    /** 
     * The parameter list, dependant on the target type 
     */  
    protected List<Object> parameters; 
 
    /** 
     * Constructs an event payload with the specified target type and parameter 
     * list 
     *  
     * @param targetType 
     *            the target type 
     * @param parameter 
     *            the parameter list 
     */  
    public EventPayload(TargetType targetType, List<Object> parameter)  
    { 
        this.targetType = targetType; 
        // The list is stored as passed, without copying. Later changes by the caller show in
        // getParameters, equals and hashCode.
        this.parameters = parameter; 
    } 
 
    /** 
     * Constructs an event payload with the TargetType.All target type and an 
     * empty parameter list. 
     */  
    public EventPayload()  
    { 
        this.targetType = TargetType.All; 
        this.parameters = new ArrayList<Object>(); 
    } 
 
    /** 
     * @return the target type 
     */  
    public TargetType getTargetType()  
    { 
        return targetType; 
    } 
 
    /** 
     * @return the parameter list 
     */  
    public List<Object> getParameters()  
    { 
        return parameters; 
    } 
 
    public String toString()  
    { 
        return EventPayload.class.getSimpleName() + "[" + "targetType="
                + targetType + ","  
                + "parameters=" + parameters + "]"; 
    } 
 
    public boolean equals(Object obj) 
    { 
        if (this == obj) 
            return true; 
 
        if (!(obj instanceof EventPayload)) 
            return false; 
 
        EventPayload eventPayload = (EventPayload) obj; 
        // Two null parameter lists are equal; a null list never equals a non-null one.
        return eventPayload.getTargetType() == targetType && 
        	(parameters == null ? eventPayload.getParameters() == null
        		: parameters.equals(eventPayload.getParameters())); 
    } 
 
    public int hashCode() 
    { 
        int prime = 37; 
        int result = 1; 
        // targetType must not be null here. A null parameter list adds nothing to the hash. For
        // example, All (ordinal 0) with an empty ArrayList (hash 1) gives 37*1+0 = 37, then
        // 37*37+1 = 1370.
        result = prime * result + targetType.ordinal(); 
        if(null != parameters) 
            result = prime * result + parameters.hashCode(); 
        return result; 
    } 
 
}
