/*
 * Holds three boolean flags and two nullable Long ids for one contact list member, all changeable
 * through setters. equals and hashCode use all five fields, so instances with the same flags and
 * ids are interchangeable as set elements or map keys while they are left unchanged.
 */
package com.jaltatia.ustore.objectapi;

public class ContactListMemberData {

    /**
     * These fields have package access, so code in this package can read and write them directly
     * without the setters.
     */
    boolean isfavourite = false;
    boolean ispresencebuddy = false;
    boolean isspeeddial = false;
    Long cshandleid = null;
    Long cscontactaddressid = null;
    
    public ContactListMemberData(
            boolean isfavourite,
            boolean ispresencebuddy,
            boolean isspeeddial,
            Long cshandleid,
            Long cscontactaddressid) {
        this.isfavourite = isfavourite;
        this.ispresencebuddy = ispresencebuddy;
        this.isspeeddial = isspeeddial;
        this.cshandleid = cshandleid;
        this.cscontactaddressid = cscontactaddressid;
    }
    
    /**
     * Getter names keep the full field name after the is prefix, giving isIsfavourite.
     */
    public boolean isIsfavourite() {
        return isfavourite;
    }
    public void setIsfavourite(boolean isfavourite) {
        this.isfavourite = isfavourite;
    }
    public boolean isIspresencebuddy() {
        return ispresencebuddy;
    }
    public void setIspresencebuddy(boolean ispresencebuddy) {
        this.ispresencebuddy = ispresencebuddy;
    }
    public boolean isIsspeeddial() {
        return isspeeddial;
    }
    public void setIsspeeddial(boolean isspeeddial) {
        this.isspeeddial = isspeeddial;
    }
    public Long getCshandleid() {
        return cshandleid;
    }
    public void setCshandleid(Long cshandleid) {
        this.cshandleid = cshandleid;
    }
    public Long getCscontactaddressid() {
        return cscontactaddressid;
    }
    public void setCscontactaddressid(Long cscontactaddressid) {
        this.cscontactaddressid = cscontactaddressid;
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null id adds 0, so a null id and 0L hash alike, though equals still tells them apart.
        result = prime * result + ((cscontactaddressid == null) ? 0 : cscontactaddressid.hashCode());
        result = prime * result + ((cshandleid == null) ? 0 : cshandleid.hashCode());
        // Booleans add 1231 for true and 1237 for false, the same values Boolean.hashCode uses;
        // with all flags false and both ids null the result is 29857492.
        result = prime * result + (isfavourite ? 1231 : 1237);
        result = prime * result + (ispresencebuddy ? 1231 : 1237);
        result = prime * result + (isspeeddial ? 1231 : 1237);
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContactListMemberData other = (ContactListMemberData) obj;
        if (cscontactaddressid == null) {
            if (other.cscontactaddressid != null)
                return false;
        } else if (!cscontactaddressid.equals(other.cscontactaddressid))
            return false;
        if (cshandleid == null) {
            if (other.cshandleid != null)
                return false;
        } else if (!cshandleid.equals(other.cshandleid))
            return false;
        // Flags are compared only after both ids, with plain != since they are primitives.
        if (isfavourite != other.isfavourite)
            return false;
        if (ispresencebuddy != other.ispresencebuddy)
            return false;
        if (isspeeddial != other.isspeeddial)
            return false;
        return true;
    }
    @Override
    public String toString() {
        return "ContactListMemberData [isfavourite=" + isfavourite + ", ispresencebuddy=" + ispresencebuddy
                + ", isspeeddial=" + isspeeddial + ", cshandleid=" + cshandleid + ", cscontactaddressid="
                + cscontactaddressid + "]";
    }


}
