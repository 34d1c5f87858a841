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

/**
 * <p>
 * For every SIP entity that is being monitored there is one MonitoredEntity object
 * </p>
 * 
 * <p>
 * The per-entity monitor parameters determine the polling frequency, and the entity's current and overall history
 * determine its current status. Since the entity can manifest itself using multiple hostnames and/or IP addresses, the
 * MonitoredEntity owns one or more MonitoredAddress objects, which are used to track each address's liveness state.
 * The client application gets an entity's status via its <b>status</b> attribute. 
 * </p>
 */
public class MonitoredEntity extends Lockable implements Serializable {

    private static final long serialVersionUID = -7940192790023545219L;

    /**
     * The SIP entity being monitored
     */
    private volatile SIPEntity entity;

    /**
     * Indicates whether this SIP entity is being monitored
     */
    private volatile boolean doMonitoring=false;

    /**
     * Monitoring instance proactive cycle time for SIP entity
     */
    private volatile int proactiveSecs;
    
    /**
     * Monitoring instance reactive cycle time for SIP entity
     */
    private volatile int reactiveSecs;
    
    /**
     * Monitoring instance retries for SIP entity
     */
    private volatile int retries;
    
    /**
     * Monitoring instance ok responses required for SIP entity
     */
    private volatile int okResponses;

    /**
     * when enabled for monitoring, an entity must have one or more addresses to ping (the CacheManager resolves them)
     */
    private volatile Map<String,MonitoredAddress> addressMap=new ConcurrentHashMap<String,MonitoredAddress>(4,0.9f,1);

    /**
     * Used in reactive mode to keep track of how many responses to OPTIONS messages are outstanding
     */
    private volatile int outstandingResponses=0;

    /**
     * Used in reactive mode to keep track of when the next set of OPTIONS messages should be sent. Note that in
     * proactive mode, each address has a nextScheduled value.
     */
    private volatile AtomicLong nextScheduled=new AtomicLong();

    /**
     * whether to first determine liveness in active mode (every <proactiveSeconds> seconds), or in reactive mode
     * (reviving quickly but doing extra work if down)
     */
    private volatile Mode mode=Mode.PROACTIVE;
     
    /**
     * The current state of the entity as a whole.
     */
    private volatile Status status=Status.NOTMONITORED;
    
    /**
     * Whether this entity is tracked for the dead zone files.
     */
    private volatile boolean trackForDeadZone;
    
    /**
     * how many proactive state transitions to save
     */
    private static final int SAVED_TRANSITIONS=5;
    
    /**
     * Transitions for this SIPEntity (i.e., this monitored destination)
     */
    private volatile MonitorTransitions<Status> transitions=new MonitorTransitions<Status>(SAVED_TRANSITIONS);
    
    /**
     * how many transitions from neighbors to save
     */
    private static final int SAVED_MULTIHOP_TRANSITIONS=20;
    
    /**
     * transitions for multiple sources to this SIPEntity (i.e., this monitored destination)
     */
    private volatile Map<Long, MonitorTransitions<Status>> multiHopTransitions=new ConcurrentHashMap<Long, MonitorTransitions<Status>>();

    /**
     * Last Server header from the SIP entity
     */
    private volatile String serverHeader="";
    
    /**
     * Last feature tags from the SIP entity
     */
    private volatile String featureTags=null;
     
    /**
     * Associated with Status.DENY &amp; Status.DOWN, this is the minimum of the non-zero Retry-Afters received from the
     * destination's responsive MonitoredAddresses. Zero if none were received.
     */
    private volatile int retryAfter;
     
    /**
     * Set while the entity is tentatively considered up; cleared once all outstanding responses have arrived.
     */
    private volatile boolean tentativelyUp=false;

    /**
     * Set if this entity was changed such that the dead zone files need to be modified.
     */
    private volatile ZoneFileStatus writeDeadZoneFiles=ZoneFileStatus.NOCHANGE;
    
    /**
     * All the polls have been sent or timed out, and this interface notifies the listener that processing can continue
     */
    private transient volatile MonitoredEntityListener listener=null;
    
    public enum ZoneFileStatus {
        // We don't have to change the status of this entity in either zone files we produce
        NOCHANGE,
        // We have to check everything, and remove this manchine and SDS pair from any dead zone files we produce
        // this entity is UP(ish) and doesn't need to be in any dead zone files we produce
        REMOVEZONE,
        // we have to look at it and modify what's in there (including adding this machine from any dead zone files we produce)
        MODIFYZONE
    }
    
