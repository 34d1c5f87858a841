/*
 * Immutable holder of one named postal address of a contact, with its department, room and service
 * data. toString is its only behaviour and prints every field, nulls included.
 */
package com.jaltatia.ustore.client.objectapi;

import com.jaltatia.ustore.smgr.common.NameValuePair;

import java.util.List;

/**
 * A named postal address of a contact.
 */
public class PostalAddress {
    private final String name;
    private final String street;
    private final String company;
    private final String location;
    private final String city;
    private final String state;
    private final String country;
    private final String postalCode;
    private final String department;
    private final String workRoomNo;
    /**
     * Holds the caller's own list, so later changes to it show in toString. Because the pairs are
     * an ordered list, the same pairs in another order print differently.
     */
    private final List<NameValuePair> serviceData;

    /**
     * Eleven positional arguments, ten of them Strings, so swapping two still compiles and shows
     * up only in the printed values.
     */
    public PostalAddress(String name, String street, String company, String location,
            String city, String state, String country, String postalCode,
            String department, String workRoomNo, List<NameValuePair> serviceData) {
        this.name = name;
        this.street = street;
        this.company = company;
        this.location = location;
        this.city = city;
        this.state = state;
        this.country = country;
        this.postalCode = postalCode;
        this.department = department;
        this.workRoomNo = workRoomNo;
        this.serviceData = serviceData;
    }

    @Override
    public String toString() {
        return "PostalAddress [name=" + name
                + ", street=" + street
                + ", company=" + company
                + ", location=" + location
                + ", city=" + city
                + ", state=" + state
                + ", country=" + country
                + ", postalCode=" + postalCode
                + ", department=" + department
                + ", workRoomNo=" + workRoomNo
                + ", serviceData=" + serviceData + "]";
    }
}
