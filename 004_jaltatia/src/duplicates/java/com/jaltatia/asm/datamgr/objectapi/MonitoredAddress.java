package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmConstants;
import com.jaltatia.asm.core.FeatureTags;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class stores state needed to monitor status of an IP address.
 */
public class MonitoredAddress implements Serializable {
    private static final long serialVersionUID = -3783929257021009191L;

    /**
     * Monitored address status values.
     */
    public enum Status {
        INITIALIZING, // Options not sent yet
        UP,
        DOWN, // Equal or exceeded how many Options were needed to go DOWN
        DENY
    };

    /** containing entity */
    private final transient MonitoredEntity entity;

    /** entity key portion: ipaddress */
    private final String ipaddress;

    /** entity key portion: port */
    private final int port;

    /** entity key portion: transport protocol */
    private final AsmConstants.TRANSPORT transport;

    /** current status */
    private volatile Status status = Status.INITIALIZING;

    /** is new service denied here? */
    private volatile boolean denyNewService = false;

    /** consecutive DOWN count */
    private volatile int downCount = 0;

    /**
     * The fields below are timestamps in epoch milliseconds. responseMs is lastResponse minus
     * sentOptions.
     */
    private volatile AtomicLong sentOptions = new AtomicLong(0);
    private volatile String callId = null;
    private volatile AtomicLong lastResponse = new AtomicLong(0);
    private volatile AtomicLong responseMs = new AtomicLong(0);
    private volatile String reason = null;
    private volatile int retryAfter = 0;
    private volatile Integer loadFactor = null;

    /** number of times received 200 OKs in a row */
    private volatile int upCount = 0;

    /** separator for key values */
    private static final char KEY_DELIMITER = ';';

    /** number of most recent state changes kept */
    public static final int SAVED_TRANSITIONS = 20;

    /**
     * Only the most recent SAVED_TRANSITIONS status changes are kept.
     */
    private final MonitorTransitions<Status> transitions =
        new MonitorTransitions<Status>(SAVED_TRANSITIONS);

