/*
 * Holds the configuration of one SIP entity as a serializable value. That covers a normalized type
 * string, up to two addresses and a separate SIP FQDN (each wrapped in FQDNOrIpAddr), monitoring
 * and timer settings, CDR and bandwidth-sharing options, and per-family failover ports. It also
 * keeps lazily created collections of listen ports and monitoring response rules. Every public
 * constructor except the copy constructor funnels into the widest one, which normalizes the type
 * and preferred handle type strings and derives the address family before the addresses are
 * stored. Per-family address lookups, the failover port map and the response prefix match are
 * computed from the fields on each call. The listen port list and response handling map stay null
 * until their first entry is added and go back to null when the last one is removed, so readers
 * must handle null.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmConstants.TRANSPORT;
import com.jaltatia.asm.datamgr.objectapi.IPAddress.IPAddressFamily;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SIPEntity implements Serializable {
	/**
	 * Fixed so that serialized instances keep deserializing after the class is recompiled;
	 * changing it makes previously serialized forms fail with an InvalidClassException.
	 */
	private static final long serialVersionUID = -1905272531674140429L;
	
	final long                      id;
	final String                    type; // SIPEntityType
	/**
	 * Derived in setAddresses from the family string, falling back to IPv4 for any name that is
	 * not exactly an enum constant; it decides whether the second address is kept.
	 */
	IPAddrFamilyType                ipAddrFamilyType;
	FQDNOrIpAddr                    fqdnoripaddr;		// first address/FQDN
	FQDNOrIpAddr                    fqdnoripaddr2;		// second address/FQDN
	FQDNOrIpAddr                    sip_fqdn;			// dedicated SIP FQDN
	final String                    name;
	final boolean                   useRFC3263;

	/**
	 * This field and outboundproxyId are not final because setAdaptation_id and
	 * setOutboundproxy_id may replace them; both feed hashCode and equals, so changing them
	 * changes the entity's hash.
	 */
	Long                            adaptationId;
	Long                            outboundproxyId;
	final Long                      locationId;

	final int                       timerBFSecs;
	final Boolean                   doMonitoring;
	final int                       monitorProactiveSecs;
	final int                       monitorReactiveSecs;
	final int                       monitorRetries;
	/**
	 * Constructors that take no OK-response count pass 1 here.
	 */
	final int                       monitorOkResponses;
	
	final boolean					cacCapable;

    static public enum CDRSetting {ingress, egress, both, none}
	/**
	 * Constructors without a CDR parameter pass CDRSetting.none.
	 */
	final CDRSetting                cdrsetting;
		
	/**
	 * IPv46 is the only family for which the second address is stored; with IPv4 or IPv6,
	 * setAddresses replaces it by a wrapper of null.
	 */
	public static enum IPAddrFamilyType {IPv4, IPv6, IPv46};
	
	/**
	 * When the input type matched one of these ignoring case, the type field holds the exact
	 * spelling below; the getIs... checks compare case-sensitively against these values.
	 */
	public static class SIPEntityType {
		public static final String ASM                     = "ASM";
		public static final String AMS                     = "AMS";
		public static final String CM                      = "CM";
		public static final String ENDPOINT_CONCENTRATOR   = "ENDPTCONC";
		public static final String ELIN                    = "ELIN";
		public static final String GATEWAY                 = "Gateway";
		public static final String Modular_Messaging       = "Modular Messaging";
		public static final String MMCS                    = "MMCS";
		public static final String PS					   = "PS";
		public static final String EDP                     = "CE";
		public static final String SIP_Trunk               = "SIP Trunk";
		public static final String Survivability_Server    = "Survivability Server";
		public static final String SVCPRO                  = "SVCPRO";
		public static final String VP                      = "VP";
		public static final String OTHER                   = "OTHER";
	};
	
	/**
	 * Holds zero, one or two ids, in the order bwSharingSm1Id then bwSharingSm2Id, with nulls
	 * skipped; isBwSharer only tests whether it is empty.
	 */
	final List<Long>                bwSharingSmIds = new ArrayList<Long>();
	final Integer					tcpFailoverPort;
	final Integer					tlsFailoverPort;
	final Integer					tcpFailoverPortIPv6;
	final Integer					tlsFailoverPortIPv6;

	final String					preferredHandleType;
	
	/**
	 * Null means no listen ports; otherwise a CopyOnWriteArrayList, so getListenPorts and
	 * getListenPort can iterate while ports are added or removed.
	 */
	List<ListenPort>				listenPorts;
	
	final boolean					isSecurable;
	final boolean                   ipAddrTolerant;

	final Long                      loadBalancerId;
    /**
     * Keyed by each entry's own id; null while no entry is present, so addResponseHandling creates
     * it and removeResponseHandling drops it again when it empties.
     */
    protected Map<Long,SipMonResponseHandling> sipMonResponseHandling;
	
	/**
	 * Every other value constructor ends here. The type is normalized first. setAddresses then
	 * fixes the family before deciding whether fqdnoripaddr2 keeps its value. setSipFqdn wraps the
	 * SIP FQDN even when it is null. As a result the three address fields always hold wrapper
	 * objects after construction, which the address getters rely on. loadBalancerId may be null.
	 */
	public SIPEntity(long id, String type, String ipAddrFamilyTypeStr,
			String fqdnoripaddr, String fqdnoripaddr2, String sip_fqdn, String name, boolean useRFC3263, 
			Long adaptationId, Long outboundproxyId, Long locationId, int timerBFSecs,
			Boolean doMonitoring, int monitorProactiveSecs, int monitorReactiveSecs, int monitorRetries, int monitorOkResponses,
			CDRSetting cdrsetting, boolean cacCapable, Long bwSharingSm1Id, Long bwSharingSm2Id, 
			Integer tcpFailoverPort, Integer tlsFailoverPort, Integer tcpFailoverPortIPv6, Integer tlsFailoverPortIPv6,
			String preferredHandleType, boolean supportsEndToEndSecureIndicator, boolean ipAddrTolerant,Long loadBalancerId) {

		this.id = id;
		this.type = getSIPEntityTypeFromString(type);	
		setAddresses(ipAddrFamilyTypeStr, fqdnoripaddr, fqdnoripaddr2);
		setSipFqdn(sip_fqdn);
	    this.name = name;
	    this.useRFC3263 = useRFC3263;

	    this.adaptationId = adaptationId;
	    this.outboundproxyId = outboundproxyId;
	    this.locationId = locationId;

	    this.timerBFSecs = timerBFSecs;

	    this.doMonitoring = doMonitoring;
	    this.monitorProactiveSecs = monitorProactiveSecs;
	    this.monitorReactiveSecs = monitorReactiveSecs;
	    this.monitorRetries = monitorRetries;
	    this.monitorOkResponses = monitorOkResponses;

	    this.cdrsetting = cdrsetting;
	    
	    this.cacCapable = cacCapable;
	    // Null ids are skipped, so ids 7 and null give the list [7] and isBwSharer is true.
	    if (bwSharingSm1Id != null) {
	    	bwSharingSmIds.add(bwSharingSm1Id);
	    }
	    if (bwSharingSm2Id != null) {
	    	bwSharingSmIds.add(bwSharingSm2Id);
	    }
		this.tcpFailoverPort = tcpFailoverPort;
	    this.tlsFailoverPort = tlsFailoverPort;
		this.tcpFailoverPortIPv6 = tcpFailoverPortIPv6;
	    this.tlsFailoverPortIPv6 = tlsFailoverPortIPv6;
	    
	    // Stored upper-cased, so "sip" becomes "SIP".
	    this.preferredHandleType = getCommProfileTypeFromString(preferredHandleType);
	    
	    // Both collections start as null; addListenPort, addResponseHandling or update fill them
	    // later.
	    listenPorts = null;
	    sipMonResponseHandling = null;

	    this.isSecurable = supportsEndToEndSecureIndicator;
	    this.ipAddrTolerant = ipAddrTolerant;

	    this.loadBalancerId = loadBalancerId;
	}

	public SIPEntity(long id, String type, String ipAddrFamilyTypeStr,
			String fqdnoripaddr, String fqdnoripaddr2, String sip_fqdn, String name, boolean useRFC3263, 
			Long adaptationId, Long outboundproxyId, Long locationId, int timerBFSecs,
			Boolean doMonitoring, int monitorProactiveSecs, int monitorReactiveSecs, int monitorRetries, int monitorOkResponses,
			CDRSetting cdrsetting, boolean cacCapable, Long bwSharingSm1Id, Long bwSharingSm2Id, 
			Integer tcpFailoverPort, Integer tlsFailoverPort, Integer tcpFailoverPortIPv6, Integer tlsFailoverPortIPv6,
			String preferredHandleType, boolean supportsEndToEndSecureIndicator, boolean ipAddrTolerant) {
			// Same as the widest constructor but with no load balancer id.
			this(id, type, ipAddrFamilyTypeStr, fqdnoripaddr, fqdnoripaddr2, sip_fqdn, name, useRFC3263, adaptationId, outboundproxyId, 
					locationId, timerBFSecs, doMonitoring, monitorProactiveSecs,
					monitorReactiveSecs, monitorRetries, monitorOkResponses, cdrsetting,cacCapable,
					bwSharingSm1Id, bwSharingSm2Id, tcpFailoverPort, tlsFailoverPort, tcpFailoverPortIPv6, tlsFailoverPortIPv6,
					preferredHandleType, supportsEndToEndSecureIndicator, ipAddrTolerant, null);
	}

	
	public SIPEntity(long id, String type, String ipAddrFamilyTypeStr,
			String fqdnoripaddr, String fqdnoripaddr2, String name, boolean useRFC3263, 
			Long adaptationId, Long outboundproxyId, Long locationId, int timerBFSecs,
			Boolean doMonitoring, int monitorProactiveSecs, int monitorReactiveSecs, int monitorRetries,
			CDRSetting cdrsetting, boolean cacCapable, Long bwSharingSm1Id, Long bwSharingSm2Id, 
			Integer tcpFailoverPort, Integer tlsFailoverPort, Integer tcpFailoverPortIPv6, Integer tlsFailoverPortIPv6,
			String preferredHandleType, boolean supportsEndToEndSecureIndicator, boolean ipAddrTolerant) {
			// Delegates with no SIP FQDN and an OK-response count of 1.
			this(id, type, ipAddrFamilyTypeStr, fqdnoripaddr, fqdnoripaddr2, null, name, useRFC3263, adaptationId, outboundproxyId, 
					locationId, timerBFSecs, doMonitoring, monitorProactiveSecs,
					monitorReactiveSecs, monitorRetries, 1, cdrsetting,cacCapable,
					bwSharingSm1Id, bwSharingSm2Id, tcpFailoverPort, tlsFailoverPort, tcpFailoverPortIPv6, tlsFailoverPortIPv6,
					preferredHandleType, supportsEndToEndSecureIndicator, ipAddrTolerant);
	}

	public SIPEntity(long id, String type, String ipAddrFamilyTypeStr,
			String fqdnoripaddr, String fqdnoripaddr2, String sipFqdn, String name, boolean useRFC3263, 
			Long adaptationId, Long outboundproxyId, Long locationId, int timerBFSecs,
			Boolean doMonitoring, int monitorProactiveSecs, int monitorReactiveSecs, int monitorRetries,
			CDRSetting cdrsetting, boolean cacCapable, Long bwSharingSm1Id, Long bwSharingSm2Id, 
			Integer tcpFailoverPort, Integer tlsFailoverPort, Integer tcpFailoverPortIPv6, Integer tlsFailoverPortIPv6,
			String preferredHandleType, boolean supportsEndToEndSecureIndicator, boolean ipAddrTolerant) {
			// Keeps the SIP FQDN but, like the previous form, fixes the OK-response count at 1.
			this(id, type, ipAddrFamilyTypeStr, fqdnoripaddr, fqdnoripaddr2, sipFqdn, name, useRFC3263, adaptationId, outboundproxyId, 
					locationId, timerBFSecs, doMonitoring, monitorProactiveSecs,
					monitorReactiveSecs, monitorRetries, 1, cdrsetting,cacCapable,
					bwSharingSm1Id, bwSharingSm2Id, tcpFailoverPort, tlsFailoverPort, tcpFailoverPortIPv6, tlsFailoverPortIPv6,
					preferredHandleType, supportsEndToEndSecureIndicator, ipAddrTolerant);
	}

	public SIPEntity(long id, String type, String fqdnoripaddr, String name, 
			boolean useRFC3263, Long adaptationId, Long outboundproxyId, Long locationId, 
			int timerBFSecs, Boolean doMonitoring, int monitorProactiveSecs, int monitorReactiveSecs, 
			int monitorRetries, CDRSetting cdrsetting, boolean cacCapable, Long bwSharingSm1Id, Long bwSharingSm2Id, 
			Integer tcpFailoverPort, Integer tlsFailoverPort, Integer tcpFailoverPortIPv6, Integer tlsFailoverPortIPv6,
			String preferredHandleType, boolean supportsEndToEndSecureIndicator) {

			// Single-address form. The family is IPv4, so fqdnoripaddr2 becomes a wrapper of null,
			// the SIP FQDN is null through the form without it, and ipAddrTolerant is false.
			this(id, type, IPAddrFamilyType.IPv4.toString(), fqdnoripaddr, null, name, useRFC3263, 
					adaptationId, outboundproxyId, locationId,
					timerBFSecs, doMonitoring, monitorProactiveSecs, 
					monitorReactiveSecs, monitorRetries, cdrsetting, cacCapable, bwSharingSm1Id, bwSharingSm2Id, 
					tcpFailoverPort, tlsFailoverPort, tcpFailoverPortIPv6, tlsFailoverPortIPv6, preferredHandleType,
					supportsEndToEndSecureIndicator, false);
	}

	public SIPEntity(long id, String type, String fqdnoripaddr, String name, 
			boolean useRFC3263, Long adaptationId, Long outboundproxyId, Long locationId, 
			int timerBFSecs, Boolean doMonitoring, int monitorProactiveSecs, int monitorReactiveSecs, 
			int monitorRetries, boolean cacCapable, Long bwSharingSm1Id, Long bwSharingSm2Id, 
				Integer tcpFailoverPort, Integer tlsFailoverPort, Integer tcpFailoverPortIPv6, Integer tlsFailoverPortIPv6,
				String preferredHandleType) {

			// Passes CDRSetting.none and marks the entity as not securable. The type and handle
			// type are normalized here and again in the widest constructor, which returns an
			// already canonical or upper-cased value unchanged.
			this(id, getSIPEntityTypeFromString(type), fqdnoripaddr, name, useRFC3263, 
				adaptationId, outboundproxyId, locationId,
				timerBFSecs, doMonitoring, monitorProactiveSecs, 
				monitorReactiveSecs, monitorRetries, CDRSetting.none, cacCapable, bwSharingSm1Id, bwSharingSm2Id, 
				tcpFailoverPort, tlsFailoverPort, tcpFailoverPortIPv6, tlsFailoverPortIPv6, getCommProfileTypeFromString(preferredHandleType), false);
	}

	public SIPEntity(long id, String type, String fqdnoripaddr, String name, 
		boolean useRFC3263, Long adaptationId, Long outboundproxyId, Long locationId, 
			int timerBFSecs, Boolean doMonitoring, int monitorProactiveSecs, int monitorReactiveSecs, 
		int monitorRetries, boolean cacCapable, Long bwSharingSm1Id, Long bwSharingSm2Id, 
			String preferredHandleType) {

			// Same as the previous form with all four failover ports null, so getSmContactPorts
			// returns an empty map.
			this(id, getSIPEntityTypeFromString(type), fqdnoripaddr, name, useRFC3263, 
				adaptationId, outboundproxyId, locationId,
				timerBFSecs, doMonitoring, monitorProactiveSecs, 
				monitorReactiveSecs, monitorRetries, CDRSetting.none, cacCapable, bwSharingSm1Id, bwSharingSm2Id, 
				null, null, null, null, getCommProfileTypeFromString(preferredHandleType), false);
	}

	/**
	 *  A copy of the given SIP Entity. The id list, listen port list and
	 *  response handling map are copied; their elements are shared references.
	 */
	public SIPEntity(SIPEntity oldEntity) {
	    id = oldEntity.id;
	    type = oldEntity.type;
	    this.ipAddrFamilyType = oldEntity.ipAddrFamilyType;
	    this.fqdnoripaddr = oldEntity.fqdnoripaddr;
	    this.fqdnoripaddr2 = oldEntity.fqdnoripaddr2;
	    this.sip_fqdn = oldEntity.sip_fqdn;
	    name = oldEntity.name;
	    useRFC3263 = oldEntity.useRFC3263;

	    adaptationId = oldEntity.adaptationId;
	    outboundproxyId = oldEntity.outboundproxyId;
	    locationId = oldEntity.locationId;

	    timerBFSecs = oldEntity.timerBFSecs;

	    doMonitoring = oldEntity.doMonitoring;
	    monitorProactiveSecs = oldEntity.monitorProactiveSecs;
	    monitorReactiveSecs = oldEntity.monitorReactiveSecs;
	    monitorRetries = oldEntity.monitorRetries;
	    monitorOkResponses = oldEntity.monitorOkResponses;

	    cdrsetting = oldEntity.cdrsetting;
	    
	    cacCapable = oldEntity.cacCapable;
	    // The ids go into this entity's own new ArrayList, so later changes to either entity's id
	    // list do not reach the other.
	    bwSharingSmIds.addAll(oldEntity.bwSharingSmIds);
	    this.preferredHandleType = oldEntity.preferredHandleType;
		this.tcpFailoverPort = oldEntity.tcpFailoverPort;
	    this.tlsFailoverPort = oldEntity.tlsFailoverPort;
		this.tcpFailoverPortIPv6 = oldEntity.tcpFailoverPortIPv6;
	    this.tlsFailoverPortIPv6 = oldEntity.tlsFailoverPortIPv6;

	    // thread-safe collections are used here
	    if (oldEntity.listenPorts == null) {
	    	listenPorts = null;
	    }
	    else {
	    	// A separate list, so adding or removing ports on the copy later leaves the source's
	    	// list unchanged.
	    	listenPorts = new CopyOnWriteArrayList<ListenPort>();
	    	listenPorts.addAll(oldEntity.listenPorts);
	    }
	    
	    if (oldEntity.sipMonResponseHandling == null) {
	    	sipMonResponseHandling = null;
	    }
	    else {
	    	// A default-sized map, unlike the small one built by update and addResponseHandling;
	    	// the entries are the same either way.
	    	sipMonResponseHandling = new ConcurrentHashMap<Long,SipMonResponseHandling>();
	    	sipMonResponseHandling.putAll(oldEntity.sipMonResponseHandling);
	    }
	    
	    this.isSecurable = oldEntity.isSecurable ; 
	    this.ipAddrTolerant =  oldEntity.ipAddrTolerant; 

	    this.loadBalancerId = oldEntity.loadBalancerId;
	} 

	public SIPEntity(Long id, String fqdnoripaddr, String name, Boolean doMonitoring) {
		// Shortcut for an ASM entity. Adaptation, outbound proxy and location ids are 0, the timer
		// is 4, proactive and reactive intervals are 900 and 120 seconds, and there is 1 retry.
		// There is no CDR, no CAC or bandwidth sharing, no failover port, and the preferred handle
		// type is empty.
		this(id.longValue(), SIPEntityType.ASM, fqdnoripaddr, name, false, Long.valueOf(0), Long.valueOf(0), Long.valueOf(0),
				4, doMonitoring, 900, 120, 1, CDRSetting.none, false, null, null, null, null, null, null,
				"", false);	
	}

	public SIPEntity(Long id, String fqdnoripaddr, String name, Long locationId, Boolean doMonitoring) {
		// Same ASM defaults as the previous shortcut, but with the given location id.
		this(id.longValue(), SIPEntityType.ASM, fqdnoripaddr, name, false, Long.valueOf(0), Long.valueOf(0), locationId,
				4, doMonitoring, 900, 120, 1, CDRSetting.none, false, null, null, null, null, null, null,
				"", false);	
	}

	public SIPEntity(Long id, String fqdnoripaddr, String name, boolean cacCapable, Long bwSharingSm1Id, Long bwSharingSm2Id) {
		// Shortcut for a CM entity with monitoring off, keeping the CAC flag and up to two
		// bandwidth-sharing ids; the other values match the ASM shortcuts.
		this(id.longValue(), SIPEntityType.CM, fqdnoripaddr, name, false, Long.valueOf(0), Long.valueOf(0), Long.valueOf(0),
				4, Boolean.valueOf(false), 900, 120, 1, CDRSetting.none, cacCapable,
				bwSharingSm1Id, bwSharingSm2Id, null, null, null, null, "", false);	
	}

	/**
	 * Maps the input to the constant it equals ignoring case, so "gateway" becomes "Gateway" and
	 * "endptconc" becomes "ENDPTCONC". Null stays null. An unknown string such as "Proxy" is
	 * returned unchanged, and then every getIs... check is false.
	 */
	private static String getSIPEntityTypeFromString(String string) {
		if (string == null) {
			return null;
		}
		if (SIPEntityType.ASM.equalsIgnoreCase(string)) {
				return SIPEntityType.ASM;
		}
		else if (SIPEntityType.AMS.equalsIgnoreCase(string)) {
				return SIPEntityType.AMS;
		}
		else if (SIPEntityType.CM.equalsIgnoreCase(string)) {
				return SIPEntityType.CM;
		}
		else if (SIPEntityType.ELIN.equalsIgnoreCase(string)) {
				return SIPEntityType.ELIN;
		}
		else if (SIPEntityType.GATEWAY.equalsIgnoreCase(string)) {
				return SIPEntityType.GATEWAY;
		}
		else if (SIPEntityType.Modular_Messaging.equalsIgnoreCase(string)) {
				return SIPEntityType.Modular_Messaging;
		}
		else if (SIPEntityType.MMCS.equalsIgnoreCase(string)) {
				return SIPEntityType.MMCS;
		}
		else if (SIPEntityType.PS.equalsIgnoreCase(string)) {
				return SIPEntityType.PS;
		}
		else if (SIPEntityType.EDP.equalsIgnoreCase(string)) {
				return SIPEntityType.EDP;
		}
		else if (SIPEntityType.SIP_Trunk.equalsIgnoreCase(string)) {
				return SIPEntityType.SIP_Trunk;
		}
		else if (SIPEntityType.Survivability_Server.equalsIgnoreCase(string)) {
				return SIPEntityType.Survivability_Server;
		}
		else if (SIPEntityType.SVCPRO.equalsIgnoreCase(string)) {
				return SIPEntityType.SVCPRO;
		}
		else if (SIPEntityType.VP.equalsIgnoreCase(string)) {
				return SIPEntityType.VP;
		}
		else if (SIPEntityType.ENDPOINT_CONCENTRATOR.equalsIgnoreCase(string)) {
				return SIPEntityType.ENDPOINT_CONCENTRATOR;
		}
		else if (SIPEntityType.OTHER.equalsIgnoreCase(string)) {
				return SIPEntityType.OTHER;
		}
		return string;
	}
	
	/**
	 * Every branch returns the upper-cased input, so any non-null string comes back in its
	 * upper-case form; for example "aus" gives "AUS" and "foo" gives "FOO". The conversion uses
	 * the default locale.
	 */
	private static String getCommProfileTypeFromString(String string) {
		if (string == null) {
			return null;
		}

		// Make string all UPPERCASE so we can compare for equality
		  string = string.toUpperCase();
		  if (string.equals("SIP")) {
		       return "SIP";
		  } else if (string.equals("CM")) {
		       return "CM";
		  } else if (string.equals("PS")) {
		       return "PS";
		  } else if (string.equals("AUS")) {
		       return "AUS";
		  }
		  
		return string;
	}	
	
	public long getId() {
		return id;
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * Exact comparison with the canonical spelling; mixed-case input such as "asm" still counts
	 * because the constructor normalized type.
	 */
	public boolean getIsASM() {
		return SIPEntityType.ASM.equals(type);
	}

	public boolean getIsSipTrunk(){
		return SIPEntityType.SIP_Trunk.equals(type);
	}
	
	public boolean isServiceProvider(){
		return SIPEntityType.SVCPRO.equals(type);
	}
	
	public boolean getIsCM() {
		return SIPEntityType.CM.equals(type);
	}

	public boolean getIsELIN() {
		return SIPEntityType.ELIN.equals(type);
	}
	
	public boolean getIsAMS() {
		return SIPEntityType.AMS.equals(type);
	}
	
	public boolean getIsEDP() {
		return SIPEntityType.EDP.equals(type);
	}
	
	public boolean getIsSurvivabilityServer() {
		return SIPEntityType.Survivability_Server.equals(type);
	}
	
	public IPAddrFamilyType getIPAddrFamilyType() {
		return ipAddrFamilyType;
	}
	/**
	 * Enum.valueOf is case-sensitive, so "IPv6" selects IPv6, but "ipv6" or "IPV6" falls back to
	 * IPv4, and the given second address is then discarded.
	 */
	private void setAddresses(String ipAddrFamilyTypeStr, String fqdnoripaddr, String fqdnoripaddr2) {
		try {
			ipAddrFamilyType = IPAddrFamilyType.valueOf(ipAddrFamilyTypeStr);
		} catch (IllegalArgumentException e) {
			ipAddrFamilyType = IPAddrFamilyType.IPv4;
		}
		setFqdnoripaddr(fqdnoripaddr);
		if (ipAddrFamilyType == IPAddrFamilyType.IPv46) {
			setFqdnoripaddr2(fqdnoripaddr2);
		}
		else {
			setFqdnoripaddr2((String)null);
		}
	}
	public String getFqdnoripaddr() {
		// Delegates without a null check, which holds because every path that sets this field
		// stores a new FQDNOrIpAddr.
		return fqdnoripaddr.getFqdnoripaddr();
	}
	public FQDNOrIpAddr getFQDNOrIpAddr() {
		return fqdnoripaddr;
	}
	public String getFqdnoripaddr2() {
		return fqdnoripaddr2.getFqdnoripaddr();
	}
	public FQDNOrIpAddr getFQDNOrIpAddr2() {
		return fqdnoripaddr2;
	}
	public String getSIPFqdn() {
		return sip_fqdn.getFqdnoripaddr();
	}
	public FQDNOrIpAddr getSIPFQDN() {
		return sip_fqdn;
	}
	
	/**
	 * Returns a fresh list of zero to two wrappers, first address then second, leaving out empty
	 * ones; the SIP FQDN is not included.
	 */
	public List<FQDNOrIpAddr> getFQDNOrIPAddrs() {
		List<FQDNOrIpAddr> addresses = new ArrayList<FQDNOrIpAddr>();
		if (!fqdnoripaddr.isNull()) {
			addresses.add(fqdnoripaddr);
		}
		if (!fqdnoripaddr2.isNull()) {
			addresses.add(fqdnoripaddr2);
		}
		return addresses;
	}
	/**
	 * Null when getFQDNOrIpAddr finds no address for that family.
	 */
	public String getFqdnoripaddr(IPAddressFamily ipAddrFamily) {
		FQDNOrIpAddr fqdnOrIpAddr = getFQDNOrIpAddr(ipAddrFamily);
		if (fqdnOrIpAddr != null) {
			return fqdnOrIpAddr.getFqdnoripaddr();
		}
		else {
			return null;
		}
	}
	/**
	 * Picks the stored address that serves a family. For IPV4 it returns the first address when
	 * the family is IPv4 or IPv46, and null for IPv6. For IPV6 it returns the first address when
	 * the family is IPv6. Any other requested family gives null.
	 */
	public FQDNOrIpAddr getFQDNOrIpAddr(IPAddressFamily requestedAddressFamily) {
		if (requestedAddressFamily == IPAddressFamily.IPV4) {
			switch (ipAddrFamilyType) {
				case IPv4 :
					return fqdnoripaddr;
				case IPv46 :
					return fqdnoripaddr;
				default :
					return null; //there is no IPv4 address
			}
		}
		else if (requestedAddressFamily == IPAddressFamily.IPV6) {
			switch (ipAddrFamilyType) {
				case IPv6 :
					return fqdnoripaddr;
				// With IPv46 the second address serves IPv6. If the second address is empty, the
				// first is returned only if it is an FQDN. An entity holding only a host name
				// therefore answers with that name for both families, while one holding only an IP
				// address answers null for IPV6.
				case IPv46 : {
					// If both are given, then the IPv6 address should be second...
					if (fqdnoripaddr2.isNull()) {
						// however, if only one is given, it will populate fqdnoripaddr
						if (fqdnoripaddr.isIPAddress()) {
							return null;
						} else {
							// only return the first entry if it is not an IP address,
							// otherwise there is no data for this address family
							return fqdnoripaddr;
						}
					}
					return fqdnoripaddr2;				}
				default :
					return null; //there is no IPv6 address
			}		
		}
		else {
			return null;
		}
	}

	/**
	 * The array has length 1 when the second address string is null and 2 otherwise; slot 0 always
	 * holds the first address string, even if that is null.
	 */
	public String[] getFqdnoripaddrs() {
		String addr2 = getFqdnoripaddr2();
		String[] retVal = new String[addr2 == null ? 1 : 2];
		retVal[0] = getFqdnoripaddr();
		if (addr2 != null) {
			retVal[1] = addr2;
		}
		return retVal;
	}

	/**
	 * Checks both address slots regardless of the entity's family; the SIP FQDN is not considered.
	 */
	public boolean hasFQDN() {
		return fqdnoripaddr.isFQDN() || fqdnoripaddr2.isFQDN();
	}
	/**
	 * Family-aware variant, false when getFQDNOrIpAddr finds no address for that family.
	 */
	public boolean hasFQDN(IPAddressFamily ipAddrFamily) {
		FQDNOrIpAddr fqdnOrIPAddr = getFQDNOrIpAddr(ipAddrFamily);
		return fqdnOrIPAddr != null && fqdnOrIPAddr.isFQDN();
	}

	public boolean hasIpAddress(IPAddressFamily ipAddrFamily) {
		FQDNOrIpAddr fqdnOrIPAddr = getFQDNOrIpAddr(ipAddrFamily);
		return fqdnOrIPAddr != null ? fqdnOrIPAddr.isIPAddress() : false;
	}

    /**
     * Replaces the wrapper, which changes hashCode and equals, so an entity should not be changed
     * this way while it sits in a hash-based collection.
     */
    public void setFqdnoripaddr(String fqdnoripaddr) {
		this.fqdnoripaddr = new FQDNOrIpAddr(fqdnoripaddr);
	}
	/**
	 * Does not consult ipAddrFamilyType. On an IPv4 or IPv6 entity the value still appears in
	 * getFQDNOrIPAddrs and hasFQDN, but getFQDNOrIpAddr ignores it.
	 */
	public void setFqdnoripaddr2(String fqdnoripaddr2) {
		this.fqdnoripaddr2 = new FQDNOrIpAddr(fqdnoripaddr2);
	}
	/**
	 * sip_fqdn takes part in hashCode and equals, so the same caution as for the address setters
	 * applies.
	 */
	public void setSipFqdn(String sipFqdn) {
		 this.sip_fqdn = new FQDNOrIpAddr(sipFqdn);
	}
	
	public String getName() {
		return name;
	}
	
	public boolean getUseRFC3263() {
		return useRFC3263;
	}
	
	public Long getAdaptation_id() {
    		return adaptationId;
	}

	public void setAdaptation_id(Long adaptationId) {
		this.adaptationId = adaptationId;
	}

	public Long getOutboundproxy_id() {
		return outboundproxyId;
	}

	public void setOutboundproxy_id (Long outboundproxyId){
		this.outboundproxyId = outboundproxyId;
	}
	
	public int getTimer_bf_secs() {
		return timerBFSecs;
	}
	public Boolean getDo_monitoring() {
		return doMonitoring;
	}
	
	public int getMonitor_proactive_secs() {
		return monitorProactiveSecs;
	}
	public int getMonitor_reactive_secs() {
		return monitorReactiveSecs;
	}
	public int getMonitor_retries() {
		return monitorRetries;
	}

	public int getMonitor_okResponses() {
		return monitorOkResponses;
	}
	/**
	 * Backed by locationId. The ASM shortcut without a location id stores 0, as does the CM
	 * shortcut.
	 */
	public Long getRoutingorigination_id() {
		return locationId;
	}
	public CDRSetting getCdrsetting() {
		return cdrsetting;
	}
	
	public boolean isSecurable() {
        return isSecurable;
    }

	public boolean isIPAddrTolerant() {
        return ipAddrTolerant;
    }
	
    public Long getLoadBalancerId() {
        return loadBalancerId;
    }
	
    /**
     * Copies the listen ports and response handling entries of the given
     * SIPEntity to "this".
     */
    public void update(SIPEntity oldEntity) {
	    // copy the listen port objects
	    if (oldEntity.listenPorts == null) {
	    	listenPorts = null;
	    }
	    else {
	    	// A new list copied from the given one, so later additions or removals on either
	    	// entity do not affect the other; fields other than the ports and response handling
	    	// stay as they are.
	    	listenPorts = new CopyOnWriteArrayList<ListenPort>(oldEntity.listenPorts);
	    }
	    
	    if (oldEntity.sipMonResponseHandling == null) {
	    	sipMonResponseHandling = null;
	    }
	    else {
	    	// create concurrent hash map that is tuned for small sizes
	    	sipMonResponseHandling = new ConcurrentHashMap<Long,SipMonResponseHandling>(8, 0.9f, 1);
	    	sipMonResponseHandling.putAll(oldEntity.sipMonResponseHandling);
	    }
    }
    
    /**
     * Returns an unmodifiable map of SipMonResponseHandling table entries for this SIP entity,
     * or null if there are none.
     */
    public Map<Long,SipMonResponseHandling> getSipMonResponseHandling() {
    	// Reads the field once into a local, so the null test and the wrapping see the same map
    	// even if removeResponseHandling sets the field to null in between. The returned view is
    	// read-only but reflects later changes to that map.
    	Map<Long,SipMonResponseHandling> handlingMap = sipMonResponseHandling;
    	if (handlingMap == null) {
    		return null;
    	}
    	else {
    		return Collections.unmodifiableMap(handlingMap);
    	}
    }
    
    /**
     * Synchronized with removeResponseHandling so that creating the map and discarding it when
     * empty cannot interleave. An entry whose id is already present replaces the old one.
     */
    public synchronized void addResponseHandling(SipMonResponseHandling responseHandling) {
    	if (sipMonResponseHandling == null) {
	    	// create concurrent hash map that is tuned for small sizes
    		sipMonResponseHandling = new ConcurrentHashMap<Long,SipMonResponseHandling>(8, 0.9f, 1);
    	}
    	sipMonResponseHandling.put(responseHandling.getId(), responseHandling);
    }
    
    /**
     * An unknown id leaves the map unchanged. Resetting the field to null once the last entry goes
     * makes the getter and matchesSipMonResponseHandling return null rather than work on an empty
     * map.
     */
    public synchronized void removeResponseHandling(Long id) {
    	if (sipMonResponseHandling != null) {
    		sipMonResponseHandling.remove(id);
    		if (sipMonResponseHandling.isEmpty()) {
    			sipMonResponseHandling = null;
    		}
    	}
    }
    
    /**
     * Returns the up flag of the response handling entry whose response string
     * prefixes the given response, or null if none matches.
     * 
     * If multiple strings match the response, as might be the case if one string
     * is "200" and another is "200 OK", the one with the most characters will be used.
     */
    public Boolean matchesSipMonResponseHandling(String toMatch) {
    	// For example, with entries "200" marked up and "200 OK" marked not up, the input "200 OK"
    	// matches both. The six-character string beats the three-character one, so the result is
    	// false. Because the test is strictly greater, an entry with an empty response string is
    	// never chosen. Among equal-length matches, the first one met in the map's unordered
    	// iteration wins. toMatch must not be null whenever entries exist.
    	Map<Long,SipMonResponseHandling> handlingMap = sipMonResponseHandling;
    	if (handlingMap == null) {
    		return null;
    	}
    	else {
    		Boolean up = null;
    		int length = 0;
    		for (SipMonResponseHandling handling : handlingMap.values()) {
    			String response = handling.getResponse();
    			if (toMatch.startsWith(response) && (response.length() > length)) {
    				up = handling.getUp();
    				length = response.length();
    			}
    		}
    		return up;
    	}
    }

    /*
     *  Manage the ListenPort objects.
     */
    
    public void addListenPort(ListenPort port) {
    	// The list is created on first use; adding the same port twice stores it twice.
    	if (listenPorts == null) {
            listenPorts = new CopyOnWriteArrayList<ListenPort>();
    	}
		listenPorts.add(port);
	}

	/**
	 * remove drops only the first element equal to the given port. Once the list is empty it
	 * reverts to null, so getListenPorts returns null rather than an empty list.
	 */
	public void removeListenPort(ListenPort port) {
		if (listenPorts != null) {
			listenPorts.remove(port);
			if (listenPorts.isEmpty()) {
				listenPorts = null;
			}
		}
	}
	
	/**
	 * Uses the same single read as getSipMonResponseHandling. The view is read-only and wraps a
	 * copy-on-write list, so iterating it never throws ConcurrentModificationException.
	 */
	public List<ListenPort> getListenPorts() {
    	List<ListenPort> ports = listenPorts;
    	if (ports == null) {
    		return null;
    	}
    	else {
    		return Collections.unmodifiableList(ports);
    	}
	}
	
	/**
	 * Returns the first port in insertion order for which ListenPort.matches accepts all four
	 * criteria, or null when none does or no ports exist.
	 */
	public ListenPort getListenPort(Integer portNumber, String transportProtocol, IPAddressFamily ipAddressFamily, Boolean endpoint) {
		List<ListenPort> ports = listenPorts;
		if (ports != null) {
			for (ListenPort port : ports) {
				if (port.matches(portNumber, transportProtocol, ipAddressFamily, endpoint)) {
					return port;
				}
			}
		}
		return null;
	}
	
	public boolean getCacCapable() {
		return cacCapable;	
	}
	
	/**
	 * True when at least one bandwidth-sharing id was given at construction.
	 */
	public boolean isBwSharer() {
		return !bwSharingSmIds.isEmpty();
	}
	
	/**
	 * Returns the entity's own list, not a copy, so changes made through it alter isBwSharer,
	 * equals and toString.
	 */
	public List<Long> getBwSharingSmIds() {
		return bwSharingSmIds;
	}

	public String getPreferredHandleType() {
		return preferredHandleType;
	}

	/**
	 * Builds a new map on each call, with one entry per non-null failover port keyed by transport
	 * and family. For example, with only tcpFailoverPort 5070 and tlsFailoverPortIPv6 5071 set, it
	 * gives two entries: (TCP, IPV4) to 5070 and (TLS, IPV6) to 5071.
	 */
	public Map<IPAddressFamilyTransportKey, Integer> getSmContactPorts() {
		
		Map<IPAddressFamilyTransportKey, Integer> contactPorts = new HashMap<IPAddressFamilyTransportKey, Integer>();
		
		if (tcpFailoverPort != null) {
			IPAddressFamilyTransportKey ipAddressFamilyTransportKey = new IPAddressFamilyTransportKey(TRANSPORT.TCP, IPAddressFamily.IPV4);
			contactPorts.put(ipAddressFamilyTransportKey, tcpFailoverPort);
		}
		if (tlsFailoverPort != null) {
			IPAddressFamilyTransportKey ipAddressFamilyTransportKey = new IPAddressFamilyTransportKey(TRANSPORT.TLS, IPAddressFamily.IPV4);
			contactPorts.put(ipAddressFamilyTransportKey, tlsFailoverPort);
		}
		if (tcpFailoverPortIPv6 != null) {
			IPAddressFamilyTransportKey ipAddressFamilyTransportKey = new IPAddressFamilyTransportKey(TRANSPORT.TCP, IPAddressFamily.IPV6);
			contactPorts.put(ipAddressFamilyTransportKey, tcpFailoverPortIPv6);
		}
		if (tlsFailoverPortIPv6 != null) {
			IPAddressFamilyTransportKey ipAddressFamilyTransportKey = new IPAddressFamilyTransportKey(TRANSPORT.TLS, IPAddressFamily.IPV6);
			contactPorts.put(ipAddressFamilyTransportKey, tlsFailoverPortIPv6);
		}
		
		return contactPorts;
	}
	

	/**
	 * Hashes only id, the three address wrappers, the adaptation, outbound proxy and location ids
	 * and the monitoring flag. equals compares all of these, so equal entities get equal hashes.
	 * Long's hash is id XOR id>>>32, so id 5 contributes 5 and the first step gives 31 + 5 = 36.
	 * Each later field multiplies the running value by 31 before adding its own hash, or 0 for
	 * null.
	 */
	@Override
	public int hashCode() {
		int hash = 1;
		hash = hash * 31 + (new Long(id).hashCode());	
		hash = hash * 31 + (fqdnoripaddr == null ? 0 : fqdnoripaddr.hashCode());
		hash = hash * 31 + (fqdnoripaddr2 == null ? 0 : fqdnoripaddr2.hashCode());
		hash = hash * 31 + (sip_fqdn == null ? 0 : sip_fqdn.hashCode());
		hash = hash * 31 + (adaptationId == null ? 0 : adaptationId.hashCode());
		hash = hash * 31 + (outboundproxyId == null ? 0 : outboundproxyId.hashCode());
		hash = hash * 31 + (locationId == null ? 0 : locationId.hashCode());
		hash = hash * 31 + (doMonitoring == null ? 0 : doMonitoring.hashCode());
		return hash;
	}

	/**
	 * name, ipAddrFamilyType, cdrsetting, isSecurable, the listen ports and the response handling
	 * map take no part, so entities differing only there are equal. The bandwidth-sharing lists
	 * must match in order, so [1, 2] and [2, 1] differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SIPEntity) {
			if (this == obj) return true;
			SIPEntity other = (SIPEntity)obj;
			return (id == other.id) &&
				equalsWithNull(type, other.type) &&
				equalsWithNull(fqdnoripaddr, other.fqdnoripaddr) &&
				equalsWithNull(fqdnoripaddr2, other.fqdnoripaddr2) &&
				equalsWithNull(sip_fqdn, other.sip_fqdn) &&
				equalsWithNull(adaptationId, other.adaptationId) &&
				equalsWithNull(outboundproxyId, other.outboundproxyId) &&
				equalsWithNull(locationId, other.locationId) &&
				equalsWithNull(doMonitoring, other.doMonitoring) &&
				equalsWithNull(doMonitoring, other.doMonitoring) &&
				(useRFC3263 == other.useRFC3263) &&
				(timerBFSecs == other.timerBFSecs) &&
				(monitorProactiveSecs == other.monitorProactiveSecs) &&
				(monitorReactiveSecs == other.monitorReactiveSecs) &&
				(monitorRetries == other.monitorRetries) &&
				(monitorOkResponses == other.monitorOkResponses) &&
				(cacCapable == other.cacCapable) &&
				(ipAddrTolerant == other.ipAddrTolerant) &&
				(bwSharingSmIds.equals(other.bwSharingSmIds)) &&
				equalsWithNull(preferredHandleType, other.preferredHandleType) &&
				equalsWithNull(tcpFailoverPort, other.tcpFailoverPort) &&
				equalsWithNull(tlsFailoverPort, other.tlsFailoverPort) &&
				equalsWithNull(tcpFailoverPortIPv6, other.tcpFailoverPortIPv6) &&
				equalsWithNull(tlsFailoverPortIPv6, other.tlsFailoverPortIPv6) &&
			    equalsWithNull(loadBalancerId, other.loadBalancerId);
				
		}
		return false;
	}
	
	/**
	 * Both null gives true, only the first null gives false, and otherwise the first object's
	 * equals decides.
	 */
	private static boolean equalsWithNull(Object o1, Object o2) {
		if (o1 == null && o2 == null) {
			return true;
		}
		if (o1 != null) {
			return o1.equals(o2);
		}
		return false;
	}

	/**
	 * Lists most fields for logging, including the listen ports through the list's own toString;
	 * the response handling map is left out.
	 */
	@Override
	public String toString() {
		return
			"SipEntity[id=" + id +", name=\"" + name + "\", type=" + type +
			", addrType=" + ipAddrFamilyType +
			", addr=" + fqdnoripaddr + ", addr2=" + fqdnoripaddr2 +
			", SIP FQDN=" + sip_fqdn +
			", 3263=" + useRFC3263 +
			", adapt=" + adaptationId +
			", proxy=" + outboundproxyId +
			", loc=" + locationId +
			", mon=" + doMonitoring + '/' + monitorProactiveSecs + '/' + monitorReactiveSecs +
			", cdr=" + cdrsetting +
			", cacCapable=" + cacCapable +
			", bwSharingSmIds=" + bwSharingSmIds +
			", preferredHandleType=" + preferredHandleType +
			", tcpFailoverPort=" + tcpFailoverPort +
			", tlsFailoverPort=" + tlsFailoverPort +
			", tcpFailoverPortIPv6=" + tcpFailoverPortIPv6 +
			", tlsFailoverPortIPv6=" + tlsFailoverPortIPv6 +
			", listenPorts=" + listenPorts +
			", isSecurable=" + isSecurable +
			", ipAddrTolerant=" + ipAddrTolerant +
	        ", loadBalancerId=" + loadBalancerId +
			"]";
	}	
	
}
