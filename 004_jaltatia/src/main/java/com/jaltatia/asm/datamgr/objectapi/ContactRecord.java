/*
 * Carries one contact entry as a mutable serializable bean, grouping person name fields,
 * contact-list membership fields, private-info fields, owner flags and three update timestamps.
 * One constructor fills every field, and each instance field has a plain getter and setter with no
 * checks. The contact_type string decides which of the three type predicates is true, by comparing
 * it against the shared constants. No equals or hashCode is declared, so two records with the same
 * contents are still different objects to any collection.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.sql.Timestamp;

public class ContactRecord implements Serializable{
    private static final long serialVersionUID = 5679458004816241153L;
    
    /**
     * These constants are public and static but not final, and the predicates read them on every
     * call, so reassigning one changes what isPrivateContactInfo, isInternalContactInfo or
     * isPublicContactInfo accept.
     */
    public static String PRIVATE_CONTACT_TYPE = "E"; 
    
    public static String INTERNAL_CONTACT_TYPE = "I";
    
    public static String PUBLIC_CONTACT_TYPE = "P";
    
    
	/**
	 * Compared against the three type constants; it must be non-null before any isXxxContactInfo
	 * predicate runs, or that call throws NullPointerException.
	 */
	private String contact_type;
    private long person_id;
    private String displayname;
    private String displaynameascii;
    private String givenname;
    private String givennameascii;
    private String surname;
    private String surnameascii;
    private String contact_notes;
    private String preferredlanguage; 
    private String preferredgivenname;
    /**
     * A stored flag independent of contact_type; isPublicContactInfo reads only contact_type, so
     * the two can disagree.
     */
    private boolean ispublic;
    /**
     * Primitive ids such as this one and person_id cannot hold null, whereas the Long ids further
     * down can.
     */
    private long csuserid;
    
    /**
     * Fields from here to entryindex describe the entry's place in a contact list: its member id,
     * labels, favourite, speed-dial and presence flags, the address, handle and list ids, and its
     * index.
     */
    private long member_id;
    private String alt_label;
    private boolean isfavourite;
    private boolean isspeedial;
    private String label;
    /**
     * Boxed so it can be null, unlike the primitive member_id and entryindex beside it.
     */
    private Long cscontactaddressid;
    private Long cshandleid;
    private Long cscontactlistid;
    private boolean ispresencebuddy;
    private int entryindex;
    
    /**
     * Filled from the constructor's cspci argument and set independently of hasPCI; the class
     * derives neither value from the other.
     */
    private Long csprivatecontactinfoid;
    
    /**
     * The private-info fields up to private_personid are Long or String, so each may be null.
     */
    private Long p_id;
    private String private_displayname;
    private String private_notes;
    private Long private_personid;
    private long ownerid;
    /**
     * A boolean flag, separate from the csuserid number. setCsUserId and isCsUserId read and write
     * this flag, while setCsuserid and getCsuserid handle the number.
     */
    private boolean isCsUserId;
    private boolean hasPCI ;
    
    /**
     * Timestamps are stored and returned by reference, so changing a Timestamp obtained from a
     * getter also changes this record.
     */
    private Timestamp contactUpdateDateTime;
	private Timestamp pciUpdateDateTime;
	private Timestamp clmUpdateDateTime;
    
    /**
     * Parameters follow the field order, except that cspci fills csprivatecontactinfoid; all
     * values are stored as given, with no null or range checks.
     */
    public ContactRecord (String   contact_type,
    		              long       person_id,
                          String   displayname,
                          String   displaynameascii,
                          String      givenname,
                          String      givennameascii,
                          String      surname,
                          String      surnameascii,
                          String      contact_notes,
                          String    preferredlanguage,
                          String    preferredgivenname,
                          boolean   ispublic,
                          long      csuserid,
                          
                          long      member_id,
                          String      alt_label,
                          boolean   isfavourite,
                          boolean   isspeedial,
                          String      label,
                          Long      cscontactaddressid,
                          Long      cshandleid,
                          Long      cscontactlistid,                          
                          boolean   ispresencebuddy,
                          int       entryindex ,
                          
                          Long      cspci,
                          Long      p_id,
                          String      private_displayname,
                          String      private_notes,
                          Long      private_personid ,
                          
                          long      ownerid,
                          boolean isCsUserId,
                          boolean hasPCI,
                          Timestamp contactUpdateDateTime,
                          Timestamp pciUpdateDateTime,
                          Timestamp clmUpdateDateTime){
        this.contact_type = contact_type;
        this.person_id = person_id;
        this.displayname =  displayname;
        this.displaynameascii =  displaynameascii;
        this.givenname =  givenname;
        this.givennameascii =  givennameascii;
        this.surname =  surname;
        this.surnameascii =  surnameascii;
        this.contact_notes =  contact_notes;
        this.preferredlanguage =  preferredlanguage;
        this.preferredgivenname =  preferredgivenname;
        this.ispublic =  ispublic;
        this.csuserid = csuserid;
        
        this.member_id =  member_id;
        this.alt_label =  alt_label;
        this.isfavourite =  isfavourite;
        this.isspeedial =  isspeedial;
        this.label =  label;
        this.cscontactaddressid =  cscontactaddressid;
        this.cshandleid =  cshandleid;
        this.cscontactlistid = cscontactlistid;
        this.ispresencebuddy = ispresencebuddy;        
        this.entryindex =  entryindex ;
        
        this.csprivatecontactinfoid =  cspci;
        
        this.p_id = p_id ;
        this.private_displayname = private_displayname ;
        this.private_notes =  private_notes;
        this.private_personid =  private_personid ;
        
        this.ownerid = ownerid ;
        this.isCsUserId = isCsUserId;
        this.hasPCI = hasPCI;
        this.contactUpdateDateTime = contactUpdateDateTime;
    	this.pciUpdateDateTime = pciUpdateDateTime;
        this.clmUpdateDateTime = clmUpdateDateTime;
    
    }

	public String getContact_type() {
		return contact_type;
	}

	public void setContact_type(String contact_type) {
		this.contact_type = contact_type;
	}

	public long getPerson_id() {
		return person_id;
	}

	public void setPerson_id(long person_id) {
		this.person_id = person_id;
	}

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public String getDisplaynameascii() {
		return displaynameascii;
	}

	public void setDisplaynameascii(String displaynameascii) {
		this.displaynameascii = displaynameascii;
	}

	public String getGivenname() {
		return givenname;
	}

	public void setGivenname(String givenname) {
		this.givenname = givenname;
	}

	public String getGivennameascii() {
		return givennameascii;
	}

	public void setGivennameascii(String givennameascii) {
		this.givennameascii = givennameascii;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getSurnameascii() {
		return surnameascii;
	}

	public void setSurnameascii(String surnameascii) {
		this.surnameascii = surnameascii;
	}

	public String getContact_notes() {
		return contact_notes;
	}

	public void setContact_notes(String contact_notes) {
		this.contact_notes = contact_notes;
	}

	public long getMember_id() {
		return member_id;
	}

	public void setMember_id(long member_id) {
		this.member_id = member_id;
	}

	public String getAlt_label() {
		return alt_label;
	}

	public void setAlt_label(String alt_label) {
		this.alt_label = alt_label;
	}

	/**
	 * Boolean getters follow the isField pattern literally, giving names such as isIsfavourite, so
	 * bean introspection sees the property as isfavourite, matching setIsfavourite.
	 */
	public boolean isIsfavourite() {
		return isfavourite;
	}

	public void setIsfavourite(boolean isfavourite) {
		this.isfavourite = isfavourite;
	}

	public boolean isIsspeedial() {
		return isspeedial;
	}

	public void setIsspeedial(boolean isspeedial) {
		this.isspeedial = isspeedial;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Long getCscontactaddressid() {
		return cscontactaddressid;
	}

	public void setCscontactaddressid(Long cscontactaddressid) {
		this.cscontactaddressid = cscontactaddressid;
	}

	public Long getCshandleid() {
		return cshandleid;
	}

	public void setCshandleid(Long cshandleid) {
		this.cshandleid = cshandleid;
	}

	public Long getP_id() {
		return p_id;
	}

	public void setP_id(Long p_id) {
		this.p_id = p_id;
	}

	public String getPrivate_displayname() {
		return private_displayname;
	}

	public void setPrivate_displayname(String private_displayname) {
		this.private_displayname = private_displayname;
	}

	public Long getPrivate_personid() {
		return private_personid;
	}

	public void setPrivate_personid(Long private_personid) {
		this.private_personid = private_personid;
	}

	public String getPrivate_notes() {
		return private_notes;
	}

	public void setPrivate_notes(String private_notes) {
		this.private_notes = private_notes;
	}

	public Long getCscontactlistid() {
		return cscontactlistid;
	}

	public void setCscontactlistid(Long cscontactlistid) {
		this.cscontactlistid = cscontactlistid;
	}

	public boolean isIspresencebuddy() {
		return ispresencebuddy;
	}

	public void setIspresencebuddy(boolean ispresencebuddy) {
		this.ispresencebuddy = ispresencebuddy;
	}

	public Long getCsprivatecontactinfoid() {
		return csprivatecontactinfoid;
	}

	public void setCsprivatecontactinfoid(Long csprivatecontactinfoid) {
		this.csprivatecontactinfoid = csprivatecontactinfoid;
	}

	public int getEntryindex() {
		return entryindex;
	}

	public void setEntryindex(int entryindex) {
		this.entryindex = entryindex;
	}
	
	public long getOwnerid() {
		return ownerid;
	}
	
	public void setOwnerid(long ownerid) {
		this.ownerid = ownerid;
	}

	/**
	 * Returns the boolean flag, not the csuserid number; getCsuserid returns that number.
	 */
	public boolean isCsUserId() {
		return isCsUserId;
	}

	public void setCsUserId(boolean isCsUserId) {
		this.isCsUserId = isCsUserId;
	}
    
    public String getPreferredlanguage() {
		return preferredlanguage;
	}

	public void setPreferredlanguage(String preferredlanguage) {
		this.preferredlanguage = preferredlanguage;
	}

	public boolean isIspublic() {
		return ispublic;
	}

	public void setIspublic(boolean ispublic) {
		this.ispublic = ispublic;
	}

	public String getPreferredgivenname() {
		return preferredgivenname;
	}

	public void setPreferredgivenname(String preferredgivenname) {
		this.preferredgivenname = preferredgivenname;
	}

	/**
	 * Lists every field except csuserid and hasPCI, with null values printed as the text null.
	 */
	@Override
	public String toString() {
		return "ContactRecord [contact_type=" + contact_type + ", person_id="
				+ person_id + ", displayname=" + displayname
				+ ", displaynameascii=" + displaynameascii + ", givenname="
				+ givenname + ", givennameascii=" + givennameascii
				+ ", surname=" + surname + ", surnameascii=" + surnameascii
				+ ", contact_notes=" + contact_notes + ", preferredlanguage="
				+ preferredlanguage + ", preferredgivenname="
				+ preferredgivenname + ", ispublic=" + ispublic
				+ ", member_id=" + member_id + ", alt_label=" + alt_label
				+ ", isfavourite=" + isfavourite + ", isspeedial=" + isspeedial
				+ ", label=" + label + ", cscontactaddressid="
				+ cscontactaddressid + ", cshandleid=" + cshandleid
				+ ", cscontactlistid=" + cscontactlistid + ", ispresencebuddy="
				+ ispresencebuddy + ", entryindex=" + entryindex
				+ ", csprivatecontactinfoid=" + csprivatecontactinfoid
				+ ", p_id=" + p_id + ", private_displayname="
				+ private_displayname + ", private_notes=" + private_notes
				+ ", private_personid=" + private_personid + ", ownerid="
				+ ownerid + ", isCsUserId=" + isCsUserId
				+ " " + "contactUpdateDateTime = " + contactUpdateDateTime
				+ " pciUpdateDateTime = " + pciUpdateDateTime
				+ " clmUpdateDateTime = " + clmUpdateDateTime + "]";
	}

	/**
	 * Compares the type string with the current PRIVATE_CONTACT_TYPE value, and a null
	 * contact_type throws NullPointerException rather than returning false. For example, a record
	 * built with type "E" returns true here and false from the other two predicates.
	 */
	public boolean isPrivateContactInfo() {
  	   return contact_type.equals(PRIVATE_CONTACT_TYPE);
  	 }
    
  	 /**
  	  * The same test against PUBLIC_CONTACT_TYPE; at most one of the three predicates is true
  	  * while the constants hold distinct values.
  	  */
  	 public boolean isPublicContactInfo() {
  	   return contact_type.equals(PUBLIC_CONTACT_TYPE);
  	 }
    
  	 /**
  	  * The same test against INTERNAL_CONTACT_TYPE, so a type string that matches none of the
  	  * constants makes all three predicates false.
  	  */
  	 public boolean isInternalContactInfo() {
  	   return contact_type.equals(INTERNAL_CONTACT_TYPE);
  	 }

	public long getCsuserid() {
		return csuserid;
	}

	public void setCsuserid(long csuserid) {
		this.csuserid = csuserid;
	}

	/**
	 * Reports the flag exactly as last set; it is not computed from csprivatecontactinfoid, so a
	 * record can carry a non-null info id while hasPCI is false.
	 */
	public boolean isHasPCI() {
		return hasPCI;
	}

	
	public void setHasPCI(boolean hasPCI) {
		this.hasPCI = hasPCI;
	}

	/**
	 * The three timestamps are independent of each other, and no setter here updates them when
	 * other fields change.
	 */
	public Timestamp getContactUpdateDateTime() {
		return contactUpdateDateTime;
	}

	public void setContactUpdateDateTime(
			Timestamp contactUpdateDateTime) {
		this.contactUpdateDateTime = contactUpdateDateTime;
	}

	public Timestamp getPciUpdateDateTime() {
		return pciUpdateDateTime;
	}

	public void setPciUpdateDateTime(
			Timestamp pciUpdateDateTime) {
		this.pciUpdateDateTime = pciUpdateDateTime;
	}

	public Timestamp getClmUpdateDateTime() {
		return clmUpdateDateTime;
	}

	public void setClmUpdateDateTime(
			Timestamp clmUpdateDateTime) {
		this.clmUpdateDateTime = clmUpdateDateTime;
	}
    
}
