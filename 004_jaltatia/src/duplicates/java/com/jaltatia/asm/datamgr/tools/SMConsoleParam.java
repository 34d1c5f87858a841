/*
 * Describes one command parameter: name, optional Java type, required flag, a set of allowed
 * values and a current value. The name string is parsed by parseName, where a leading "?" marks it
 * optional and colon-separated parts after the name become allowed values. equals and hashCode
 * both ignore case and look only at the name and type string, and toString gives the form that
 * SMConsoleCommand.toString lists.
 */
package com.jaltatia.asm.datamgr.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Holds the definition of a command's parameter.
 */
public class SMConsoleParam implements Serializable {
    private static final long serialVersionUID = -2780164117624219198L;

	private String paramName;
	private final String paramTypeStr;
	private final Class<?> paramType;
	private final boolean typedParam;
	private String value;
	private boolean isRequired = true;
	private final Set<String> allowedValues = new HashSet<String>();

	private boolean isArray;

    public SMConsoleParam(Class<?> clazz, String name) {
        paramType = clazz;
        paramTypeStr = clazz.getSimpleName();
        parseName(name);
        value = null;
        typedParam = true;
        isRequired = true;
        isArray = clazz.isArray();
    }

	public SMConsoleParam(String name) {
        paramType = null;
        paramTypeStr = null;
        value = null;
        typedParam = false;
		isArray = false;
		parseName(name);
	}
	
	/**
	 * Example: "?mode:on:off" gives name "mode", optional, allowed values on and off. A name with
	 * a colon but fewer than two parts after splitting, such as "mode:", throws. Allowed values
	 * are only ever added, so parsing again keeps earlier ones.
	 */
	protected void parseName(String name) {
		paramName = name;
		if (name == null) {
			return;
		}
		if (name.indexOf("?") == 0) {
			paramName = name.substring(1);
			isRequired = false;
		}
		if (name.indexOf(":") > 0) {
			StringTokenizer st = new StringTokenizer(paramName, ":");
			int count = st.countTokens();
			if (count < 2) {
				throw new IllegalArgumentException("Invalid required parameters");
			}
			paramName = st.nextToken();
			while (st.hasMoreTokens()) {
				addAllowedValue(st.nextToken());
			}
		}
	}

	public String getParamName() {
        return paramName;
    }

    public void setParamName(String name) {
        this.parseName(name);
    }

    public String getValue() {
        return value;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setIsRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getParamTypeStr() {
        return paramTypeStr;
    }

    public Class<?> getParamType() {
        return paramType;
    }

	public void addAllowedValue(String newValue) {
		allowedValues.add(newValue);
	}

	/**
	 * Returns a sorted copy, so display order is stable even though the set has none, and changes
	 * to the copy do not reach the set.
	 */
	public List<String> getAllowedValues() {
		List<String> allowedValuesList = new ArrayList<String>(allowedValues);
		Collections.sort(allowedValuesList);
		return allowedValuesList;
	}

	public boolean isTypedParam() {
		return typedParam;
	}

	/**
	 * With no allowed values the parameter name itself is the one accepted value, so an untyped
	 * "DataMgr" accepts "datamgr"; otherwise any allowed value matches ignoring case. No name and
	 * no allowed values accepts nothing.
	 */
	public boolean isAllowedParam(String paramVal) {
		if (paramName != null && allowedValues.size() == 0) {
			return paramName.equalsIgnoreCase(paramVal);
		}
		for (String val : allowedValues) {
			if (val.equalsIgnoreCase(paramVal)) {
				return true;
			}
		}

		return false;
	}

    public boolean isArray() {
        return isArray;
    }

    /**
     * Sums case-folded hashes of name and type string so that parameters equal under equals, such
     * as "Mode" and "MODE", hash alike.
     */
    public int hashCode() {
        return ((paramName != null) ? caseInsensitiveHash(paramName) : 0) +
        ((paramTypeStr != null) ? caseInsensitiveHash(paramTypeStr) : 0);
    }

    private static int caseInsensitiveHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            // Upper- then lowercasing each code point maps case variants such as 'M' and 'm' to
            // one value.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
    }

    /**
     * A null name or type string equals only null. Allowed values, value and required flag are
     * ignored, so a typed "int n" and an untyped "n" differ, while "?n" and "n" are equal.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SMConsoleParam)) {
            return false;
        }

        SMConsoleParam p = (SMConsoleParam)o;

        if (p != null) {
            if ((paramName != null && paramName.equalsIgnoreCase(p.paramName))
                || (paramName == null && p.paramName == null)) {
                if ((paramTypeStr != null && paramTypeStr.equalsIgnoreCase(p.paramTypeStr))
                    || (paramTypeStr == null && p.paramTypeStr == null)) {
                    return true;
                }
            }
        }

        return false;
    }

	/**
	 * Example: "?mode:on:off" holding value on renders as "[String mode{off|on}=on]"; an untyped
	 * parameter with allowed values is shown as String.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (! isRequired()) {
			builder.append("[");
		}
		if (paramTypeStr == null && ! allowedValues.isEmpty()) {
			// if there is not type, but there are allowed values, we'll use String type
			builder.append(String.class.getSimpleName());
		}
		else {
			builder.append(paramTypeStr);
		}
		builder.append(" ");
		if (paramName != null) {
			builder.append(paramName);
		}
		if (! allowedValues.isEmpty()) {
			builder.append("{");
			boolean addPipe = false;
			List<String> allowedV = getAllowedValues();
			for (String allowed : allowedV) {
				if (addPipe) {
					builder.append("|");
				}
				builder.append(allowed);
				addPipe = true;
			}
			builder.append("}");
		}
		
		if (value != null) {
			builder.append("=" + value);
		}

		if (! isRequired()) {
			builder.append("]");
		}
        return builder.toString();
    }
}
