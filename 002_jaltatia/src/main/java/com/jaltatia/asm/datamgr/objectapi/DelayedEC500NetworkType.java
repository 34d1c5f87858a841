/*
 * Enum of the two network kinds, each tied to a lowercase text value used for lookup.
 */
package com.jaltatia.asm.datamgr.objectapi;

public enum DelayedEC500NetworkType {
    MOBILE("mobile"),
    FIXED("fixed");

    final String string;

    private DelayedEC500NetworkType(String string) {
        this.string = string;
    }

    public String getValue() {
        return string;
    }

    public static DelayedEC500NetworkType fromString(String string) {
        for (DelayedEC500NetworkType networkType : values()) {
            if (networkType.string.equalsIgnoreCase(string)) {
                return networkType;
            }
        }
        // Any unmatched text, including null, falls back to MOBILE.
        return MOBILE;
    }
}
