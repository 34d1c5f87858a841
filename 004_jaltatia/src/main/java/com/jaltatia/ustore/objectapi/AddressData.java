/*
 * Immutable value for one contact address with full value semantics. The constructor stores each
 * field as given and each getter returns it. equals, hashCode and toString all cover every field,
 * so two instances built from the same values compare equal and hash alike.
 */
package com.jaltatia.ustore.objectapi;

import java.util.Map;
import java.util.Objects;

/**
 * A postal address of a contact (the addressdata user type).
 */
public class AddressData {
    /**
     * A boxed id, so it may be null, and equals treats two null ids as equal.
     */
    private final Long csaddressId;
    private final String streetAddress;
    private final String company;
    private final String location;
    private final String city;
    private final String state;
    private final String country;
    private final String postalCode;
    private final String department;
    private final String workRoomNo;
    /**
     * A map, so equality ignores entry order. It is held by reference, so changing it after
     * construction changes equals and hashCode and can strand the object in a hash set.
     */
    private final Map<String, String> serviceData;

    /**
     * Ten of the eleven arguments are Strings in a fixed order, so a swap compiles and is only
     * caught by equals or the printed values.
     */
    public AddressData(Long csaddressId, String streetAddress, String company, String location,
            String city, String state, String country, String postalCode,
            String department, String workRoomNo, Map<String, String> serviceData) {
        this.csaddressId = csaddressId;
        this.streetAddress = streetAddress;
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

    public Long getCsaddressId() {
        return csaddressId;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public String getCompany() {
        return company;
    }

    public String getLocation() {
        return location;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getDepartment() {
        return department;
    }

    public String getWorkRoomNo() {
        return workRoomNo;
    }

    public Map<String, String> getServiceData() {
        return serviceData;
    }

    @Override
    public int hashCode() {
        // Must hash exactly the fields equals compares, because adding a field to one but not the
        // other breaks hash-based lookups.
        return Objects.hash(csaddressId, streetAddress, company, location, city, state, country, postalCode, department, workRoomNo, serviceData);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Checking getClass means an instance of a subclass never equals an AddressData, which
        // keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AddressData other = (AddressData) obj;
        // Objects.equals makes each comparison null-safe, so two nulls match but a null and a
        // value do not.
        return Objects.equals(csaddressId, other.csaddressId) && Objects.equals(streetAddress, other.streetAddress)
                && Objects.equals(company, other.company) && Objects.equals(location, other.location)
                && Objects.equals(city, other.city) && Objects.equals(state, other.state)
                && Objects.equals(country, other.country) && Objects.equals(postalCode, other.postalCode)
                && Objects.equals(department, other.department) && Objects.equals(workRoomNo, other.workRoomNo)
                && Objects.equals(serviceData, other.serviceData);
    }

    @Override
    public String toString() {
        // Prints the fields in constructor order, with nulls shown as null.
        return "AddressData [csaddressId=" + csaddressId
                + ", streetAddress=" + streetAddress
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