    public enum Status {
        /**
         * Not monitored. This is an "at rest" state, and means the entity should not be sending OPTIONS.
         */
        NOTMONITORED,
        /**
         * Being monitored but no address has been resolved as UP or DOWN yet.
         */
        INITIALIZING,
        /**
         * All the entity's monitored addresses are responsive
         */
        UP,
        /**
         * Some of the entity's monitored addresses are responsive, and others are not
         */
        PARTIALLYUP,
        /**
         * None of the entity's monitored addresses are responsive
         */
        DOWN,
        /** 
         * All the entity's addresses are either DENY or DENYNEWSERVICE
         */
        DENY
    };
    
    public enum Mode {
        /**
         * Send OPTIONS on the proactive schedule
         */
        PROACTIVE,
        /**
         * Used while the entity is DOWN or PARTIALLYUP
         */
        REACTIVE
    }
    
    public MonitoredEntity(SIPEntity entity) {
        // The lock name is built from the entity id before setEntity runs, so the SIPEntity passed
        // in must be non-null.
        super(MonitoredEntity.class.getSimpleName()+entity.getId());
        
        setEntity(entity);
    }

    public boolean doMonitoring() {
        return doMonitoring;
    }

    public Long getId() {
        return entity.getId();
    }

    public String getFqdnoripaddr() {
		return entity.getFqdnoripaddr();
	}
    
    public List<FQDNOrIpAddr> getFQDNOrIPAddrs(){
        return entity.getFQDNOrIPAddrs();
    }
    
    public boolean hasFQDN() {
    	return entity.hasFQDN();
    }

    public String getName() {
        return entity.getName(); 
    }

    public boolean getUseRFC3263() {
        return entity.getUseRFC3263();
    }
    
    public Long getNextScheduled() {
        return nextScheduled.get();
    }

    public Mode getMode() {
        return mode;
    }
    
    public int getProactiveSecs() {
        return proactiveSecs;
    }
    public int getReactiveSecs() {
        return reactiveSecs;
    }
    public int getRetries() {
        return retries;
    }
    public int getOkResponses() {
        return okResponses;
    }

    public Boolean matchesResponseHandling(String response) {
        return entity.matchesSipMonResponseHandling(response);
    }

    public void setAddressMap(Map<String,MonitoredAddress> addressMap) {
        this.addressMap = addressMap;
    }
      
    public void setOutstandingResponses(int outstandingResponses) {
        this.outstandingResponses = outstandingResponses;
    }
    public int getOutstandingResponses() {
        return outstandingResponses;
    }
    /**
     * A decrement of a volatile field is not atomic, so it runs under the write lock.
     */
    public int decrementOutstandingResponses() {
        acquireWriteLock();
        try {
            return --outstandingResponses;
        } finally {
            releaseWriteLock();
        }
    }

    public void setNextScheduled(long nextScheduled) {
        this.nextScheduled.set(nextScheduled);
    }

    /**
     * @return An unmodifiable view of the map
     */
    public Map<String,MonitoredAddress> getAddressMap() {
        return Collections.unmodifiableMap(addressMap);
    }
    
    /**
     * @return A MonitoredAddress that matches the arguments, or null if there is none, or if there is more than one.
     * Warning: linear search!
     */
    public MonitoredAddress getAddress(String ipAddress, AsmConstants.TRANSPORT transport) {
        // Returns null when ipAddress does not parse. When a second address matches, it returns
        // null at once, and the finally block still releases the read lock.
        MonitoredAddress address=null;
        acquireReadLock();
        try {
            IPAddress ipAddr=IPAddress.fromString(ipAddress);
            if (ipAddr != null) {
                for (MonitoredAddress addr : addressMap.values()) {
                    if (addr.getTransport() == transport && ipAddr.isEqualTo(addr.getIpaddress())) {
                        if (address == null) {
                            address = addr;
                        } else {
                            return null;
                        }
                    }
                }
            }
            return address;
        } finally {
            releaseReadLock();
        }
    }
    
    public void denyNewService(AsmConstants.TRANSPORT transport, boolean denyNewService) {
        for (MonitoredAddress address : addressMap.values()) {
            if (address.getTransport() == transport) {
                address.denyNewService(denyNewService);
            }
        }
    }
    
