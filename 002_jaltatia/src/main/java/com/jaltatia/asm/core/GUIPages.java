/*
 * Lists GUI pages, each pairing a plural page title with a singular object label. toString returns
 * the page title, and get maps any object to a title through DAOClassToGUIPageEnum.
 */
package com.jaltatia.asm.core;

import com.jaltatia.asm.datamgr.DAOClassToGUIPageEnum;

public enum GUIPages {
    ADAPTATIONS("Adaptations", "Adaptation"),
    APPLICATIONS("Applications", "Application"),
    APPLICATION_SET("Application Sequences", "Application Sequence"),
    ASM_INSTANCES("Session Manager Administration","Session Manager"),
    COMM_PROFILE("Communication Profiles", "Communication Profile"),
    CONDITIONS("Conditions", "Condition"),
    DIAL_PATTERNS("Dial Patterns", "Dial Pattern"),
    DEVICE_MAPPINGS("Device Mappings", "Device Mapping"),
    ENTITY_LINKS("Entity Links","Entity Link"),
    EVENTING("Event Publishing", "Event Publishing"),
    GLOBAL_SETTINGS("Global Settings", "Global Setting"),
    HOST_NAMES("Session Manager Local Host Name Resolution","Local Host Name"),
    LOCATIONS("Locations", "Location"),
    ORIGINATION_DIAL_PATTERN_SETS("Origination Dial Pattern Sets", "Origination Dial Pattern Set"),
    REG_EXP("Regular Expressions", "Regular Expression"),
    ROUTING_POLICIES("Routing Policies", "Routing Policy"),
    SIP_DOMAINS("Domains", "SIP Domain"),
    SIP_ENTITIES("SIP Entities", "SIP Entity"),
    TIME_RANGES("Time Ranges", "Time Range"),
    USER_COMMUNITY("User Redundancy", "User Redundancy"),
    USER_MGMT("User Managment", "User Managment"),
    UNKNOWN_PAGE("Unknown", "Unknown");

    private final String guiPage;
    private final String objectName;

    private GUIPages(String guiPage, String objectName) {
        this.guiPage = guiPage;
        this.objectName = objectName;
    }
    /**
     * Replaces the enum's default name, so printing or concatenating a constant gives its page
     * title; for example, SIP_DOMAINS prints Domains.
     */
    public String toString() {
        return this.guiPage;
    }
    /**
     * Returns the singular label; for example, SIP_DOMAINS gives SIP Domain.
     */
    public String object() {
        return this.objectName;
    }
    /**
     * The returned title comes from the mapping enum's getGuiPages, not from the constants listed
     * here.
     */
    public static String get(Object obj) {
        return DAOClassToGUIPageEnum.get(obj).getGuiPages();
    }
}
