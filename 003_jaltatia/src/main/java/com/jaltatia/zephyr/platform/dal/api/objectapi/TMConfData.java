/*
 * An immutable configuration entry with a numeric id and a name, type and value string. All
 * accessors and the equals, hashCode and toString methods are final, so a subclass cannot change
 * how entries compare or print. equals and hashCode use the same four fields through the
 * commons-lang builders.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TMConfData {
	/**
	 * A primitive long, so the id is never null and compares by value.
	 */
	private final long tmConfigurationId;
	private final String tmConfigurationName;
	private final String tmConfigurationType;
	private final String tmConfigurationValue;

	public TMConfData(final long tmConfigurationId,
			final String tmConfigurationName,
			final String tmConfigurationType,
			final String tmConfigurationValue) {
		this.tmConfigurationId = tmConfigurationId;
		this.tmConfigurationName = tmConfigurationName;
		this.tmConfigurationType = tmConfigurationType;
		this.tmConfigurationValue = tmConfigurationValue;
	}

	public final long getTmConfigurationId() {
		return tmConfigurationId;
	}

	public final String getTmConfigurationName() {
		return tmConfigurationName;
	}

	public final String getTmConfigurationType() {
		return tmConfigurationType;
	}

	public final String getTmConfigurationValue() {
		return tmConfigurationValue;
	}

	@Override
	public final String toString() {
		// Builds the text piece by piece. With name a, type b and value c the result is
		// "TMConfData [ tmConfigurationName=a, tmConfigurationType=b, tmConfigurationValue=c]".
		final StringBuilder outStr = new StringBuilder();

		outStr.append("TMConfData [ ");
		outStr.append("tmConfigurationName=").append(tmConfigurationName)
				.append(", ");
		outStr.append("tmConfigurationType=").append(tmConfigurationType)
				.append(", ");
		outStr.append("tmConfigurationValue=").append(tmConfigurationValue);

		outStr.append("]");

		return outStr.toString();
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// Requires an exact class match, so a subclass instance never equals a plain instance.
		if (getClass() != obj.getClass()) {
			return false;
		}

		final TMConfData other = (TMConfData) obj;
		// The long id is compared by value, and the three strings are compared null-safely, so two
		// null names count as equal.
		return new EqualsBuilder()
				.append(tmConfigurationId, other.getTmConfigurationId())
				.append(tmConfigurationName, other.getTmConfigurationName())
				.append(tmConfigurationType, other.getTmConfigurationType())
				.append(tmConfigurationValue, other.getTmConfigurationValue())
				.isEquals();
	}

	@Override
	public final int hashCode() {
		// Hashes the same four fields that equals compares, so equal entries always share a hash
		// code.
		return new HashCodeBuilder().append(tmConfigurationId).append(
				tmConfigurationName).append(tmConfigurationType).append(
				tmConfigurationValue).hashCode();
	}
}
