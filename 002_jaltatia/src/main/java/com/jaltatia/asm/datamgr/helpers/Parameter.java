/*
 * JAXB binds name and value directly through field access, so the fields can be filled after the
 * no-argument constructor even though there are no setters.
 */
package com.jaltatia.asm.datamgr.helpers;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One name/value "parameter" element of a device's configuration data (AsmSipDeviceConfigDataTO).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Parameter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;

	private String value;

	/**
	 * Leaves both fields null until they are set by deserialization or binding.
	 */
	public Parameter()
	{
	}

	public Parameter(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(name, value);
	}

	@Override
	public boolean equals(Object obj)
	{
		// The instanceof test also rejects null. Otherwise two parameters are equal only when both
		// name and value match, and a null field matches only another null.
		if (!(obj instanceof Parameter))
		{
			return false;
		}
		Parameter other = (Parameter) obj;
		return java.util.Objects.equals(name, other.name) && java.util.Objects.equals(value, other.value);
	}
}
