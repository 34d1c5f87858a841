package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list of contact records, as passed between the PPM contact DAOs.
 */
public class ContactRecords implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<ContactRecord> contactRecordList = new ArrayList<ContactRecord>();

    public ArrayList<ContactRecord> getContactRecordList() {
        return contactRecordList;
    }

    public void setContactRecordList(ArrayList<ContactRecord> contactRecordList) {
        this.contactRecordList = contactRecordList;
    }
}
