package com.jaltatia.collaboration.data.api;

public enum AddressType
{
    
    /** The JALTATIA_E164 Address type Value. */
    JALTATIA_E164("e164"),
    /** The JALTATIA_SIP Address type Value. */
    JALTATIA_SIP("username"),
    /** The JALTATIA_XMPP Address type Value. */
    JALTATIA_XMPP("jabber"),
    /** The GOOGLE_TALK Address type Value. */
    GOOGLE_TALK("googletalk"),
    /** The IBM_SAMETIME Address type Value. */
    IBM_SAMETIME("ibmsametime"),
    /** The LOTUS_NOTES Address type Value. */
    LOTUS_NOTES("lotusnotes"),
    /** The MICROSOFT_EXCHANGE Address type Value. */
    MICROSOFT_EXCHANGE("msexchange"),
    /** The MICROSOFT_OCS_SIP Address type Value. */
    MICROSOFT_OCS_SIP("msrtc"),
    /** The OTHER_EMAIL Address type Value. */
    OTHER_EMAIL("smtp"),
    /** The OTHER_SIP Address type Value. */
    OTHER_SIP("sip"),
    /** The OTHER_XMPP Address type Value. */
    OTHER_XMPP("xmpp"),
    /** The WORK_ASSIGNMENT Address type Value. */
    WORK_ASSIGNMENT("uca");

    /**
     * Holds the lowercase token, not the constant name (JALTATIA_SIP maps to "username"), so
     * valueOf() cannot parse these tokens.
     */
    private final String addressType;

    private AddressType(final String addressType)
    {
        this.addressType = addressType;
    }

    public String getValue()
    {
        return this.addressType;
    }

    public static AddressType getAddressNameByValue(final String addressType)
    {
        for(final AddressType addressName : AddressType.values()) {
            // Exact, case-sensitive match on the token. A null argument throws
            // NullPointerException here.
            if (addressType.equals(addressName.getValue())) {
                return addressName;
            }
        }
        // Unmatched tokens such as "SIP" return null, not an exception.
        return null;
    }
}
