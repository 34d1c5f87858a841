/*
 * Holds one row of the cscontact table, keeping its nine text columns packed in a single byte
 * array built by StringArrayBytes rather than in separate String fields. The constructor lays the
 * strings out in StringIndex order and encodes them once. Each getter decodes one slot by its
 * ordinal, and each setter stores the array that StringArrayBytes.setString returns. The boxed id,
 * owner and update time sit beside a boolean public flag as ordinary fields. A copy constructor
 * shares the source's byte array, and equals and hashCode use the bytes by content together with
 * the other four fields.
 */
package com.jaltatia.asm.datamgr.objectapi.ppm;

import com.jaltatia.asm.datamgr.helpers.StringArrayBytes;

import java.sql.Timestamp;
import java.util.Arrays;

/**
 * Annotated entity class for cscontact table.
 * 
 */
public class CsContact {
    /**
     * Constant order fixes each column's slot: DISPLAYNAME is 0 and NOTES is 8. Inserting or
     * reordering constants moves slots, so arrays encoded under the old order would be decoded
     * into the wrong getters.
     */
    static enum StringIndex {
        DISPLAYNAME, DISPLAYNAMEASCII, PREFERREDGIVENNAME, GIVENNAME, GIVENNAMEASCII, SURNAME, SURNAMEASCII, PREFERREDLANGUAGE, NOTES
    };

    /**
     * Always equals the constant count, 9 here, so the constructor's array grows by itself when a
     * constant is added.
     */
    static final int stringIndexSize = StringIndex.values().length;

    /**
     * Boxed, so a contact can be built with a null id; setId is the only way to change it after
     * construction.
     */
    private Long id;

    /**
     * The only storage for all nine strings, so every string getter decodes from it on each call.
     */
    private byte[] stringData;

    private boolean ispublic;

    /**
     * Nullable; equals and hashCode treat two null owners as equal.
     */
    private Long publicContactOwner;
    
    private Timestamp updateDateTime;

    public CsContact(Long id, String displayName, String displayNameAscii,
            String preferredgivenname, String givenName,
            String givenNameAscii, String surName,
            String surnameAscii, String preferredLanguage, boolean ispublic,
            String notes, Long publicContactOwner, Timestamp updateDateTime) {

        this.id = id;

        // Filled by ordinal rather than by literal position, so the layout follows the enum; a
        // null argument stays null in its slot and is handed to encode as it is.
        String[] strArray = new String[stringIndexSize];

        // *** Set values as order of StringIndex values

        strArray[StringIndex.DISPLAYNAME.ordinal()] = displayName;
        strArray[StringIndex.DISPLAYNAMEASCII.ordinal()] = displayNameAscii;
        strArray[StringIndex.PREFERREDGIVENNAME.ordinal()] = preferredgivenname;
        strArray[StringIndex.GIVENNAME.ordinal()] = givenName;
        strArray[StringIndex.GIVENNAMEASCII.ordinal()] = givenNameAscii;
        strArray[StringIndex.SURNAME.ordinal()] = surName;
        strArray[StringIndex.SURNAMEASCII.ordinal()] = surnameAscii;
        strArray[StringIndex.PREFERREDLANGUAGE.ordinal()] = preferredLanguage;
        strArray[StringIndex.NOTES.ordinal()] = notes;

        // *** end set

        stringData = StringArrayBytes.encode(strArray);

        this.ispublic = ispublic;
        this.publicContactOwner = publicContactOwner;
        this.updateDateTime = updateDateTime;
    }

