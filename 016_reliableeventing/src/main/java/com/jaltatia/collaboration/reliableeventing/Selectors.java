package com.jaltatia.collaboration.reliableeventing;

/**
 * Defines the list of selectors
 *
 */
public enum Selectors
{
    USER("user"),
    UCID("ucId"),
    CORRELATIONID("correlationId"),
    SERVICEPROFILE("serviceProfile");

    /**
     * asName gives the mixed-case string, e.g. UCID gives "ucId", not the constant name.
     */
    private String name;

    Selectors(String name)
    {
        this.name = name;
    }
    
    /**
     * Provides string representation of this object.
     *
     * @return String
     */
    public String asName() {
        return name;
    }
};
