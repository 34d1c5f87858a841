package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the model classes whose members the project does not read: every JSON property is kept,
 * in its order, as Jackson reads it, and written out again, so an object read from CCS is written
 * back unchanged.
 */
public abstract class JsonPropertiesModel implements Serializable {

	private static final long serialVersionUID = 3215937519617734905L;

	private final LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

	@JsonAnySetter
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	@JsonAnyGetter
	public Map<String, Object> getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [properties=" + properties + "]";
	}

	@Override
	public int hashCode() {
		return properties.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a ButtonConfig never equals a OneTouchDial with the same properties.
		if (getClass() != obj.getClass())
			return false;
		return properties.equals(((JsonPropertiesModel) obj).properties);
	}
}
