package com.jaltatia.asm.datamgr.helpers;

/**
 * Possible types of number via which a user may be reached.
 * 
 */
public enum ContactType {
    /**
     * Home number
     */
    HOME("home"),

    /**
     * Work number
     */
    WORK("work"),

    /**
     * MOBILE number
     */
    MOBILE("mobile"),

    /**
     * Handle (sip or msrtc)
     */
    HANDLE("handle"),

    /**
     * Email
     */
    EMAIL("email"),

    /**
     * Jabber / xmpp contact.
     */
    XMPP("xmpp"),

    /**
     * Fax machine
     */
    FAX("fax"),

    /**
     * PAGER
     */
    PAGER("pager");

    private String name;

    private ContactType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Returns the lowercase label, which enumOf maps back to the same constant.
        return name;
    }

    /**
     * Get the enum with a given name. <br>
     * <b>Assumes:</b> different enums have different names
     * 
     * @param name
     *            name of enum to return
     * @return the enum with the specified name or null if there is none
     */
    public static ContactType enumOf(String name) {
        // Matches the lowercase label, not the constant name. enumOf("mobile") gives MOBILE, while
        // enumOf("MOBILE") and enumOf(null) give null.
        for (ContactType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }

        return null;
    }
}
