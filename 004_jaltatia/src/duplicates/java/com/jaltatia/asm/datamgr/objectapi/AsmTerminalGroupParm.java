/*
 * Holds one terminal group's settings as a serializable value: every field is final, the class has
 * no setters, and the two subscription maps are private copies that are never handed out. The main
 * constructor normalizes the timers before storing them. The registration minimum is raised to at
 * least 60 and the maximum capped at 86400. The per-event-package subscription maps are copied and
 * then repaired in two passes, whose corrections are buffered and merged at the end. The
 * subscription getters fall back to 60 and 86400 for packages with no entry, and toString prints
 * the registration range, five fixed event packages and the other settings with secret values
 * masked.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * The class represents the AsmTerminalGroup record.
 */
public class AsmTerminalGroupParm implements Serializable {

    private static final long serialVersionUID = 7982706845161728347L;

    /**
     * ID of the record
     */
    private final Long id;

    /**
     * name of the terminal group
     */
    private final String terminalGroupName;

    /**
     * number of the terminal group
     */
    private final Integer terminalGroupNumber;

    /**
     * register expiration timer
     */
    private final Integer regMinExpirationTimer;

    /**
     * Upper bound of the registration expiration range; the constructor caps it at 86400 and
     * raises a value below the stored minimum to that minimum.
     */
    private final Integer regMaxExpirationTimer;

    private final Integer lineReservationTimer;
    
    /**
     * Minimum subscription expiration per event package; the constructor stores its own HashMap
     * copy, and only getMinSubscriptionExpiration and toString read it.
     */
    private final Map<String, Integer> minSubscriptionExpirationMap;
    
    /**
     * Maximum subscription expiration per event package, held as a private copy in the same way as
     * the minimum map.
     */
    private final Map<String, Integer> maxSubscriptionExpirationMap;

    private final Integer ringerVolume;

    private final Integer ringerCadence;
    
    private final Integer receiverVolume;

    private final Integer speakerVolume;
    
    private final String vmmServerIpAddress;
    
    private final Integer vmmServerPort;
    
    private final Integer vmmReportPeriod;
    
    private final String ipAddressForSnmpQueries;
    
    private final String snmpCommunity;
    
    private final String stationAdminPassword;
    
    private final String stationAccessCodeSalt;
    
    private final String stationAccessCodeHashAlgorithm;
    
    private final String stationAccessCodeHash;
    
    private final String quickLoginStatus;
    
    private final Integer reactiveMonitoringInterval;
    
    private final Integer timerb;
    
    private final String registrationPolicy;
    
    private final Integer vlanNumber;
    
    private final Integer callControlPhb;
    
    private final Integer audioPhb;
    
    private final Integer videoPhb;
    
    private final Integer callControl802Priority;
    
    private final Integer audio802Priority;
    
    private final Integer video802Priority;
    
    private final String signalingMode;
    
    private final String mediaMode;
    
