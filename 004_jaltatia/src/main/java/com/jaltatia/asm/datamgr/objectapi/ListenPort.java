/*
 * Describes one listening port (its number, transport name, address family, owning SIP entity,
 * optional SIP domain and an endpoint flag) and answers whether it fits a lookup in which any
 * criterion may be left out. Fields are set only by the constructors. The family is parsed from
 * text and falls back to IPv4, and a domain id of 0 is stored as null, so "no domain" has one
 * representation.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

public class ListenPort implements Serializable
{
	private static final long serialVersionUID = -1051828784936191045L;
	
	private final long id;
	private final Long sipEntityId;
	private final int portNumber;
	private final String transportProtocol;
	private final Long sipDomainId;
	private final boolean endpoint;
	private IPAddrFamilyType ipAddrFamily;
	
	public enum IPAddrFamilyType
	{
		/**
		 * IPv46 marks a port that serves both address families.
		 */
		IPv4,
		IPv6,
		IPv46
	}	

	public ListenPort(long id,
	                  Long sipEntityId,
	                  int portNumber,
	                  String transportProtocol,
	                  Long sipDomainId,
	                  boolean endpoint, 
	                  String ipaddr_family)
	{
		this.id = id;
		this.sipEntityId = sipEntityId;
		this.portNumber = portNumber;
		this.transportProtocol = transportProtocol;
		// Null and 0 both mean no domain and are stored as null, so getSipDomainId never returns
		// 0.
		this.sipDomainId = sipDomainId == null || sipDomainId.longValue() == 0 ? null : sipDomainId;
		this.endpoint = endpoint;
		setIPAddrFamilyType(ipaddr_family);
	}
	public ListenPort(long id,
	                  Long sipEntityId,
	                  int portNumber,
	                  String transportProtocol,
	                  Long sipDomainId,
	                  boolean endpoint)
	{
		this.id = id;
		this.sipEntityId = sipEntityId;
		this.portNumber = portNumber;
		this.transportProtocol = transportProtocol;
		this.sipDomainId = sipDomainId == null || sipDomainId.longValue() == 0 ? null : sipDomainId;
		this.endpoint = endpoint;
		// Without a family argument the port is taken to be IPv4 only.
		setIPAddrFamilyType(IPAddrFamilyType.IPv4.toString());
	}

	public ListenPort(long id, Long sipEntityId, int portNumber, String transportProtocol,
	    Long sipDomainId)
	{
			// This short form treats the port as an endpoint and as IPv4 only.
			this(id,sipEntityId,portNumber,transportProtocol,sipDomainId,true,IPAddrFamilyType.IPv4.toString());
	}

	public long getId()
	{
		return id;
	}

	public Long getSipEntityId()
	{
		return sipEntityId;
	}

	public int getPortNumber()
	{
		return portNumber;
	}

	public String getTransportProtocol()
	{
		return transportProtocol;
	}

	public Long getSipDomainId()
	{
		return sipDomainId;
	}

	public boolean getEndpoint()
	{
		return endpoint;
	}

    public IPAddrFamilyType getIPAddrFamily()
    {
        return ipAddrFamily;
    }
    
    private void setIPAddrFamilyType(String ipaddr_family)
    {
        try
        {
            // valueOf needs an exact, case-sensitive constant name such as "IPv46". Null or any
            // other text throws, is caught, and gives IPv4, so "ipv6" ends up as IPv4.
            ipAddrFamily = IPAddrFamilyType.valueOf(ipaddr_family);
        }
        catch(Exception e)
        {
            ipAddrFamily = IPAddrFamilyType.IPv4;
        }
    }

    public boolean matches(Integer portNumber,
                           String transportProtocol,
                           IPAddress.IPAddressFamily ipAddressFamily,
                           Boolean endpoint)
    {
        // Each null argument is a wildcard and every non-null one must match. The transport is
        // compared ignoring case, so "tcp" matches "TCP".
        if(portNumber != null && portNumber.intValue() != this.portNumber)
            return false;
        if(transportProtocol != null && !transportProtocol.equalsIgnoreCase(this.transportProtocol))
            return false;
        if(ipAddressFamily != null && !appliesForAddressFamily(ipAddressFamily))
            return false;
        if(endpoint != null && endpoint.booleanValue() != this.endpoint)
            return false;
        return true;
    }
    
    public boolean appliesForAddressFamily(IPAddress.IPAddressFamily ipAddressFamily)
    {
        // An IPv46 port matches any family, even a null argument, while IPv4 and IPv6 ports match
        // only their own family and reject null.
        if(ipAddrFamily == IPAddrFamilyType.IPv46)
            return true;
        if(ipAddrFamily == IPAddrFamilyType.IPv4 && ipAddressFamily == IPAddress.IPAddressFamily.IPV4)
            return true;
        if(ipAddrFamily == IPAddrFamilyType.IPv6 && ipAddressFamily == IPAddress.IPAddressFamily.IPV6)
            return true;
        return false;
    }
 
    @Override
    public String toString()
    {
      return "ListenPort[" + portNumber + "/" + ipAddrFamily + "/" + transportProtocol + " domain=" + sipDomainId
              + " endpoint=" + endpoint + "]";
    }
}
