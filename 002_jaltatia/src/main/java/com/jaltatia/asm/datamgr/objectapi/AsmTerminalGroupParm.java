/*
 * Holds one terminal group's settings as a serializable value: registration timers,
 * per-event-package subscription expiry limits, phone volumes, VMM server, SNMP, station
 * credentials, QoS markings and modes. The main constructor is where values are checked. It raises
 * the registration minimum to at least 60 seconds and caps the maximum at 24 hours. It also
 * normalizes both subscription maps so that every package named in either map ends with both a
 * minimum and a maximum. The older constructor forwards to it with the three station access code
 * fields left null, and toString masks the secret fields.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to store parameters associated with an AsmTerminalGroup.
 */
public class AsmTerminalGroupParm implements Serializable {

    private static final long serialVersionUID = 7982706845161728347L;

    private final Long id;
    private final String terminalGroupName;
    private final Integer terminalGroupNumber;
    /**
     * Kept at 60 or more by the constructor; never null after construction.
     */
    private final Integer regMinExpirationTimer;      // Default Reg minimum expiration timer (in seconds)
    /**
     * Never null after construction: a null or over-24-hour input becomes 86400, and one below the
     * minimum is lifted to the minimum.
     */
    private final Integer regMaxExpirationTimer;      // Default Reg maximum expiration timer (in seconds)
    private final Integer lineReservationTimer;       // Default Line Reservation timer (in seconds)
    /**
     * Keyed by event package name; the constructor always assigns a fresh map, never null, and
     * fills in a matching entry in the other map for every package.
     */
    private final Map<String, Integer> minSubscriptionExpirationMap;            // Default minimum subscription expiration timer (in seconds)
    private final Map<String, Integer> maxSubscriptionExpirationMap;            // Default maximum subscription expiration timer (in seconds)
    private final Integer ringerVolume;               // Initial Ringer volume
    private final Integer ringerCadence;              // Ringer cadence
    private final Integer receiverVolume;             // Initial Receiver volume
    private final Integer speakerVolume;              // Initial Speaker volume
    private final String vmmServerIpAddress;          // VMM Server IP Address
    private final Integer vmmServerPort;              // VMM Server port
    private final Integer vmmReportPeriod;            // VMM report period
    private final String ipAddressForSnmpQueries;
    private final String snmpCommunity;
    private final String stationAdminPassword;
    private final String stationAccessCodeSalt;
    private final String stationAccessCodeHashAlgorithm;
    private final String stationAccessCodeHash;
    private final String quickLoginStatus;
    private final Integer reactiveMonitoringInterval; // Reactive Monitoring Interval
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
    private final String timeZone;