    /**
     * Returns the newest last-response time over all addresses, or 0 when the map is empty.
     */
    public long getLastResponse() {
        long lastResponse=0;
        acquireReadLock();
        try {
            for (MonitoredAddress address : this.addressMap.values()) {
                long addrLastResponse=address.getLastResponse();
                if (addrLastResponse > lastResponse) {
                    lastResponse = addrLastResponse;
                }
            }
        } finally {
            releaseReadLock();
        }
        
        return lastResponse;
    }
    
    /**
     * Returns the newest sent-OPTIONS time over all addresses, or 0 when the map is empty.
     */
    public long getLastSent() {
        long lastSent=0;
        acquireReadLock();
        try {
            for (MonitoredAddress address : this.addressMap.values()) {
                long addrSent=address.getSentOptions();
                if (addrSent > lastSent) {
                    lastSent = addrSent;
                }
            }
        } finally {
            releaseReadLock();
        }
        
        return lastSent;
    }
    
    public Status getStatus() {
        return status;
    }
    
    /**
     * Every status assignment goes through here, so each one is also added to the transition
     * history.
     */
    public void setStatus(Status status) {
        this.status = status;
        transitions.update(status,null);
    }

    public MonitorTransition<Status> getLastTransition() { return transitions.getLastTransition(); }
    
    public boolean getTentativelyUp() {
        return tentativelyUp;
    }
    
    public void setTentativelyUp(boolean tentativelyUp) {
        this.tentativelyUp = tentativelyUp;
    }
    
    public int getRetryAfter() {
        return retryAfter;
    }

    public SIPEntity getEntity() {
        return entity;
    }
    
    public String getServerHeader() {
        return serverHeader;
    }
    
    public FeatureTags getFeatureTags() {
        return new FeatureTags(featureTags);
    }

