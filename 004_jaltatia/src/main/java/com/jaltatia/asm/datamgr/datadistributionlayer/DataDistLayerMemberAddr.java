package com.jaltatia.asm.datamgr.datadistributionlayer;

import java.io.Serializable;

/**
 *This is a wrapper class over a group member address that implements the Serializable and Comparable interface.
 *Being Comparable lets the members be sorted in the membership.
 *It holds the group library's address as an opaque host id and exposes only relevant information.
 */
public class DataDistLayerMemberAddr implements Serializable, Comparable<DataDistLayerMemberAddr>{
	
	/**
	 * Field-by-field copy. hostId and memberVersion are shared by reference, and the mutability
	 * flag is carried over too.
	 */
	private static final long serialVersionUID = 7925983559328203702L;
	
	
	private String clusterName;
	private Object hostId;
	private String memberType;
	private Double memberVersion;
	private String memberIpAddr;
	/**
	 * Once this is false, the setters for clusterName, hostId and memberIpAddr throw
	 * IllegalStateException. memberType and memberVersion can still be set.
	 */
	private boolean isMutable = true;
	
	/**
	 * default constructor
	 */
	public DataDistLayerMemberAddr(){
		
		this.clusterName = null;
		this.hostId = null;
		this.memberType = null;
		this.memberVersion = null;
		this.memberIpAddr = null;
		isMutable = true;
		
	}
	/**
	 * Copies every field from addr, including isMutable, so a frozen address yields a frozen copy.
	 * hostId is shared by reference, not cloned.
	 */
	public DataDistLayerMemberAddr(DataDistLayerMemberAddr addr) {
		
		this.clusterName = addr.clusterName;
		this.hostId = addr.hostId;
		this.memberType = addr.memberType;
		this.memberVersion = addr.memberVersion;
		this.memberIpAddr = addr.memberIpAddr;
		isMutable = addr.isMutable;
		
	}
	
	public DataDistLayerMemberAddr(String aClusterName, Object aHostId){
		
		this.clusterName = aClusterName;
		this.hostId = aHostId;
		this.memberType = null;
		this.memberVersion = null;
		this.memberIpAddr = null;
		isMutable = true;
		
	}
	
	public DataDistLayerMemberAddr(String aClusterName, Object aHostId, String aMemberIpAddr){
		
		this.clusterName = aClusterName;
		this.hostId = aHostId;
		this.memberType = null;
		this.memberVersion = null;
		this.memberIpAddr = aMemberIpAddr;
		
		isMutable = true;
		
	}
	
		
	public DataDistLayerMemberAddr(String aClusterName, Object aHostId, String aMemberIpAddr,  Double aVersion){
		
		this.clusterName = aClusterName;
		this.hostId = aHostId;
		this.memberType = null;
		this.memberVersion = aVersion;
		this.memberIpAddr = aMemberIpAddr;
		isMutable = true;
		
	}
	
	/**
	 * Orders by the full toString text, so memberType is the leading sort key. IP, version and
	 * isMutable also take part, and null fields sort as the text "null". equals, by contrast,
	 * looks only at clusterName and hostId.
	 */
	@Override
	public int compareTo(DataDistLayerMemberAddr o) {
		return this.toString().compareTo(o.toString());
	}

	/**
	 * Checks if the two objects are equal
	 * 
	 * @return true if the object is the same as the obj argument; for this class it returns true if obj is not null and
	 * obj is an instance of DataDistLayerMemberAddr and host and clusterName are equal otherwise returns false.
	 */
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof DataDistLayerMemberAddr)){
			return false;
		}
		else{
			return (clusterName == null ? ((DataDistLayerMemberAddr) obj).getClusterName() == null :
				clusterName.equals(((DataDistLayerMemberAddr) obj).getClusterName())) &&
				(hostId == null ? ((DataDistLayerMemberAddr) obj).getHostId() == null :
				hostId.equals(((DataDistLayerMemberAddr) obj).getHostId()));
		}
	}

	public String getClusterName() {
		return clusterName;
	}
	
	public String getMemberType() {
		return memberType;
	}

	public Double getMemberVersion() {
		return memberVersion;
	}
	
	/**
	 * @param memberType to set
	 */
	public void setMemberType(String memberType) {
		this.memberType = memberType;
	}
	
	/**
	 * Sets ipAddress of this member.
     *
	 * @param memberIpAddr to set
	 */
	public void setMemberIpAddr(String memberIpAddr) {
		if (!isMutable) {
			throw new IllegalStateException("Object is not mutable.");
		}
		this.memberIpAddr = memberIpAddr;
	}
	
	/**
	 * @return host
	 */
	public Object getHostId() {
		return hostId;
	}
	
	/**
	 * @return host - just ip address without port
	 */
	public String getIpAddress() {
		if(hostId==null) {
			return null;
		}
		// Use given IP addr, if available
		if (memberIpAddr != null){
			return memberIpAddr;
		}
		// Falls back to the text before the first ':' of hostId, e.g. "node:7800" gives "node".
		// With no ':' indexOf returns -1, substring throws, and null is returned.
		String host = hostId.toString();
		try{
			return host.substring(0, host.indexOf(':'));
		} catch(Exception e){
			return null;
		}
	}

	/**
	 * Built from the same two fields as equals, and a null field contributes empty text, so equal
	 * objects always hash alike.
	 */
	public int hashCode() {
        return ((clusterName == null ? "" : clusterName) + (hostId == null? "" : hostId.toString())).hashCode();
	}

	/**
	 * @param clusterName the clusterName to set
	 */
	public void setClusterName(String clusterName) {
		if (!isMutable) {
			throw new IllegalStateException("Object is not mutable.");
		}
		this.clusterName = clusterName;
	}

	/**
	 * @param hostId the host to set
	 */
	public void setHostId(Object hostId) {
		if (!isMutable) {
			throw new IllegalStateException("Object is not mutable.");
		}
		this.hostId = hostId;
	}

	/**
	 * @param memberVersion the memberVersion to set
	 */
	public void setMemberVersion(Double memberVersion) {
		this.memberVersion = memberVersion;
	}

	/**
	 * @param isMutable the isMutable to set
	 */
	public void setIsMutable(boolean isMutable) {
		this.isMutable = isMutable;
	}

	public String toString(){
		return "DataDistLayerMemberAddr["  +
	        "memberType='" + memberType + "', " +
	        "clusterName='" + clusterName + "', " +
	        "hostId='" + hostId + "', " +
	        "IP='" + memberIpAddr + "', " +
	        "memberVersion='" + memberVersion + "', " +
	        "isMutable=" + isMutable + 
	        "]";

	}
}
