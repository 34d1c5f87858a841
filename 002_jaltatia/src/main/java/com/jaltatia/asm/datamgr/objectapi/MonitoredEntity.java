package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmConstants;
import com.jaltatia.asm.core.FeatureTags;
import com.jaltatia.asm.datamgr.Lockable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The MonitoredEntity class is used to track the status of SipMon monitoring state.
 */
public class MonitoredEntity extends Lockable implements Serializable
{
    private static final long serialVersionUID = -7940192790023545219L;

    /**
     * Indicates the mode of monitoring for each entity.
     */
    public enum Mode
    {
        /**
         * The <code>PROACTIVE</code> mode is used while the entity is not down or partially up.
         */
        PROACTIVE,

        /**
         * The <code>REACTIVE</code> mode is used while the entity is down or partially up.
         */
        REACTIVE
    };

    /**
     * Indicates the service state of the entity.
     */
    public enum Status
    {
        /**
         * No status determined yet.
         */
        NOTMONITORED,

        /**
         * Newly started, possible status.
         */
        INITIALIZING,

        /**
         * Everything the SIPEntity contains is up.
         */
        UP,

        /**
         * Some of the SIPEntity's associated entities are up.
         */
        PARTIALLYUP,

        /**
         * Nothing the SIPEntity contains is up.
         */
        DOWN,

        /**
         * The SIPEntity is refusing new service.
         */
        DENY
    };

    /**
     * <p>
     * Indicates whether or not dead/alive zone files need to be written for
     * devices via their MonitoredAddresses.
     * </p>
     *
     *<pre>
     * <table border="solid" cellpadding="10">
     * <tr><th> &nbsp; &nbsp; State &nbsp; &nbsp; </th><th> Description </th></tr>
     * <tr><td valign="top"> NOCHANGE </td><td> no zones need to be changed for the device </td>
     * <tr><td valign="top"> REMOVEZONE </td><td> the device is down and the zone needs to be removed </td>
     * <tr><td valign="top"> MODIFYZONE</td>      <td> the device is back up and the zone needs to be (re)added, unless modification has been superceded by removal </td>
     * </table>
     *</pre>
     */
    public enum ZoneFileStatus {
        NOCHANGE,
        REMOVEZONE,
        MODIFYZONE   
    };

    /**
     * Indicates whether or not monitoring should be performed for this entity.
     */
    private volatile boolean doMonitoring = false;

    /**
     * The pingperiod setting for proacitve monitoring (in seconds).
     */
    private volatile int proactiveSecs;

    /**
     * The pingperiod setting for reactive monitoring (in seconds).
     */
    private volatile int reactiveSecs;

    /**
     * The number of sip ping retries.
     */
    private volatile int retries;

    /**
     * The OK responses monitoring setting.
     */
    private volatile int okResponses;

    /**
     * The Monitored IP Addresses Map.
     */
    private volatile Map<String, MonitoredAddress> addressMap = new ConcurrentHashMap<String, MonitoredAddress>(4, 0.9F, 1);

    /**
     * Set before a monitoring round, decremented once per response; when it reaches zero or below
     * the status is recomputed and the listener is told.
     */
    private volatile int outstandingResponses = 0;

    /** The next scheduled monitoring task.
     * long so that held by atomic operation. time in millis.
     */
    private volatile AtomicLong nextScheduled = new AtomicLong();

    private volatile Mode mode = Mode.PROACTIVE;

    private volatile Status status = Status.NOTMONITORED;

    private volatile boolean trackForDeadZone;

    private static final int SAVED_TRANSITIONS = 5;

    /**
     * Status history for this entity; every setStatus call records into it, keeping up to
     * SAVED_TRANSITIONS (5) entries.
     */
    private volatile MonitorTransitions<Status> transitions = new MonitorTransitions<Status>(SAVED_TRANSITIONS);

    private static final int SAVED_MULTIHOP_TRANSITIONS = 20;

    /**
     * One history per monitoring entity id, each holding up to SAVED_MULTIHOP_TRANSITIONS (20)
     * entries, created on first report.
     */
    private volatile Map<Long, MonitorTransitions<Status>> multiHopTransitions = new ConcurrentHashMap<Long, MonitorTransitions<Status>>();

    private volatile String serverHeader = "";

    private volatile String featureTags = null;

    private volatile int retryAfter;

    private volatile boolean tentativelyUp = false;

