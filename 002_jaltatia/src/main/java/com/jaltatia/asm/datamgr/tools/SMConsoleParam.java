package com.jaltatia.asm.datamgr.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Represents and handles information associated with a parameter used as part of
 * an SMConsole command.
 */
public class SMConsoleParam implements Serializable {

    private static final long serialVersionUID = -2780164117624219198L;

    // If a list of allowed values is specified, paramName will be the type (used
    // only in readability).
    private String paramName;
    
    /**
     * Type fields are null for a parameter built from allowed values only; typedParam tells the
     * two kinds apart.
     */
    private final String paramTypeStr;
    private final Class<?> paramType;
    private final boolean typedParam;
    private Object value;
    private boolean isRequired, isArray;
    /**
     * Duplicates are dropped and insertion order is lost; getAllowedValues sorts to give stable
     * output.
     */
    private final Set<String> allowedValues = new HashSet<String>();

    /**
     * Constructs a parameter with a specified type, name, and value.
     * 
     * @param clazz (input) Class type of the parameter.
     * @param name  (input) Name of the parameter.
     * @param value (input) Value of the parameter.
     */
    public SMConsoleParam(Class<?> clazz, String name, Object value) {
        this(clazz, name);
        setValue(value);
    }
    
    /**
     * Constructs a parameter with a name from a list of allowed values
     * @param name
     * @param value
     */
    public SMConsoleParam(String name, String value) {
    	this(name);
    	setValue(value);
    }

    /**
     * Constructs a parameter with a specified type and name, with a default null
     * value.
     * 
     * @param clazz (input) Class type of the parameter.
     * @param name  (input) Name of the parameter.
     */
    public SMConsoleParam(Class<?> clazz, String name) {
        this.paramType = clazz;
        // A null class throws NullPointerException here.
        this.paramTypeStr = clazz.getSimpleName();
        this.parseName(name);
        this.value = null;
        this.typedParam = true;
        this.isRequired = true;
        this.isArray = clazz.isArray();
    }
    
    /**
     * Constructs a parameter with a name from a list of allowed values.
     */
    public SMConsoleParam(String name) {
    	this.isRequired = true;
    	this.paramType = null;
    	this.paramTypeStr = null;
    	this.value = null;
    	this.typedParam = false;
    	this.isArray = false;
    	
    	this.parseName(name);
    }

    /**
     * Parses a name input of the form paramName:value1:value2:... The list of possible
     * values must be of length at least one.
     * 
     * @param name
     *            (input) Name of the parameter.
     */
    protected void parseName(String name) {
    	// A null name is stored as is and skips all parsing.
    	this.paramName = name;

    	if(name == null) return;
    	// A leading "?" marks the parameter optional. isRequired is only ever cleared here, so
    	// renaming without "?" leaves it optional.
    	if(name.indexOf("?") == 0) {
    		this.paramName = name.substring(1);
    		isRequired = false;
    	}
    	
    	// A colon at index 0 is not treated as a separator. Example: "mode:on:off" gives name
    	// "mode" with allowed values on and off.
    	if (name.indexOf(":") > 0) {
    		StringTokenizer st = new StringTokenizer(this.paramName, ":");
    		int count = st.countTokens();
    		// StringTokenizer skips empty tokens, so "mode:" has one token and throws. "mode::on"
    		// is accepted.
    		if (count < 2) {
    			throw new IllegalArgumentException("Invalid required parameters");
    		}

    		this.paramName = st.nextToken();
    		// Values are added to any allowed values already present. Renaming never clears
    		// earlier ones.
    		while (st.hasMoreTokens()) {
    			this.addAllowedValue(st.nextToken());
    		}
    	}
    }

    /**
     * @return the parameter name.
     */
    public String getParamName() {
        return paramName;
    }

    /**
     * Sets the name of the parameter.
     * 
     * @param s
     *            (input) Name of the parameter.
     */
    public void setParamName(String s) {
        parseName(s);
    }

    /**
     * Gets the value of the parameter as a string.
     * 
     * @return the parameter string value if it is of type String, null 
     *         otherwise.
     */
    public String getStringValue() {
        if(this.value instanceof String) {
        	return (String)this.value;
        }
        return null;
    }
    
