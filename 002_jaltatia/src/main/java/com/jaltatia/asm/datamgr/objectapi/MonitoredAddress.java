/*
 * Tracks the health of one ip/port/transport endpoint that belongs to a monitored entity, driven
 * by probe responses. processResponse updates the timing fields and the consecutive up/down
 * counters under the object's lock. The status changes only after the entity's retry or
 * ok-response threshold is reached, and every change is recorded through setStatus. The owning
 * entity is then notified after the lock is released. createKey and the getXFromKey helpers build
 * and split the ';'-delimited string that identifies an endpoint.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmConstants;
import com.jaltatia.asm.core.FeatureTags;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * @ingroup common_sipmon
 *
 */
public class MonitoredAddress implements Serializable {
    private static final long serialVersionUID = -3783929257021009191L;

    public enum Status {
        INITIALIZING, UP, DOWN, DENY
    }

    // the monitored entity this address belongs to (not serialized)
    private final transient MonitoredEntity entity;
    private final String ipaddress;
    private final int port;
    private final AsmConstants.TRANSPORT transport;

    // status and transitions for this address
    private volatile Status status = Status.INITIALIZING;
    private volatile boolean denyNewService = false;
    private volatile int downCount = 0;
    /**
     * Holds the millisecond time an options probe was sent; processResponse subtracts it from the
     * response time.
     */
    private volatile AtomicLong sentOptions = new AtomicLong(0);
    private volatile String callId = null;
    private volatile AtomicLong lastResponse = new AtomicLong(0);
    private volatile AtomicLong responseMs = new AtomicLong(0);
    private volatile String reason = null;
    private volatile int retryAfter = 0;
    private volatile Integer loadFactor = null;
    private volatile String perfData = null;

    // other administrative data
    private volatile int upCount = 0;

    private final static char KEY_DELIMITER = ';';

    public static final int SAVED_TRANSITIONS = 20;
    /**
     * History of status changes, sized by SAVED_TRANSITIONS; written by setStatus and the
     * setLastTransitionTo methods.
     */
    private final MonitorTransitions<Status> transitions = new MonitorTransitions<Status>(SAVED_TRANSITIONS);

    public MonitoredAddress(MonitoredEntity entity,
                     String ipaddress,
                     int port,
                     AsmConstants.TRANSPORT transport,
                     boolean denyNewService) {
        this.entity = entity;
        this.ipaddress = ipaddress;
        this.port = port;
        this.transport = transport;
        this.denyNewService = denyNewService;
    }
    /**
     * Creates an address with no owning entity and denyNewService left false. Methods that call
     * the entity directly, such as processResponse, need the other constructor.
     */
    public MonitoredAddress(String ipaddress,
                      int port,
                      AsmConstants.TRANSPORT transport) {
        this.entity = null;
        this.ipaddress = ipaddress;
        this.port = port;
        this.transport = transport;
    }