	/**
	 * Arguments are taken by position and most are stored unchanged; only the registration timers
	 * and the subscription maps are normalized. The timers come first because the registration
	 * maximum is compared against the already normalized minimum.
	 */
	public AsmTerminalGroupParm(Long id, String terminalGroupName,
			Integer terminalGroupNumber, Integer regMinExpirationTimer,
			Integer regMaxExpirationTimer, Integer lineReservationTimer,
			Map<String, Integer> minSubscriptionExpirationMap,
			Map<String, Integer> maxSubscriptionExpirationMap,
			Integer ringerVolume, Integer ringerCadence,
			Integer receiverVolume, Integer speakerVolume,
			String vmmServerIpAddress, Integer vmmServerPort,
			Integer vmmReportPeriod, String ipAddressForSnmpQueries,
			String snmpCommunity, String stationAdminPassword,
			String stationAccessCodeSalt,
			String stationAccessCodeHashAlgorithm, String jaltatiaAccessCodeHash,
			String quickLoginStatus, Integer reactiveMonitoringInterval,
			Integer aTimerb, String registrationPolicy, Integer vlanNumber,
			Integer callControlPhb, Integer audioPhb, Integer videoPhb,
			Integer callControl802Priority, Integer audio802Priority,
			Integer video802Priority, String signalingMode, String mediaMode) {

		this.id = id;
		this.terminalGroupName = terminalGroupName;
		this.terminalGroupNumber = terminalGroupNumber;

		// A null or sub-60 minimum becomes 60, and larger values are kept with no upper bound; for
		// example, 30 gives 60 and 300 stays 300.
		if (regMinExpirationTimer != null && regMinExpirationTimer >= 60) {
			this.regMinExpirationTimer = regMinExpirationTimer;
		} else {
			this.regMinExpirationTimer = 60;
		}

		// A null maximum, or one above 86400, becomes 86400; otherwise a value below the stored
		// minimum is raised to it, so min 300 with max 120 gives 300/300.
		if (regMaxExpirationTimer != null && regMaxExpirationTimer <= 86400) {
			if (regMaxExpirationTimer < this.regMinExpirationTimer) {
				this.regMaxExpirationTimer = this.regMinExpirationTimer;
			} else {
				this.regMaxExpirationTimer = regMaxExpirationTimer;
			}
		} else {
			this.regMaxExpirationTimer = 86400;
		}
		this.lineReservationTimer = lineReservationTimer;
        // A null map becomes an empty map; otherwise the entries are copied into a new HashMap, so
        // later changes to the caller's map do not reach this object and the repairs below leave
        // the caller's map untouched.
        if (minSubscriptionExpirationMap == null)
            this.minSubscriptionExpirationMap = new HashMap<String, Integer>();
            else
                this.minSubscriptionExpirationMap = new HashMap<String, Integer>(minSubscriptionExpirationMap);
        if (maxSubscriptionExpirationMap == null)
             this.maxSubscriptionExpirationMap = new HashMap<String, Integer>();
             else
                 this.maxSubscriptionExpirationMap = new HashMap<String, Integer>(maxSubscriptionExpirationMap);
        
        /*
         * Make sure that the min/max durations are consistent, if they are not then fix them by raising the
         * min and/or max.
         * Must take minimum of 60 and no more than a day.
         */
        
		HashMap<String, Integer> hashMapForMin = new HashMap<String, Integer>();
		// Corrections from both passes are collected here and applied only after both loops, so
		// each pass reads the copied input values rather than the other pass's corrections.
		HashMap<String, Integer> hashMapForMax = new HashMap<String, Integer>();

        // First pass, over packages that have a minimum: a minimum under 60 is raised to 60. A
        // missing maximum, or one below that minimum, is set to the minimum; for example, min 30
        // with no max gives 60/60, and min 120 with max 100 gives 120/120.
        Iterator<Map.Entry<String, Integer>> itMin = this.minSubscriptionExpirationMap.entrySet().iterator();
        while(itMin.hasNext())
        {
        	Map.Entry<String, Integer> e = itMin.next();
        	String eventPackage = e.getKey();
        	Integer min = e.getValue();
        	
			if (min.intValue() < 60) {
				hashMapForMin.put(eventPackage, Integer.valueOf(60));
				min = 60;
			}
        	Integer max = this.maxSubscriptionExpirationMap.get(eventPackage);
        			
			if (max == null || (max.intValue() < min.intValue())) {
				hashMapForMax.put(eventPackage, min);
			}
        }
        // Second pass, over packages that have a maximum; it reads the original maximum again, not
        // any value the first pass scheduled for it.
        Iterator<Map.Entry<String, Integer>> itMax = this.maxSubscriptionExpirationMap.entrySet().iterator();
        while(itMax.hasNext())
        {
        	Map.Entry<String, Integer> e = itMax.next();
        	String eventPackage = e.getKey();
        	Integer max = e.getValue();
        	Integer min = this.minSubscriptionExpirationMap.get(eventPackage);

			// A maximum above a day is cut to 86400. A package with only a maximum gets that cut
			// value, raised to at least 60, as both its minimum and maximum; for example, max
			// 100000 alone gives 86400/86400.
			if (max.intValue() > 86400) {
				hashMapForMax.put(eventPackage, Integer.valueOf(86400));
				max = 86400;
			}
			// Only packages with no minimum entry get one here; for example, a lone max of 30 is
			// raised to 60 and gives 60/60.
			if (min == null) {
				if (max.intValue() < 60) {
					hashMapForMax.put(eventPackage, Integer.valueOf(60));
					max = 60;
				}
				hashMapForMin.put(eventPackage, max);
			}
        }
        

		// Merging overwrites existing entries and adds new ones; if both passes scheduled a
		// maximum for the same package, the second pass wrote last into hashMapForMax, so its
		// 86400 cap is the value kept.
		Iterator<Map.Entry<String, Integer>> minIter = hashMapForMin
				.entrySet().iterator();
		while (minIter.hasNext()) {
			Map.Entry<String, Integer> me = minIter.next();
			this.minSubscriptionExpirationMap.put(me.getKey(), me.getValue());
		}
		Iterator<Map.Entry<String, Integer>> maxIter = hashMapForMax
				.entrySet().iterator();
		while (maxIter.hasNext()) {
			Map.Entry<String, Integer> me = maxIter.next();
			this.maxSubscriptionExpirationMap.put(me.getKey(), me.getValue());
		}
		
        // The remaining settings, including network, priority and credential values, are stored
        // exactly as passed, with nulls allowed and no range checks.
        this.ringerVolume = ringerVolume;
        this.ringerCadence = ringerCadence;
		this.receiverVolume = receiverVolume;
		this.speakerVolume = speakerVolume;
		this.vmmServerIpAddress = vmmServerIpAddress;
		this.vmmServerPort = vmmServerPort;
		this.vmmReportPeriod = vmmReportPeriod;
		this.ipAddressForSnmpQueries = ipAddressForSnmpQueries;
		this.snmpCommunity =  snmpCommunity;
		this.stationAdminPassword = stationAdminPassword;
		this.stationAccessCodeSalt = stationAccessCodeSalt;
		this.stationAccessCodeHashAlgorithm = stationAccessCodeHashAlgorithm;
		// The parameter jaltatiaAccessCodeHash fills stationAccessCodeHash.
		this.stationAccessCodeHash = jaltatiaAccessCodeHash;
		this.quickLoginStatus = quickLoginStatus;
		this.reactiveMonitoringInterval = reactiveMonitoringInterval;
		this.timerb = aTimerb;
		this.registrationPolicy = registrationPolicy;
		this.vlanNumber = vlanNumber;
		
		this.callControlPhb = callControlPhb;
		this.audioPhb = audioPhb;
		this.videoPhb = videoPhb;

		this.callControl802Priority = callControl802Priority;
		this.audio802Priority = audio802Priority;
		this.video802Priority = video802Priority;
		this.signalingMode = signalingMode;
		this.mediaMode = mediaMode;
	}