    /**
     * Changed only through setWriteDeadZoneFiles, which keeps a pending REMOVEZONE from being
     * replaced by MODIFYZONE.
     */
    private volatile ZoneFileStatus writeDeadZoneFiles = ZoneFileStatus.NOCHANGE;

    private volatile SIPEntity entity;

    /**
     * Transient, so it is null after deserialization and no notifications are sent until
     * setListener is called again.
     */
    private transient volatile MonitoredEntityListener listener = null;

    /**
     * MonitoredEntity constructor
     *
     * @param entity The SIPEntity being monitored.
     */
    public MonitoredEntity(SIPEntity entity)
    {
        // Lock name is the simple class name plus the entity id, so the entity must be non-null
        // here; setEntity then copies its monitoring settings under that lock.
        super(MonitoredEntity.class.getSimpleName() + entity.getId());

        setEntity(entity);
    }

    /**
     * Returns whether or not to do monitoring.
     * 
     * @return	true	if monitoring should be done 
     * 			false	if monitoring should not be done
     */
    public boolean doMonitoring()
    {
        return this.doMonitoring;
    }

    /**
     * Get the SIPEntity id.
     * @return The SIPEntity id.
     */
    public Long getId()
    {
        return this.entity.getId();
    }

    /**
     * Get the fully qualified domain name or IP addresses (in String format) of the entity being monitored.
     * @return The FQDN/IP Address.
     */
    public String getFqdnoripaddr()
    {
        return this.entity.getFqdnoripaddr();
    }

    /**
     * Returns the IP address Strings and port numbers to be monitored and used for this entity.
     * @return the FQDN/IP Address and port number of the entity being monitored.
     */
    public List<FQDNOrIpAddr> getFQDNOrIPAddrs()
    {
        return this.entity.getFQDNOrIPAddrs();
    }

    /** 
     * @return true if the FQDNOrIpAddr string-form entity contains a lphanumeric ie fqdn. 
     */
    public boolean hasFQDN()
    {
        return this.entity.hasFQDN();
    }

    /**
     * Get the name of the entity.
     * @return The name of the entity.
     */
    public String getName()
    {
        return this.entity.getName();
    }

    /**
     * Indicates whether RFC3263 logic (using DNS SRV rules) should be used to determine what addresses to connect to, and what transports to use. 
     * @return true if to be used 
     */
    public boolean getUseRFC3263()
    {
        return this.entity.getUseRFC3263();
    }

    /**
     * @return The next scheduled Monitoring task.
     */
    public Long getNextScheduled()
    {
        return this.nextScheduled.get();
    }

    /**
     * Get the monitoring mode.
     * @return The monitoring mode.
     */    
    public Mode getMode()
    {
        return this.mode;
    }

    /**
     * @return The proactive monitoring setting.
     */
    public int getProactiveSecs()
    {
        return this.proactiveSecs;
    }

    /**
     * @return The reactive monitoring setting.
     */
    public int getReactiveSecs()
    {
        return this.reactiveSecs;
    }

    /**
     * Get the SIP Ping Retries setting.
     * @return The number of sip ping retries.
     */   
    public int getRetries()
    {
        return this.retries;
    }

    /**
     * Get the SIP OK Response setting.
     * @return The OK responses monitoring setting.
     */ 
    public int getOkResponses()
    {
        return this.okResponses;
    }

    /**
     * @param response The sip ping response.
     * @return whether the response matches the entity's response handling.
     */
    public Boolean matchesResponseHandling(String response)
    {
        return this.entity.matchesSipMonResponseHandling(response);
    }

    /** 
     * @pre &gt; caller must have acquired a write lock
     * @param addressMap The map of monitored addresses.
     */
    public void setAddressMap(Map<String, MonitoredAddress> addressMap)
    {
        this.addressMap = addressMap;
    }

    /**
     * @param val set the outstanding response count.
     */
    public void setOutstandingResponses(int val)
    {
        this.outstandingResponses = val;
    }

    /**
     * @return The outstanding response count.
     */
    public int getOutstandingResponses()
    {
        return this.outstandingResponses;
    }

    /** decrement the current outstanding response count. 
     * To be called when a response has been received on one 
     * of the monitored addresses.
     * 
     * @return updated count
     */
    public int decrementOutstandingResponses()
    {
        // The decrement runs under the write lock because "--" on a volatile field is a read
        // followed by a write, not one atomic step.
        acquireWriteLock();
        try {
            return --this.outstandingResponses;
        }
        finally {
            releaseWriteLock();
        }
    }

    /**
     * @param millis the next scheduled monitoring task.
     */
    public void setNextScheduled(long millis)
    {
        this.nextScheduled.set(millis);
    }

