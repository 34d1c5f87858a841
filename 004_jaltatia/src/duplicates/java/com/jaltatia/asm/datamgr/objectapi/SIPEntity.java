/*
 * Holds one SIP entity's configuration: its addresses for each IP family, routing ids, monitoring
 * timers, bandwidth and CDR settings, and failover ports, plus two mutable runtime collections,
 * listen ports and SIP monitoring response handling. Every convenience constructor except the copy
 * constructor funnels into the full constructor, which normalizes the type and handle-type strings
 * and wraps each address in an FQDNOrIpAddr. Lookups by IP family all go through
 * getFQDNOrIpAddr(IPAddressFamily). The two runtime collections start null, are created on first
 * add, return to null once emptied, and move to a rebuilt entity through update. equals and
 * hashCode use the configuration fields only and ignore both runtime collections.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmConstants;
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
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -1905272531674140429L;

	/**
	 * Parsed with valueOf in setAddresses, so the input must match a constant name exactly, case
	 * included; IPv46 is the only value that keeps the second address.
	 */
	public enum IPAddrFamilyType {
		IPv4, IPv6, IPv46
	}

	/**
	 * The shortened constructors all pass none.
	 */
	public enum CDRSetting {
		ingress, egress, both, none
	}

	/**
	 * Plain String constants rather than an enum, so an entity can also hold a type outside this
	 * list; getSIPEntityTypeFromString maps input onto these, and the three mixed-case values with
	 * spaces are matched without regard to case.
	 */
	public static class SIPEntityType {
	    public static final String ASM = "ASM";
		public static final String CM = "CM";
		public static final String ENDPOINT_CONCENTRATOR = "ENDPTCONC";
		public static final String ELIN = "ELIN";
		public static final String GATEWAY = "GATEWAY";
		public static final String Modular_Messaging = "Modular Messaging";
		public static final String MMCS = "MMCS";
		public static final String PS = "PS";
		public static final String AUS = "AUS";
		public static final String SIP_Trunk = "SIP Trunk";
		public static final String Survivability_Server = "Survivability Server";
		public static final String SVCPRO = "SVCPRO";
		public static final String VP = "VP";
		public static final String OTHER = "OTHER";
	}

	final long id;
	/**
	 * Normalized text, or null when a null type string was given; an unrecognized type is kept as
	 * its upper-cased input.
	 */
	final String type;
	IPAddrFamilyType ipAddrFamilyType;
	/**
	 * After construction this and the next two address fields always hold a wrapper object, even
	 * around a null string, because the setters always allocate one; the copy constructor shares
	 * the old entity's wrappers.
	 */
	FQDNOrIpAddr fqdnoripaddr;
	/**
	 * Holds a real second address only for IPv46 entities, unless setFqdnoripaddr2 is called
	 * later.
	 */
	FQDNOrIpAddr fqdnoripaddr2;
	FQDNOrIpAddr sip_fqdn;
	final String name;
	final boolean useRFC3263;
	Long adaptationId;
	Long outboundproxyId;
	/**
	 * Exposed as getRoutingorigination_id; the heartbeat constructor that takes
	 * routingoriginationId stores it here.
	 */
	final Long locationId;
	final int timerBFSecs;
	final Boolean doMonitoring;
	final int monitorProactiveSecs;
	final int monitorReactiveSecs;
	final int monitorRetries;
	final boolean cacCapable;
	/**
	 * Holds zero, one or two ids in the order sm1, sm2, with nulls skipped; equals compares the
	 * lists in order, so [a, b] differs from [b, a].
	 */
	final List<Long> bwSharingSmIds = new ArrayList<Long>();
	/**
	 * This and the next three ports feed getSmContactPorts; null means no contact port for that
	 * transport and family.
	 */
	final Integer tcpFailoverPort;
	final Integer tlsFailoverPort;
	final Integer tcpFailoverPortIPv6;
	final Integer tlsFailoverPortIPv6;
	final String preferredHandleType;
	final CDRSetting cdrsetting;
	/**
	 * Null means no listen ports. Otherwise it is a CopyOnWriteArrayList, so getListenPort can
	 * iterate it while ports are added or removed.
	 */
	List<ListenPort> listenPorts;
	final boolean isSecurable;
	final boolean ipAddrTolerant;
	/**
	 * Set to 1 by every constructor except the full one.
	 */
	final int monitorOkResponses;

	/**
	 * Keyed by each entry's getId(); null means no entries, and it is reset to null when the last
	 * one is removed.
	 */
	protected Map<Long, SipMonResponseHandling> sipMonResponseHandling;
	
	/**
	 * The full constructor; every other constructor except the copy constructor ends here. The
	 * ipAddrFamilyTypeStr must not be null, because setAddresses catches only
	 * IllegalArgumentException.
	 */
	public SIPEntity(long id, String type, String ipAddrFamilyTypeStr,
			String fqdnoripaddr, String fqdnoripaddr2, String sip_FQDNOrIpAddr,
			String name, boolean useRFC3263, Long adaptationId,
			Long outboundproxyId, Long locationId, int timerBFSecs,
			Boolean doMonitoring, int monitorProactiveSecs,
			int monitorReactiveSecs, int monitorRetries, int monitorOkResponses,
			CDRSetting cdrsetting, boolean cacCapable,
			Long bwSharingSm1Id, Long bwSharingSm2Id, Integer tcpFailoverPort,
			Integer tlsFailoverPort, Integer tcpFailoverPortIPv6,
			Integer tlsFailoverPortIPv6, String preferredHandleType,
			boolean supportsEndToEndSecureIndicator, boolean ipAddrTolerant) {

		this.id = id;
		// Normalized first so the getIs* checks compare against the canonical constant text.
		this.type = getSIPEntityTypeFromString(type);
		// Chooses the family and discards fqdnoripaddr2 unless the family is IPv46.
		setAddresses(ipAddrFamilyTypeStr, fqdnoripaddr, fqdnoripaddr2);
		// Wraps even a null string, so getSIPFQDN never returns null.
		setSipFqdn(sip_FQDNOrIpAddr);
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

		// Each null id is skipped, so the list size equals the number of non-null ids supplied.
		if (null != bwSharingSm1Id) {
			this.bwSharingSmIds.add(bwSharingSm1Id);
		}

		if (null != bwSharingSm2Id) {
			this.bwSharingSmIds.add(bwSharingSm2Id);
		}

		this.tcpFailoverPort = tcpFailoverPort;
		this.tlsFailoverPort = tlsFailoverPort;
		this.tcpFailoverPortIPv6 = tcpFailoverPortIPv6;
		this.tlsFailoverPortIPv6 = tlsFailoverPortIPv6;

		// Stored upper-cased, or null for null input.
		this.preferredHandleType = getCommProfileTypeFromString(preferredHandleType);
		// Runtime collections start empty and are filled later by addListenPort,
		// addResponseHandling or update.
		this.listenPorts = null;
		this.sipMonResponseHandling = null;
		this.isSecurable = supportsEndToEndSecureIndicator;
		this.ipAddrTolerant = ipAddrTolerant;
	}

	/**
	 * create a SIPEntity <p> this is the same as the previous constructor except that there is
	 * no SIP FQDN and monitorOkResponses is defaulted to 1
	 */
	public SIPEntity(long id, String type, String ipAddrFamilyTypeStr, String fqdnoripaddr,
			String fqdnoripaddr2, String name, boolean useRFC3263,
			Long adaptationId, Long outboundproxyId, Long locationId,
			int timerBFSecs, Boolean doMonitoring, int monitorProactiveSecs,
			int monitorReactiveSecs, int monitorRetries,
			CDRSetting cdrsetting, boolean cacCapable,
			Long bwSharingSm1Id, Long bwSharingSm2Id, Integer tcpFailoverPort,
			Integer tlsFailoverPort, Integer tcpFailoverPortIPv6,
			Integer tlsFailoverPortIPv6, String preferredHandleType,
			boolean supportsEndToEndSecureIndicator, boolean ipAddrTolerant) {
		this(id, type, ipAddrFamilyTypeStr, fqdnoripaddr, fqdnoripaddr2, null, name, useRFC3263,
				adaptationId, outboundproxyId, locationId, timerBFSecs,
				doMonitoring, monitorProactiveSecs, monitorReactiveSecs,
				monitorRetries, 1, cdrsetting, cacCapable,
				bwSharingSm1Id, bwSharingSm2Id, tcpFailoverPort,
				tlsFailoverPort, tcpFailoverPortIPv6, tlsFailoverPortIPv6,
				preferredHandleType, supportsEndToEndSecureIndicator, ipAddrTolerant);
	}

	/**
	 * create a SIPEntity <p> 
	 * this is the same as the previous constructor except that the hostname of
	 * the remote SIP host is separated from the IP address(es)
	 */
	public SIPEntity(long id, String type, String ipAddrFamilyTypeStr, String fqdnoripaddr, String fqdnoripaddr2, 
			String sipFqdn, String name, boolean useRFC3263,
			Long adaptationId, Long outboundproxyId, Long locationId,
			int timerBFSecs, Boolean doMonitoring, int monitorProactiveSecs,
			int monitorReactiveSecs, int monitorRetries,
			CDRSetting cdrsetting, boolean cacCapable,
			Long bwSharingSm1Id, Long bwSharingSm2Id, Integer tcpFailoverPort,
			Integer tlsFailoverPort, Integer tcpFailoverPortIPv6,
			Integer tlsFailoverPortIPv6, String preferredHandleType,
			boolean supportsEndToEndSecureIndicator, boolean ipAddrTolerant) {
		// monitorOkResponses is fixed at 1 here as well; only the full constructor lets a caller
		// choose it.
		this(id, type, ipAddrFamilyTypeStr, fqdnoripaddr, fqdnoripaddr2, sipFqdn, name, useRFC3263,
				adaptationId, outboundproxyId, locationId, timerBFSecs,
				doMonitoring, monitorProactiveSecs, monitorReactiveSecs,
				monitorRetries, 1, cdrsetting, cacCapable,
				bwSharingSm1Id, bwSharingSm2Id, tcpFailoverPort,
				tlsFailoverPort, tcpFailoverPortIPv6, tlsFailoverPortIPv6,
				preferredHandleType, supportsEndToEndSecureIndicator, ipAddrTolerant);
	}
	
	/**
	 * Without a family argument the entity is IPv4 with no second address, no SIP FQDN,
	 * monitorOkResponses of 1 and ipAddrTolerant false.
	 */
	public SIPEntity(long id, String type, String fqdnoripaddr,
			String name, boolean useRFC3263, Long adaptationId,
			Long outboundproxyId, Long locationId, int timerBFSecs,
			Boolean doMonitoring, int monitorProactiveSecs,
			int monitorReactiveSecs, int monitorRetries, 
			CDRSetting cdrsetting, boolean cacCapable, Long bwSharingSm1Id,
			Long bwSharingSm2Id, Integer tcpFailoverPort,
			Integer tlsFailoverPort, Integer tcpFailoverPortIPv6,
			Integer tlsFailoverPortIPv6, String preferredHandleType, boolean supportsEndToEndSecureIndicator) {


		// Assume default address type is IPv4
        this(id, type, IPAddrFamilyType.IPv4.toString(), fqdnoripaddr, null, name, useRFC3263,
				adaptationId, outboundproxyId, locationId, timerBFSecs,
				doMonitoring, monitorProactiveSecs, monitorReactiveSecs,
				monitorRetries, cdrsetting, cacCapable, bwSharingSm1Id,
				bwSharingSm2Id, tcpFailoverPort,
				tlsFailoverPort, tcpFailoverPortIPv6, tlsFailoverPortIPv6,
				preferredHandleType, supportsEndToEndSecureIndicator, false);
	}
			
	/**
	 * Normalizes type and handle type here and again in the target constructor; that is harmless,
	 * since each normalized value maps back to itself (for example "Modular Messaging" upper-cases
	 * and is matched case-insensitively to the same constant). No failover ports are set and CDR
	 * is none.
	 */
	public SIPEntity(long id, String type, String fqdnoripaddr,
			String name, boolean useRFC3263, Long adaptationId,
			Long outboundproxyId, Long locationId, int timerBFSecs,
			Boolean doMonitoring, int monitorProactiveSecs,
			int monitorReactiveSecs, int monitorRetries, 
			boolean cacCapable, Long bwSharingSm1Id,
			Long bwSharingSm2Id, String preferredHandleType) {


		// Assume default address type is IPv4
		this(id, getSIPEntityTypeFromString(type), fqdnoripaddr,
				name, useRFC3263, adaptationId, outboundproxyId,
				locationId, timerBFSecs, doMonitoring, monitorProactiveSecs,
				monitorReactiveSecs, monitorRetries, CDRSetting.none, cacCapable, bwSharingSm1Id,
				bwSharingSm2Id, null, null, null, null,
				getCommProfileTypeFromString(preferredHandleType), false);

	}

	/**
	 * Same as the previous constructor but keeps the four failover ports.
	 */
	public SIPEntity(long id, String type, String fqdnoripaddr,
			String name, boolean useRFC3263, Long adaptationId,
			Long outboundproxyId, Long locationId, int timerBFSecs,
			Boolean doMonitoring, int monitorProactiveSecs,
			int monitorReactiveSecs, int monitorRetries, 
			boolean cacCapable, Long bwSharingSm1Id,
			Long bwSharingSm2Id, Integer tcpFailoverPort,
			Integer tlsFailoverPort, Integer tcpFailoverPortIPv6,
			Integer tlsFailoverPortIPv6, String preferredHandleType) {


		// Assume default address type is IPv4
		this(id, getSIPEntityTypeFromString(type), fqdnoripaddr,
				name, useRFC3263, adaptationId, outboundproxyId,
				locationId, timerBFSecs, doMonitoring, monitorProactiveSecs,
				monitorReactiveSecs, monitorRetries, CDRSetting.none, cacCapable, bwSharingSm1Id,
				bwSharingSm2Id, tcpFailoverPort, tlsFailoverPort, tcpFailoverPortIPv6, tlsFailoverPortIPv6,
				getCommProfileTypeFromString(preferredHandleType), false);

	}
			
	/**
	 * Create a SIP entity with the fields from an old one. The copy does not
	 * contain the listen ports.
	 * @param oldEntity
	 */
	public SIPEntity(SIPEntity oldEntity) {
		// Address wrappers and boxed values are assigned by reference. The id list and the
		// response map get their own containers, so later adds or removes on either entity do not
		// affect the other.
		this.id = oldEntity.id;
		this.type = oldEntity.type;
		this.ipAddrFamilyType = oldEntity.ipAddrFamilyType; 
		this.fqdnoripaddr = oldEntity.fqdnoripaddr;
		this.fqdnoripaddr2 = oldEntity.fqdnoripaddr2;
		this.sip_fqdn = oldEntity.sip_fqdn;
		this.name = oldEntity.name;
		this.useRFC3263 = oldEntity.useRFC3263;
		this.adaptationId = oldEntity.adaptationId;
		this.outboundproxyId = oldEntity.outboundproxyId;
		this.locationId = oldEntity.locationId;
		this.timerBFSecs = oldEntity.timerBFSecs;
		this.doMonitoring = oldEntity.doMonitoring;
		this.monitorProactiveSecs = oldEntity.monitorProactiveSecs;
		this.monitorReactiveSecs = oldEntity.monitorReactiveSecs;
		this.monitorRetries = oldEntity.monitorRetries;
		this.monitorOkResponses = oldEntity.monitorOkResponses;
		this.cdrsetting = oldEntity.cdrsetting;
		this.cacCapable = oldEntity.cacCapable;
		// The target list is already empty from the field initializer, so addAll yields exactly
		// the old entity's ids in the same order.
		this.bwSharingSmIds.addAll(oldEntity.bwSharingSmIds);
		this.preferredHandleType = oldEntity.preferredHandleType;
		this.tcpFailoverPort = oldEntity.tcpFailoverPort;
		this.tlsFailoverPort = oldEntity.tlsFailoverPort;
		this.tcpFailoverPortIPv6 = oldEntity.tcpFailoverPortIPv6;
		this.tlsFailoverPortIPv6 = oldEntity.tlsFailoverPortIPv6;
		this.listenPorts = null;
		if (null == oldEntity.sipMonResponseHandling) {
			this.sipMonResponseHandling = null;
		} else {
			// The entries themselves are shared with the old entity; only the map is new.
			this.sipMonResponseHandling = new ConcurrentHashMap<Long, SipMonResponseHandling>();
			this.sipMonResponseHandling.putAll(oldEntity.sipMonResponseHandling);
		}
		this.isSecurable = oldEntity.isSecurable;
		this.ipAddrTolerant = oldEntity.ipAddrTolerant;
	}

	/**
	 * Create a SIPEntity with only properties needed for heartbeat monitoring
	 * @param id
	 * @param fqdnoripaddr
	 * @param name
	 */
	public SIPEntity(Long id, String fqdnoripaddr, String name, Boolean doMonitoring) {
		// Unboxes id, so a null id throws NullPointerException. Defaults include type ASM,
		// adaptation, proxy and location ids of 0 rather than null, timerBFSecs 4, proactive 900,
		// reactive 120, retries 1 and CDR none.
		this(id.longValue(), SIPEntityType.ASM, fqdnoripaddr, name,
				false, Long.valueOf(0), Long.valueOf(0), Long.valueOf(0),
				4, doMonitoring, 900, 120, 1, CDRSetting.none, 
				false, null, null, null, null, null, null, "", false);
	}

	/**
	 * Create a SIPEntity with only properties needed for heartbeat monitoring
	 * @param id
	 * @param fqdnoripaddr
	 * @param name
	 */
	public SIPEntity(Long id, String fqdnoripaddr, String name, Long routingoriginationId, Boolean doMonitoring) {
		// Identical to the heartbeat constructor above except that the location id comes from
		// routingoriginationId.
		this(id.longValue(), SIPEntityType.ASM, fqdnoripaddr, name,
				false, Long.valueOf(0), Long.valueOf(0), routingoriginationId,
				4, doMonitoring, 900, 120, 1, CDRSetting.none, 
				false, null, null, null, null, null, null, "", false);
	}

	/**
	 * Create a SIPEntity with only properties needed for CAC
	 * @param id
	 * @param fqdnoripaddr
	 * @param name
	 * @param cacCapable
	 * @param bwSharingSm1Id
	 * @param bwSharingSm2Id
	 */
	public SIPEntity(Long id, String fqdnoripaddr, String name,
			boolean cacCapable, Long bwSharingSm1Id,
			Long bwSharingSm2Id) {
		// Uses type CM and forces monitoring off; only the CAC flag and the two bandwidth-sharing
		// ids come from the caller.
		this(id.longValue(), SIPEntityType.CM, fqdnoripaddr, name,
				false, Long.valueOf(0), Long.valueOf(0), Long.valueOf(0),
				4, Boolean.FALSE, 900, 120, 1, CDRSetting.none, 
				cacCapable, bwSharingSm1Id, bwSharingSm2Id, null, null, null, null,
				"", false);
			}

		/**
		 * Static because it is called inside this(...) arguments, where instance methods cannot be
		 * used. Example: "sip trunk" upper-cases to "SIP TRUNK", matches SIP_Trunk ignoring case,
		 * and returns "SIP Trunk"; "foo" returns "FOO"; null returns null.
		 */
		private static String getSIPEntityTypeFromString(String string) {
			if (null == string) {
				return null;
			}

			// The single-word constants are already upper case, so plain equals works for them
			// after this step.
			string = string.toUpperCase();

			if (SIPEntityType.ASM.equals(string)) {
				return SIPEntityType.ASM;
			} else if (SIPEntityType.CM.equals(string)) {
				return SIPEntityType.CM;
			} else if (SIPEntityType.ELIN.equals(string)) {
				return SIPEntityType.ELIN;
			} else if (SIPEntityType.GATEWAY.equals(string)) {
				return SIPEntityType.GATEWAY;
			} else if (SIPEntityType.Modular_Messaging.equalsIgnoreCase(string)) {
				return SIPEntityType.Modular_Messaging;
			} else if (SIPEntityType.MMCS.equals(string)) {
				return SIPEntityType.MMCS;
			} else if (SIPEntityType.PS.equals(string)) {
				return SIPEntityType.PS;
			} else if (SIPEntityType.AUS.equals(string)) {
				return SIPEntityType.AUS;
			} else if (SIPEntityType.SIP_Trunk.equalsIgnoreCase(string)) {
				return SIPEntityType.SIP_Trunk;
			} else if (SIPEntityType.Survivability_Server.equalsIgnoreCase(string)) {
				return SIPEntityType.Survivability_Server;
			} else if (SIPEntityType.SVCPRO.equals(string)) {
				return SIPEntityType.SVCPRO;
			} else if (SIPEntityType.VP.equals(string)) {
				return SIPEntityType.VP;
			} else if (SIPEntityType.OTHER.equals(string)) {
				return SIPEntityType.OTHER;
			}

			// Unknown types fall through as upper-cased text, which is how getIsAMS and getIsEDP
			// can still match.
			return string;
		}

		/**
		 * Each branch returns exactly the upper-cased input, so the result is always the
		 * upper-cased string or null; for example "sip" gives "SIP" and "xyz" gives "XYZ".
		 */
		private static String getCommProfileTypeFromString(String string) {
			if (null == string) {
				return null;
			}

			string = string.toUpperCase();

			if ("SIP".equals(string)) {
				return "SIP";
			} else if ("CM".equals(string)) {
				return "CM";
			} else if ("PS".equals(string)) {
				return "PS";
			} else if ("AUS".equals(string)) {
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
		 * This and the other getIs* checks call equals on type, so they throw NullPointerException
		 * when type is null; isServiceProvider puts the constant first and returns false instead.
		 */
		public boolean getIsASM() {
			return type.equals(SIPEntityType.ASM);
		}

		public boolean getIsSipTrunk() {
			return type.equals(SIPEntityType.SIP_Trunk);
		}
		
		public boolean isServiceProvider(){
			return SIPEntityType.SVCPRO.equals(type);
		}

		public boolean getIsCM() {
			return type.equals(SIPEntityType.CM);
		}

		public boolean getIsELIN() {
			return type.equals(SIPEntityType.ELIN);
		}

		/**
		 * "AMS" and "CE" are not SIPEntityType constants; they match only when the upper-cased
		 * input type was exactly that text.
		 */
		public boolean getIsAMS() {
			return type.equals("AMS");
		}

		public boolean getIsEDP() {
			return type.equals("CE");
		}
		
		public IPAddrFamilyType getIPAddrFamilyType() {
			return this.ipAddrFamilyType;
		}
		
		private void setAddresses(String ipAddrFamilyTypeStr, String fqdnoripaddr, String fqdnoripaddr2) {
			
			try {
				// valueOf is case-sensitive, so "ipv6" throws IllegalArgumentException and falls
				// back to IPv4; a null string throws NullPointerException, which this block does
				// not catch.
				this.ipAddrFamilyType = IPAddrFamilyType.valueOf(ipAddrFamilyTypeStr);
			} catch (IllegalArgumentException e) {
				//Use default.
				this.ipAddrFamilyType = IPAddrFamilyType.IPv4;
			}
			
			setFqdnoripaddr(fqdnoripaddr);
			
			// For IPv4 or IPv6 any supplied second address is dropped by wrapping null instead.
			if (this.ipAddrFamilyType == IPAddrFamilyType.IPv46){
				setFqdnoripaddr2(fqdnoripaddr2);
			} else {
				setFqdnoripaddr2((String) null);
			}
			
		}

		public String getFqdnoripaddr() {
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
		 * Returns a new list of zero to two wrappers, primary first, skipping any that report
		 * isNull; the SIP FQDN is never included.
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
		 * Return FQDN or IP Address of this SE for specified IPAddressFamily
		 * @param ipAddrFamily IP Addr Family
		 * @return Ip Addr
		 */
		public String getFqdnoripaddr(IPAddressFamily ipAddrFamily) {
			// Returns null when this entity has no address for the requested family.
			FQDNOrIpAddr fqdnOrIpAddr = getFQDNOrIpAddr(ipAddrFamily);
			if(fqdnOrIpAddr != null) {
				return fqdnOrIpAddr.getFqdnoripaddr();
			}
			return null;
		}
		
		/**
		 * Return FQDN or IP Address of this SE for specified IPAddressFamily
		 * @param requestedAddressFamily IP Addr Family
		 * @return FQDN or IP Address
		 */
		public FQDNOrIpAddr getFQDNOrIpAddr(IPAddressFamily requestedAddressFamily) {

			// Any family other than IPV4, null included, takes the IPv6 branch below. IPv4
			// requests get the primary address for IPv4 and IPv46 entities.
			if (requestedAddressFamily == IPAddressFamily.IPV4) {
				switch (this.ipAddrFamilyType) {
				case IPv46:
				case IPv4:
					return fqdnoripaddr;
				case IPv6:
				default:
					return null;
				}
				
			} else {
				switch (this.ipAddrFamilyType) {
				case IPv46:
					// An IPv46 entity with an empty second slot answers an IPv6 request with the
					// primary only when it is not an IP literal; a host name is returned, an IP
					// literal gives null.
					if (fqdnoripaddr2.isNull()) {
						//There is no second address, so return the first one if it is not an IP address
                                                return !fqdnoripaddr.isIPAddress() ? fqdnoripaddr : null;
					} else {
						return fqdnoripaddr2;
					}
				case IPv6:
					return fqdnoripaddr;
				case IPv4:
				default:
					return null;
				}
			}

		}

		/**
		 * Unlike getFQDNOrIPAddrs, this tests the raw second string for null rather than isNull,
		 * and always puts the primary string first, giving an array of length 1 or 2.
		 */
		public String[] getFqdnoripaddrs() {
			String addr2 = getFqdnoripaddr2();
			String[] retVal = new String[(addr2 == null) ? 1 : 2];
			retVal[0] = getFqdnoripaddr();
			if (addr2 != null) {
				retVal[1] = addr2;
			}
			return retVal;
		}

		/**
		 * Checks both slots regardless of family type, so a second address set through
		 * setFqdnoripaddr2 on a non-IPv46 entity still counts here.
		 */
		public boolean hasFQDN() {
			return fqdnoripaddr.isFQDN() || fqdnoripaddr2.isFQDN();
		}

		/**
		 * False when the family has no address, via the null returned by getFQDNOrIpAddr.
		 */
		public boolean hasFQDN(IPAddressFamily ipAddrFamily) {
			FQDNOrIpAddr fqdnOrIPAddr = getFQDNOrIpAddr(ipAddrFamily);
			return null != fqdnOrIPAddr && fqdnOrIPAddr.isFQDN();
		}

		public boolean hasIpAddress(IPAddressFamily ipAddrFamily) {
			FQDNOrIpAddr fqdnOrIPAddr = getFQDNOrIpAddr(ipAddrFamily);
			return null != fqdnOrIPAddr ? fqdnOrIPAddr.isIPAddress() : false;
		}
		
		/**
		 * Set the first address
		 * @param fqdnoripaddr
		 */
		public void setFqdnoripaddr(String fqdnoripaddr) {
			// Replaces the wrapper used by hashCode and equals, so changing it while the entity is
			// a key in a hash-based collection leaves it in the wrong bucket.
			this.fqdnoripaddr = new FQDNOrIpAddr(fqdnoripaddr);
		}

		/**
		 * Does not check the family type; on IPv4 or IPv6 entities
		 * getFQDNOrIpAddr(IPAddressFamily) ignores this slot, but getFQDNOrIPAddrs and hasFQDN see
		 * it.
		 */
		public void setFqdnoripaddr2(String fqdnoripaddr2) {
			this.fqdnoripaddr2 = new FQDNOrIpAddr(fqdnoripaddr2);
		}

		/**
		 * Set the SIP FQDN
		 * @param sip_FQDNOrIpAddr
		 */
		public void setSipFqdn(String sip_FQDNOrIpAddr) {
			this.sip_fqdn = new FQDNOrIpAddr(sip_FQDNOrIpAddr);
		}

		public String getName() {
		return name;
		}

		public boolean getUseRFC3263() {
			return this.useRFC3263;
		}

		public Long getAdaptation_id() {
			return this.adaptationId;
		}

		/**
		 * adaptationId and outboundproxyId take part in hashCode and equals, so the same hash-key
		 * caution as for the address setters applies.
		 */
		public void setAdaptation_id(Long adaptationId) {
			this.adaptationId = adaptationId;
		}

		public Long getOutboundproxy_id() {
			return this.outboundproxyId;
		}

		public void setOutboundproxy_id(Long outboundproxyId) {
			this.outboundproxyId = outboundproxyId;
		}

		public int getTimer_bf_secs() {
			return this.timerBFSecs;
		}

		public Boolean getDo_monitoring() {
			return this.doMonitoring;
		}

		public int getMonitor_proactive_secs() {
			return this.monitorProactiveSecs;
		}

		public int getMonitor_reactive_secs() {
			return this.monitorReactiveSecs;
		}

		public int getMonitor_retries() {
			return this.monitorRetries;
		}

		public int getMonitor_okResponses() {
			return this.monitorOkResponses;
		}

		public Long getRoutingorigination_id() {
			return this.locationId;
		}

		public CDRSetting getCdrsetting() {
			return this.cdrsetting;
		}
		
		public boolean isSecurable(){
			return this.isSecurable;
		}
		
		public boolean isIPAddrTolerant() {
			return this.ipAddrTolerant;
		}
		
		/**
		 * Take over the listen ports and SM response handling entries of the
		 * old entity; the rest of the fields are unchanged.
		 * 
		 * @param oldEntity
		 */
		public void update(SIPEntity oldEntity) {

			// Each collection is copied into a new container, replacing whatever this entity held.
			// The ListenPort and response-handling objects are shared, but later adds or removes
			// on either entity stay separate.
			if (null == oldEntity.listenPorts) {
				this.listenPorts = null;
			} else {
				this.listenPorts = new CopyOnWriteArrayList<ListenPort>(
						oldEntity.listenPorts);
			}

			if (null == oldEntity.sipMonResponseHandling) {
				this.sipMonResponseHandling = null;
			} else {
				// Initial capacity 8, load factor 0.9, concurrency level 1.
				this.sipMonResponseHandling = new ConcurrentHashMap<Long, SipMonResponseHandling>(
						8, (float) 0.9, 1);
				this.sipMonResponseHandling
						.putAll(oldEntity.sipMonResponseHandling);
			}
		}

		/**
		 * Return an unmodifiable view of the map
		 * @return
		 */
		public Map<Long, SipMonResponseHandling> getSipMonResponseHandling() {
			// The view is live for the current map, but after removeResponseHandling nulls the
			// field, or addResponseHandling then creates a new map, an earlier view keeps showing
			// the old map.
			if (null == this.sipMonResponseHandling) {
				return null;
			} else {
				return Collections.unmodifiableMap(this.sipMonResponseHandling);
			}
		}

		/**
		 * Synchronized so two first adds cannot each create a map and lose one entry; an entry
		 * with an existing id replaces the old one.
		 */
		public synchronized void addResponseHandling(SipMonResponseHandling responseHandling) {
			if (null == this.sipMonResponseHandling) {
				this.sipMonResponseHandling = new ConcurrentHashMap<Long, SipMonResponseHandling>(
						8, (float) 0.9, 1);
			}
			this.sipMonResponseHandling.put(responseHandling.getId(),
					responseHandling);
		}

		public synchronized void removeResponseHandling(Long id) {
			if (null != this.sipMonResponseHandling) {
				this.sipMonResponseHandling.remove(id);
				// Nulling the empty map keeps null as the only "no entries" state that
				// addResponseHandling and the getters rely on.
				if (this.sipMonResponseHandling.isEmpty()) {
					this.sipMonResponseHandling = null;
				}
			}
		}

		/**
		 * Determine whether this response string matches any of the response
		 * strings in the SipEntity's handling list. If so, return the up value
		 * of the longest matching one (prefix match only). Otherwise, return
		 * null.
		 * 
		 * @param toMatch
		 */
		public Boolean matchesSipMonResponseHandling(String toMatch) {
			// Reads the field once into a local, so a concurrent removeResponseHandling that nulls
			// it cannot cause a NullPointerException mid-loop. toMatch must not be null.
			Map<Long, SipMonResponseHandling> handlingMap = this.sipMonResponseHandling;
			if (null == handlingMap) {
				return null;
			}
			Boolean up = null;
			int length = 0;
			for (SipMonResponseHandling handling : handlingMap
					.values()) {
				String response = handling.getResponse();
				// The strict greater-than keeps the first of equally long matches met in the map's
				// unordered iteration. Example: entries "4" with up false and "404" with up true;
				// "404 Not Found" matches both, and "404" is longer, so the result is TRUE; "500"
				// matches neither and gives null.
				if (toMatch.startsWith(response) && response.length() > length) {
					up = handling.getUp();
					length = response.length();
				}
			}
			return up;
		}

		/**
		 * Not synchronized, unlike addResponseHandling. The list accepts duplicates, so the same
		 * port can appear twice.
		 */
		public void addListenPort(ListenPort port) {
			if (null == this.listenPorts) {
				this.listenPorts = new CopyOnWriteArrayList<ListenPort>();
			}
			this.listenPorts.add(port);
		}

		public void removeListenPort(ListenPort port) {
			if (null != this.listenPorts) {
				this.listenPorts.remove(port);
				// Reset to null when emptied so getListenPorts reports no ports as null, never as
				// an empty list.
				if (this.listenPorts.isEmpty()) {
					this.listenPorts = null;
				}
			}
		}

		/**
		 * Return an unmodifiable view of this list
		 * @return
		 */
		public List<ListenPort> getListenPorts() {
			if (null == this.listenPorts) {
				return null;
			} else {
				return Collections.unmodifiableList(this.listenPorts);
			}
		}
		
		/**
		 * Find and return the LISTEN port for this port number, transport, family and
		 * endpoint support request
		 * @param portNumber 
		 * @param transportProtocol
		 * @param ipAddressFamily
		 * @param endpoint
		 * @return null if this port is not configured as LISTEN, else the port object
		 */
		public ListenPort getListenPort(Integer portNumber, String transportProtocol, IPAddressFamily ipAddressFamily, Boolean endpoint) {
			// Local copy for the same reason as in matchesSipMonResponseHandling; the first port
			// in list order whose matches accepts all four criteria wins.
			List<ListenPort> ports = this.listenPorts;
			if (null != ports) {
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

		public boolean isBwSharer() {
			return !bwSharingSmIds.isEmpty();
		}

		/**
		 * Returns the internal list itself, so changes by a caller alter this entity's isBwSharer
		 * result and its equality.
		 */
		public List<Long> getBwSharingSmIds() {
			return bwSharingSmIds;
		}

		public String getPreferredHandleType() {
			return this.preferredHandleType;
		}

		public Map<IPAddressFamilyTransportKey, Integer> getSmContactPorts() {

			// A new map with at most four entries, one for each non-null failover port, keyed by
			// transport and family. Example: only tcpFailoverPort set to 5060 gives a single entry
			// (TCP, IPV4) mapped to 5060.
			Map<IPAddressFamilyTransportKey, Integer> contactPorts = new HashMap<IPAddressFamilyTransportKey, Integer>();

			if (null != this.tcpFailoverPort) {
				IPAddressFamilyTransportKey ipAddressFamilyTransportKey = new IPAddressFamilyTransportKey(
						AsmConstants.TRANSPORT.TCP, IPAddressFamily.IPV4);
				contactPorts.put(ipAddressFamilyTransportKey, this.tcpFailoverPort);
			}

			if (null != this.tlsFailoverPort) {
				IPAddressFamilyTransportKey ipAddressFamilyTransportKey = new IPAddressFamilyTransportKey(
						AsmConstants.TRANSPORT.TLS, IPAddressFamily.IPV4);
				contactPorts.put(ipAddressFamilyTransportKey, this.tlsFailoverPort);
			}

			if (null != this.tcpFailoverPortIPv6) {
				IPAddressFamilyTransportKey ipAddressFamilyTransportKey = new IPAddressFamilyTransportKey(
						AsmConstants.TRANSPORT.TCP, IPAddressFamily.IPV6);
				contactPorts.put(ipAddressFamilyTransportKey, this.tcpFailoverPortIPv6);
			}

			if (null != this.tlsFailoverPortIPv6) {
				IPAddressFamilyTransportKey ipAddressFamilyTransportKey = new IPAddressFamilyTransportKey(
						AsmConstants.TRANSPORT.TLS, IPAddressFamily.IPV6);
				contactPorts.put(ipAddressFamilyTransportKey, this.tlsFailoverPortIPv6);
			}

			return contactPorts;
		}

		@Override
		public int hashCode() {
			// Hashes only fields that equals also compares, so equal entities always produce equal
			// hashes; each null field contributes 0.
			int hash = 1;
			// Long.hashCode folds the 64-bit id into 32 bits as the high half XOR the low half.
			hash = hash * 31 + new Long(this.id).hashCode();
			hash = hash * 31 + (this.fqdnoripaddr == null ? 0 : this.fqdnoripaddr.hashCode());
			hash = hash * 31 + (this.fqdnoripaddr2 == null ? 0 : this.fqdnoripaddr2.hashCode());
			hash = hash * 31 + (this.sip_fqdn == null ? 0 : this.sip_fqdn.hashCode());
			hash = hash * 31 + (this.adaptationId == null ? 0 : this.adaptationId.hashCode());
			hash = hash * 31 + (this.outboundproxyId == null ? 0 : this.outboundproxyId.hashCode());
			hash = hash * 31 + (this.locationId == null ? 0 : this.locationId.hashCode());
			hash = hash * 31 + (this.doMonitoring == null ? 0 : this.doMonitoring.hashCode());
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			// Uses instanceof, so subclass instances can compare equal. name, ipAddrFamilyType,
			// cdrsetting, isSecurable, listen ports and response handling are not compared.
			if (obj instanceof SIPEntity) {
				if (this == obj) {
					return true;
				}
				SIPEntity other = (SIPEntity) obj;
				return this.id == other.id 
						&& equalsWithNull(this.type,other.type)
						&& equalsWithNull(this.fqdnoripaddr, other.fqdnoripaddr)
						&& equalsWithNull(this.fqdnoripaddr2, other.fqdnoripaddr2)
						&& equalsWithNull(this.sip_fqdn, other.sip_fqdn)
						&& equalsWithNull(this.adaptationId, other.adaptationId)
						&& equalsWithNull(this.outboundproxyId, other.outboundproxyId)
						&& equalsWithNull(this.locationId, other.locationId)
						&& equalsWithNull(this.doMonitoring, other.doMonitoring)
						&& equalsWithNull(this.doMonitoring, other.doMonitoring)
						&& this.useRFC3263 == other.useRFC3263
						&& this.timerBFSecs == other.timerBFSecs
						&& this.monitorProactiveSecs == other.monitorProactiveSecs
						&& this.monitorReactiveSecs == other.monitorReactiveSecs
						&& this.monitorRetries == other.monitorRetries
						&& this.monitorOkResponses == other.monitorOkResponses
						&& this.cacCapable == other.cacCapable
						&& this.ipAddrTolerant == other.ipAddrTolerant
						&& this.bwSharingSmIds.equals(other.bwSharingSmIds)
						&& equalsWithNull(this.preferredHandleType, other.preferredHandleType)
						&& equalsWithNull(this.tcpFailoverPort, other.tcpFailoverPort)
						&& equalsWithNull(this.tlsFailoverPort, other.tlsFailoverPort)
						&& equalsWithNull(this.tcpFailoverPortIPv6, other.tcpFailoverPortIPv6)
						&& equalsWithNull(this.tlsFailoverPortIPv6, other.tlsFailoverPortIPv6);
			}
			return false;
		}
		
		/**
		 * Equals that can handle nulls
		 * @param o1
		 * @param o2
		 * @return
		 */
		private static boolean equalsWithNull(Object o1, Object o2) {
			// Both null gives true, only the first null gives false, and otherwise the first
			// object's equals decides.
			if (null == o1 && null == o2) {
				return true;
			}
			if (null != o1) {
				return o1.equals(o2);
			}
			return false;
		}

		@Override
		public String toString() {
			// Prints the listen ports but not the response-handling map; the address fields print
			// through FQDNOrIpAddr's own toString.
			return "SipEntity[id=" + this.id + ", name=\"" + this.name
					+ "\", type=" + this.type + ", addrType="+ this.ipAddrFamilyType + ", addr=" + this.fqdnoripaddr
					+ ", addr2=" + this.fqdnoripaddr2
					+ ", SIP FQDN=" + this.sip_fqdn
                    + ", 3263=" + this.useRFC3263
					+ ", adapt="
					+ this.adaptationId + ", proxy=" + this.outboundproxyId
					+ ", loc=" + this.locationId + ", mon="
					+ this.doMonitoring + "/" + this.monitorProactiveSecs + "/"
					+ this.monitorReactiveSecs + ", cdr=" + this.cdrsetting
					+ ", cacCapable=" + this.cacCapable + ", bwSharingSmIds="
					+ this.bwSharingSmIds + ", preferredHandleType=" + this.preferredHandleType
					+ ", tcpFailoverPort=" + this.tcpFailoverPort
					+ ", tlsFailoverPort=" + this.tlsFailoverPort
					+ ", tcpFailoverPortIPv6=" + this.tcpFailoverPortIPv6
					+ ", tlsFailoverPortIPv6=" + this.tlsFailoverPortIPv6
					+ ", listenPorts=" + this.listenPorts 
					+ ", isSecurable=" + this.isSecurable
					+ ", ipAddrTolerant=" + this.ipAddrTolerant
					+ "]";
		}
	}
