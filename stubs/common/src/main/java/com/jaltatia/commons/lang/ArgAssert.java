/*
 * Stand-in for the maker's commons library (no registry serves it): argument checks that throw
 * as the callers' javadoc says.
 */
package com.jaltatia.commons.lang;

public final class ArgAssert
{
    private ArgAssert()
    {
    }

    public static void assertNotNull(Object value)
    {
        assertNotNull(value, "argument");
    }

    public static void assertNotNull(Object value, String name)
    {
        if (value == null)
        {
            throw new NullPointerException(name + " must not be null");
        }
    }

    /** A string of spaces only passes. */
    public static void assertNotEmpty(String value, String name)
    {
        assertNotNull(value, name);
        if (value.isEmpty())
        {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }

    public static void assertNotBlank(String value)
    {
        assertNotBlank(value, "argument");
    }

    public static void assertNotBlank(String value, String name)
    {
        assertNotNull(value, name);
        if (value.trim().isEmpty())
        {
            throw new IllegalArgumentException(name + " must not be blank");
        }
    }
}