    /** 
     * @return The map of monitored address.
     */
    public Map<String, MonitoredAddress> getAddressMap()
    {
        // Read-only view of the map held at call time; it shows later changes to that map, but not
        // a map installed afterwards by setAddressMap.
        return Collections.unmodifiableMap(this.addressMap);
    }

    /**
     * Get the requested address if it can be located.
     * @param ipAddress The IP address.
     * @param transport The transport to use.
     * @return The requested address, if exactly one matches, otherwise null.
     */
    public MonitoredAddress getAddress(String ipAddress, AsmConstants.TRANSPORT transport)
    {
        // Returns null when the string does not parse, when nothing matches, or when two or more
        // addresses match IP and transport.
        MonitoredAddress address = null;

        acquireReadLock();
        try {
            IPAddress ipAddr = IPAddress.fromString(ipAddress);

            if (ipAddr != null) {
                for (MonitoredAddress addr : addressMap.values()) {
                    if (addr.getTransport() == transport && ipAddr.isEqualTo(addr.getIpaddress())) {
                        if (address == null) {
                            address = addr;
                        }
                        else {
                            // more than one address matches
                            return null;
                        }
                    }
                }
            }

            return address;
        }
        finally {
            releaseReadLock();
        }
    }

    /**
     * Mark the addresses matching on transport as denyNewService (as instructed)
     * 
     * @param transport The transport.
     * @param denyNewService Mark the address(es) to deny service or not
     */
    public void denyNewService(AsmConstants.TRANSPORT transport, boolean denyNewService)
    {
        // Applies to every address with this transport; the entity status changes only when
        // updateStatusMode next runs.
        for (MonitoredAddress address : this.addressMap.values()) {
            if (address.getTransport() == transport) {
                address.denyNewService(denyNewService);
            }
        }
    }

    /**
     * Get the time of last response.
     * @return The time of the last response.
     */    
    public long getLastResponse()
    {
        // Latest response time over all addresses; 0 when the map is empty or no address has
        // responded.
        long lastResponse = 0;

        acquireReadLock();
        try {
            for (MonitoredAddress address : this.addressMap.values()) {
                long addrLastResponse = address.getLastResponse();

                if (addrLastResponse > lastResponse)
                    lastResponse = addrLastResponse;
            }
        }
        finally {
            releaseReadLock();
        }

        return lastResponse;
    }

    /**
     * Get the time of last send.
     * @return The time of the last send.
     */
    public long getLastSent()
    {
        // Latest OPTIONS send time over all addresses; 0 when the map is empty.
        long lastSent = 0;

        acquireReadLock();
        try {
            for (MonitoredAddress address : this.addressMap.values()) {
                long addrSent = address.getSentOptions();

                if (addrSent > lastSent)
                    lastSent = addrSent;
            }
        }
        finally {
            releaseReadLock();
        }

        return lastSent;
    }

    /** 
     * @return The current status of the entity being monitored.
     */
    public Status getStatus()
    {
        return this.status;
    }

    /**
     * @param status The status of entity being monitored.
     */
    public void setStatus(Status status)
    {
        this.status = status;
        // Every call is recorded in the history, including one that repeats the current status.
        this.transitions.update(status, null);
    }

    /**
     * @return The last transition status.
     */
    public MonitorTransition<Status> getLastTransition()
    {
        return this.transitions.getLastTransition();
    }

    /** Returns the entity's tentative status, marking whether the heartbeats on one or more of the entity IP addresses 
     * are currently back up.
     * 
     * @return Returns the tentatively up boolean status.
     */
    public boolean getTentativelyUp()
    {
        return tentativelyUp;
    }

    /**
     * @param tentativelyUp Sets the entity's tentative status, to mark whether the heartbeats on one or more of the entity IP addresses are currently back up.
     */
    public void setTentativelyUp(boolean tentativelyUp)
    {
        this.tentativelyUp = tentativelyUp;
    }

    /**
     * @return The value of the Retry-After header.
     */
    public int getRetryAfter()
    {
        return this.retryAfter;
    }

    /**
     * @return SipEntity DTO.
     */
    public SIPEntity getEntity()
    {
        return this.entity;
    }

    /**
     * @return the server header of response message.
     */
    public String getServerHeader()
    {
        return serverHeader;
    }

    /** 
     * @return the feature tags of response message.
     */
    public FeatureTags getFeatureTags()
    {
        return new FeatureTags(featureTags);
    }

