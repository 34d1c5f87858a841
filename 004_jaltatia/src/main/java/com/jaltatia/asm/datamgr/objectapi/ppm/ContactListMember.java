/*
 * Holds one row of the contactlistmember table as a serializable value object. Three optional
 * foreign ids come into the constructor as nullable Long values. Each is stored as a primitive
 * long with a companion flag, and its getter rebuilds the null from that flag. The label is not
 * kept as a String but inside the byte array built by StringArrayBytes, and it is read and
 * replaced through the slot number LABEL.ordinal(). Only the label and the update time have
 * setters, and equals and hashCode compare the flags as well as the stored numbers, so an absent
 * id and an id of 0 are told apart.
 */
package com.jaltatia.asm.datamgr.objectapi.ppm;

import com.jaltatia.asm.datamgr.helpers.StringArrayBytes;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * Entity class for contactlistmember table.
 * 
 */
public class ContactListMember implements Serializable {
    /**
     * Fixed serial version: if it is changed, previously serialized instances no longer
     * deserialize into this class.
     */
    private static final long serialVersionUID = 718254766341870334L;
    private long id;
    private long cspersonid;
    private long cscontactlistid;
    private boolean ispresencebuddy;
    private boolean isspeeddial;
    private int entryindex;
    /**
     * Encoded label storage: slot positions come from StringIndex ordinals, so LABEL is slot 0.
     */
    private byte[] stringData;
    private long cscontactaddressid;
    private long cshandleid;
    private long csprivatecontactinfoid;
    /**
     * Each Set flag records whether the matching nullable id was supplied; when it is false, the
     * long beside it holds 0 and carries no meaning.
     */
    private boolean isCscontactaddressidSet;
    private boolean isCshandleidSet;
    private boolean isCsprivatecontactinfoidSet;
    /**
     * A plain boolean taken from the constructor; unlike the three flags above, it has no paired
     * id field.
     */
    private boolean isCsUserId;

    /**
     * Slot names for the encoded string data: the ordinal of each constant is the index passed to
     * StringArrayBytes, so reordering constants changes which slot getLabel reads.
     */
    enum StringIndex {
        LABEL
    };

    private Timestamp updateDateTime;

    public ContactListMember(long id, long cspersonid, long cscontactlistid,
            boolean ispresencebuddy, boolean isspeeddial, int entryindex,
            Long cscontactaddressid, Long cshandleid, String label,
            Long csprivatecontactinfoid, boolean isCsUserId,
            Timestamp updateDateTime) {
        this.id = id;
        this.cspersonid = cspersonid;
        this.cscontactlistid = cscontactlistid;
        this.ispresencebuddy = ispresencebuddy;
        this.isspeeddial = isspeeddial;
        this.entryindex = entryindex;
        this.isCsUserId = isCsUserId;
        // Example: a null cscontactaddressid gives field 0 and flag false, so
        // getCscontactaddressid returns null; 0L gives field 0 and flag true, so the getter
        // returns 0.
        if (cscontactaddressid != null) {
            this.cscontactaddressid = cscontactaddressid;
            this.isCscontactaddressidSet = true;
        } else {
            this.cscontactaddressid = 0;
            this.isCscontactaddressidSet = false;
        }
        if (cshandleid != null) {
            this.cshandleid = cshandleid;
            this.isCshandleidSet = true;
        } else {
            this.cshandleid = 0;
            this.isCshandleidSet = false;
        }
        if (csprivatecontactinfoid != null) {
            this.csprivatecontactinfoid = csprivatecontactinfoid;
            this.isCsprivatecontactinfoidSet = true;
        } else {
            this.csprivatecontactinfoid = 0;
            this.isCsprivatecontactinfoidSet = false;
        }
        this.updateDateTime = updateDateTime;

        // The label is the only string, so it is encoded on its own; getLabel reads it back from
        // slot LABEL.ordinal().
        this.stringData = StringArrayBytes.encode(label);
    }

    public long getId() {
        return id;
    }

    public long getCspersonid() {
        return cspersonid;
    }

    public long getCscontactlistid() {
        return cscontactlistid;
    }

    public boolean isIspresencebuddy() {
        return ispresencebuddy;
    }

    public boolean isIsspeeddial() {
        return isspeeddial;
    }

    public int getEntryindex() {
        return entryindex;
    }

    public Long getCscontactaddressid() {
        // Returning null when the flag is false reproduces the constructor argument, so the
        // placeholder 0 held in the field is never exposed.
        return this.isCscontactaddressidSet ? cscontactaddressid : null;
    }

    public Long getCshandleid() {
        return this.isCshandleidSet ? cshandleid : null;
    }

