package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * <p>
 * This class is used to encapsulate information about <i>Contact</i> headers
 * contained in a SIP <i>REGISTER</i> request.
 */
public class Contact implements Serializable {
	
	/** Serialization version. */
	private static final long	serialVersionUID	= -3729776319301886094L;
	
	/** The contact's URI */
	private String				uri;
	
	/** The REG-ID associated with this contact */
	private int					regId;
	
	/** The instance ID chosen for this contact */
	private String				instanceId;
	
	/** The q-value of the contact */
	private float				qValue;
	
	/** The call processing application associated with this contact */
	private Long				locationId;
	
	/** The handle ID for this contact. */
	private Long				handleId;
	
	/** The registration time of the contact in ms since 1970 UTC time */
	private long				registrationTime;
	
	/**
	 * The <i>path</i> vector associated with the contact. These are routing
	 * hints associated with the contacts if any.
	 */
	private Vector<String>		pathVector;
	
	/** The feature tags associated with the contact if any */
	private String				featureTags;
	
	/** The display name associated with the contact. */
	private String				displayName;
	
	/** Empty constructor. */
	public Contact() {
		// Defaults: an empty URI rather than null, so equals, hashKey and identical can call its
		// methods. The q-value is 1 and the registration time is now. regId is 0 and instanceId is
		// null by field default.
		uri = "";
		qValue = 1;
		locationId = null;
		handleId = null;
		registrationTime = System.currentTimeMillis();
		pathVector = null;
		featureTags = null;
		displayName = null;
	}
	
	/**
	 * The full populating constructor.
	 * 
	 * @param uri
	 *            uri of contact from the header
	 * @param regId
	 *            the "reg-id" value in the URI
	 * @param instanceId
	 *            the "+sip.instance" value in the URI
	 * @param qValue
	 *            the "q-value" of the contact
	 * @param locationId
	 *            the location id of the call processing application
	 * @param handleId
	 *            the ID of the Handle this contact was registered under
	 * @param pathVector
	 *            a vector of the path URIs if any.
	 * @param featureTags
	 *            a set of feature tags representing features supported if any.
	 * @param displayName
	 *            the "display name" value in the URI of the contact
	 */
	public Contact(final String uri, final int regId, final String instanceId, final float qValue,
		final Long locationId, final Long handleId, final Vector<String> pathVector, final String featureTags,
		final String displayName) {
		this.uri = uri;
		this.regId = regId;
		this.instanceId = instanceId;
		this.qValue = qValue;
		this.locationId = locationId;
		this.handleId = handleId;
		// registrationTime is always set to the current time here, not taken from a parameter. Use
		// setRegistrationTime to restore a stored value.
		registrationTime = System.currentTimeMillis();
		this.pathVector = pathVector;
		this.featureTags = featureTags;
		this.displayName = displayName;
	}
	
	/**
	 * Copy constructor.
	 * 
	 * @param contact
	 *            the Contact object to copy the attributes from.
	 */
	public Contact(final Contact contact) {
		// Copies field values only. The pathVector object is shared, so a change to one contact's
		// path vector shows in the other's.
		this.uri = contact.uri;
		this.regId = contact.regId;
		this.instanceId = contact.instanceId;
		this.qValue = contact.qValue;
		this.locationId = contact.locationId;
		this.handleId = contact.handleId;
		this.registrationTime = contact.registrationTime;
		this.pathVector = contact.pathVector;
		this.featureTags = contact.featureTags;
		this.displayName = contact.displayName;
	}
	
	/**
	 * Returns the URI of this contact.
	 * 
	 * @return URI of this contact.
	 */
	public String getURI() {
		return uri;
	}
	
	/**
	 * Set the URI of this contact.
	 */
	public void setURI(final String uri) {
		this.uri = uri;
	}
	
	/**
	 * Returns the reg-id for this contact.
	 * 
	 * @return reg-id for this contact.
	 */
	public int getRegId() {
		return regId;
	}
	
	/**
	 * Returns the instance ID for this contact.
	 * 
	 * @return instance ID for this contact.
	 */
	public String getInstanceId() {
		return instanceId;
	}
	
	/**
	 * Returns the q-value for this contact.
	 * 
	 * @return q-value for this contact.
	 */
	public float getQValue() {
		return qValue;
	}
	
	/**
	 * Sets the q-value for this contact.
	 * 
	 * @param qValue
	 *            q-value to set for this contact.
	 */
	public void setQValue(final float qValue) {
		this.qValue = qValue;
	}
	
	/**
	 * Returns the location ID for this contact.
	 * 
	 * @return location ID for this contact.
	 */
	public Long getLocationId() {
		return locationId;
	}
	
	/**
	 * Sets the location ID for this contact.
	 * 
	 * @param locationId
	 *            location ID to set for this contact.
	 */
	public void setLocationId(final Long locationId) {
		this.locationId = locationId;
	}
	
	/**
	 * Returns the handle id the contact was registered under.
	 * 
	 * @return the handle ID
	 * */
	public Long getHandleId() {
		return handleId;
	}
	