    /**
     * Gets the value of the parameter.
     * 
     * @return the parameter value as text (the console sends text), null if unset.
     */
    public String getValue() {
        return this.value == null ? null : this.value.toString();
    }

    /**
     * Returns if the parameter is required.
     * 
     * @return if the parameter is required.
     */
    public boolean isRequired() {
        return this.isRequired;
    }

    /**
     * Sets if the parameter is required.
     * 
     * @param isRequired
     *            (input) if the parameter is required.
     */
    public void setIsRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }

    /**
     * Sets the value of the parameter.
     * 
     * @param value
     *            (input) Value of the parameter.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Gets the type of the parameter.
     * 
     * @return the parameter type.
     */
    public String getParamTypeStr() {
        return this.paramTypeStr;
    }

    /**
     * @return the parameter type.
     */
    public Class<?> getParamType() {
        return this.paramType;
    }
    
    /**
     * Adds an allowed value
     * @param newValue
     */
    public void addAllowedValue(String newValue) {
    	this.allowedValues.add(newValue);
    }
    
    /**
     * Returns the allowed values, sorted.
     * @return the sorted list of allowed values
     */
    public List<String> getAllowedValues() {
    	List<String> allowedValuesList = new ArrayList<String>(this.allowedValues);
    	Collections.sort(allowedValuesList);
    	return allowedValuesList;
    }

    /**
     * Returns if the parameter is of a specific type.
     * 
     * @return if the parameter is of a specific type.
     */
    public boolean isTypedParam() {
        return this.typedParam;
    }
    
    /**
     * Returns if the parameter is an allowed value
     * @param paramVal
     * @return if the value is allowed
     */
    public boolean isAllowedParam(String paramVal) {
    	// With no allowed values, the parameter name itself is the only accepted word, compared
    	// ignoring case.
    	if(this.paramName != null && this.allowedValues.size() == 0) {
    		return this.paramName.equalsIgnoreCase(paramVal);
    	}
    	else {
    		for (String val : this.allowedValues) {
    			if (val.equalsIgnoreCase(paramVal))
    				return true;
    		}
    		return false;
    	}
    }

    /**
     * Returns if the parameter is an array.
     * 
     * @return if the parameter is an array.
     */
    public boolean isArray() {
        return isArray;
    }

    @Override
    public int hashCode() {
        return (this.paramName != null ? caseInsensitiveHash(this.paramName) : 0)
                + (this.paramTypeStr != null ? caseInsensitiveHash(this.paramTypeStr) : 0);
    }

    private static int caseInsensitiveHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof SMConsoleParam) {
            SMConsoleParam p = (SMConsoleParam) o;
            // Name and type string are compared ignoring case. Value, allowed values and the
            // required flag do not affect equality.
            if ( ( p != null) && (
                    ((this.paramName != null && this.paramName
                            .equalsIgnoreCase(p.paramName)) || (this.paramName == null && p.paramName == null))
                    && ((this.paramTypeStr != null && this.paramTypeStr
                            .equalsIgnoreCase(p.paramTypeStr)) || (this.paramTypeStr == null && p.paramTypeStr == null)))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
    	final StringBuilder builder = new StringBuilder();
    	
    	if(!this.isRequired())
    		builder.append("[");
    	// An untyped parameter with allowed values is shown as String, for example "String
    	// mode{off|on}".
    	if(this.paramTypeStr == null && !this.allowedValues.isEmpty())
    		builder.append(String.class.getSimpleName());
    	else
    		builder.append(this.paramTypeStr);
    	
    	builder.append(" ");
    	if(this.paramName != null)
    		builder.append(this.paramName);
   	
    	if(!this.allowedValues.isEmpty()) {
    		builder.append("{");
    		boolean addPipe = false;
    		final List<String> allowedV = this.getAllowedValues(); 
    		for(String allowed : allowedV) {
    			if(addPipe)
    				builder.append("|");
    			builder.append(allowed);
    			addPipe = true;
    		}
    		builder.append("}");
    	}
    	
    	// A set value is appended after the name, for example "Integer n=5".
    	if(this.value != null)
    		builder.append("=" + this.value);
    	
    	if(!this.isRequired())
    		builder.append("]");
        return builder.toString();
    }
}
