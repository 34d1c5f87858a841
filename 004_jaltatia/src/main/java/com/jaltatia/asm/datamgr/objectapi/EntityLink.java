/*
 * Holds a link between two entities identified by id, each with the port it listens on, plus a
 * trust flag, transport protocol, IP address family and a deny-new-service flag. The entity-id
 * lookups work out which end the caller is and return null for an id on neither end. The transport
 * is upper-cased on every write path, and an unknown family name falls back to IPv4, so
 * comparisons see normalized values. equals and hashCode both ignore endpoint order, so a link and
 * its mirror image compare equal and hash alike.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.Objects;

/**
 * Define a pair of <code>Entity</code>, which can be linked via their listen
 * ports.
 */
public class EntityLink implements Serializable, NameableDBObject {

    private static final long serialVersionUID = 5787987697082455856L;

    public static enum IPAddrFamily {
        IPv4,
        IPv6
    };

    /**
     * Boxed so that it can be null; equals and hashCode never read it.
     */
    protected Long id;
    protected long entity1_id;
    protected long entity2_id;
    protected int listenportentity1;
    protected int listenportentity2;
    protected boolean trusted;
    protected String transportProtocol;
    /**
     * Every constructor sets this to null, including the copy constructor, so it is set only
     * through its setter.
     */
    protected Long isExplicitBiDirectionalId;
    protected boolean denyNewService;
    protected IPAddrFamily ipAddrFamily;

    public EntityLink(Long id, long entity1_id, long entity2_id, int listenportentity1, int listenportentity2,
            boolean trusted, String ipAddrFamilyStr, String transportProtocol, boolean denyNewService) {
        this.id = id;
        this.entity1_id = entity1_id;
        this.entity2_id = entity2_id;
        this.listenportentity1 = listenportentity1;
        this.listenportentity2 = listenportentity2;
        this.trusted = trusted;
        // Any string that does not name a constant, including null, leaves the family set to IPv4.
        setIPAddrFamily(ipAddrFamilyStr);
        // Always convert to upper case.
        this.transportProtocol = transportProtocol == null ? null : transportProtocol.toUpperCase();
        this.denyNewService = denyNewService;
        this.isExplicitBiDirectionalId = null;
    }

    public EntityLink(Long id, long entity1_id, long entity2_id, int listenportentity1, int listenportentity2,
            boolean trusted, String transportProtocol, boolean denyNewService) {
        // This delegates with the IPv4 name, so the family is always IPv4 here.
        this(id, entity1_id, entity2_id, listenportentity1, listenportentity2, trusted, IPAddrFamily.IPv4.toString(),
                transportProtocol, denyNewService);
    }

    public EntityLink(EntityLink link) {
        this.id = link.id;
        this.entity1_id = link.entity1_id;
        this.entity2_id = link.entity2_id;
        this.listenportentity1 = link.listenportentity1;
        this.listenportentity2 = link.listenportentity2;
        this.trusted = link.trusted;
        // The copy constructor upper-cases the transport again and takes the family enum directly,
        // without parsing.
        this.transportProtocol = link.transportProtocol == null ? null : link.transportProtocol.toUpperCase();
        this.ipAddrFamily = link.ipAddrFamily;
        this.denyNewService = link.denyNewService;
        this.isExplicitBiDirectionalId = null;
    }

    public long getEntity1_id() {
        return this.entity1_id;
    }

    public void setEntity1_id(long entity1_id) {
        this.entity1_id = entity1_id;
    }

    public long getEntity2_id() {
        return this.entity2_id;
    }

    public void setEntity2_id(long entity2_id) {
        this.entity2_id = entity2_id;
    }

    public int getListenportentity1() {
        return this.listenportentity1;
    }

    public void setListenportentity1(int listenportentity1) {
        this.listenportentity1 = listenportentity1;
    }

    public int getListenportentity2() {
        return this.listenportentity2;
    }

    public void setListenportentity2(int listenportentity2) {
        this.listenportentity2 = listenportentity2;
    }

    public Integer getListenPort(long entityId) {
        // With entity1 7 on port 5060 and entity2 9 on port 5070, an argument of 7 gives 5060, 9
        // gives 5070 and any other id gives null. If both ids are equal, the first branch wins.
        if (entityId == this.entity1_id) {
            return this.listenportentity1;
        } else if (entityId == this.entity2_id) {
            return this.listenportentity2;
        } else {
            return null;
        }
    }

    public Long getOtherEntity(long entityId) {
        // With the same link, 7 gives 9, 9 gives 7 and any other id gives null.
        if (entityId == this.entity1_id) {
            return this.entity2_id;
        } else if (entityId == this.entity2_id) {
            return this.entity1_id;
        } else {
            return null;
        }
    }