	/**
	 * Sets the handle id the contact was registered under.
	 * 
	 * @param handleId
	 *            the handle id to set
	 */
	public void setHandleId(final Long handleId) {
		this.handleId = handleId;
	}
	
	/**
	 * Returns the path vector for this contact.
	 * 
	 * @return path vector for this contact.
	 */
	public Vector<String> getPathVector() {
		return pathVector;
	}
	
	/**
	 * Sets the feature tags for this contact.
	 * 
	 * @param featureTags
	 *            feature tags to set for this contact.
	 */
	public void setFeatureTags(final String featureTags) {
		this.featureTags = featureTags;
	}
	
	/**
	 * Returns the feature tags for this contact.
	 * 
	 * @return feature tags for this contact.
	 */
	public String getFeatureTags() {
		return featureTags;
	}
	
	/**
	 * Sets the display name for this contact.
	 * 
	 * @param displayName
	 *            display name to set for this contact.
	 */
	public void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}
	
	/**
	 * Returns the display name for this contact.
	 * 
	 * @return display name for this contact.
	 */
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Returns the registrationTime for this contact.
	 * 
	 * @return registrationTime for this contact.
	 */
	public long getRegistrationTime() {
		return registrationTime;
	}
	
	/**
	 * Sets the registrationTime for this contact.
	 * 
	 * @param registrationTime
	 *            registrationTime to set for this contact.
	 */
	public void setRegistrationTime(final long registrationTime) {
		this.registrationTime = registrationTime;
	}
	
	/**
	 * Gets the key used to store information about this contact in a Location
	 * object.
	 */
	public String hashKey() {
		// Gives the same text as the URI itself. A null URI throws NullPointerException.
		return uri.toString();
	}
	
	/**
	 * Hash code based on the URI.
	 */
	public int hashCode() {
		// Agrees with equals, which also looks only at the URI. A null URI hashes to 0.
		return uri != null ? uri.hashCode() : 0;
	}
	
	/**
	 * Get the contact ID object identifier for putting contact objects in the
	 * DHTMap. Must be unique among all contacts.
	 */
	public String getContactId() {
		// The format is c<handleId>-<URI hash>[-<instanceId hash>]-<regId>. Example: handleId 7,
		// URI hash 1234, instanceId hash 55 and regId 1 give "c7-1234-55-1"; without an instanceId
		// the result is "c7-1234-1". A null handleId prints as "cnull".
		StringBuffer contactIdStr = new StringBuffer();
		contactIdStr.append("c" + handleId + "-" + hashCode());
		if (instanceId != null) // cX-hashCode-instance-regid
			contactIdStr.append("-" + instanceId.hashCode());
		
		contactIdStr.append("-" + regId);
		
		return contactIdStr.toString();
	}
	
	/**
	 * Overrides the default <code>equals</code> method to compare for
	 * equality.
	 */
	@Override
	public boolean equals(final Object obj) {
		// Only the URI decides equality, so two registrations of one URI with different reg-ids or
		// instances are equal. Use identical for a full comparison. getClass keeps subclasses from
		// matching. The receiver's URI must be non-null.
		if (obj == null || obj.getClass() != this.getClass())
			return false;
		return uri.equals(((Contact) obj).getURI());
	}
	
	/**
	 * Compares two <code>Contact</code> objects to see if they are
	 * identical.
	 * 
	 * @param contact
	 *            <code>Contact</code> object to compare against this
	 *            <code>Contact</code>.
	 * @return True if both objects are identical.
	 */
	public boolean identical(final Contact contact) {
		// Compares every field except featureTags, and a null field matches only null. The q-value
		// is compared with float ==. A null argument throws NullPointerException.
		return uri.equals(contact.uri) && regId == contact.regId && (instanceId == null && contact.instanceId == null
			|| instanceId != null && instanceId.equals(contact.instanceId)) && qValue == contact.qValue
			&& (locationId == null && contact.locationId == null
			|| locationId != null && locationId.equals(contact.locationId))
			&& (handleId == null && contact.handleId == null
			|| handleId != null && handleId.equals(contact.handleId))
			&& registrationTime == contact.registrationTime && (pathVector == null && contact.pathVector == null
			|| pathVector != null && pathVector.equals(contact.pathVector))
			&& (displayName == null && contact.displayName == null
			|| displayName != null && displayName.equals(contact.displayName));
	}
	
	/**
	 * Override of the default <code>toString</code> method to return a string
	 * describing this object.
	 * 
	 * @return Returns a string describing this object.
	 */
	@Override
	public String toString() {
		// Newlines in featureTags become the two characters backslash and n, so the text stays on
		// one line. The replacement needs four backslashes in source because both Java strings and
		// regex replacements treat backslash as an escape.
		return "Contact[URI=" + uri + ", regId=" + regId + ", instanceId=" + instanceId + ", qValue=" + qValue
			+ ", handleId=" + handleId + ", locationId=" + locationId + ", registrationTime=" + new Date(
				registrationTime) + ", pathVector=" + pathVector + ", featureTags="
			+ (featureTags == null ? "null" : featureTags.replaceAll("\n", "\\\\n")) + ", displayName=" + displayName
			+ "]";
	}
}
