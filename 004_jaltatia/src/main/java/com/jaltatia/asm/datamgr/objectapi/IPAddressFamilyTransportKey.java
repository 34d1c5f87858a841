/*
 * Pairs a transport with an IP address family so the combination can serve as a hash key. Both
 * parts are fixed at construction, may be null, and take part in equality and hashing.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmConstants;

/**
 * Key combining a transport and an IP address family.
 */
public class IPAddressFamilyTransportKey
{
  
  private final AsmConstants.TRANSPORT transport;
  
  private final IPAddress.IPAddressFamily ipAddressFamily;

  /**
   * @param transport the transport
   * @param ipAddressFamily IPv4 or IPv6
   */
  public IPAddressFamilyTransportKey(AsmConstants.TRANSPORT transport,
                             IPAddress.IPAddressFamily ipAddressFamily)
  {
    this.transport = transport;
    this.ipAddressFamily = ipAddressFamily;
  }

  public AsmConstants.TRANSPORT getTransport()
  {
    return transport;
  }

  public IPAddress.IPAddressFamily getIpAddressFamily()
  {
    return ipAddressFamily;
  }

  @Override
  public int hashCode()
  {
    int hashCode = 1;
    // Null parts hash as 0. Enum hash codes come from object identity, so this value can differ
    // between JVM runs and should not be stored.
    hashCode = hashCode * 37 + ((transport == null) ? 0 : transport.hashCode());
    hashCode = hashCode * 37 + ((ipAddressFamily == null) ? 0 : ipAddressFamily.hashCode());
    
    return hashCode;
  }
  
  @Override
  public boolean equals(Object o)
  {
    // Uses instanceof, so a subclass with the same two parts compares equal to this key.
    if (o instanceof IPAddressFamilyTransportKey)
    {
      IPAddressFamilyTransportKey other = (IPAddressFamilyTransportKey) o;
      
      if (!equalsWithNull(transport, other.transport))
      {
        return false;
      }
      
      if (!equalsWithNull(ipAddressFamily, other.ipAddressFamily))
      {
        return false;
      }
      
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Two nulls are equal and a null never equals a non-null; otherwise the first object's equals
   * decides.
   */
  private static boolean equalsWithNull(Object o1, Object o2)
  {
    if (o1 == null && o2 == null)
    {
      return true;
    }
    else if (o1 != null)
    {
      return o1.equals(o2);
    }
    else
    {
      return false;
    }
  }

  @Override
  public String toString()
  {
    return "AddressKey[transport=" + transport + ", ipAddressFamily=" + ipAddressFamily + "]";
  }

}