    public String getLabel() {
        return StringArrayBytes.getString(this.stringData,
                StringIndex.LABEL.ordinal());
    }

    public void setLabel(String label) {
        // The field is reassigned with whatever array setString returns, so later reads decode
        // that returned array.
        this.stringData = StringArrayBytes.setString(this.stringData, label,
                StringIndex.LABEL.ordinal());
    }

    public Long getCsprivatecontactinfoid() {
        return this.isCsprivatecontactinfoidSet ? csprivatecontactinfoid : null;
    }

    public boolean isCsUserId() {
        return this.isCsUserId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each long is folded to an int by XOR of its high and low 32 bits, which is the same
        // result as Long.hashCode; for example 0x100000001 folds to 1 ^ 1 = 0.
        result = prime * result + (int) (cscontactaddressid ^ (cscontactaddressid >>> 32));
        result = prime * result + (int) (cscontactlistid ^ (cscontactlistid >>> 32));
        result = prime * result + (int) (cshandleid ^ (cshandleid >>> 32));
        result = prime * result + (int) (cspersonid ^ (cspersonid >>> 32));
        result = prime * result + (int) (csprivatecontactinfoid ^ (csprivatecontactinfoid >>> 32));
        result = prime * result + entryindex;
        // id does not contribute to the hash
        result = prime * result + 0;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (isCsUserId ? 1231 : 1237);
        result = prime * result + (isCscontactaddressidSet ? 1231 : 1237);
        result = prime * result + (isCshandleidSet ? 1231 : 1237);
        result = prime * result + (isCsprivatecontactinfoidSet ? 1231 : 1237);
        result = prime * result + (ispresencebuddy ? 1231 : 1237);
        result = prime * result + (isspeeddial ? 1231 : 1237);
        // Hashes the encoded bytes by content, matching the Arrays.equals check in equals.
        result = prime * result + Arrays.hashCode(stringData);
        result = prime * result + ((updateDateTime == null) ? 0 : updateDateTime.hashCode());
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
        ContactListMember other = (ContactListMember) obj;
        // Raw fields are compared even when their flag is false; this works because the
        // constructor always stores 0 for an absent id, and the flags are compared separately
        // below.
        if (cscontactaddressid != other.cscontactaddressid)
            return false;
        if (cscontactlistid != other.cscontactlistid)
            return false;
        if (cshandleid != other.cshandleid)
            return false;
        if (cspersonid != other.cspersonid)
            return false;
        if (csprivatecontactinfoid != other.csprivatecontactinfoid)
            return false;
        if (entryindex != other.entryindex)
            return false;
        if (id != other.id)
            return false;
        if (isCsUserId != other.isCsUserId)
            return false;
        if (isCscontactaddressidSet != other.isCscontactaddressidSet)
            return false;
        if (isCshandleidSet != other.isCshandleidSet)
            return false;
        if (isCsprivatecontactinfoidSet != other.isCsprivatecontactinfoidSet)
            return false;
        if (ispresencebuddy != other.ispresencebuddy)
            return false;
        if (isspeeddial != other.isspeeddial)
            return false;
        // Labels are compared as encoded bytes, so they count as equal exactly when
        // StringArrayBytes produced identical arrays for them.
        if (!Arrays.equals(stringData, other.stringData))
            return false;
        if (updateDateTime == null) {
            if (other.updateDateTime != null)
                return false;
        } else if (!updateDateTime.equals(other.updateDateTime))
            return false;
        return true;
    }

    @Override
    public String toString() {
        String cscontactaddressidStr = this.isCscontactaddressidSet ? Long.toString(this.cscontactaddressid)
                : "null";
        String cshandleidStr = this.isCshandleidSet ? Long.toString(this.cshandleid)
                : "null";
        String csprivatecontactinfoidStr = this.isCsprivatecontactinfoidSet ? Long.toString(this.csprivatecontactinfoid)
                : "null";

        return "ContactListMember[id: " + id + ", cspersonid: " + cspersonid
                + ", cscontactlistid: " + cscontactlistid
                + ", ispresencebuddy: " + ispresencebuddy
                + ", isspeeddial: " + isspeeddial + ", entryindex: "
                + entryindex + ", cscontactaddressid: "
                + cscontactaddressidStr + ", cshandleid: "
                + cshandleidStr + ", csprivatecontactinfoid: "
                + csprivatecontactinfoidStr + ", isCsUserId: " + isCsUserId
                + ", updateDateTime: " + updateDateTime
                + "]";
    }
    
    public Timestamp getUpdateDateTime() {
        return updateDateTime;
    }
    
    public void setUpdateDateTime(Timestamp updateDateTime) { 
        this.updateDateTime = updateDateTime;
    }
}
