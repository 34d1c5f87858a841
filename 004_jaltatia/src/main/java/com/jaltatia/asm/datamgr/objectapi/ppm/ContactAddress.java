/*
 * Holds one contact address row: its id, the contact and private-contact-info ids it belongs to,
 * the address with two labels, optional category and type codes, and an update time. Every field
 * has a getter and setter, and the constructor stores its arguments as given. There is no equals
 * or hashCode, so two instances with the same values are unequal and hash apart.
 */
package com.jaltatia.asm.datamgr.objectapi.ppm;

import java.io.Serializable;
import java.sql.Timestamp;

public class ContactAddress implements Serializable {
    
    private static final long serialVersionUID = 234983429802349834L;

    private long id;
    private long cscontactid;
    private long csprivatecontactinfoid;
    private String address;
    private String altlabel;
    private String label;
    /**
     * Integer rather than int so a missing code can be null; unboxing a null into an int at a call
     * site throws NullPointerException.
     */
    private Integer categoryid;
    private Integer typeid;
    private Timestamp updateDateTime;

    /**
     * Parameters category and type fill categoryid and typeid; arguments follow field order.
     */
    public ContactAddress(long id, long cscontactid, long csprivatecontactinfoid, 
                            String address, String altlabel, String label, Integer category, Integer type, Timestamp updateDateTime) {
        this.id = id;
        this.cscontactid = cscontactid;
        this.csprivatecontactinfoid = csprivatecontactinfoid;
        this.address = address;
        this.altlabel = altlabel;
        this.label = label;
        this.categoryid = category;
        this.typeid = type;
        this.updateDateTime = updateDateTime;
    }

    public long getId() {
        return id;
    }

	public void setId(long id) {
		this.id = id;
	}

	public long getCscontactid() {
		return cscontactid;
	}

	public void setCscontactid(long cscontactid) {
		this.cscontactid = cscontactid;
	}

	public long getCsprivatecontactinfoid() {
		return csprivatecontactinfoid;
	}

	public void setCsprivatecontactinfoid(long csprivatecontactinfoid) {
		this.csprivatecontactinfoid = csprivatecontactinfoid;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAltlabel() {
		return altlabel;
	}

	public void setAltlabel(String altlabel) {
		this.altlabel = altlabel;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Integer getCategoryid() {
		return categoryid;
	}

	public void setCategoryid(Integer category) {
		this.categoryid = category;
	}

	public Integer getTypeid() {
		return typeid;
	}

	public void setTypeid(Integer type) {
		this.typeid = type;
	}

	/**
	 * Null labels and codes print as "null".
	 */
	public String toString(){
        return "ContactAddress[" +
        	"id: '" + this.id +
        	",cscontactid: '" + this.cscontactid +
        	", csprivatecontactinfoid = " + this.csprivatecontactinfoid +
            ", address: '" + this.address +
            ", altlabel: '" + this.altlabel +
            ", label: '" + this.label +
            ", categoryid: '" + this.categoryid +
            ", typeid: '" + this.typeid +
    		" updatedatetime: " + this.updateDateTime + "]";
	}

	/**
	 * The Timestamp is stored and returned by reference, so changing it through the returned
	 * object changes this address too.
	 */
	public Timestamp getUpdateDateTime() {
        return updateDateTime;
    }

    public void setUpdateDateTime(Timestamp updateDateTime) {
        this.updateDateTime = updateDateTime;
    }

 
}