    public MonitoredEntity getEntity() {
        return entity;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public int getPort() {
        return port;
    }

    public AsmConstants.TRANSPORT getTransport() {
        return transport;
    }

    /**
     * Builds "address;port;transport". The address is first put into expanded form without its
     * zone id, so spellings that parse to the same address give the same key. Unparseable text is
     * used unchanged, and a null address gives a null key.
     */
    public static String createKey(String ipaddress, int port, AsmConstants.TRANSPORT transport) {
        if (ipaddress == null) return null;
        String expandedAddr = IPAddress.toExpandedForm(ipaddress);
        StringBuilder s = new StringBuilder(expandedAddr);
        s.append(KEY_DELIMITER).append(Integer.toString(port)).append(KEY_DELIMITER).append(transport);
        return s.toString();
    }

    public static String getAddressFromKey(String key)
    {
        // Takes the text before the first ';'. IPv6 addresses use ':' rather than ';', so the
        // whole address comes back.
        return key.substring(0,key.indexOf(KEY_DELIMITER));
    }

    public static int getPortFromKey(String key)
    {
        // Parses the text between the first and the last ';'. For "A;5060;T" that is 5060.
        return Integer.parseInt(key.substring(key.indexOf(KEY_DELIMITER)+1,key.lastIndexOf(KEY_DELIMITER)));
    }

    public static String getTransportFromKey(String key)
    {
        return key.substring(key.lastIndexOf(KEY_DELIMITER)+1);
    }

    public String getKey() {
        return createKey(ipaddress, port, transport);
    }

    public List<MonitorTransition<Status>> getTransitions() {
        return transitions.getTransitions();
    }

    public long getLastTransitionToUp() {
        return transitions.getLastTransitionOfType(Status.UP);
    }

    public long getLastTransitionToDown() {
        return transitions.getLastTransitionOfType(Status.DOWN);
    }

    /**
     * Sets lastResponse and records an UP transition with the current reason, but leaves the
     * status field unchanged.
     */
    public void setLastTransitionToUp(long lastTransitionToUp) {
        lastResponse.set(lastTransitionToUp);
        transitions.update(Status.UP, reason, lastTransitionToUp);
    }

    public void setLastTransitionToDown(long lastTransitionToDown) {
        lastResponse.set(lastTransitionToDown);
        transitions.update(Status.DOWN, reason, lastTransitionToDown);
    }

    public int getDownCount() {
        return downCount;
    }

    public int getUpCount() {
        return upCount;
    }

    public long getSentOptions() {
        return sentOptions.get();
    }

    public void setSentOptions(long sentOptions) {
        this.sentOptions.set(sentOptions);
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public long getLastResponse() {
        return lastResponse.get();
    }

    public void  setLastResponse(long lastResponse) {
        this.lastResponse.set(lastResponse);
    }

    public long getResponseMs() {
        return responseMs.get();
    }

    public void  setResponseMs(long responseMs) {
        this.responseMs.set(responseMs);
    }

    public String getReason() {
        return reason;
    }

    public void  setReason(String reason) {
        this.reason = reason;
    }

    public int getRetryAfter() {
        return retryAfter;
    }


    public Integer getLoadFactor() {
        return loadFactor;
    }

    public void setLoadFactor(Integer loadFactor) {
        this.loadFactor = loadFactor;
    }

    public String getPerfData() {
        return perfData;
    }

    public void setPerfData(String perfData) {
        this.perfData = perfData;
    }

    public Boolean matchesResponseHandling(String response) {
        return entity.matchesResponseHandling(response);
    }

    public void processResponse(Status status, String reason, int retryAfter, String serverHeader, FeatureTags featureTags,  Integer loadFactor, String perfData) {
        synchronized (this) {
            this.reason = reason;
            this.retryAfter = retryAfter;
            this.loadFactor = loadFactor;
            this.perfData = perfData;
            lastResponse.set(getTimeInMillis());
            // Round-trip time: a probe sent at 1000 and answered at 1250 gives 250 ms.
            responseMs.set(lastResponse.get()-sentOptions.get());
            if (status == Status.DOWN) {
                downCount++;
                upCount = 0;
                // Uses >=, so with 3 retries the third consecutive DOWN response marks the address
                // DOWN. An UP response in between resets the count to zero.
                if (downCount >= entity.getRetries()) {
                    setStatus(Status.DOWN);
                }
            } else if (status == Status.UP) {
                upCount++;
                downCount = 0;
                // Likewise, with 2 required ok responses the second consecutive UP marks the
                // address UP.
                if (upCount >= entity.getOkResponses()) {
                    setStatus(Status.UP);
                }
            } else {
                // reset counters and record status directly
                downCount = 0;
                upCount = 0;
                setStatus(status);
            }
        }

        // Runs after the synchronized block ends, so this address's lock is not held while the
        // entity handles the server header and feature tags.
        entity.processResponse(serverHeader, featureTags);
    }

    /**
     * Marks the address DOWN at once, without the retry threshold, and leaves downCount unchanged.
     * A non-zero retryAfter makes isRefusingService return true.
     */
    public void markAddressTemporarilyDown(String reason, int retryAfter) {
        synchronized (this) {
            this.reason = reason;
            this.retryAfter = retryAfter;
            lastResponse.set(getTimeInMillis());
            setStatus(Status.DOWN);
        }

        entity.addressWasMarkedDown();
    }

    protected long getTimeInMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public Status getStatus() {
        // While the entity is tentatively up, this reports UP whatever the stored status is.
        // isRefusingService and toString read the stored field directly.
        if (entity != null && entity.getTentativelyUp()) return Status.UP;  // report UP while the entity is tentatively up
        return status;
    }

    public synchronized void setStatus(Status newStatus) {
        // The transition is recorded on every call, even when the status does not change. The
        // zone-file flag is set only on a real change and only when an entity exists.
        transitions.update(newStatus, reason, lastResponse.get());

        // update zone file 
        if (newStatus != status && entity != null) {
            entity.setWriteDeadZoneFiles(MonitoredEntity.ZoneFileStatus.MODIFYZONE);
        }
        status = newStatus;
    }

    public boolean denyNewService() {
        return denyNewService;
    }

    public void denyNewService(boolean denyNewService) {
        this.denyNewService = denyNewService;
    }

    public boolean isRefusingService() {
        // DOWN alone is not a refusal; it counts only when a retry-after interval was given, as
        // markAddressTemporarilyDown does.
        return (status == Status.DENY) || (status == Status.DOWN && retryAfter != 0);
    }

    @Override
    public String toString() {
        SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        return "MonitoredAddress["
               + getKey()
               + ", status=" + status
               + ", deny=" + denyNewService
               + ", upCount=" + upCount
               + ", downCount=" + downCount
               + ", sentOptions=" + dateFormat.format(sentOptions)
               + ", lastResponse=" + dateFormat.format(lastResponse.get())
               + ", responseMs=" + responseMs
               + ", reason=\"" + reason + "\""
               + ", retryAfter=" + retryAfter
               + ", loadFactor=" + loadFactor
               + ", transitions=" + transitions
               + "]";
    }
}
