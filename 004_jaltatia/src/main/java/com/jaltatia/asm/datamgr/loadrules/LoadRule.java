package com.jaltatia.asm.datamgr.loadrules;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A parsed load rule.
 */
public class LoadRule {

    /**
     * Delimiter for load rules parameter string.
     */
    public static final String DELIMITER = ";";
    /**
     * Load rule parameter key indicating that the resource used resides in the
     * permanent partition.
     */
    public static final String PERMANENT_DATAMGR = "PERM";
    /**
     * Load rule parameter key indicating that a specific data manager
     * implementation class is available with the given implementation class
     * name.
     */
    public static final String IMPLEMENTATION_CLASS = "IMPL";

    private boolean isPermanentDataMgr = false;
    private String dataMgrImplementationClass = null;
    private final Map<String, String> parameters =
            new HashMap<String, String>();

    /**
     * Creates a load rule from the given load rules parameter string.
     * 
     * @param parameterString
     *            the parameters to the load rules
     * @throws ParseException
     *             when there is a problem parsing the parameter string
     */
    public LoadRule(String parameterString) throws ParseException {
        // A null string gives a rule with no parameters, not permanent and with no implementation
        // class.
        if (parameterString != null) {
            parseParameters(parameterString);
        }
    }

    //
    // Parse the parameter string into individual parameters to make lookup
    // more efficient
    //
    private void parseParameters(String parameterString) throws ParseException {
        // Example: "PERM; IMPL=a.B; x=1; flag" gives permanent true, implementation "a.B" and
        // parameters {x=1, flag=null}.
        String[] parameters = parameterString.split(DELIMITER);
        for (String parameter : parameters) {
            // String.split drops trailing empty parts, so "key=" yields one part and is stored as
            // a bare flag. "=v" yields an empty key, which is rejected below.
            String[] keyValue = parameter.split("=");
            switch (keyValue.length) {
            case 1:
                String value = keyValue[0].trim();
                // Empty segments, such as those from ";;" or a trailing ";", are skipped.
                if (value.length() > 0) {
                    // Keys are matched case-sensitively after trimming. PERM and IMPL are turned
                    // into fields and never reach the parameters map.
                    switch (value) {
                    case PERMANENT_DATAMGR:
                        isPermanentDataMgr = true;
                        break;
                    default:
                        // Bare words are stored with a null value, so contains() is true while
                        // getValue() returns null.
                        this.parameters.put(value, null);
                        break;
                    }
                }
                break;
            case 2:
                String key = keyValue[0].trim();
                if (key.length() == 0) {
                    throw new ParseException(
                            "Zero-length key in load rule \""
                                    + parameterString + "\"", 0);
                }
                // "key= " trims to an empty value, which is stored as "".
                value = keyValue[1].trim();
                switch (key) {
                case IMPLEMENTATION_CLASS:
                    // A repeated IMPL or a repeated key keeps its last value.
                    dataMgrImplementationClass = value;
                    break;
                default:
                    this.parameters.put(key, value);
                    break;
                }
                break;
            // Reached when a segment has more than one '=', for example "a=b=c". The error offset
            // is always 0.
            default:
                throw new ParseException("Failed to parse load rule \""
                        + parameterString + "\"", 0);
            }
        }
    }

    /**
     * Returns true if a permanent data manager is requested.
     * 
     * @return true if a permanent data manager is requested
     */
    public boolean isPermanentDataMgr() {
        return isPermanentDataMgr;
    }

    /**
     * Returns the data manager implementation class if a propriatary data
     * manager is requested.
     * 
     * @return the data manager implementation class or null if a propriatary
     *         data manager is not requested
     */
    public String getDataMgrImplementationClass() {
        return dataMgrImplementationClass;
    }

    /**
     * Returns the associated value for the given key.
     * 
     * @param key
     *            the key
     * @return the associated value
     */
    public String getValue(String key) {
        // Returns null both for unknown keys and for bare flags. Use contains() to tell them
        // apart.
        return parameters.get(key);
    }

    /**
     * Returns true if the given key is defined in the parameters.
     * 
     * @param key
     *            the key
     * @return true if the given key is defined in the parameters
     */
    public boolean contains(String key) {
        return parameters.containsKey(key);
    }

    /**
     * Returns the parameters parsed by this load rule.
     * 
     * @return an unmodifiable view of the parameters parsed by this load rule
     */
    public Map<String, String> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    /**
     * Returns a string representation of this object.
     * 
     * @return a string representation of this object
     */
    @Override
    public String toString() {
        // Only the generic parameters are shown, not PERM or IMPL.
        StringBuilder builder = new StringBuilder("LoadRule[");
        builder.append(parameters);
        builder.append("]");
        return builder.toString();
    }
}
