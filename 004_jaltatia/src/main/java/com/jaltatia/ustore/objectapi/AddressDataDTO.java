package com.jaltatia.ustore.objectapi;

/**
 * An address with the name it is filed under in a contact's address map.
 */
public class AddressDataDTO {
    private final String addressName;
    private final AddressData addressData;

    public AddressDataDTO(String addressName, AddressData addressData) {
        this.addressName = addressName;
        this.addressData = addressData;
    }

    public String getAddressName() {
        return addressName;
    }

    public AddressData getAddressData() {
        return addressData;
    }
}
