/*
 * Immutable, serializable request value carrying a comm profile id, a location id, a reason from
 * the nested enum, an optional controller limit and two registration flags. Three constructors
 * take decreasing detail. The shortest fixes the reason to PPM_RELOAD and leaves the limit null,
 * and both shorter ones set the flags false. equals and hashCode cover all six fields, so requests
 * built by different constructors are equal whenever their field values match.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

public class DynamicSMAssignRequest implements Serializable
{
	private final Long					commProfileId;
	private final Long					locationId;
	private final DynamicSMAssignReason	reason;
	/**
	 * This is an Integer, so null is allowed and the two-argument constructor stores it; equals
	 * treats null as different from any number, and hashCode adds 0 for it.
	 */
	private final Integer				maxControllers;
	private final boolean				hasRegistrations;
	private final boolean				isMassRegistration;

	private static final long			serialVersionUID	= -1057369971476113974L;

	/**
	 * Reasons are compared by identity in equals, which is exact for enum constants; Enum.hashCode
	 * is identity-based, so a request's hashCode can differ between JVM runs and should not be
	 * persisted.
	 */
	public static enum DynamicSMAssignReason
	{
		REGISTER, REGISTER_REFRESH, UNREGISTER, SUBSCRIBE, CALL, PPM_LOGIN, PPM_RELOAD, ADMIN, AUDIT
	}

	public DynamicSMAssignRequest(Long commProfileId, Long locationId,
			DynamicSMAssignReason reason, Integer maxControllers,
			boolean hasRegistrations, boolean isMassRegistration)
	{
		super();
		this.commProfileId = commProfileId;
		this.locationId = locationId;
		this.reason = reason;
		this.maxControllers = maxControllers;
		this.hasRegistrations = hasRegistrations;
		this.isMassRegistration = isMassRegistration;
	}

	/**
	 * Both flags default to false, so new DynamicSMAssignRequest(1L, 2L, CALL, 4) equals new
	 * DynamicSMAssignRequest(1L, 2L, CALL, 4, false, false).
	 */
	public DynamicSMAssignRequest(Long commProfileId, Long locationId,
			DynamicSMAssignReason reason, Integer maxControllers)
	{
		super();
		this.commProfileId = commProfileId;
		this.locationId = locationId;
		this.reason = reason;
		this.maxControllers = maxControllers;
		this.hasRegistrations = false;
		this.isMassRegistration = false;
	}

	/**
	 * new DynamicSMAssignRequest(1L, 2L) equals the six-argument form (1L, 2L, PPM_RELOAD, null,
	 * false, false).
	 */
	public DynamicSMAssignRequest(Long commProfileId, Long locationId)
	{
		super();
		this.commProfileId = commProfileId;
		this.locationId = locationId;
		this.reason = DynamicSMAssignReason.PPM_RELOAD;
		this.maxControllers = null;
		this.hasRegistrations = false;
		this.isMassRegistration = false;
	}

	public Long getCommProfileId()
	{
		return commProfileId;
	}

	public Long getLocationId()
	{
		return locationId;
	}

	public DynamicSMAssignReason getReason()
	{
		return reason;
	}

	public Integer getMaxControllers()
	{
		return maxControllers;
	}

	public boolean hasRegistrations()
	{
		return hasRegistrations;
	}

	public boolean isMassRegistration()
	{
		return isMassRegistration;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((commProfileId == null) ? 0 : commProfileId.hashCode());
		// Fields are mixed in a fixed order with multiplier 31; reordering these steps changes the
		// hash values but not equality.
		result = prime * result + (hasRegistrations ? 1231 : 1237);
		result = prime * result + (isMassRegistration ? 1231 : 1237);
		result = prime * result
				+ ((locationId == null) ? 0 : locationId.hashCode());
		result = prime * result
				+ ((maxControllers == null) ? 0 : maxControllers.hashCode());
		result = prime * result + ((reason == null) ? 0 : reason.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// The exact class check keeps a subclass instance from ever equalling a base instance, so
		// equals stays symmetric.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		DynamicSMAssignRequest other = (DynamicSMAssignRequest) obj;
		if (commProfileId == null)
		{
			if (other.commProfileId != null)
			{
				return false;
			}
		}
		else if (!commProfileId.equals(other.commProfileId))
		{
			return false;
		}
		if (hasRegistrations != other.hasRegistrations)
		{
			return false;
		}
		if (isMassRegistration != other.isMassRegistration)
		{
			return false;
		}
		if (locationId == null)
		{
			if (other.locationId != null)
			{
				return false;
			}
		}
		else if (!locationId.equals(other.locationId))
		{
			return false;
		}
		if (maxControllers == null)
		{
			if (other.maxControllers != null)
			{
				return false;
			}
		}
		else if (!maxControllers.equals(other.maxControllers))
		{
			return false;
		}
		if (reason != other.reason)
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "DynamicSMAssignRequest[commProfileId=" + commProfileId
				+ ", locationId=" + locationId + ", reason=" + reason
				+ ", maxControllers=" + maxControllers + ", hasRegistrations="
				+ hasRegistrations + ", isMassRegistration="
				+ isMassRegistration + "]";
	}

}
