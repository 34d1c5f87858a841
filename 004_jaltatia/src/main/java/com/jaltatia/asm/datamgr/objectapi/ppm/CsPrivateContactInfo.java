/*
 * Holds one row of the csprivatecontactinfo table. Its two text columns, display name and notes,
 * are encoded together into one byte array by StringArrayBytes, and the remaining columns are
 * plain fields. Only the update time has a setter; every other value is fixed once the constructor
 * runs. Both strings are read back by their StringIndex ordinal, and equals and hashCode cover
 * every field, with the strings compared by their encoded bytes.
 */
package com.jaltatia.asm.datamgr.objectapi.ppm;

import com.jaltatia.asm.datamgr.helpers.StringArrayBytes;

import java.sql.Timestamp;
import java.util.Arrays;

/**
 * Entity class for csprivatecontactinfo table.
 * 
 */
public class CsPrivateContactInfo {
    /**
     * DISPLAYNAME is slot 0 and NOTES is slot 1; reordering the constants swaps what the two
     * getters return for arrays encoded earlier.
     */
    static enum StringIndex {
        DISPLAYNAME, NOTES
    };

    /**
     * Equals 2, the length of the array the constructor encodes.
     */
    static final int stringIndexSize = StringIndex.values().length;

    private long id;

    private long csPersonId;
    
    private boolean isCsUserid;
    
    private long ownerId;
    
    private Timestamp updateDateTime;

    /**
     * No method replaces this array, so the strings decoded from it stay those given to the
     * constructor.
     */
    private byte[] stringData;

    public CsPrivateContactInfo(long id, String displayName, String notes, long cspersonid, boolean isCsUserId, long ownerid, Timestamp updateDateTime) {
        this.id = id;
        this.csPersonId = cspersonid;
        this.isCsUserid = isCsUserId;
        this.ownerId = ownerid;

        String[] strArray = new String[stringIndexSize];

        // *** Set values as order of StringIndex values

        strArray[StringIndex.DISPLAYNAME.ordinal()] = displayName;
        strArray[StringIndex.NOTES.ordinal()] = notes;

        // *** end set

        this.updateDateTime = updateDateTime;
        // Encoded only after both slots are filled; a string put into strArray after this line
        // would not reach stringData.
        stringData = StringArrayBytes.encode(strArray);
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return StringArrayBytes.getString(this.stringData,
                StringIndex.DISPLAYNAME.ordinal());
    }
    
    public String getNotes() {
        return StringArrayBytes.getString(this.stringData,
                StringIndex.NOTES.ordinal());
    }

    public long getCspersonid() {
        return csPersonId;
    }
    
    public boolean isCsUserId() {
        return isCsUserid;
    }

    public long getOwnerid() {
        return ownerId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Longs fold to an int by XOR of their high and low halves, and booleans use 1231 and 1237
        // as Boolean.hashCode does.
        result = prime * result + (int) (csPersonId ^ (csPersonId >>> 32));
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + (isCsUserid ? 1231 : 1237);
        result = prime * result + (int) (ownerId ^ (ownerId >>> 32));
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
        CsPrivateContactInfo other = (CsPrivateContactInfo) obj;
        if (csPersonId != other.csPersonId)
            return false;
        if (id != other.id)
            return false;
        if (isCsUserid != other.isCsUserid)
            return false;
        if (ownerId != other.ownerId)
            return false;
        // Content comparison of the encoded strings, matching the Arrays.hashCode call in
        // hashCode.
        if (!Arrays.equals(stringData, other.stringData))
            return false;
        if (updateDateTime == null) {
            if (other.updateDateTime != null)
                return false;
        } else if (!updateDateTime.equals(other.updateDateTime))
            return false;
        return true;
    }

    public String toString() {
        
        return "CsPrivateContactInfo[id: " + id + ", displayName: "
                + getDisplayName() + ", notes: " + getNotes()
                + ", cspersonid: " + csPersonId + ", isCsUserid: " + isCsUserid
                + ", ownerid: " + ownerId
                + ", updateDateTime: " + updateDateTime
                + "]";
    }
    
    public void setUpdateDateTime(Timestamp updateDateTime) {
        this.updateDateTime = updateDateTime;
    }
    
    public Timestamp getUpdateDateTime() {
        return this.updateDateTime;
    }
}