    /**
     * Registration timers are corrected first, because the maximum check reads the already
     * corrected minimum. The subscription maps are then copied and normalized, and every other
     * argument is stored unchanged, nulls included.
     */
    public AsmTerminalGroupParm(Long id, String terminalGroupName, Integer terminalGroupNumber, Integer regMinExpirationTimer,
                                Integer regMaxExpirationTimer, Integer lineReservationTimer, Map<String, Integer> minSubscriptionExpirationMap,
                                Map<String, Integer> maxSubscriptionExpirationMap, Integer ringerVolume, Integer ringerCadence, Integer receiverVolume,
                                Integer speakerVolume, String vmmServerIpAddress, Integer vmmServerPort, Integer vmmReportPeriod, String ipAddressForSnmpQueries,
                                String snmpCommunity, String stationAdminPassword, String stationAccessCodeSalt, String stationAccessCodeHashAlgorithm,
                                String stationAccessCodeHash, String quickLoginStatus, Integer reactiveMonitoringInterval, Integer timerb, String registrationPolicy,
                                Integer vlanNumber, Integer callControlPhb, Integer audioPhb, Integer videoPhb, Integer callControl802Priority,
                                Integer audio802Priority, Integer video802Priority, String signalingMode, String mediaMode, String timeZone) {
        this.id = id;
        this.terminalGroupName = terminalGroupName;
        this.terminalGroupNumber = terminalGroupNumber;

        // the regMinExpirationTimer should never be less than 60.  Force it to be so if we were given an invalid value
        if ((regMinExpirationTimer != null) && (regMinExpirationTimer >= 60)) {
            this.regMinExpirationTimer = regMinExpirationTimer;
        } else {
            // Null or anything under 60 becomes 60, so an input of 30 is stored as 60 while 90 is
            // kept as 90.
            this.regMinExpirationTimer = 60;
        }

        // The regMaxExpirationTimer should never be greater than 24 hours.  Force it to be so if we were given an invalid value
        if ((regMaxExpirationTimer != null) && (regMaxExpirationTimer <= 24 * 60 * 60)) {
            // The regMinExpirationTimer should never be greater than the regMaxExpirationTimer.  Force it to be so.
            if (regMaxExpirationTimer < this.regMinExpirationTimer) {
                // Compared against the corrected minimum: with inputs min 30 and max 45, the
                // minimum becomes 60 and the maximum is lifted to 60 as well.
                this.regMaxExpirationTimer = this.regMinExpirationTimer;
            } else {
                this.regMaxExpirationTimer = regMaxExpirationTimer;
            }
        } else {
            // Null also lands here, so an absent maximum becomes 86400 seconds rather than staying
            // null.
            this.regMaxExpirationTimer = 24 * 60 * 60;
        }

        this.lineReservationTimer = lineReservationTimer;
        // gather up the extra expiration timer values
        if (minSubscriptionExpirationMap == null) {
            // A null map becomes an empty one, so the loops and getters below never dereference a
            // null map.
            this.minSubscriptionExpirationMap = new HashMap<String, Integer>();
        } else {
            // The entries are copied into a new HashMap held only by this object, so later changes
            // to the caller's map don't reach it; no getter hands the map out.
            this.minSubscriptionExpirationMap = new HashMap<String, Integer>(minSubscriptionExpirationMap);
        }
        if (maxSubscriptionExpirationMap == null) {
            this.maxSubscriptionExpirationMap = new HashMap<String, Integer>();
        } else {
            this.maxSubscriptionExpirationMap = new HashMap<String, Integer>(maxSubscriptionExpirationMap);
        }
        // make sure we're valid for all subscriptions
        // Rules are: if min < 60, then min = 60
        //            if max is missing or max < min, then max = min
        //            if max > 24 hours (24 * 60 * 60), then max = 24 hours
        //            if only max exists, then create a min to match max
        HashMap<String, Integer> hashMapForMin = new HashMap<String, Integer>();
        HashMap<String, Integer> hashMapForMax = new HashMap<String, Integer>();
        Iterator<Map.Entry<String, Integer>> itMin = this.minSubscriptionExpirationMap.entrySet().iterator();
        while (itMin.hasNext()) {
            Map.Entry<String, Integer> e = itMin.next();
            String eventPackage = e.getKey();
            Integer min = e.getValue();
            // Values are unboxed in the comparisons, so a null value in either map throws
            // NullPointerException here.
            if (min < 60) {
                hashMapForMin.put(eventPackage, 60);
                // The local min is raised too, so the max check below compares against 60: with a
                // dialog min of 30 and no max, both dialog entries end up 60.
                min = 60;
            }
            Integer max = this.maxSubscriptionExpirationMap.get(eventPackage);
            // A package with only a minimum gets a maximum equal to it. A maximum below the
            // minimum is lifted to it, for example min 300 and max 120 gives max 300.
            if (max == null || max < min) {
                hashMapForMax.put(eventPackage, min);
            }
        }
        Iterator<Map.Entry<String, Integer>> itMax = this.maxSubscriptionExpirationMap.entrySet().iterator();
        while (itMax.hasNext()) {
            Map.Entry<String, Integer> e = itMax.next();
            String eventPackage = e.getKey();
            Integer max = e.getValue();
            Integer min = this.minSubscriptionExpirationMap.get(eventPackage);
            // Caps the maximum at 86400 seconds: a max of 100000 with no min ends with both max
            // and min at 86400.
            if (max > 24 * 60 * 60) {
                hashMapForMax.put(eventPackage, 24 * 60 * 60);
                max = 24 * 60 * 60;
            }
            // Only packages with no minimum at all get one here, raised to at least 60 with the max;
            // an existing minimum is left as it is.
            if (min == null) {
                // A max-only package with a max of 30 ends with both max and min at 60.
                if (max < 60) {
                    hashMapForMax.put(eventPackage, 60);
                    max = 60;
                }
                hashMapForMin.put(eventPackage, max);
            }
        }
        // Staged values replace the entries under the same keys; packages that needed no
        // correction keep their copied values.
        Iterator<Map.Entry<String, Integer>> minIter = hashMapForMin.entrySet().iterator();
        while (minIter.hasNext()) {
            Map.Entry<String, Integer> me = minIter.next();
            this.minSubscriptionExpirationMap.put(me.getKey(), me.getValue());
        }
        Iterator<Map.Entry<String, Integer>> maxIter = hashMapForMax.entrySet().iterator();
        while (maxIter.hasNext()) {
            Map.Entry<String, Integer> me = maxIter.next();
            this.maxSubscriptionExpirationMap.put(me.getKey(), me.getValue());
        }
        this.ringerVolume = ringerVolume;
        this.ringerCadence = ringerCadence;
        this.receiverVolume = receiverVolume;
        this.speakerVolume = speakerVolume;
        this.vmmServerIpAddress = vmmServerIpAddress;
        this.vmmServerPort = vmmServerPort;
        this.vmmReportPeriod = vmmReportPeriod;
        this.ipAddressForSnmpQueries = ipAddressForSnmpQueries;
        this.snmpCommunity = snmpCommunity;
        this.stationAdminPassword = stationAdminPassword;
        this.stationAccessCodeSalt = stationAccessCodeSalt;
        this.stationAccessCodeHashAlgorithm = stationAccessCodeHashAlgorithm;
        this.stationAccessCodeHash = stationAccessCodeHash;
        this.quickLoginStatus = quickLoginStatus;
        this.reactiveMonitoringInterval = reactiveMonitoringInterval;
        this.timerb = timerb;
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
        this.timeZone = timeZone;
    }