    // Clone a new object
    public CsContact(CsContact csContact) {
        // Copies references only, so the copy and the source refer to one stringData array; a
        // setter reassigns only the field of the object it is called on.
        this.id = csContact.id;
        this.stringData = csContact.stringData;
        this.ispublic = csContact.ispublic;
        this.publicContactOwner = csContact.publicContactOwner;
        this.updateDateTime = csContact.updateDateTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDisplayName() {
        // Decodes the DISPLAYNAME slot, index 0, afresh on every call; nothing is cached.
        return StringArrayBytes.getString(this.stringData,
                StringIndex.DISPLAYNAME.ordinal());
    }

    public void setDisplayName(String displayName) {
        // Only slot DISPLAYNAME.ordinal() is named here; the field then holds whatever array
        // setString returns.
        this.stringData = StringArrayBytes.setString(this.stringData,
                displayName, StringIndex.DISPLAYNAME.ordinal());
    }

    public String getDisplayNameAscii() {
        return StringArrayBytes.getString(this.stringData,
                StringIndex.DISPLAYNAMEASCII.ordinal());
    }

    public void setDisplayNameAscii(String displayNameAscii) {
        this.stringData = StringArrayBytes.setString(this.stringData,
                displayNameAscii, StringIndex.DISPLAYNAMEASCII.ordinal());
    }

    public String getPreferredGivenName() {
        return StringArrayBytes.getString(this.stringData,
                StringIndex.PREFERREDGIVENNAME.ordinal());
    }

    public void setPreferredGivenName(String preferredgivenname) {
        this.stringData = StringArrayBytes.setString(this.stringData,
                preferredgivenname, StringIndex.PREFERREDGIVENNAME.ordinal());
    }

    // getter/setter
    public String getPreferredLanguage() {
        return StringArrayBytes.getString(this.stringData,
                StringIndex.PREFERREDLANGUAGE.ordinal());
    }

    public void setPreferredLanguage(String preferredLanguage) {
        this.stringData = StringArrayBytes.setString(this.stringData,
                preferredLanguage, StringIndex.PREFERREDLANGUAGE.ordinal());
    }

    public String getGivenName() {
        return StringArrayBytes.getString(this.stringData,
                StringIndex.GIVENNAME.ordinal());
    }

    public void setGivenName(String givenName) {
        this.stringData = StringArrayBytes.setString(this.stringData,
                givenName, StringIndex.GIVENNAME.ordinal());
    }

    public String getGivenNameAscii() {
        return StringArrayBytes.getString(this.stringData,
                StringIndex.GIVENNAMEASCII.ordinal());
    }

    /**
     * Writes the GIVENNAMEASCII slot, the same one getGivenNameAscii reads.
     */
    public void setGivenNameASCII(String givenNameAscii) {
        this.stringData = StringArrayBytes.setString(this.stringData,
                givenNameAscii, StringIndex.GIVENNAMEASCII.ordinal());
    }

    public String getSurName() {
        return StringArrayBytes.getString(this.stringData,
                StringIndex.SURNAME.ordinal());
    }

    public void setSurName(String surName) {
        this.stringData = StringArrayBytes.setString(this.stringData, surName,
                StringIndex.SURNAME.ordinal());
    }

    public String getSurnameAscii() {
        return StringArrayBytes.getString(this.stringData,
                StringIndex.SURNAMEASCII.ordinal());
    }

    public void setSurnameAscii(String surnameAscii) {
        this.stringData = StringArrayBytes.setString(this.stringData,
                surnameAscii, StringIndex.SURNAMEASCII.ordinal());
    }

    public String getNotes() {
        // NOTES is the last slot, index 8.
        return StringArrayBytes.getString(this.stringData,
                StringIndex.NOTES.ordinal());
    }

    public void setNotes(String notes) {
        this.stringData = StringArrayBytes.setString(this.stringData, notes,
                StringIndex.NOTES.ordinal());
    }
    
    public boolean isIspublic() {
        return ispublic;
    }

    public void setIspublic(boolean ispublic) {
        this.ispublic = ispublic;
    }

    public Long getPublicContactOwner() {
        return publicContactOwner;
    }

    public void setPublicContactOwner(Long publicContactOwner) {
        this.publicContactOwner = publicContactOwner;
    }
    
    public void setUpdateDateTime(Timestamp updateDateTime) {
        this.updateDateTime = updateDateTime;
    }
    
    public Timestamp getUpdateDateTime() {
        return this.updateDateTime;
    }

    public String toString() {

        // Each string getter decodes stringData again, so building this text runs nine separate
        // decodes.
        return "CsContact ["
                + "id: "
                + id
                + ", displayname: "
                + getDisplayName()
                + ", displaynameAscii: "
                + getDisplayNameAscii()
                + ", preferredgivenname: "
                + getPreferredGivenName()
                + ", givenname: "
                + getGivenName()
                + ", givennameAscii: "
                + getGivenNameAscii()
                + ", surname: "
                + getSurName()
                + ", surnameAscii: "
                + getSurnameAscii()
                + ", ispublic: "
                + isIspublic()
                + ", preferredLanguage: "
                + getPreferredLanguage()
                + ", notes: "
                + getNotes()
                + ", publicContactOwner: "
                + getPublicContactOwner()
                + ", updateDateTime: "
                + getUpdateDateTime()
                + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null fields contribute 0; 1231 and 1237 are the Boolean.hashCode values for true and
        // false.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + (ispublic ? 1231 : 1237);
        result = prime * result
                + ((publicContactOwner == null) ? 0 : publicContactOwner.hashCode());
        // Content hash of the encoded bytes, consistent with the Arrays.equals check in equals.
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
        CsContact other = (CsContact) obj;
        // Two null ids count as equal, so contacts without ids compare equal when all their other
        // fields match.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (ispublic != other.ispublic)
            return false;
        if (publicContactOwner == null) {
            if (other.publicContactOwner != null)
                return false;
        } else if (!publicContactOwner.equals(other.publicContactOwner))
            return false;
        // Strings are compared through their encoded bytes, not their decoded values.
        if (!Arrays.equals(stringData, other.stringData))
            return false;
        if (updateDateTime == null) {
            if (other.updateDateTime != null)
                return false;
        } else if (!updateDateTime.equals(other.updateDateTime))
            return false;
        return true;
    }
}