    /** 
     * @param entity Sets the SIPEntity in cache.
     */
    public void setEntity(SIPEntity entity)
    {
        acquireWriteLock();

        try {
            this.entity = entity;

            // Settings are copied only when do_monitoring is set; otherwise the earlier values
            // stay (false and zeros on first construction).
            if (entity.getDo_monitoring() != null) {
                this.doMonitoring = entity.getDo_monitoring();
                this.proactiveSecs = entity.getMonitor_proactive_secs();
                this.reactiveSecs = entity.getMonitor_reactive_secs();
                this.retries = entity.getMonitor_retries();
                this.okResponses = entity.getMonitor_okResponses();
            }
        }
        finally {
            releaseWriteLock();
        }
    }

    /**
     * Set monitoring parameters.
     * @param parms Monitoring instance settings.
     */
    public synchronized void setMonitoringParameters(InstanceMonitoringParameters parms)
    {
        // Overwrites the same fields setEntity fills; whichever of the two runs last decides the
        // values.
        this.doMonitoring = parms.isMonitoring();
        this.proactiveSecs = parms.getProactiveSeconds();
        this.reactiveSecs = parms.getReactiveSeconds();
        this.retries = parms.getRetries();
        this.okResponses = parms.getOkResponses();
    }

    /**
     * Receive notification when last pending response received, in order to update for all responses received for one monitoring interval.
     * @param listener Listener for a last response.
     */
    public void setListener(MonitoredEntityListener listener)
    {
        this.listener = listener;
    }

    /**
     * Recomputes the entity status after an address was marked down and notifies the listener.
     */
    public void addressWasMarkedDown()
    {
        Status oldStatus;

        acquireWriteLock();
        try {
            // The status is captured before recomputing so the listener can compare old with new.
            oldStatus = this.status;

            updateStatusMode();
        }
        finally {
            releaseWriteLock();
        }

        // The listener is called after the lock is released, so the callback does not run while
        // this entity's write lock is held.
        if (this.listener != null) {
            this.listener.entityGotAllResponses(this, oldStatus);
        }
    }

    /** 
     * Handle response received message; once no responses are outstanding the status is updated and the listener notified.
     * @param servHeader The server header.
     * @param featTags The feature tags.
     */
    public void processResponse(String servHeader, FeatureTags featTags)
    {
        Status oldStatus;
        boolean notifyListener = false;

        acquireWriteLock();

        try {
            oldStatus = this.status;

            // Using "<= 0" rather than "== 0" below means a count that has already gone negative
            // still triggers the update.
            this.outstandingResponses--;

            if (this.outstandingResponses <= 0) {
                // A complete round of responses replaces the tentative flag with a recomputed
                // status.
                this.tentativelyUp = false;
                updateStatusMode();

                if (this.listener != null) {
                    notifyListener = true;
                }
            }

            // Null header or tags keep the values from the previous response.
            if (servHeader != null) {
                this.serverHeader = servHeader;
            }

            if (featTags != null) {
                this.featureTags = featTags.toFeatureTagsString();
            }
        }
        finally {
            releaseWriteLock();
        }

        if (notifyListener) {
            this.listener.entityGotAllResponses(this, oldStatus);
        }        
    }

