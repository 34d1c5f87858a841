/*
 * Holds the five values that define one failover group (an id, a domain name, an inverse domain
 * name and the ids of a primary and a secondary SM), fixed at construction and exposed through
 * getters. Equality, hashing and the text form all cover every one of the five fields, so two
 * instances built from the same values are interchangeable as map keys or set members.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * Defines a failover group. Contains all the information needed to create it.
 */
public class FailoverGroup implements Serializable
{
	private static final long serialVersionUID = 8435937322209737787L;

	/**
	 * The fields are final but package-private, so classes in this package can read them directly
	 * as well as through the getters.
	 */
	final long id;

	final String domainName;

	final String inverseDomainName;

	final long primarySMId;

	final long secondarySMId;

	public FailoverGroup(long id,
	            String domainName,
	            String inverseDomainName,
	            long primarySMId,
	            long secondarySMId)
    {
	    super();
	    this.id = id;
	    this.domainName = domainName;
	    this.inverseDomainName = inverseDomainName;
	    this.primarySMId = primarySMId;
	    this.secondarySMId = secondarySMId;
    }

	public long getId()
	{
		return id;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public String getInverseDomainName()
	{
		return inverseDomainName;
	}

	public long getPrimarySMId()
	{
		return primarySMId;
	}

	public long getSecondarySMId()
	{
		return secondarySMId;
	}

	public int hashCode()
    {
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + ((domainName == null) ? 0 : domainName.hashCode());
	    // Folds the 64-bit id into an int by XOR-ing its high and low halves; for example an id of
	    // 0x100000002 contributes 1 ^ 2 = 3. The two SM ids below are folded the same way.
	    result = prime * result + (int) (id ^ (id >>> 32));
	    result = prime * result + ((inverseDomainName == null) ? 0 : inverseDomainName.hashCode());
	    result = prime * result + (int) (primarySMId ^ (primarySMId >>> 32));
	    result = prime * result + (int) (secondarySMId ^ (secondarySMId >>> 32));
	    return result;
    }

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
	    // Uses an exact class match rather than instanceof, so an instance of a subclass is never
	    // equal to a plain FailoverGroup, even with the same field values.
	    if (getClass() != obj.getClass())
	    {
		    return false;
	    }
	    FailoverGroup other = (FailoverGroup) obj;
	    if (domainName == null)
	    {
		    if (other.domainName != null)
		    {
			    return false;
		    }
	    }
	    else if (!domainName.equals(other.domainName))
	    {
		    return false;
	    }
	    if (id != other.id)
	    {
		    return false;
	    }
	    if (inverseDomainName == null)
	    {
		    if (other.inverseDomainName != null)
		    {
			    return false;
		    }
	    }
	    else if (!inverseDomainName.equals(other.inverseDomainName))
	    {
		    return false;
	    }
	    if (primarySMId != other.primarySMId)
	    {
		    return false;
	    }
	    if (secondarySMId != other.secondarySMId)
	    {
		    return false;
	    }
	    return true;
    }

	public String toString()
	{
		return "FailoverGroup[id=" + id + 
				", domainName=" + domainName +
				", inverseDomainName=" + inverseDomainName + 
				", primarySMId=" + primarySMId + 
				", secondarySMId=" + secondarySMId + "]";
	}
}
