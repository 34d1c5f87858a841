/*
 * Immutable, serializable value that reports a change to a comm profile: the profile id, an
 * operation type from DAOReplicationEvent, a user community id, a survivability server id and a
 * local flag. Every field is final and set once in the constructor, and there are no setters.
 * equals and hashCode both cover all five fields, and the three Long fields may be null, so
 * instances can serve as map keys or set members.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;

import java.io.Serializable;

public class DynamicCommProfileChanged implements Serializable
{
	private final Long							commProfileId;
	private final DAOReplicationEvent.OperationType	operation;
	private final Long							userCommunityId;
	private final Long							survivabilityServerId;
	private final boolean						isLocal;

	/**
	 * Keep this constant fixed so the serialized form stays compatible; changing it makes
	 * instances serialized earlier fail to deserialize with InvalidClassException.
	 */
	private static final long					serialVersionUID	= -3448276138499563915L;

	public DynamicCommProfileChanged(Long commProfileId,
			DAOReplicationEvent.OperationType operation, Long userCommunityId,
			Long survivabilityServerId, boolean isLocal)
	{
		super();
		this.commProfileId = commProfileId;
		this.operation = operation;
		this.userCommunityId = userCommunityId;
		this.survivabilityServerId = survivabilityServerId;
		this.isLocal = isLocal;
	}

	/**
	 * Static accessor for the constant; it is not instance state and plays no part in equals or
	 * hashCode.
	 */
	public static long getSerialversionuid()
	{
		return serialVersionUID;
	}

	public Long getCommProfileId()
	{
		return commProfileId;
	}

	public DAOReplicationEvent.OperationType getOperation()
	{
		return operation;
	}

	public Long getUserCommunityId()
	{
		return userCommunityId;
	}

	public Long getSurvivabilityServerId()
	{
		return survivabilityServerId;
	}

	public boolean isLocal()
	{
		return isLocal;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((commProfileId == null) ? 0 : commProfileId.hashCode());
		// Each step multiplies the running result by 31 and adds the field's hash, with a boolean
		// adding 1231 or 1237 as Boolean.hashCode does; with commProfileId null and isLocal true,
		// the result is 31*1+0 = 31 and then 31*31+1231 = 2192.
		result = prime * result + (isLocal ? 1231 : 1237);
		result = prime * result
				+ ((operation == null) ? 0 : operation.hashCode());
		result = prime
				* result
				+ ((survivabilityServerId == null) ? 0 : survivabilityServerId
						.hashCode());
		result = prime * result
				+ ((userCommunityId == null) ? 0 : userCommunityId.hashCode());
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
		// Comparing classes rather than using instanceof means a subclass instance never equals a
		// base instance, which keeps equals symmetric.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		DynamicCommProfileChanged other = (DynamicCommProfileChanged) obj;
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
		if (isLocal != other.isLocal)
		{
			return false;
		}
		// operation is compared by identity with != rather than with equals, unlike the three Long
		// fields.
		if (operation != other.operation)
		{
			return false;
		}
		if (survivabilityServerId == null)
		{
			if (other.survivabilityServerId != null)
			{
				return false;
			}
		}
		else if (!survivabilityServerId.equals(other.survivabilityServerId))
		{
			return false;
		}
		if (userCommunityId == null)
		{
			if (other.userCommunityId != null)
			{
				return false;
			}
		}
		else if (!userCommunityId.equals(other.userCommunityId))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "DynamicCommProfileChanged[commProfileId=" + commProfileId
				+ ", operation=" + operation + ", userCommunityId="
				+ userCommunityId + ", survivabilityServerId="
				+ survivabilityServerId + ", isLocal=" + isLocal + "]";
	}

}
