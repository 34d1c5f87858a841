/*
 * Immutable holder of one contact phone entry. Its only behaviour is toString, which prints every
 * field including the service data.
 */
package com.jaltatia.ustore.client.objectapi;

import com.jaltatia.ustore.smgr.common.NameValuePair;

import java.util.List;

/**
 * A phone number of a contact with its labels, category, type and speed-dial flag.
 */
public class ContactPhoneData {
    private final String number;
    private final String label1;
    private final String label2;
    private final String category;
    private final String type;
    private final boolean speedDial;
    /**
     * The list reference is stored as passed, so later changes the caller makes to that list show
     * up in toString.
     */
    private final List<NameValuePair> serviceData;

    public ContactPhoneData(String number, String label1, String label2, String category,
            String type, boolean speedDial, List<NameValuePair> serviceData) {
        this.number = number;
        this.label1 = label1;
        this.label2 = label2;
        this.category = category;
        this.type = type;
        this.speedDial = speedDial;
        this.serviceData = serviceData;
    }

    @Override
    public String toString() {
        // Null labels, category or type print as null, and serviceData prints through the list's
        // own toString.
        return "ContactPhoneData [number=" + number
                + ", label1=" + label1
                + ", label2=" + label2
                + ", category=" + category
                + ", type=" + type
                + ", speedDial=" + speedDial
                + ", serviceData=" + serviceData + "]";
    }
}
