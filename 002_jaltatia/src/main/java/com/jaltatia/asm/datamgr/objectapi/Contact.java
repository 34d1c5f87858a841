package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * This class holds usr's location details
 * for each contact
 */
public class Contact implements Serializable {
    private static final long serialVersionUID = -3729776319301886094L;


    private String uri = "";
    private int regId;
    private String instanceId;
    private float qValue = 1.0f;
    private Long locationId = null;
    private Long handleId = null;
    /**
     * Defaults to the creation time. The copy constructor keeps the source's time instead.
     */
    private long registrationTime = System.currentTimeMillis();
    private Vector<String> pathVector = null;
    private String featureTags = null;
    private String displayName = null;

    public Contact() {}

    public Contact(String uri,
                   int regId,
                   String instanceId,
                   float qValue,
                   Long locationId,
                   Long handleId,
                   Vector<String> pathVector,
                   String featureTags,
                   String displayName) {
        this.uri = uri;
        this.regId = regId;
        this.instanceId = instanceId;
        this.qValue = qValue;
        this.locationId = locationId;
        this.handleId = handleId;
        // The time is stamped here rather than taken as a parameter. Use setRegistrationTime to
        // restore a stored value.
        this.registrationTime = System.currentTimeMillis();
        this.pathVector = pathVector;
        this.featureTags = featureTags;
        this.displayName = displayName;
    }

    /**
     * Copies field by field. pathVector ends up as the same Vector object, so changing its
     * elements through one contact shows in the other.
     */
    public Contact(Contact other) {
        uri                 = other.uri;
        regId               = other.regId;
        instanceId          = other.instanceId;
        qValue              = other.qValue;
        locationId          = other.locationId;
        handleId            = other.handleId;
        registrationTime    = other.registrationTime;
        pathVector          = other.pathVector;
        featureTags         = other.featureTags;
        displayName         = other.displayName;
    }

    /**
     * @return the uri
     */
    public String getURI() {
        return uri;
    }

    /**
     * @param uri the uri to set
     */
    public void setURI(String uri) {
        this.uri = uri;
    }


    /**
     * @return the regId
     */
    public int getRegId() {
        return regId;
    }

    /**
     * @return the instanceId
     */
    public String getInstanceId() {
        return instanceId;
    }

    /**
     * @return the qValue
     */
    public float getQValue() {
        return qValue;
    }

    /**
     * @param qValue the qValue to set
     */
    public void setQValue(float qValue) {
        this.qValue = qValue;
    }

    /**
     * @return the locationId
     */
    public Long getLocationId() {
        return locationId;
    }

    /**
     * @param locationId the locationId to set
     */
    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

    /**
     * @return the handleId
     */
    public Long getHandleId() {
        return this.handleId;
    }

    /**
     * @param handleId the handleId to set
     */
    public void setHandleId(Long handleId) {
        this.handleId = handleId;
    }

    /**
     * @return the pathVector
     */
    public Vector<String> getPathVector() {
        return pathVector;
    }

    /**
     * @param featureTags the feature tags of the UA that sent the
     * associated REGISTER request
     */
    public void setFeatureTags(String featureTags) {
        this.featureTags = featureTags;
    }

    /**
     * @return the feature tags of the UA that sent the associated
     * REGISTER request
     */
    public String getFeatureTags() {
        return featureTags;
    }

    /**
     * @param displayName the display name for this contact
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the display name for this contact
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * @return time (epoch millis) this contact was registered
     */
    public long getRegistrationTime() {
        return registrationTime;
    }

    /**
     * save the registration time of this contact
     * @param registrationTime time (epoch millis) this contact was registered
     */
    public void setRegistrationTime(long registrationTime) {
        this.registrationTime = registrationTime;
    }

