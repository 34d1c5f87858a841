package com.jaltatia.asm.datamgr.datadistributionlayer;

import java.io.Serializable;

/**
 * <code>DataDistLayerDataKey</code> is a compound key used by DDL-proper.<br>
 * It is a composite of a <code>Category</code> and a generic <code>String</code> value
 */
public class DataDistLayerDataKey implements Serializable, Comparable<DataDistLayerDataKey> {

    /**
     * This enum is the place to put "Category" values for the <code>keyCategory</code> of the DDL Keys. <br>
     * The <code>keyCategory</code>+<code>keyValue</code> combo must be a unique combination for every entry stored in the DDL.
     */
    public enum Category {
        /** Use this <code>keyCategory</code> when you don't care what it is and <code>keyValue</code> adds up to a unique key */
        UNSPECIFIED,
        /** This <code>keyCategory</code> is for URE contacts data */
        URE_CONTACTS,
        /** This <code>keyCategory</code> is for SIP Monitoring */
        SIP_MONITORING,
        /** This <code>keyCategory</code> is for CAC */
        CAC,
        /** This <code>keyCategory</code> is for storing Access-Element usage */
        ACCESS_ELEMENT_USAGE,
        /**
         * This <code>keyCategory</code> is for use by the Call Reconstruction use cases.
         */
        CALL_RECONSTRUCTION,
        /**
         * This <code>keyCategory</code> is for use by URE to store subscription information.
         */
        URE_SUBSCRIPTIONS,
        /**
         * This <code>keyCategory</code> is for load testing.
         */
        LOAD_TEST
    };

    /** The default Serial Version UID */
    private static final long serialVersionUID = -5087555143678256219L;

    /**
     * This holds the "Category" of this key entry to point to which use case the data belongs to. <br>
     * The UNSPECIFIED category may be used when you don't care about the category.
     */
    Category keyCategory = Category.UNSPECIFIED;

    /**
     * This holds the "value" of this key entry in the category listed above. <br>
     * <code>keyCategory</code>+<code>keyValue</code> combination must be unique.
     */
    String keyValue = "";


    /**
     * Constructs an empty <code>DataDistLayerDataKey</code>. The <code>category</code> of the new empty object will be set as
     * <code>UNSPECIFIED</code>, while the value will be an empty string.
     */
    public DataDistLayerDataKey() {
    }

    /**
     * Constructs a <code>DataDistLayerDataKey</code> given a category and a string value, this constructor will not validate the values passed to it.
     *
     * @param keyCategory the "category" of the Key's data
     * @param keyValue the "value" of the Key's data
     */
    public DataDistLayerDataKey(Category keyCategory, String keyValue) {
        // Stored as given without checks. A null category or value is allowed, and toString shows
        // it as "null".
        this.keyCategory = keyCategory;
        this.keyValue = keyValue;
    }

    /**
     * A "<i>copy constructor</i>" for creating a new object from an existing object. The new key's <code>category</code> and <code>value</code> attributes
     * will be copies of the values found in the existing key.
     *
     * @param key The key to copy the values from
     */
    public DataDistLayerDataKey(DataDistLayerDataKey key) {
        // Strings and enums are immutable, so sharing the references leaves the two keys
        // independent.
        keyCategory = key.keyCategory;
        keyValue = key.keyValue;
    }

    /**
     * Compares this key to another one by category first and then by value. A <code>null</code> category or value sorts before a non-null one.
     *
     * @param otherKey Other key to compare to this one
     * @return an integer > 0 if this is after otherKey, 0 if equals, and < 0 if it is before.
     *
     */
    @Override
    public int compareTo(DataDistLayerDataKey otherKey) {
        // Null is before anything
        if (otherKey == null)
            return 1;

        // Compare Category first
        if (keyCategory != null || otherKey.getKeyCategory() != null) {
            // Null is before anything
            if (keyCategory == null)
                return -1;

            if (otherKey.getKeyCategory() == null)
                return 1;

            // Enum compareTo follows declaration order, so reordering the Category constants
            // changes how keys sort.
            if (keyCategory.compareTo(otherKey.getKeyCategory()) != 0)
                return keyCategory.compareTo(otherKey.getKeyCategory());
        }

        // Then compare value
        if (keyValue == null && otherKey.getKeyValue() == null) {
            return 0;
        }

        // Null is before anything
        if (keyValue == null)
            return -1;

        if (otherKey.getKeyValue() == null)
            return 1;

        // String comparison is lexicographic, so the value "10" sorts before "9".
        return keyValue.compareTo(otherKey.getKeyValue());
    }

    /**
     * Equals is defined by the string representation of the objects.
     *
     * @return True if the String components match which means the categories match and the values match
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Equality by string form means any object whose toString matches, even a plain String
        // such as "CAC:abc", counts as equal. hashCode uses the same string, so equal keys hash
        // alike.
        return toString().equals(obj.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The fingerprint is the Category and String ID representing this Key.
        return toString().hashCode();
    }

    /**
     * @return the keyCategory
     */
    public Category getKeyCategory() {
        return keyCategory;
    }

    /**
     * @param keyCategory the keyCategory to set
     */
    public void setKeyCategory(Category keyCategory) {
        // The setters change the hash, so a key must not be modified while it sits in a hash-based
        // collection.
        this.keyCategory = keyCategory;
    }

    /**
     * @return the keyValue
     */
    public String getKeyValue() {
        return keyValue;
    }

    /**
     * @param keyValue the keyValue to set
     */
    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }

    /**
     * @return The string representation of the Key for display. If there's no category name, it returns the string "null" as the category.
     */
    @Override
    public String toString() {
        if (keyCategory == null) {
            // For example, a null category with value "x" gives "null:x".
            return "null" + ':' + keyValue;
        }

        // Category names contain no ':', so the first colon always separates category from value,
        // and "CAC:a:b" can only mean value "a:b".
        return keyCategory.toString() + ':' + keyValue;
    }
}
