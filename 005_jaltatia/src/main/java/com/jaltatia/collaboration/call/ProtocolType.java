package com.jaltatia.collaboration.call;

/**
 * Lists the signaling protocols of a {@link Participant}.
 *
 */
public enum ProtocolType {
    /**
     * The value is the lower-case scheme text. For example, SIPS.getValue() is "sips", while
     * name() is "SIPS".
     */
    SIP("sip"),
    SIPS("sips");

    /**
     * The String value of the enumeration item.
     */
    private final String protocol;

    ProtocolType(String protocol) {
        this.protocol = protocol;
    }

    public String getValue() {
        return protocol;
    }

}