    /**
     * Forwards to the main constructor with null for the station access code salt, hash algorithm
     * and hash. Those getters then return null and toString prints them as null.
     */
    @Deprecated
    public AsmTerminalGroupParm(Long id, String terminalGroupName, Integer terminalGroupNumber,
            Integer regMinExpirationTimer, Integer regMaxExpirationTimer, Integer lineReservationTimer,
            Map<String, Integer> minSubscriptionExpirationMap, Map<String, Integer> maxSubscriptionExpirationMap,
            Integer ringerVolume, Integer ringerCadence, Integer receiverVolume, Integer speakerVolume, String vmmServerIpAddress,
            Integer vmmServerPort, Integer vmmReportPeriod, String ipAddressForSnmpQueries, String snmpCommunity,
            String stationAdminPassword, String quickLoginStatus, Integer reactiveMonitoringInterval,
            Integer timerb, String registrationPolicy, Integer vlanNumber, Integer callControlPhb,
            Integer audioPhb, Integer videoPhb, Integer callControl802Priority, Integer audio802Priority,
            Integer video802Priority, String signalingMode, String mediaMode, String timeZone) {
        this(id, terminalGroupName, terminalGroupNumber, regMinExpirationTimer, regMaxExpirationTimer,
                lineReservationTimer, minSubscriptionExpirationMap, maxSubscriptionExpirationMap,
                ringerVolume, ringerCadence, receiverVolume, speakerVolume, vmmServerIpAddress,
                vmmServerPort, vmmReportPeriod, ipAddressForSnmpQueries, snmpCommunity,
                stationAdminPassword, null, null, null, quickLoginStatus,
                reactiveMonitoringInterval, timerb, registrationPolicy, vlanNumber,
                callControlPhb, audioPhb, videoPhb, callControl802Priority,
                audio802Priority, video802Priority, signalingMode, mediaMode, timeZone);
    }


