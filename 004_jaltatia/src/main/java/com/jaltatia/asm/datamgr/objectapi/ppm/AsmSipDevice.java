/*
 * Holds a SIP device row: id, comm profile id, update time and a device handle. The handle is not
 * kept as a String but inside stringData, which StringArrayBytes encodes, reads and rewrites at
 * the slot given by the ordinal of StringIndex.DEVICEHANDLE. equals and hashCode cover the same
 * four fields and compare the byte array by content.
 */
package com.jaltatia.asm.datamgr.objectapi.ppm;

import com.jaltatia.asm.datamgr.helpers.StringArrayBytes;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Arrays;

public class AsmSipDevice implements Serializable {

    private static final long serialVersionUID = 661630092500962951L;
    private long id;
    private long asmcommprofile_id;
    private Timestamp updateDateTime;
    
    // Strings stored in encoded byte form
    private byte[ ] stringData;
    /**
     * Slots are addressed by ordinal, so reordering constants or inserting one before DEVICEHANDLE
     * makes existing encoded arrays, serialized ones included, read the wrong slot.
     */
    enum StringIndex { DEVICEHANDLE }
    
    public AsmSipDevice(long id, long asmcommprofile_id, String deviceHandle, Timestamp updateDateTime) {
        this.id = id;
        this.asmcommprofile_id = asmcommprofile_id;
        this.updateDateTime = updateDateTime;
        this.stringData = StringArrayBytes.encode(deviceHandle);
    }
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAsmcommprofile_id() {
        return asmcommprofile_id;
    }

    public void setAsmcommprofile_id(long asmcommprofile_id) {
        this.asmcommprofile_id = asmcommprofile_id;
    }

    public String getDeviceHandle() {
        return StringArrayBytes.getString(stringData, StringIndex.DEVICEHANDLE.ordinal());
    }

    public void setDeviceHandle(String deviceHandle) {
        // The array setString returns replaces the field, so the result must be assigned for the
        // change to take effect.
        this.stringData = StringArrayBytes.setString(stringData, deviceHandle, StringIndex.DEVICEHANDLE.ordinal());
    }
    
    public Timestamp getUpdateDateTime() {
        return updateDateTime;
    }

    public void setUpdateDateTime(Timestamp updateDateTime) {
        this.updateDateTime = updateDateTime;
    }
    
    public String toString() {
        return "AsmSipDevice [id=" + id + " asmcommprofile_id=" + asmcommprofile_id 
            + ", deviceHandle="	+ getDeviceHandle() + ", updateDateTime=" + updateDateTime + "]";
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so no separate null check is needed; the Timestamp test
        // passes when both are null or the same object, or when they are equal by value.
        if (o instanceof AsmSipDevice) {
            AsmSipDevice that = (AsmSipDevice) o;
            return (this.id == that.id 
                    && this.asmcommprofile_id == that.asmcommprofile_id
                    && Arrays.equals(this.stringData, that.stringData)
                    && (this.updateDateTime == that.updateDateTime 
                            || (this.updateDateTime != null && this.updateDateTime.equals(that.updateDateTime))));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of each long into the low ones; id 4294967297, whose high and low
        // words are both 1, gives 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (asmcommprofile_id ^ (asmcommprofile_id >>> 32));
        result = 31 * result + Arrays.hashCode(stringData);
        result = 31 * result + (updateDateTime != null ? updateDateTime.hashCode() : 0);
        return result;
    }
}