	/**
	 * @deprecated
	 */
    @Deprecated
    public AsmTerminalGroupParm(Long id, String terminalGroupName,
            Integer terminalGroupNumber, Integer regMinExpirationTimer, Integer regMaxExpirationTimer, Integer lineReservationTimer,
            Map<String, Integer> minSubscriptionExpirationMap, Map<String, Integer> maxSubscriptionExpirationMap,
            Integer ringerVolume,
            Integer ringerCadence, Integer receiverVolume,
            Integer speakerVolume, String vmmServerIpAddress, Integer vmmServerPort,
            Integer vmmReportPeriod, String ipAddressForSnmpQueries,
            String snmpCommunity, String stationAdminPassword,
            String quickLoginStatus, Integer reactiveMonitoringInterval,
            Integer aTimerb, String registrationPolicy, Integer vlanNumber,
            Integer callControlPhb, Integer audioPhb, Integer videoPhb,
            Integer callControl802Priority, Integer audio802Priority,
            Integer video802Priority, String signalingMode, String mediaMode) {

        // Delegates with null for the access code salt, hash algorithm and hash, so objects built
        // this way return null for all three, and toString prints them as null rather than masked.
        this(id, terminalGroupName, terminalGroupNumber, regMinExpirationTimer, regMaxExpirationTimer, lineReservationTimer,
                minSubscriptionExpirationMap, maxSubscriptionExpirationMap, ringerVolume,
                ringerCadence, receiverVolume, speakerVolume, vmmServerIpAddress, vmmServerPort,
                vmmReportPeriod, ipAddressForSnmpQueries, snmpCommunity, stationAdminPassword,
                null, null, null, quickLoginStatus, reactiveMonitoringInterval, aTimerb,
                registrationPolicy, vlanNumber, callControlPhb, audioPhb, videoPhb,
                callControl802Priority, audio802Priority, video802Priority, signalingMode, mediaMode);

    }

    

