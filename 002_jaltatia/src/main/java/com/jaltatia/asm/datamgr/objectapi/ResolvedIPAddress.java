/*
 * Describes one resolved network endpoint as an immutable, serializable value: an IP address with
 * an optional port, transport protocol, priority and weight, plus optional id and
 * hostnameresolution_id. Three shorter constructors chain to the full one, filling in null ids and
 * 0 for missing numbers. equals compares the protocol case-insensitively and leaves address
 * comparison to IPAddress.areEqual. hashCode lowercases the protocol and hashes
 * IPAddress.toExpandedForm of the address to match those two rules.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

public class ResolvedIPAddress implements Serializable {
	private static final long serialVersionUID = 4842984565029243835L;
	
	protected final Long id;
	
	protected final Long hostnameresolution_id;
	
	protected final String ipAddress;
	
	protected final int portnumber;
	
	protected final String transportprotocol;
	
	protected final int priority;
	
	protected final int weight;
	
	/**
	 * Address only: both ids and the protocol are null, and port, priority and weight are 0.
	 */
	public ResolvedIPAddress( final String ipAddress ) {
		this(null, null, ipAddress, 0, null, 0, 0);
	}
	
	public ResolvedIPAddress( final String ipAddress,
							  final int portnumber,
							  final String transportprotocol ) {
		this(null, null, ipAddress, portnumber, transportprotocol, 0, 0);
	}
	
	public ResolvedIPAddress( final String ipAddress,
							  final int portnumber,
							  final String transportprotocol,
							  final int priority,
							  final int weight ) {
		this(null, null, ipAddress, portnumber, transportprotocol, priority, weight);
	}
	
	/**
	 * Stores every value as given without validation; null ids mark an endpoint that carries no
	 * identifiers.
	 */
	public ResolvedIPAddress( final Long id,
							  final Long hostnameresolution_id,
							  final String ipAddress,
							  final int portnumber,
							  final String transportprotocol, 
							  final int priority,
							  final int weight ) {
		this.id = id;
		this.hostnameresolution_id = hostnameresolution_id;
		this.ipAddress = ipAddress;
		this.portnumber = portnumber;
		this.transportprotocol = transportprotocol;
		this.priority = priority;
		this.weight = weight;
	}
	
	public Long getId() {
		return this.id;
	}
	
	public Long getHostnameresolution_id() {
		return this.hostnameresolution_id;
	}

	public String getIpaddress() {
		return this.ipAddress;
	}

	public int getPortnumber() {
		return this.portnumber;
	}

	public String getTransportprotocol() {
		return this.transportprotocol;
	}

	public int getPriority() {
		return this.priority;
	}

	public int getWeight() {
		return this.weight;
	}
	
	@Override
	public String toString() {
	    return "ResolvedIPAddress[id=" + this.id +
	           " hostnameresolution_id=" + this.hostnameresolution_id +
	           " ipAddress=" + this.ipAddress +
	           " port=" + this.portnumber + 
	           " proto=" + this.transportprotocol +
	           " prio=" + this.priority +
	           " weight=" + this.weight + "]";
	  }
	
	/**
	 * Adds the parts together instead of weighting them, and the int sum may wrap harmlessly.
	 * Numeric fields are therefore interchangeable, so port 5060 with priority 10 hashes like port
	 * 10 with priority 5060. A change to how equals compares the protocol or the address must be
	 * mirrored here.
	 */
	@Override
	public int hashCode() {
		return (this.id == null ? 0 : this.id.hashCode()) + 
			   (this.hostnameresolution_id == null ? 0 : this.hostnameresolution_id.hashCode()) +
			   (this.ipAddress == null ? 0 : IPAddress.toExpandedForm(this.ipAddress).hashCode()) +
			   this.portnumber +
			   this.priority +
			   this.weight +
			   (this.transportprotocol == null ? 0 : this.transportprotocol.toLowerCase().hashCode());
	}
	
	/**
	 * Uses instanceof, so a subclass instance can equal a base instance. Because && binds tighter
	 * than ||, each test reports a mismatch when only this side is null, or when this side is
	 * non-null and its comparison fails.
	 */
	@Override
	public boolean equals(final Object o) {
		if(this == o) return true;
		if(o instanceof ResolvedIPAddress == false) return false;
		
		final ResolvedIPAddress addr = (ResolvedIPAddress)o;
		
		if(this.id == null && addr.id != null || this.id != null && this.id.equals(addr.id) == false) return false;
		if(this.hostnameresolution_id == null && addr.hostnameresolution_id != null || this.hostnameresolution_id != null && this.hostnameresolution_id.equals(addr.hostnameresolution_id) == false) return false;
		if(this.transportprotocol == null && addr.transportprotocol != null ||
		   this.transportprotocol != null && this.transportprotocol.equalsIgnoreCase(addr.transportprotocol) == false) return false;
		if(this.ipAddress == null && addr.ipAddress != null || this.ipAddress != null && IPAddress.areEqual(this.ipAddress, addr.ipAddress) == false) return false;
		// The numeric fields are checked last, and all three must match for a true result.
		if(this.portnumber == addr.portnumber &&
		   this.priority == addr.priority &&
		   this.weight == addr.weight) return true;
		return false;
	}
}
