/*
 * Four license states, each carrying the same text as its constant name, with a case-insensitive
 * parse from that text back to the constant.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

public enum LicenseMode {
    NORMAL("NORMAL"),
    ERROR("ERROR"),
    RESTRICTED("RESTRICTED"),
    NA("NA");

    private final String licenseState;

    private LicenseMode(String licenseState) {
        this.licenseState = licenseState;
    }

    @Override
    public String toString() {
        return licenseState;
    }

    /**
     * Matches case-insensitively against each constant's text, so "restricted" gives RESTRICTED. A
     * null or an unmatched value such as "trial" throws IllegalArgumentException rather than
     * returning null.
     */
    public static LicenseMode fromString(String licenseMode) {

        if (licenseMode != null) {
            for (LicenseMode mode : LicenseMode.values()) {
                if (licenseMode.equalsIgnoreCase(mode.licenseState)) {
                    return mode;
                }
            }
        }

        throw new IllegalArgumentException("No constant with mode " + licenseMode + " found");
    }
}
