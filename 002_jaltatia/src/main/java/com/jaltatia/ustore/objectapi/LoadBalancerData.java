package com.jaltatia.ustore.objectapi;

/** The LoadBalancerData class represents data about a SM Load Balancer.
 *
 */
public class LoadBalancerData implements Comparable<LoadBalancerData>
{
    /** Constructor.
     * @param loadbalancerId  Indicates where in the load balancer list this item appears. Lower ids appear first.
     * @param key  Textual string from the load balancer configuration file
     * @param resolvedAddress  If key is a DNS name, this gives the IP address that the key resolved to.
     */
    public LoadBalancerData(long loadbalancerId, String key, String resolvedAddress)
    {
        this.loadbalancerId = loadbalancerId;
        this.key = key;
        this.resolvedAddress = resolvedAddress;
    }
    public long getLoadbalancerId()
    {
        return loadbalancerId;
    }
    /**
     * All three setters change fields used by equals, hashCode and compareTo, so an item must not
     * be changed while it sits in a hash set or sorted collection.
     */
    public void setLoadbalancerId(long loadbalancerId)
    {
        this.loadbalancerId = loadbalancerId;
    }
    public String getKey()
    {
        return key;
    }
    public void setKey(String key)
    {
        this.key = key;
    }
    public String getResolvedAddress()
    {
        return resolvedAddress;
    }
    public void setResolvedAddress(String resolvedAddress)
    {
        this.resolvedAddress = resolvedAddress;
    }
    @Override
    public String toString()
    {
        return "LoadBalancerData [loadbalancerId=" + loadbalancerId + ", key=" + key + ", resolvedAddress=" + resolvedAddress + "]";
    }
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        // Folds the 64-bit id into 32 bits by xoring its halves; an id of 4294967297 (2^32 + 1)
        // contributes 1 ^ 1 = 0.
        result = prime * result + (int)(loadbalancerId ^ (loadbalancerId >>> 32));
        result = prime * result + ((resolvedAddress == null) ? 0 : resolvedAddress.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LoadBalancerData other = (LoadBalancerData)obj;
        if (key == null)
        {
            if (other.key != null)
                return false;
        }
        else if (!key.equals(other.key))
            return false;
        if (loadbalancerId != other.loadbalancerId)
            return false;
        if (resolvedAddress == null)
        {
            if (other.resolvedAddress != null)
                return false;
        }
        else if (!resolvedAddress.equals(other.resolvedAddress))
            return false;
        return true;
    }
    @Override
    public int compareTo(LoadBalancerData other)
    {
        // Orders by id, then key, then resolved address, so compareTo returns 0 exactly when
        // equals is true. When ids tie, a null key throws NullPointerException, and so does a null
        // resolved address when the keys also tie.
        int rc = 0;
        if (this.loadbalancerId < other.loadbalancerId)
            rc = -1;
        else if (this.loadbalancerId > other.loadbalancerId)
            rc = 1;
        else
        {
            // Loadbalancer id's are the same, use the key values as the tie breaker.
            rc = this.key.compareTo(other.key);
            if (rc == 0)
                rc = this.resolvedAddress.compareTo(other.resolvedAddress);
        }
        return rc;
    };
    private long    loadbalancerId;
    private String  key;
    private String  resolvedAddress;
}
