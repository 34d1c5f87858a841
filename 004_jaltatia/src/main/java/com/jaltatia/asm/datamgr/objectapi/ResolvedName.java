/*
 * A cached resolution for one FQDN: an optional id, an absolute TTL expiry in milliseconds, and
 * ResolvedIPAddress entries kept sorted by ascending priority number. addResolvedIP and the three
 * remove overloads are synchronized, so each search-then-modify step runs as one unit, while the
 * has-methods and getAddresses read the copy-on-write list without locking. Equality and hashing
 * cover every field, including the current addresses and expiry.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class ResolvedName implements Serializable {
    private static final long   serialVersionUID = -7431332663177826297L;
    private static transient Logger log          = AsmLogger.getLogger(ResolvedName.class);

    /**
     * setId swaps in a new AtomicLong, or null, rather than updating the current one; volatile
     * makes the new reference visible to other threads.
     */
    private volatile AtomicLong id;
    private final String        fqdn;

    private volatile AtomicLong ttlExpiration    = new AtomicLong(0);
    /**
     * Copy-on-write lets readers iterate over a snapshot and never hit
     * ConcurrentModificationException, even while a synchronized writer adds or removes entries.
     */
    private final List<ResolvedIPAddress> priorityList     = new CopyOnWriteArrayList<ResolvedIPAddress>();
    private final boolean               useRFC3263;

    public ResolvedName(Long id, String fqdn) {
        this(id, fqdn, false);
    }

    public ResolvedName(String fqdn, boolean useRFC3263) {
        this(null, fqdn, useRFC3263);
    }

    /**
     * Only this constructor and setTtlExpiration set the expiry; the other constructors leave it
     * at 0.
     */
    public ResolvedName(String fqdn, boolean useRFC3263, long ttl) {
        this(fqdn, useRFC3263);
        setTtlExpiration(ttl);
    }

    public ResolvedName(Long id, String fqdn, boolean useRFC3263) {
        this.id = id == null ? null : new AtomicLong(id.longValue());
        this.fqdn = fqdn;
        this.useRFC3263 = useRFC3263;
    }

    public Long getId() {
        return id == null ? null : id.get();
    }

    public void setId(Long id) {
        if (id == null) {
            this.id = null;
        }
        else {
            this.id = new AtomicLong(id.longValue());
        }
    }

    public String getFqdn() {
        return fqdn;
    }

    public boolean getUseRFC3263() {
        return useRFC3263;
    }

    /*
     * This will set the TTL based on current time + ttl value.
     * @param ttl Time to Live in seconds
     */
    public void setTtlExpiration(long ttl) {
        // Converts seconds to milliseconds and adds the current clock; for example, ttl 300 read
        // at 1,000,000 ms gives an expiry of 1,300,000 ms.
        long nowPlusTTL = getTimeInMillis() + (ttl * 1000);
        ttlExpiration.set(nowPlusTTL);
    }

    /**
     * 
     * @return Timestamp in milliseconds of time to live expiration for DNS
     *         entries
     */
    public Long getTTLExpiration() {
        return ttlExpiration.get();
    }

    public synchronized void addResolvedIP(ResolvedIPAddress newAddress) {
        int index = 0;

        // Duplicates are detected with ResolvedIPAddress.equals, so an entry that differs only in
        // id or weight is still added.
        if (!priorityList.contains(newAddress)) {
            // add into the priorityList in sorted order (low to high # = high
            // to low priority)
            for (ResolvedIPAddress address : priorityList) {
                // Inserts before the first entry whose priority number is equal or larger; with
                // priorities [10, 20, 30], a new 20 lands at index 1, ahead of the existing 20.
                // Returning at once matters because the loop walks the snapshot taken before the
                // insert.
                if (address.getPriority() >= newAddress.getPriority()) {
                    priorityList.add(index, newAddress);
                    return;
                }
                index++;
            }

            // Reached when no entry has an equal or larger priority number, which includes an
            // empty list, so the new entry goes last.
            priorityList.add(newAddress);
        }
    }

    /**
     * Removes the first entry with the given id and returns it; when none matches, it logs an
     * error and returns null.
     */
    public synchronized ResolvedIPAddress remove(long id) {
        for (ResolvedIPAddress address : priorityList) {
            if (address.getId().longValue() == id) {
                priorityList.remove(address);
                return address;
            }
        }

        log.error("remove() failed to find " + id + " in priority list");
        return null;
    }

    public synchronized ResolvedIPAddress remove(String ipAddress) {
        // When fromString returns null for the text, no search happens and the method falls
        // through to the error log and a null result.
        IPAddress ipAddr = IPAddress.fromString(ipAddress);
        if (ipAddr != null) {
            for (ResolvedIPAddress address : priorityList) {
                if (ipAddr.isEqualTo(address.getIpaddress())) {
                    priorityList.remove(address);
                    return address;
                }
            }
        }

        log.error("remove() failed to find " + ipAddress + " in priority list");
        return null;
    }

    public synchronized ResolvedIPAddress remove(ResolvedIPAddress ipAddress) {
        if (ipAddress == null) {
            return null;
        }

        for (ResolvedIPAddress address : priorityList) {
            // Uses full ResolvedIPAddress equality, so id, port, transport, priority and weight
            // must all match as well as the address.
            if (address.equals(ipAddress)) {
                priorityList.remove(address);
                return address;
            }
        }

        log.error("remove() failed to find " + ipAddress + " in priority list");
        return null;
    }

    public boolean hasAddress(String address, String transport) {
        IPAddress ipAddr = IPAddress.fromString(address);
        if (ipAddr != null) {
            for (ResolvedIPAddress addr : priorityList) {
                // The transport is compared ignoring case, and entries with a null transport never
                // match.
                if (addr.getTransportprotocol() != null && addr.getTransportprotocol().equalsIgnoreCase(transport)) {
                    if (ipAddr.isEqualTo(addr.getIpaddress())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean hasAddressAndPort(String address, String transport, int port) {
        IPAddress ipAddr = IPAddress.fromString(address);
        if (ipAddr != null) {
            for (ResolvedIPAddress addr : priorityList) {
                if (addr.getTransportprotocol() != null && addr.getPortnumber() == port
                        && addr.getTransportprotocol().equalsIgnoreCase(transport)) {
                    if (ipAddr.isEqualTo(addr.getIpaddress())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public List<ResolvedIPAddress> getAddresses() {
        // A read-only view over the live list, so callers see later additions and removals but
        // cannot change the list through it.
        return Collections.unmodifiableList(priorityList);
    }

    protected long getTimeInMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fqdn == null) ? 0 : fqdn.hashCode());
        // Hashes the value inside each AtomicLong, since AtomicLong does not override equals or
        // hashCode; the result changes whenever the id, the addresses or the expiry change.
        result = prime * result + ((id == null) ? 0 : Long.hashCode(id.get()));
        result = prime * result + ((priorityList == null) ? 0 : priorityList.hashCode());
        result = prime * result + ((ttlExpiration == null) ? 0 : Long.hashCode(ttlExpiration.get()));
        result = prime * result + (useRFC3263 ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ResolvedName other = (ResolvedName) obj;
        if (fqdn == null) {
            if (other.fqdn != null)
                return false;
        } else if (!fqdn.equals(other.fqdn))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else {
            if (other.id == null)
                return false;

            // Compares the held values, because equals on two AtomicLong objects would test
            // identity only.
            if (id.get() != other.id.get()) {
                return false;
            }
        }
        // List.equals is order-sensitive, so the same addresses in a different order make two
        // names unequal.
        if (priorityList == null) {
            if (other.priorityList != null)
                return false;
        } else if (!priorityList.equals(other.priorityList))
            return false;
        if (ttlExpiration == null) {
            if (other.ttlExpiration != null)
                return false;
        } else {
            if (other.ttlExpiration == null)
                return false;

            if (ttlExpiration.get() != other.ttlExpiration.get()) {
                return false;
            }
        }
        if (useRFC3263 != other.useRFC3263)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Builds a new SimpleDateFormat on each call because that class is not thread-safe; an
        // expiry of 0 prints as the epoch in the local time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        return "ResolvedName[id=" + id + " fqdn=" + fqdn + " ttl=" + dateFormat.format(ttlExpiration.get())
                + " addresses: " + priorityList;
    }

}
