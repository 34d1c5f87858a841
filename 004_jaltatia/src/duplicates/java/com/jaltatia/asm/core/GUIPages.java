/*
 * Enumerates GUI pages, each pairing a page title with a singular label for the object edited
 * there. toString gives the title, object() gives the label, and the static get maps any object to
 * a page string through DAOClassToGUIPageEnum.
 */
package com.jaltatia.asm.core;

import com.jaltatia.asm.datamgr.DAOClassToGUIPageEnum;

/**
 * 
 * Enums of the GUI pages; this enum is used to get the GUI page by the DAO
 * class.
 * 
 */
public enum GUIPages {

    /**
     * Each constant takes the page title first and the object label second; for example,
     * SIP_ENTITIES prints as "NRP SIP Entities" and its object() is "SIP Entity".
     */
    ADAPTATIONS("NRP Adaptations", "Adaptation"), APPLICATIONS("Applications", "Application"), APPLICATION_SET(
            "Application Sequences", "Application Sequence"), ASM_INSTANCES("Session Manager Administration",
            "Session Manager"), COMM_PROFILE("Communication Profile(s)", "Communication Profile(s)"), DIAL_PATTERNS(
            "NRP Dial Patterns", "Dial Pattern"), CONDITIONS("NRP Conditions", "Condition"), ORIGINATION_DIAL_PATTERN_SETS(
            "NRP Origination Dial Pattern Sets", "Origination Dial Pattern Set"), ENTITY_LINKS("NRP Entity Links",
            "Entity Link"), EVENTING("Event Publishing", "Event Publishing"), HOST_NAMES(
            "Session Manager Local Host Name Resolution", "Local Host Name"), LOCATIONS("NRP Locations", "Location"), REG_EXP(
            "NRP Regular Expressions", "Regular Expression"), ROUTING_POLICIES("NRP Routing Policies",
            "Routing Policy"), SIP_DOMAINS("NRP Domains", "SIP Domain"), SIP_ENTITIES("NRP SIP Entities",
            "SIP Entity"), TIME_RANGES("NRP Time Ranges", "Time Range"), USER_COMMUNITY("User Redundancy",
            "User Redundancy"), USER_MGMT("User Managment", "User Managment"), UNKNOWN_PAGE("Unknown", "Unknown");

    private final String guiPage;
    private final String objectName;

    private GUIPages(String guiPage, String objectName) {
        this.guiPage = guiPage;
        this.objectName = objectName;
    }

    @Override
    public String toString() {
        // Returns the page title rather than the constant name, so concatenating LOCATIONS into
        // text shows "NRP Locations".
        return guiPage;
    }

    public String object() {
        return objectName;
    }

    public static String get(Object obj) {
        // Returns a String, not a GUIPages constant: the result of the lookup's getGuiPages is
        // passed through unchanged.
        return DAOClassToGUIPageEnum.get(obj).getGuiPages();
    }

}