    /**
     * This object contains all the data that is necessary to monitor an IP
     * address. Objects are dynamic, in the sense that client code is not
     * expected to create copies.
     *
     * @param entity
     *            underlying entity
     * @param ipaddress
     *            IP address of this monitored address
     * @param port
     *            port of this monitored address
     * @param transport
     *            transport protocol of this monitored address
     * @param denyNewService
     *            Is new service denied here?
     */
    public MonitoredAddress(
        MonitoredEntity entity,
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
     * This object contains all the data that is necessary to monitor an IP
     * address, without a containing entity.
     *
     * @param ipaddress
     *            IP address of this monitored address
     * @param port
     *            port of this monitored address
     * @param transport
     *            transport protocol of this monitored address
     */
    public MonitoredAddress(String ipaddress, int port, AsmConstants.TRANSPORT transport) {
        // With no entity, processResponse, markAddressTemporarilyDown and matchesResponseHandling
        // all dereference entity. Only getStatus and setStatus check for null.
        this.entity = null;
        this.ipaddress = ipaddress;
        this.port = port;
        this.transport = transport;
    }

    /**
     * @return the value of entity, containing entity
     */
    public MonitoredEntity getEntity() {
        return entity;
    }

    /**
     * @return the value of ipaddress
     */
    public String getIpaddress() {
        return ipaddress;
    }

    /**
     * @return the value of port
     */
    public int getPort() {
        return port;
    }

    /**
     * @return the value of transport
     */
    public AsmConstants.TRANSPORT getTransport() {
        return transport;
    }

    /**
     * Create the key for an entry with the specified address, port and
     * transport. Only the first argument, ipaddress, is checked for nullity.
     *
     * @param ipaddress
     * @param port
     * @param transport
     * @return corresponding key; null if ipaddress if null
     */
    public static String createKey(
        String ipaddress,
        int port,
        AsmConstants.TRANSPORT transport) {
        if (ipaddress == null) {
            return null;
        }
        // The key uses the expanded address form, so two spellings of the same address yield one
        // key. The result is "<expanded address>;<port>;<transport>", e.g. port 5060 gives
        // "...;5060;TCP" for TCP.
        String expandedAddr = IPAddress.toExpandedForm(ipaddress);
        StringBuilder s = new StringBuilder(expandedAddr);
        s.append(KEY_DELIMITER);
        s.append(Integer.toString(port));
        s.append(KEY_DELIMITER);
        s.append(transport);
        return new String(s);
    }

    /**
     * Parse the address out of a key created with createKey.
     *
     * @param key
     *            key to parse
     * @return address component of key
     */
    public static String getAddressFromKey(String key) {
        // The address is the text before the first ';'. A key with no ';' makes indexOf return -1
        // and substring throw.
        return key.substring(0, key.indexOf(KEY_DELIMITER));
    }

    /**
     * Parse the port out of a key created with createKey.
     *
     * @param key
     *            key to parse
     * @return port component of key
     */
    public static int getPortFromKey(String key) {
        // The port lies between the first and last ';'. This parses correctly only while the
        // address part itself holds no ';'.
        return Integer.parseInt(
            key.substring(key.indexOf(KEY_DELIMITER) + 1,
                key.lastIndexOf(KEY_DELIMITER)));
    }

    /**
     * Parse the transport protocol out of a key created with createKey.
     *
     * @param key
     *            key to parse
     * @return transport protocol component of key
     */
    public static String getTransportFromKey(String key) {
        // The transport is the text after the last ';', as a string, not the enum.
        return key.substring(key.lastIndexOf(KEY_DELIMITER) + 1);
    }

    /**
     * @return the key corresponding to this monitored address object.
     */
    public String getKey() {
        return createKey(ipaddress, port, transport);
    }

    /**
     * @return the value of transitions, set to the last X time intervals spent
     *         in states
     */
    public List<MonitorTransition<Status>> getTransitions() {
        return transitions.getTransitions();
    }

    /**
     * @return the last time at which the internal status changed to UP
     */
    public long getLastTransitionToUp() {
        return transitions.getLastTransitionOfType(Status.UP);
    }

    /**
     * @return the last time at which the internal status changed to DOWN
     */
    public long getLastTransitionToDown() {
        return transitions.getLastTransitionOfType(Status.DOWN);
    }

    /**
     * Set the last time at which the internal status changed to UP
     */
    public void setLastTransitionToUp(long lastTransitionToUp) {
        // The given time also becomes lastResponse, and the transition is recorded with the
        // current reason.
        lastResponse.set(lastTransitionToUp);
        transitions.update(Status.UP, reason, lastTransitionToUp);
    }

    /**
     * Set the last time at which the internal status changed to DOWN
     */
    public void setLastTransitionToDown(long lastTransitionToDown) {
        lastResponse.set(lastTransitionToDown);
        transitions.update(Status.DOWN, reason, lastTransitionToDown);
    }

    /**
     * @return the value of downCount
     */
    public int getDownCount() {
        return downCount;
    }

    /**
     * @return the value of upCount, number of times received 200 OKs in a row
     *         (when status is UP)
     */
    public int getUpCount() {
        return upCount;
    }

    /**
     * @return the value of sentOptions
     */
    public long getSentOptions() {
        return sentOptions.get();
    }

    /**
     * @param sentOptions
     *            the value to set sentOptions to
     */
    public void setSentOptions(long sentOptions) {
        this.sentOptions.set(sentOptions);
    }

    /**
     * @return the value of callId
     */
    public String getCallId() {
        return callId;
    }

    /**
     * @param callId
     *            the value to set callId to
     */
    public void setCallId(String callId) {
        this.callId = callId;
    }

    /**
     * @return the value of lastResponse
     */
    public long getLastResponse() {
        return lastResponse.get();
    }

    /**
     * @param lastResponse
     *            the value to set lastResponse to
     */
    public void setLastResponse(long lastResponse) {
        this.lastResponse.set(lastResponse);
    }

    /**
     * @return the value of responseMs
     */
    public long getResponseMs() {
        return responseMs.get();
    }

    /**
     * @param responseMs
     *            the value to set responseMs to
     */
    public void setResponseMs(long responseMs) {
        this.responseMs.set(responseMs);
    }

    /**
     * @return the value of reason
     */
    public String getReason() {
        return reason;
    }

    /**
     * @param reason
     *            the value to set reason to
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * @return the value of retryAfter
     */
    public int getRetryAfter() {
        return retryAfter;
    }

    /**
     * @return the load factor, may be null
     */
    public Integer getLoadFactor() {
        return loadFactor;
    }

    /**
     * @param loadFactor
     *            the load factor to set
     */
    public void setLoadFactor(Integer loadFactor) {
        this.loadFactor = loadFactor;
    }

    /**
     * @return true iff response matches content-regex in matching entity
     */
    public Boolean matchesResponseHandling(String response) {
        return entity.matchesResponseHandling(response);
    }

    /**
     * Set the status to the given value.
     *
     * @param status
     *            the status to set
     */
    public void processResponse(
        Status status,
        String reason,
        int retryAfter,
        String serverHeader,
        FeatureTags featureTags,
        String contentType,
        String content) {
        synchronized (this) {
            this.reason = reason;
            this.retryAfter = retryAfter;

            // This is overwritten on every response. It becomes null whenever the body carries no
            // usable load factor.
            loadFactor = parseLoadFactor(contentType, content);

            // tentatively set internal status first
            lastResponse.set(getTimeInMillis());
            responseMs.set(lastResponse.get() - sentOptions.get());
            // A DOWN response flips the status only once downCount reaches the entity's retry
            // count. With 3 retries, the third consecutive DOWN sets DOWN and the first two leave
            // the status unchanged. Any UP in between restarts the count.
            if (status == Status.DOWN) {
                downCount += 1;
                upCount = 0;
                if (downCount >= entity.getRetries()) {
                    setStatus(Status.DOWN);
                }
            } else if (status == Status.UP) {
                upCount += 1;
                downCount = 0;
                // This mirrors the DOWN case. With 2 required OK responses, the second consecutive
                // UP sets UP.
                if (upCount >= entity.getOkResponses()) {
                    setStatus(Status.UP);
                }
            } else {
                // Other statuses, such as DENY or INITIALIZING, apply at once and clear both
                // streak counters.
                downCount = 0;
                upCount = 0;
                setStatus(status);
            }
        }
        // The entity is called after this object's lock is released and after the status update is
        // complete.
        entity.processResponse(serverHeader, featureTags);
    }

    /**
     * Parse the contentType and content to extract the load factor. It returns
     * null if the load factor is missing, contentType is wrong, if doesn't look
     * like a valid load factor value, etc.
     *
     * Example:
     *
     * <pre>
     * &lt;SystemResources&gt;
     *  &lt;MemPercentUsed&gt;13&lt;/MemPercentUsed&gt;
     *  &lt;CpuPercentUsed&gt;0&lt;/CpuPercentUsed&gt;
     *  &lt;LoadFactor&gt;4&lt;/LoadFactor&gt;
     * &lt;/SystemResources&gt;
     * </pre>
     *
     * @param contentType
     * @param content
     */
    protected Integer parseLoadFactor(String contentType, String content) {
        // are we dealing with the right content type
        if (content == null
            || !"application/com.jaltatia.media-server-perf-v1+xml".equals(contentType)) {
            return null;
        }

        // stop if there is no load factor in the content
        int idx1 = content.indexOf("<LoadFactor>");
        if (idx1 > 0) {
            // 12 is the length of "<LoadFactor>", so the search and the value start right after
            // the opening tag.
            int idx2 = content.indexOf("</LoadFactor>", idx1 + 12);
            if (idx2 > 0) {
                try {
                    // trim tolerates whitespace around the number. A non-integer body lands in the
                    // catch and yields null.
                    int value = Integer.parseInt(
                            content.substring(idx1 + 12, idx2).trim());
                    // Only 0 to 100 inclusive is accepted. For the example above, "4" yields 4 and
                    // "150" yields null.
                    if (value >= 0 && value <= 100) {
                        // if no exception is thrown, we should have a good
                        // value
                        return value;
                    } else {
                        // doesn't look like a valid value, perhaps
                        return null;
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * A monitored address has been marked DOWN due to not service being
     * available.
     *
     * @param reason
     *            reason for DOWN status
     * @param retryAfter
     *            expected duration for DOWN status
     */
    public void markAddressTemporarilyDown(String reason, int retryAfter) {
        // This bypasses the downCount threshold and sets DOWN immediately. The up and down streak
        // counters are left as they were.
        synchronized (this) {
            this.reason = reason;
            this.retryAfter = retryAfter;
            lastResponse.set(getTimeInMillis());
            // setStatus stamps the transition with lastResponse, so lastResponse is set first.
            setStatus(Status.DOWN);
        }
        // The entity is notified outside the lock, after the status is already DOWN.
        entity.addressWasMarkedDown();
    }

    /**
     * This method encapsulates the time source.
     */
    protected long getTimeInMillis() {
        // This is protected so a subclass can supply a different clock. Both processResponse and
        // markAddressTemporarilyDown read time only through here.
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * @return the value of status
     */
    public Status getStatus() {
        // getStatus reports UP whenever the entity is tentatively up. isRefusingService and
        // toString read the raw field instead and can disagree with it.
        if (entity != null && entity.getTentativelyUp()) {
            // a tentatively up entity reports UP regardless of own status
            return Status.UP;
        }
        return status;
    }

    /**
     * Set the status to the given value.
     *
     * @param newStatus
     *            the status to set
     */
    public synchronized void setStatus(Status newStatus) {
        // A transition is recorded even when the status does not change. Its timestamp is
        // lastResponse, so callers must set lastResponse before calling.
        transitions.update(newStatus, reason, lastResponse.get());
        // Zone files are flagged for rewrite only on a real status change and only when an entity
        // exists.
        if (newStatus != status && entity != null) {
            entity.setWriteDeadZoneFiles(MonitoredEntity.ZoneFileStatus.MODIFYZONE);
        }
        status = newStatus;
    }

    /**
     * @return the value of denyNewService, true iff new service is denied here
     */
    public boolean denyNewService() {
        return denyNewService;
    }

    /**
     * @param denyNewService
     *            true iff new service is to be denied here
     */
    public void denyNewService(boolean denyNewService) {
        this.denyNewService = denyNewService;
    }

    /**
     * @return true if this address is refusing new service
     */
    public boolean isRefusingService() {
        // DENY always refuses. DOWN refuses only when a nonzero retryAfter was given, so a DOWN
        // reached by missed responses with retryAfter 0 does not count.
        return status == Status.DENY
            || (status == Status.DOWN && retryAfter != 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // A new SimpleDateFormat is built per call because instances are not safe to share across
        // threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");
        return "MonitoredAddress[" + getKey() + ", status=" + status
            + ", deny=" + denyNewService + ", upCount=" + upCount
            + ", downCount=" + downCount + ", sentOptions="
            + dateFormat.format(sentOptions) + ", lastResponse="
            + dateFormat.format(lastResponse.get()) + ", responseMs="
            + responseMs + ", reason=\"" + reason + "\", retryAfter="
            + retryAfter + ", loadFactor=" + loadFactor + ", transitions="
            + transitions + "]";
    }
}