    public Long getId()                         {return id;}
    public String getTerminalGroupName()        {return terminalGroupName;}
    public Integer getTerminalGroupNumber()     {return terminalGroupNumber;}
    /**
     * Getter names put Min/Max before Reg, unlike the field names; the values returned are the
     * constructor-corrected timers.
     */
    public Integer getMinRegExpirationTimer()   {return regMinExpirationTimer;}
    public Integer getMaxRegExpirationTimer()   {return regMaxExpirationTimer;}
    public Integer getLineReservationTimer()    {return lineReservationTimer;}
    /**
     * Returns the stored minimum for the package; a package absent from both constructor maps
     * yields 60 seconds.
     */
    public Integer getMinSubscriptionExpiration(String eventPackage)     {
        Integer min = minSubscriptionExpirationMap.get(eventPackage);
        if (min == null) {
            return (60);
        }
        return min;
    }
    /**
     * A package absent from both constructor maps yields 86400 seconds, the same 24-hour cap the
     * constructor applies.
     */
    public Integer getMaxSubscriptionExpiration(String eventPackage)     {
        Integer max = maxSubscriptionExpirationMap.get(eventPackage);
        if (max == null) {
            return (24 * 60 * 60);
        }
        return max;
    }
    public Integer getRingerVolume()            {return ringerVolume;}
    public Integer getRingerCadence()           {return ringerCadence;}
    public Integer getReceiverVolume()          {return receiverVolume;}
    public Integer getSpeakerVolume()           {return speakerVolume;}
    public String getVmmServerIpAddress()       {return vmmServerIpAddress;}
    public Integer getVmmServerPort()           {return vmmServerPort;}
    public Integer getVmmReportPeriod()         {return vmmReportPeriod;}
    public String getIpAddressForSnmpQueries()  {return ipAddressForSnmpQueries;}
    public String getSnmpCommunity()            {return snmpCommunity;}
    public String getStationAdminPassword()            {return stationAdminPassword;}
    public String getStationAccessCodeSalt()            {return stationAccessCodeSalt;}
    public String getStationAccessCodeHashAlgorithm()            {return stationAccessCodeHashAlgorithm;}
    public String getStationAccessCodeHash()            {return stationAccessCodeHash;}
    public String getQuickLoginStatus()            {return quickLoginStatus;}
    public Integer getReactiveMonitoringInterval()    {return reactiveMonitoringInterval;}
    public Integer getTimerb()              {return timerb;}
    public String getRegistrationPolicy()   {return registrationPolicy;}
    public Integer getVlanNumber()          {return vlanNumber;}
    public Integer getCallControlPhb()      {return callControlPhb;}
    public Integer getAudioPhb()            {return audioPhb;}
    public Integer getVideoPhb()            {return videoPhb;}
    public Integer getCallControl802Priority() {return callControl802Priority;}
    public Integer getAudio802Priority() {return audio802Priority;}
    public Integer getVideo802Priority() {return video802Priority;}
    public String getSignalingMode() {return signalingMode;}
    public String getMediaMode() {return mediaMode;}
    public String getTimeZone() {return timeZone;}

    @SuppressWarnings("nls")
    @Override
    public String toString() {
        // Built up with StringBuffer appends in three parts: fixed fields, then the subscription
        // packages, then the remaining fields.
        StringBuffer buf = new StringBuffer("AsmTerminalGroupParm[" +
            "id =" + id +
            ", terminalGroupName =" + terminalGroupName +
            ", terminalGroupNumber =" + terminalGroupNumber +
            ", regExpirationTimer =" + regMinExpirationTimer + "/" + regMaxExpirationTimer +
            ", lineReservationTimer =" + lineReservationTimer);

        // Only these five event packages are printed, each as min/max read straight from the maps.
        // A package missing from them prints null/null rather than the getter defaults, and
        // packages not in this list never appear.
        for (String eventPackage : Arrays.asList("jaltatia-cm-feature-status", "dialog", "message-summary", "jaltatia-ccs-profile", "reg")) {
            buf.append(", " + eventPackage + " =" + minSubscriptionExpirationMap.get(eventPackage) + "/" + maxSubscriptionExpirationMap.get(eventPackage));
        }
        // A non-null SNMP community, admin password, salt or hash prints as four asterisks, and a
        // null one as null. The log thus shows whether each is set without its value; the hash
        // algorithm is printed as is.
        buf.append(
            ", ringerVolume =" + ringerVolume +
            ", ringerCadence =" + ringerCadence +
            ", receiverVolume =" + receiverVolume +
            ", speakerVolume =" + speakerVolume +
            ", vmmServerIpAddress =" + vmmServerIpAddress +
            ", vmmServerPort =" + vmmServerPort +
            ", vmmReportPeriod =" + vmmReportPeriod +
            ", ipAddressForSnmpQueries =" + ipAddressForSnmpQueries +
            ", snmpCommunity =" + (snmpCommunity == null ? null : "****") +
            ", stationAdminPassword =" + (stationAdminPassword == null ? null : "****") +
            ", stationAccessCodeSalt =" + (stationAccessCodeSalt == null ? null : "****") +
            ", stationAccessCodeHashAlgorithm =" + stationAccessCodeHashAlgorithm +
            ", stationAccessCodeHash =" + (stationAccessCodeHash == null ? null : "****") +
            ", quickLoginStatus =" + quickLoginStatus +
            ", reactiveMonitoringInterval =" + reactiveMonitoringInterval +
            ", timerb =" + timerb +
            ", registrationPolicy =" + registrationPolicy +
            ", vlanNumber=" + vlanNumber +
            ", callControlPhb=" + callControlPhb +
            ", audioPhb=" + audioPhb +
            ", videoPhb=" + videoPhb +
            ", callControl802Priority=" + callControl802Priority +
            ", audio802Priority=" + audio802Priority +
            ", video802Priority=" + video802Priority +
            ", signalingMode=" + signalingMode +
            ", mediaMode=" + mediaMode +
            ", timeZone=" + timeZone +
            "]");
        return buf.toString();
    }

}