    public Long getId() {
        return this.id;
    }

    public String getTerminalGroupName() {
        return this.terminalGroupName;
    }

    public Integer getTerminalGroupNumber() {
        return this.terminalGroupNumber;
    }

    /**
     * Never null and at least 60, since the constructor always assigns a normalized value.
     */
    public Integer getMinRegExpirationTimer() {
        return this.regMinExpirationTimer;
    }

    /**
     * Never null: the constructor stores 86400, the stored minimum, or the non-null value it was
     * given.
     */
    public Integer getMaxRegExpirationTimer() {
        return this.regMaxExpirationTimer;
    }

    public Integer getLineReservationTimer() {
        return this.lineReservationTimer;
    }
    
    /**
     * A package with no entry reports 60 here and 86400 from getMaxSubscriptionExpiration.
     * Construction fails on null map values, so every stored entry is non-null and callers always
     * get a non-null result.
     */
    public Integer getMinSubscriptionExpiration(String eventPackage) {
    	final Integer min =  this.minSubscriptionExpirationMap.get(eventPackage);
    	if (min == null)
    		return 60;
    	return min;
    }
    /**
     * Same lookup for the maximum, with 86400 as the fallback, matching the cap the constructor
     * applies to stored maximums.
     */
    public Integer getMaxSubscriptionExpiration(String eventPackage) {
    	final Integer max =  this.maxSubscriptionExpirationMap.get(eventPackage);
    	if (max == null)
    		return 86400;
    	return max;
    }

    public Integer getRingerVolume() {
        return ringerVolume;
    }
    
    public Integer getRingerCadence() {
        return ringerCadence;
    }
    
    public Integer getReceiverVolume() {
    	return receiverVolume;
    }
    
    public Integer getSpeakerVolume() {
    	return speakerVolume;
    }
    
    public String getVmmServerIpAddress() {
        return vmmServerIpAddress;
    }
    
    public Integer getVmmServerPort() {
        return vmmServerPort;
    }
    
    public Integer getVmmReportPeriod() {
        return vmmReportPeriod;
    }
    
    public String getIpAddressForSnmpQueries() {
        return ipAddressForSnmpQueries;
    }
    
    public String getSnmpCommunity() {
        return snmpCommunity;
    }
    
    public String getStationAdminPassword() {
        return stationAdminPassword;
    }
    
    public String getStationAccessCodeSalt() {
    	return stationAccessCodeSalt;
    }
    
    public String getStationAccessCodeHashAlgorithm() {
    	return stationAccessCodeHashAlgorithm;
    }
    
    public String getStationAccessCodeHash() {
    	return stationAccessCodeHash;
    }
    
    public String getQuickLoginStatus() {
        return quickLoginStatus;
    }
    
    public Integer getReactiveMonitoringInterval() {
        return reactiveMonitoringInterval;
    }
    