    public Integer getMyListenPort(long entityId) {
        // This returns the port of the opposite end: with the same link, 7 gives 5070 and 9 gives
        // 5060.
        if (entityId == this.entity1_id) {
            return this.listenportentity2;
        } else if (entityId == this.entity2_id) {
            return this.listenportentity1;
        } else {
            return null;
        }
    }

    public boolean getTrusted() {
        return this.trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public String getTransportProtocol() {
        return this.transportProtocol;
    }

    public void setTransportProtocol(String transportProtocol) {
        // Always convert to upper case.
        if (transportProtocol == null) {
            this.transportProtocol = null;
        } else {
            this.transportProtocol = transportProtocol.toUpperCase();
        }
    }

    public IPAddrFamily getIPAddrFamily() {
        return this.ipAddrFamily;
    }

    public IPAddress.IPAddressFamily getIPAddressFamily() {
        // Only IPv6 maps to IPV6; every other value maps to IPV4.
        return this.ipAddrFamily == IPAddrFamily.IPv6 ? IPAddress.IPAddressFamily.IPV6
                : IPAddress.IPAddressFamily.IPV4;
    }

    private void setIPAddrFamily(String ipAddrFamilyStr) {
        try {
            // Enum valueOf is case-sensitive, so "ipv6" does not match and the family falls back
            // to IPv4.
            this.ipAddrFamily = IPAddrFamily.valueOf(ipAddrFamilyStr);
        } catch (Exception e) {
            // !!!TODO: log me
            this.ipAddrFamily = IPAddrFamily.IPv4;
        }
    }

    public Long getExplicitBiDirectionalId() {
        return this.isExplicitBiDirectionalId;
    }

    public void setExplicitBiDirectionalId(Long isExplicitBiDirectionalId) {
        this.isExplicitBiDirectionalId = isExplicitBiDirectionalId;
    }

    public boolean denyNewService() {
        return this.denyNewService;
    }

    public void denyNewService(boolean denyNewService) {
        this.denyNewService = denyNewService;
    }

    @Override
    public int hashCode() {
        // Addition is commutative, so swapping the ends leaves the hash unchanged, which keeps it
        // consistent with the order-free equals. Each id is truncated to int and the sum may wrap,
        // which still gives equal results for equal links.
        return (int) this.entity1_id + (int) this.entity2_id
                + (this.transportProtocol != null ? this.transportProtocol.hashCode() : 0);
    }

    /*
     * Two links are equal when trust, transport and address family match and
     * the endpoints match in either order.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The exact class is compared, so an instance of a subclass never equals an EntityLink.
        if (obj.getClass() == this.getClass()) {
            boolean equal = this.trusted == ((EntityLink) obj).trusted
                    && Objects.equals(this.transportProtocol, ((EntityLink) obj).transportProtocol)
                    && this.ipAddrFamily == ((EntityLink) obj).ipAddrFamily;

            // && binds tighter than ||, so this holds when either the straight or the crossed
            // pairing of ids and ports matches. For example, 7:5060-9:5070 equals 9:5070-7:5060.
            // The id and the deny flag are not compared.
            equal &= this.entity1_id == ((EntityLink) obj).entity1_id
                    && this.entity2_id == ((EntityLink) obj).entity2_id
                    && this.listenportentity1 == ((EntityLink) obj).listenportentity1
                    && this.listenportentity2 == ((EntityLink) obj).listenportentity2
                    || this.entity1_id == ((EntityLink) obj).entity2_id
                            && this.entity2_id == ((EntityLink) obj).entity1_id
                            && this.listenportentity1 == ((EntityLink) obj).listenportentity2
                            && this.listenportentity2 == ((EntityLink) obj).listenportentity1;

            return equal;
        }
        return false;
    }

    public String toDetailedString() {
        return "Link[entityId1=" + this.entity1_id + ", entityId2=" + this.entity2_id + ", portEntity1="
                + this.listenportentity1 + ", portEntity2=" + this.listenportentity2 + ", trusted=" + this.trusted
                + ", transport=" + this.transportProtocol + ", ipAddrFamily=" + this.ipAddrFamily + ", biDirId="
                + this.isExplicitBiDirectionalId + ", deny=" + this.denyNewService + "]";
    }

    @Override
    public String toString() {
        // Gives, for example, "7:5060-9:5070/IPv4/UDP"; the database id and flags are left out.
        return this.entity1_id + ":" + this.listenportentity1 + "-" + this.entity2_id + ":" + this.listenportentity2
                + "/" + this.ipAddrFamily + "/" + this.transportProtocol;
    }

    @Override
    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getTableName() {
        // Fixed names reported through NameableDBObject; they do not depend on any field.
        return "entitylink";
    }

    @Override
    public String getFieldName() {
        return "name";
    }

}
