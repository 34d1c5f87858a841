package com.jaltatia.collaboration.call.sip;

/**
 * The value of an address header (From, To, Contact, ...): a display name and a SIP URI.
 */
public interface SipAddress {

    /**
     * @return the display name, or null if the header has none
     */
    String getDisplayName();

    /**
     * @return the SIP URI of the address
     */
    SipURI getURI();
}