    public Integer getTimerb() {
        return timerb;
    }
    
    public String getRegistrationPolicy() {
        return registrationPolicy;
    }
    
    public Integer getVlanNumber() {
        return vlanNumber;
    }
    
    public Integer getCallControlPhb() {
        return callControlPhb;
    }
    
    public Integer getAudioPhb() {
        return audioPhb;
    }
    
    public Integer getVideoPhb() {
        return videoPhb;
    }
    
    public Integer getCallControl802Priority() {
        return callControl802Priority;
    }    
    
    public Integer getAudio802Priority() {
        return audio802Priority;
    }    
    
    public Integer getVideo802Priority() {
        return video802Priority;
    }
    
    public String getSignalingMode() {
        return signalingMode;
    }
    
    public String getMediaMode() {
        return mediaMode;
    }

    /**
     * Builds the text in a StringBuffer, printing the registration timers as min/max.
     */
    public String toString() {

        StringBuffer buf = new StringBuffer("AsmTerminalGroupParm[" + "id ="
                + this.id + ", terminalGroupName =" + this.terminalGroupName
                + ", terminalGroupNumber =" + this.terminalGroupNumber
                + ", regExpirationTimer =" + this.regMinExpirationTimer + "/" + this.regMaxExpirationTimer
                + ", lineReservationTimer =" + this.lineReservationTimer);
        
        // Only these five event packages are printed, each as min/max from the stored maps. A side
        // with no entry prints null, and packages outside this list are never printed.
        List<String> eventPackages = Arrays.asList("jaltatia-cm-feature-status", "dialog", "message-summary", "jaltatia-ccs-profile", "reg");
        for (String eventPackage : eventPackages) {
        	buf.append(", " + eventPackage + " =" + minSubscriptionExpirationMap.get(eventPackage) + "/" + maxSubscriptionExpirationMap.get(eventPackage));
        }
        
        // The community string, admin password, salt and access code hash print as **** when set
        // and as null when unset, so their values never appear in the text.
        buf.append(", ringerVolume =" + this.ringerVolume
				+ ", ringerCadence =" + this.ringerCadence
				+ ", receiverVolume =" + this.receiverVolume
				+ ", speakerVolume =" + this.speakerVolume
				+ ", vmmServerIpAddress =" + this.vmmServerIpAddress
				+ ", vmmServerPort =" + this.vmmServerPort
				+ ", vmmReportPeriod =" + this.vmmReportPeriod
				+ ", ipAddressForSnmpQueries =" + this.ipAddressForSnmpQueries
				+ ", snmpCommunity =" + (this.snmpCommunity == null ? null : "****")
				+ ", stationAdminPassword =" + (this.stationAdminPassword == null ? null : "****")
				+ ", stationAccessCodeSalt =" + (this.stationAccessCodeSalt == null ? null : "****")
				+ ", stationAccessCodeHashAlgorithm =" + this.stationAccessCodeHashAlgorithm
				+ ", stationAccessCodeHash =" + (this.stationAccessCodeHash == null ? null : "****")
				+ ", quickLoginStatus =" + this.quickLoginStatus
				+ ", reactiveMonitoringInterval =" + this.reactiveMonitoringInterval
				+ ", timerb =" + this.timerb
				+ ", registrationPolicy =" + this.registrationPolicy
        		+ ", vlanNumber=" + this.vlanNumber
        		+ ", callControlPhb=" + this.callControlPhb
        		+ ", audioPhb=" + this.audioPhb
        		+ ", videoPhb=" + this.videoPhb
        		+ ", callControl802Priority=" + this.callControl802Priority        		
        		+ ", audio802Priority=" + this.audio802Priority
        		+ ", video802Priority=" + this.video802Priority
        		+ ", signalingMode=" + this.signalingMode
        		+ ", mediaMode=" + this.mediaMode
        		+ "]");

        return buf.toString();
    }

}