    /**
     * Update the status and mode of this entity, based on the status of its addresses.
     */
    public void updateStatusMode()
    {
        acquireWriteLock();
        try {
            // With no resolved addresses the entity is DOWN and polled at the reactive period.
            if ( addressMap.size() == 0 ) {
                setStatus(Status.DOWN);
                mode = Mode.REACTIVE;
                return;
            }

            // iterate through the monitored addresses and set overall MonitoredEntity status 
            Status newStatus = Status.INITIALIZING;
            // Stays true only if every address is DENY or refusing new service; any other address
            // clears it.
            boolean denyNewService = true;
            // Becomes the smallest nonzero Retry-After among addresses that are neither UP nor
            // skipped; 0 if none has one.
            this.retryAfter = 0;

            for ( MonitoredAddress address : addressMap.values() ) {
                MonitoredAddress.Status addressStatus = address.getStatus();
                if (addressStatus == MonitoredAddress.Status.DENY || address.denyNewService()) {
                    continue;
                }
                else {
                    denyNewService = false;
                    // Initializing addresses leave the result as it is; if every counted address
                    // is initializing the entity stays INITIALIZING.
                    if (addressStatus == MonitoredAddress.Status.INITIALIZING) {
                        continue;
                    }
                    else if (addressStatus != MonitoredAddress.Status.UP) {
                        int addressRetry = address.getRetryAfter();
                        if ( addressRetry != 0 && (this.retryAfter == 0 || this.retryAfter > addressRetry) ) {
                            this.retryAfter = addressRetry;
                        }
                        // The result does not depend on order: UP then DOWN and DOWN then UP both
                        // give PARTIALLYUP; only DOWN addresses give DOWN.
                        if ( newStatus == Status.UP || newStatus == Status.PARTIALLYUP ) {
                            newStatus = Status.PARTIALLYUP;
                        }
                        else {
                            newStatus = Status.DOWN;
                        }
                    }
                    else {
                        if ( newStatus == Status.DOWN || newStatus == Status.PARTIALLYUP ) {
                            newStatus = Status.PARTIALLYUP;
                        }
                        else {
                            newStatus = Status.UP;
                        }
                    }
                }

            }

            // use computed new status, unless all are DENY
            setStatus(denyNewService ? Status.DENY : newStatus);
            // DOWN and PARTIALLYUP switch to the reactive period; UP, DENY and INITIALIZING use
            // the proactive period.
            if (this.status == Status.DOWN || this.status == Status.PARTIALLYUP)
                mode = Mode.REACTIVE;
            else
                mode = Mode.PROACTIVE;
        }
        finally {
            releaseWriteLock();
        }
    }

    //----------------------------------------------------------------------------
    // methods from Object
    //----------------------------------------------------------------------------

