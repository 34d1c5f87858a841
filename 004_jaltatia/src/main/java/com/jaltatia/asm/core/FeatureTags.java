package com.jaltatia.asm.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.sip.Address;

/**
 * Feature tags kept as name to value. A tag without a value maps to "".
 */
public class FeatureTags {
    protected Map<String, String> featTagMap = new HashMap<String, String>();

    /**
     * Constructor that takes a contact header and a list of feature tags to
     * exclude.
     * 
     * @param contact
     *            header
     * @param excludeList
     *            list of feature tags to exclude (case ignored)
     */
    public FeatureTags(Address contact, List<String> excludeList) {
        // Every contact parameter becomes a tag unless its name is in excludeList. A null list
        // excludes nothing.
        Set<Map.Entry<String, String>> params = contact.getParameters();
        for (Map.Entry<String, String> param : params) {
            String tag = param.getKey();
            if (!containsIgnoreCase(excludeList, tag)) {
                featTagMap.put(tag, param.getValue());
            }
        }
    }

    /**
     * Constructor that takes a string containing feature tags.
     * 
     * @param featTagString
     *            feature tags as a string (format is name=val\n name)
     */
    public FeatureTags(String featTagString) {
        if (featTagString != null && !featTagString.isEmpty()) {
            String tags[] = featTagString.split("\n");
            for (String tag : tags) {
                String name;
                String value;
                // Splits on the first '=' only, so "a=b=c" gives name "a" and value "b=c". A
                // repeated name keeps its last value. Null or empty input leaves the map empty.
                int index = tag.indexOf('=');
                if (index >= 0) {
                    name = tag.substring(0, index);
                    value = tag.substring(index + 1);
                } else {
                    // tag without a value
                    name = tag;
                    value = "";
                }
                featTagMap.put(name, value);
            }
        }
    }

    protected boolean containsIgnoreCase(List<String> list, String value) {
        if (list != null) {
            for (String s : list) {
                if (s.equalsIgnoreCase(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getTag(String tag) {
        return featTagMap.get(tag);
    }

    /**
     * Returns the live map, so changes to it alter equals and hashCode.
     */
    public Map<String, String> getFeatureTagsMap() {
        return featTagMap;
    }

    /**
     * Returns a string version of the object in the format:
     * "name1=value1\n name2=value2". If no feature tags (or empty), the string
     * is just null.
     * 
     * @return string version of feature tags
     */
    public String toFeatureTagsString() {
        if (featTagMap == null || featTagMap.isEmpty()) {
            return null;
        }

        // A null or empty value is written as the bare name, which the string constructor reads
        // back as "". Tag order follows HashMap iteration.
        StringBuilder buf = new StringBuilder();
        for (Map.Entry<String, String> entry : featTagMap.entrySet()) {
            if (buf.length() > 0) {
                buf.append("\n");
            }
            buf.append(entry.getKey());
            String value = entry.getValue();
            if (value != null && !value.isEmpty()) {
                buf.append("=");
                buf.append(value);
            }
        }

        return buf.toString();
    }

    /**
     * Treats the stored value as a comma-separated list and matches whole items: "a,b,c" contains
     * "b", but "a,bc" does not.
     */
    public boolean containsFeatTagValue(String tag, String value) {
        String tagVal = featTagMap.get(tag);
        if (tagVal != null &&
            (tagVal.equals(value) ||
             tagVal.startsWith(value + ",") ||
             tagVal.contains("," + value + ",") ||
             tagVal.endsWith("," + value))) {
            return true;
        }
        return false;
    }

    /**
     * A parameter of the same name already on the contact is overwritten.
     */
    public void addFeatureTags(Address contact) {
        for (Map.Entry<String, String> entry : featTagMap.entrySet()) {
            contact.setParameter(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FeatureTags) {
            FeatureTags otherFeatureTags = (FeatureTags)obj;
            return featTagMap.equals(otherFeatureTags.featTagMap);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return featTagMap.hashCode();
    }

    @Override
    public String toString() {
        return featTagMap.toString();
    }

}