    /**
     * The monitoring parameters are copied only when the entity carries getDo_monitoring.
     * Otherwise the values already held, such as those from setMonitoringParameters, are kept.
     */
    public void setEntity(SIPEntity entity) {
        acquireWriteLock();
        try {
            this.entity = entity;
          //Added to avoid overwrite if the value is not present.
            if(entity.getDo_monitoring() != null) {
            this.doMonitoring = entity.getDo_monitoring();
            this.proactiveSecs = entity.getMonitor_proactive_secs();
            this.reactiveSecs = entity.getMonitor_reactive_secs();
            this.retries = entity.getMonitor_retries();
            this.okResponses = entity.getMonitor_okResponses();
            }
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized void setMonitoringParameters(InstanceMonitoringParameters parms) {
        this.doMonitoring = parms.isMonitoring();
        this.proactiveSecs = parms.getProactiveSeconds();
        this.reactiveSecs = parms.getReactiveSeconds();
        this.retries = parms.getRetries();
        this.okResponses = parms.getOkResponses();
    }

    public void setListener(MonitoredEntityListener listener) {
        this.listener = listener;
    }

    /**
     * Called by a MonitoredAddress when it times out, just to be sure the status of this entity is up-to-date.
     */
    public void addressWasMarkedDown() {
        Status oldStatus;
        
        // The old status is taken under the same lock as the recompute, so the listener sees a
        // matching before/after pair.
        acquireWriteLock();
        try {
            oldStatus = status;
            updateStatusMode();
        } finally {
            releaseWriteLock();
        }
        
        // The listener is called after the lock is released.
        if (listener != null) {
            listener.entityGotAllResponses(this, oldStatus);
        }
    }
    
    /**
     * Called when a SIP message received that was determined to be a response to a poll.
     */
    public void processResponse(String servHeader, FeatureTags featTags) {
        boolean notifyListener=false;
        Status oldStatus;
        
        acquireWriteLock();
        try {
            oldStatus = status;
            
            // The comparison is <= 0 rather than == 0 so that extra responses past the expected
            // count still close the round. Example: with 2 outstanding, the first response leaves
            // 1 and does nothing; the second leaves 0, so the status is recomputed and the
            // listener is notified.
            outstandingResponses--;
            
            if (outstandingResponses <= 0) {
                tentativelyUp = false;
                updateStatusMode();
                if (listener != null) {
                    notifyListener=true;
                }
            }
            // A null header or null tags keep the previous values.
            if (servHeader != null) {
                serverHeader=servHeader;
            }
            if (featTags != null) {
                featureTags=featTags.toFeatureTagsString();
            }
            
        } finally {
            releaseWriteLock();
        }
        
        // The listener is called outside the write lock, with the status captured before the
        // recompute.
        if (notifyListener) {
            listener.entityGotAllResponses(this, oldStatus);
        }
    }
    
    /**
     * @post: set status & mode properly based on our MonitoredAddressses' status.
     * entity is UP, PARTIALLYUP, DOWN, or DENY based on the state of all MonitoredAddresses. It is UP if all
     * addresses are UP, PARTIALLYUP if some addresses UP and some DOWN, and DOWN if all addresses are DOWN. If all the
     * addresses are either DENY or DENYNEWSERVICE, this entity is DENY.
     */
    public void updateStatusMode() {
        acquireWriteLock();
        try {
            // An entity with no resolved addresses counts as DOWN and is polled reactively.
            if (addressMap.size() == 0) {
                setStatus(Status.DOWN);
                this.mode = Mode.REACTIVE;
                return;
            }
            
            // If every usable address is still INITIALIZING, the entity stays INITIALIZING.
            // denyNewService stays true only if every address is DENY or refusing new service.
            Status newStatus=Status.INITIALIZING;
            boolean denyNewService=true;
            
            // This is recomputed on each pass as the smallest non-zero Retry-After among the
            // non-UP addresses. Example: values 0, 30 and 10 give 10.
            retryAfter = 0;
            for (MonitoredAddress address : addressMap.values()) {
                MonitoredAddress.Status addressStatus=address.getStatus();
                if ((addressStatus==MonitoredAddress.Status.DENY) || address.denyNewService()) {
                    // if all addresses are whacky, or rejecting service, the
                    // entity counts as DENY
                } else {
                    denyNewService = false;
                    if (addressStatus==MonitoredAddress.Status.INITIALIZING) {
                        // if at least one addr isn't touched yet, it doesn't affect the status
                    } else {
                        // as long as some addresses are up, the overall entity is up
                        if (addressStatus==MonitoredAddress.Status.UP) {
                            // Once both UP and non-UP addresses have been seen, the result is
                            // PARTIALLYUP whatever order the map yields them in.
                            if ((newStatus == Status.DOWN) || (newStatus == Status.PARTIALLYUP)) {
                                newStatus = Status.PARTIALLYUP;
                                } else {
                                newStatus = Status.UP;
                                    }
                        } else {
                            // every other non-UP status counts as down
                            int addressRetry=address.getRetryAfter();
                            if (addressRetry != 0) {
                                // only save the non-zero retry afters, so that an addr having no Retry-After (i.e., 0)
                                // doesn't make the entity look like Retry-After isn't used
                                if ((retryAfter == 0) || (retryAfter > addressRetry)) {
                                    retryAfter = addressRetry;
                                }
                            }
                            if ((newStatus == Status.UP) || (newStatus == Status.PARTIALLYUP)) {
                                newStatus = Status.PARTIALLYUP;
                            } else {
                                newStatus = Status.DOWN;
                            }
                        }
                    }
                }
            }
             
            // DENY overrides whatever status the other addresses produced.
            setStatus(denyNewService ? Status.DENY :  newStatus);
            
            // Now the transition for this entity has been logged, so update the mode.
            
            // picks reactive mode when status is DOWN/PARTIALLYUP
            if ((status == Status.DOWN) || (status == Status.PARTIALLYUP)) {
                mode = Mode.REACTIVE;
            } else {
                mode = Mode.PROACTIVE;
            }
        } finally {
            releaseWriteLock();
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        
        // Equality requires the exact same class and the same SIPEntity name, which matches
        // hashCode.
        if ((obj != null) && (obj.getClass() == this.getClass())) {
            // two monitored entities are the same if they have the same SIPEntity name
            ret = getName().equals(((MonitoredEntity)obj).getName());
        }
        
        return ret;
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    public String getResponses() {
        StringBuilder buf = new StringBuilder();
        
        acquireReadLock();
        try {
            if (addressMap.size() == 0) {
                buf.append("no resolved addresses");
            } else {
                for (MonitoredAddress address : this.addressMap.values()) {
                    buf.append(address.getKey());
                    buf.append("=\"");
                    buf.append(address.getReason());
                    buf.append("\" ");
                }
                // Drops the trailing space left by the last entry.
                buf.delete(buf.length()-1, buf.length());
            }
            
            return buf.toString();
        } finally {
            releaseReadLock();
        }
    }
    
    @Override
    public String toString() {
        StringBuilder returnString=null;
        
        // A new formatter is made on each call because SimpleDateFormat keeps per-call state.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        acquireReadLock();
        try {
            returnString = new StringBuilder("MonitoredEntity[" + "id=" + getId() +
                    ", fqdnoripaddrs=" + getFQDNOrIPAddrs() + 
                    ", name=\"" + getName() + "\"" +
                    ", status=" + status + ", mode=" + mode +
                    ", retryAfter=" + retryAfter +
                    ", tentativelyUp=" + tentativelyUp + 
                    ", outstanding=" + outstandingResponses +
                    ", nextScheduled=" + dateFormat.format(nextScheduled.get()));
            
            if (addressMap != null)
                returnString.append(", addressMap=" + addressMap);
	        
            returnString.append(", multiHopTransitions=" + multiHopTransitions);
            
            returnString.append(", mon=" + doMonitoring() + "/" + getProactiveSecs() + "/" + getReactiveSecs() + "/" + getRetries() + "/" + getOkResponses());
            
            SIPEntity mmse = entity;
            returnString.append(", handling=[");
            Map<Long, SipMonResponseHandling> handlings = mmse.getSipMonResponseHandling();
            if (handlings == null) {
                returnString.append("null");
            } else {
                for (SipMonResponseHandling handling : handlings.values()) {
                    returnString.append(handling + " ");
                }
            }
	    returnString.append("]");
            
            returnString.append(", serverHeader=\"" + serverHeader + "\"");
            // A fresh FeatureTags is built from the stored string, which may still be null.
            returnString.append(", featureTags=" + getFeatureTags());
            
            returnString.append("]");
        } finally {
            releaseReadLock();
        }
        return returnString.toString();
    }
    
    public ZoneFileStatus needToWriteDeadZoneFiles() {
        return writeDeadZoneFiles;
    }
    
    /**
     * MODIFYZONE is applied only when the current value is NOCHANGE, so a pending REMOVEZONE or
     * MODIFYZONE is not replaced by it. Example: REMOVEZONE followed by MODIFYZONE stays
     * REMOVEZONE. Any other value always overwrites.
     */
    public void setWriteDeadZoneFiles(ZoneFileStatus newWriteDeadZoneStatus) {
        if (newWriteDeadZoneStatus == ZoneFileStatus.MODIFYZONE) {
            if (writeDeadZoneFiles != ZoneFileStatus.NOCHANGE) {
                return;
            }
            writeDeadZoneFiles = newWriteDeadZoneStatus;
        } else {
            writeDeadZoneFiles=newWriteDeadZoneStatus;
        }
    }
    
    /**
     * Entities with an FQDN are always tracked, whatever the flag says.
     */
    public boolean trackForDeadZone() {
    	if (hasFQDN()) {
    		return true;
    	}
    	return trackForDeadZone;
    }

    public void setTrackForDeadZone(boolean trackForDeadZone) {
        this.trackForDeadZone = trackForDeadZone;
    }
    
    public Map<String, String> getOptionsFeatureTags() {
        return null;
    }
    
    /**
     * Returns null unless the entity is AMS, so callers must handle null.
     */
    public Map<String, String> getOptionsHeaders() {
        Map<String, String> retVal = null;
        
        if (entity.getIsAMS()) {
            retVal= new HashMap<String, String>();
            retVal.put("Accept",
                    "application/com.jaltatia.media-server-perf-v1+xml");
        }
        
        return retVal;
    }
    
    /**
     * Returns true when the address map is empty.
     */
    public boolean isRefusingService() {
        for (MonitoredAddress address : addressMap.values()) {
            if (! address.isRefusingService()) {
                return false;
            }
        }
        return true;
    }
    
    public Status setMultiHopStatus(Long monitoringEntityId, Status newStatus, String timeString) {
        MonitorTransitions<Status> transitions;
        
        // do the validation & time conversion before taking the lock
        long time;
        try {
            // The shared DATE_FORMAT is not thread-safe, so parsing is serialized on it.
            synchronized(MonitorTransition.DATE_FORMAT) {
                time = MonitorTransition.DATE_FORMAT.parse(timeString).getTime();
            }
        } catch (ParseException pe) {
            // When the time string does not parse, nothing is recorded and the current status is
            // returned.
            return status;
        }
        
        acquireWriteLock();
        try {
            transitions = multiHopTransitions.get(monitoringEntityId);
            // A history is created on first use for each monitoring source and keeps up to 20
            // transitions.
            if (transitions == null) {
                transitions=new MonitorTransitions<Status>(SAVED_MULTIHOP_TRANSITIONS);
                multiHopTransitions.put(monitoringEntityId,transitions);
            }
            return transitions.update(newStatus, null, time);
        } finally {
            releaseWriteLock();
        }
    }
}