    /**
     * Returns null unless instanceId has at least 48 characters, with '-' at index 34 and '>' at
     * index 47. The 12 characters at 35..46 are paired and joined with colons, e.g. "aabbccddeeff"
     * becomes "aa:bb:cc:dd:ee:ff". They are not checked to be hex digits.
     */
    public String getMACAddressFromInstanceId() {
        if ((instanceId != null) &&
            (instanceId.length() >= 48) &&
            (instanceId.charAt(34) == '-') && (instanceId.charAt(47) == '>')) {
            StringBuilder mac = new StringBuilder();
            mac.append(instanceId.charAt(35));
            mac.append(instanceId.charAt(36));
            mac.append(':');
            mac.append(instanceId.charAt(37));
            mac.append(instanceId.charAt(38));
            mac.append(':');
            mac.append(instanceId.charAt(39));
            mac.append(instanceId.charAt(40));
            mac.append(':');
            mac.append(instanceId.charAt(41));
            mac.append(instanceId.charAt(42));
            mac.append(':');
            mac.append(instanceId.charAt(43));
            mac.append(instanceId.charAt(44));
            mac.append(':');
            mac.append(instanceId.charAt(45));
            mac.append(instanceId.charAt(46));
            return mac.toString();
        }
        else return null;
    }
    
    /**
     * Throws NullPointerException if uri has been set to null.
     */
    public String hashKey() {
    	return uri.toString();
    }

    @Override
    public int hashCode() {
    	// Uses uri only, matching equals, so contacts that differ in any other field hash alike.
    	return uri != null ? uri.hashCode() : 0;
    }
    
    /**
     * Example: handleId 5, uri hash 123, instanceId hash -7 and regId 2 give "c5-123--7-2". A
     * negative hash yields a double dash, and a null handleId prints as "cnull".
     */
    public String getContactId() {
        StringBuffer contactIdStr = new StringBuffer();

        // c<handleId>-<uri hash>
        contactIdStr.append("c" + handleId + "-" + this.hashCode());

        // optionally -<instance id hash>
        if(instanceId != null) {
            contactIdStr.append("-" + instanceId.hashCode());
        }

        // -<regId>
        contactIdStr.append("-" + regId);

        return contactIdStr.toString();
    }

    @Override
    public boolean equals(Object o) {
        if ((o == null) || (o.getClass() != this.getClass())) {
            return false;
        }

        // Only the exact class and the uri count, so regId, instanceId and the other fields are
        // ignored. A null uri on this side throws NullPointerException.
        return this.uri.equals(((Contact) o).getURI());
    }

/**
 * Compares all relevant fields for identical values.
 *
 * @param other contact to compare
 * @return true if all relevant fields have equal values
 */
public boolean identical(Contact other) {
   // Unlike equals, this checks every field except featureTags. pathVector elements must match in
   // the same order. other must not be null.
   boolean test = true;
   test = test && this.uri.equals(other.uri);
   test = test && this.regId == other.regId;
   test = test && (this.instanceId == null && other.instanceId == null || this.instanceId != null && this.instanceId.equals(other.instanceId));
   test = test && this.qValue == other.qValue;
   test = test && (this.locationId == null && other.locationId == null || this.locationId != null && this.locationId.equals(other.locationId));
   test = test && (this.handleId == null && other.handleId == null || this.handleId != null && this.handleId.equals(other.handleId));
   test = test && this.registrationTime == other.registrationTime;
   test = test && (this.pathVector == null && other.pathVector == null || this.pathVector != null && this.pathVector.equals(other.pathVector));
   test = test && (this.displayName == null && other.displayName == null || this.displayName != null && this.displayName.equals(other.displayName));
   return test;
}

    @Override
    public String toString() { 
    	// Newlines in featureTags become a literal backslash followed by n, so the text stays on
    	// one line.
    	return "Contact[" +
    			"URI=" + uri + 
    			", regId=" + regId + 
    			", instanceId=" + instanceId + 
    			", qValue=" + qValue + 
    			", handleId=" + handleId + 
    			", locationId=" + locationId + 
    			", registrationTime=" + (new Date(registrationTime)) + 
    			", pathVector=" + pathVector + 
    			", featureTags=" + ((featureTags == null) ? "null" : featureTags.replaceAll("\n", "\\\\n")) + 
    			", displayName=" + displayName + "]";
    }
}