    /**
     * equals method
     *
     * @param obj The object for which to determine equality.
     * @return true if the objects are equals, otherwise false.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Equality uses the name only, matching hashCode; the exact-class check means a subclass
        // is never equal to this class.
        if (obj == null || obj.getClass() != this.getClass())
            return false;
        else
            return this.getName().equals(((MonitoredEntity)obj).getName());
    }

    @Override
    public int hashCode()
    {
        return this.getName().hashCode();
    }

    /**
     * @return the last response reason of each monitored address.
     */
    public String getResponses()
    {
        StringBuilder buf = new StringBuilder();

        acquireReadLock();

        try {
            if (this.addressMap.size() == 0) {
                buf.append("no resolved addresses");
            }
            else {
                for (MonitoredAddress address : this.addressMap.values()) {
                    buf.append(address.getKey());
                    buf.append("=\"");
                    buf.append(address.getReason());
                    buf.append("\" ");
                }
    
                // Drops the trailing space after the last entry.
                buf.delete(buf.length() - 1, buf.length());
            }

            return buf.toString();
        }
        finally {
            releaseReadLock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        acquireReadLock();
        try {
            // A new SimpleDateFormat on each call, since that class is not thread-safe.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

            StringBuilder returnString = new StringBuilder("MonitoredEntity[id="+this.getId()+", fqdnoripaddrs="+this.getFQDNOrIPAddrs()+", name=\""+this.getName() +"\", status="+ status + ", mode="+mode +", retryAfter="+retryAfter +", tentativelyUp="+tentativelyUp  +", outstanding="+outstandingResponses +", nextScheduled="+dateFormat.format(nextScheduled.get())); 

            if ( addressMap != null )
                returnString.append(", addressMap="+addressMap);

            returnString.append(", multiHopTransitions="+this.multiHopTransitions);

            returnString.append(", mon="+this.doMonitoring() +
                          "/"+this.getProactiveSecs()+"/"+this.getReactiveSecs()+
                          "/"+this.getRetries()+"/"+this.getOkResponses());

            // The entity's handling map may be null; it is printed as "null".
            Map<Long, SipMonResponseHandling> handlings = this.entity.getSipMonResponseHandling();

            returnString.append(", handling=[");
            if (handlings == null) {
                returnString.append("null");
            }
            else {
                for (SipMonResponseHandling handling : handlings.values()) {
                    returnString.append (handling+" ");
                }
            }
            returnString.append ("]");

            returnString.append(", serverHeader=\""+serverHeader +"\"");
            returnString.append(", featureTags="+getFeatureTags());

            returnString.append("]");

            return returnString.toString();
        }
        finally {
            releaseReadLock();
        }
    }

/**
 * Return whether the dead zone file as associated with the entity's address needs to be written.
 *
 * @return writeDeadZoneFiles
 */
    public ZoneFileStatus needToWriteDeadZoneFiles()
    {
        return writeDeadZoneFiles;
    }

/**
 * Set the dead zone file flag; MODIFYZONE only takes effect when no change is pending.
 *
 * @param newWriteDeadZoneStatus new status of flag.
 */
    public void setWriteDeadZoneFiles(ZoneFileStatus newWriteDeadZoneStatus)
    {
        // MODIFYZONE is taken only when nothing is pending, so it cannot replace a REMOVEZONE;
        // other values always replace the current one.
        acquireWriteLock();
        try {
            if (newWriteDeadZoneStatus == ZoneFileStatus.MODIFYZONE) {
                if (writeDeadZoneFiles == ZoneFileStatus.NOCHANGE)
                    writeDeadZoneFiles = newWriteDeadZoneStatus;
            } else
                writeDeadZoneFiles = newWriteDeadZoneStatus;
        }
        finally {
            releaseWriteLock();
        }
    }

    /**
     * Indicates whether this entity is tracked for dead zone files; always true for entities with an FQDN.
     * 
     * @return the track boolean
     */
    public boolean trackForDeadZone()
    {
        // Entities with an FQDN are always tracked, whatever the flag says.
        if (this.hasFQDN()) return true;
        return trackForDeadZone;
    }

    /**
     * Sets whether an entity without an FQDN is tracked for dead zone files.
     *
     * @param val set value of track status.
     */
    public void setTrackForDeadZone(boolean val)
    {
        trackForDeadZone = val;
    }

    /**
     * Feature tag headers that the entity requires or prefers the endpoint to support.
     * 
     * @return always returns null for now.
     */
    public Map<String, String> getOptionsFeatureTags()
    {
        return null;
    }

    /**
     * Form the list of headers to send along with the options request.
     * 
     * @return a map of headers to be added to the OPTIONS request, or null for ASM entities.
     */
    public Map<String, String>getOptionsHeaders()
    {
        Map<String,String> retVal = null;

        // ASM entities get no extra headers; other entities get an Accept header that depends on
        // getIsAMS.
        if (! this.entity.getIsASM() ) {
            retVal = new HashMap<String, String>();
            retVal.put("Accept", this.entity.getIsAMS() ? "application/com.jaltatia.media-server-perf-v1+xml" : "application/com.jaltatia.server-perf+xml");
        }
        return retVal;
    }

    /** 
     * @return true if all MonAddresses for entity are indicating Refuse.
     */
    public boolean isRefusingService()
    {
        // Returns true for an empty address map.
        for (MonitoredAddress address : this.addressMap.values()) {
            if (! address.isRefusingService()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Records a multi-hop status transition reported by a monitoring entity.
     * 
     * @param monitoringEntityId the monitoring entity id.
     * @param newStatus the monitoring entity status.
     * @param timeString the time string of the occurrence.
     * @return the status.
     */
    public Status setMultiHopStatus(Long monitoringEntityId, Status newStatus, String timeString) 
    {
        // An unparseable time string records nothing and returns the current status.
        long time = 0;
        try {
            // DATE_FORMAT is shared, and SimpleDateFormat parsing is not thread-safe, so calls are
            // serialized on it.
            synchronized (MonitorTransition.DATE_FORMAT) {
                time = MonitorTransition.DATE_FORMAT.parse(timeString).getTime();
            }
        }
        catch (ParseException e) {
            return this.status;
        }

        acquireWriteLock();
        try {
            MonitorTransitions<Status> transitions = this.multiHopTransitions.get(monitoringEntityId);

            if (transitions == null) {
                transitions = new MonitorTransitions<Status>(SAVED_MULTIHOP_TRANSITIONS);
                this.multiHopTransitions.put(monitoringEntityId, transitions);
            }

            // Records the transition at the reported time, not the time of receipt.
            return transitions.update(newStatus, null, time);
        }
        finally {
            releaseWriteLock();
        }
    }

    /**
     * @param monitoringEntityId The monitoring entity id.
     * @return false if the last multi-hop status reported by the monitoring entity is DOWN or DENY, otherwise true.
     */
    public boolean isEntityUp (Long monitoringEntityId)
    {
        acquireReadLock ();
        try {
            MonitorTransitions<Status> transitions = multiHopTransitions.get(monitoringEntityId);

            // An entity is taken as up unless this monitor's last report was DOWN or DENY; no
            // report counts as up.
            if (transitions == null) {
                return true;
            }

            MonitorTransition<Status> transition = transitions.getLastTransition();

            if (transition == null) {
                return true;
            }

            Status status = transition.getStatus();

            return status != Status.DOWN && status != Status.DENY;
        }
        finally {
            releaseReadLock();
        }
    }
}
