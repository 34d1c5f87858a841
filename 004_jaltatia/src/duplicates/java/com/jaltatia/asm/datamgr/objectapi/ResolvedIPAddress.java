package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * An immutable, serializable record of one resolved address entry: address text, port, transport,
 * priority and weight, plus two optional ids. The shorter constructors all chain to the full one
 * and leave the ids and transport null and the numbers zero when omitted. Equality and hashing
 * handle the address text through IPAddress helpers rather than as a raw string, and compare every
 * other field directly.
 */
public class ResolvedIPAddress implements Serializable {
    private static final long serialVersionUID = 4842984565029243835L;

    protected final Long id;
    protected final Long hostnameresolution_id;
    protected final String ipAddress;
    protected final int portnumber;
    protected final String transportprotocol;
    protected final int priority;
    protected final int weight;

    /**
     * Address-only form: both ids and the transport are null, and port, priority and weight are 0.
     */
    public ResolvedIPAddress(String ipAddress) {
        this(null, null, ipAddress, 0, null, 0, 0);
    }

    public ResolvedIPAddress(String ipAddress, int portnumber, String transportprotocol) {
        this(null, null, ipAddress, portnumber, transportprotocol, 0, 0);
    }

    public ResolvedIPAddress(String ipAddress, int portnumber, String transportprotocol, int priority, int weight) {
        this(null, null, ipAddress, portnumber, transportprotocol, priority, weight);
    }

    /**
     * Full constructor, which the other three delegate to; it stores values as given and does not
     * check the port or the address format.
     */
    public ResolvedIPAddress(Long id, Long hostnameresolution_id, String ipAddress, int portnumber,
            String transportprotocol, int priority,
            int weight) {
        this.id = id;
        this.hostnameresolution_id = hostnameresolution_id;
        this.ipAddress = ipAddress;
        this.portnumber = portnumber;
        this.transportprotocol = transportprotocol;
        this.priority = priority;
        this.weight = weight;
    }

    public Long getId() {
        return id;
    }

    public Long getHostnameresolution_id() {
        return hostnameresolution_id;
    }

    public String getIpaddress() {
        return ipAddress;
    }

    public int getPortnumber() {
        return portnumber;
    }

    public String getTransportprotocol() {
        return transportprotocol;
    }

    public int getPriority() {
        return priority;
    }

    public int getWeight() {
        return weight;
    }

    @Override
    public String toString() {
        return "ResolvedIPAddress[id=" + id + " hostnameresolution_id=" + hostnameresolution_id +
               " ipAddress=" + ipAddress + " port=" + portnumber + " proto=" + transportprotocol +
               " prio=" + priority + " weight=" + weight + "]";
    }

    @Override
    public int hashCode() {
        // The address contributes the hash of IPAddress.toExpandedForm(ipAddress) rather than of
        // the raw text, pairing with equals, which compares addresses through IPAddress.areEqual;
        // numeric fields are summed in directly.
        return (id == null ? 0 : id.hashCode()) +
               (hostnameresolution_id == null ? 0 : hostnameresolution_id.hashCode()) +
               (ipAddress == null ? 0 : IPAddress.toExpandedForm(ipAddress).hashCode()) +
               portnumber +
               priority +
               weight +
               (transportprotocol == null ? 0 : transportprotocol.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Uses instanceof rather than an exact class check, so an instance of a subclass can
        // compare equal to a ResolvedIPAddress.
        if (!(o instanceof ResolvedIPAddress)) {
            return false;
        }

        ResolvedIPAddress addr = (ResolvedIPAddress) o;

        // Each nullable field must be null on both sides or equal; a null on only one side returns
        // false.
        if ((id == null && addr.id != null)
            || (id != null && !id.equals(addr.id))) {
            return false;
        }

        if ((hostnameresolution_id == null && addr.hostnameresolution_id != null)
            || (hostnameresolution_id != null && !hostnameresolution_id.equals(addr.hostnameresolution_id))) {
            return false;
        }

        if ((transportprotocol == null && addr.transportprotocol != null)
            || (transportprotocol != null && !transportprotocol.equals(addr.transportprotocol))) {
            return false;
        }

        // this expands each address to compare
        if ((ipAddress == null && addr.ipAddress != null)
            || (ipAddress != null && !IPAddress.areEqual(ipAddress, addr.ipAddress))) {
            return false;
        }

        // Port, priority and weight must all match exactly; for example, two entries that differ
        // only in weight, 10 against 20, are unequal.
        return portnumber == addr.portnumber
                && priority == addr.priority
                && weight == addr.weight;
    }
}
