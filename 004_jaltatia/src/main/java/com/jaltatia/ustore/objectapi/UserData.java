/*
 * Immutable snapshot of a contact user's name fields, each in plain and ASCII form, plus preferred
 * given name, language, manager name, the deleted flag and the SMGR login name. Every value is
 * fixed by the single constructor and read through getters. Nothing here derives one field from
 * another, so an ASCII field holds only what the caller passed.
 */
package com.jaltatia.ustore.objectapi;

/**
 * Name and state of a contact's user as the SMGR tables (csuser) hold them.
 */
public class UserData {
    private final String displayName;
    private final String givenName;
    private final String surname;
    private final String displayNameAscii;
    private final String givenNameAscii;
    private final String surnameAscii;
    private final String preferredGivenName;
    private final String preferredLanguage;
    private final String managerName;
    /**
     * A primitive flag, so a caller with no deleted state must still choose true or false.
     */
    private final boolean userIsDeleted;
    private final String smgrLoginName;

    /**
     * Takes eleven positional parameters, ten of them String, so swapping two of them still
     * compiles. Callers must keep this exact order: plain names, ASCII names, preferred name,
     * language, manager, deleted flag, login name.
     */
    public UserData(String displayName, String givenName, String surname,
            String displayNameAscii, String givenNameAscii, String surnameAscii,
            String preferredGivenName, String preferredLanguage, String managerName,
            boolean userIsDeleted, String smgrLoginName) {
        this.displayName = displayName;
        this.givenName = givenName;
        this.surname = surname;
        this.displayNameAscii = displayNameAscii;
        this.givenNameAscii = givenNameAscii;
        this.surnameAscii = surnameAscii;
        this.preferredGivenName = preferredGivenName;
        this.preferredLanguage = preferredLanguage;
        this.managerName = managerName;
        this.userIsDeleted = userIsDeleted;
        this.smgrLoginName = smgrLoginName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getSurname() {
        return surname;
    }

    public String getDisplayNameAscii() {
        return displayNameAscii;
    }

    public String getGivenNameAscii() {
        return givenNameAscii;
    }

    public String getSurnameAscii() {
        return surnameAscii;
    }

    public String getPreferredGivenName() {
        return preferredGivenName;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    public String getManagerName() {
        return managerName;
    }

    public boolean isUserIsDeleted() {
        return userIsDeleted;
    }

    public String getSmgrLoginName() {
        return smgrLoginName;
    }
}
