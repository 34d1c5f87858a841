package com.jaltatia.asm.datamgr.dao.cassandra;

import com.datastax.driver.core.TableMetadata;

import java.util.UUID;

/**
 * The simple metadata for a Cassandra column family
 */
public class ColumnFamilyMetaData {
    private String ksName;
    private String name;
    private String fqName;
    /**
     * When built from names only, cfId stays null and defaultTimeToLive stays 0 until the setters
     * are called.
     */
    private UUID cfId = null;
    private int defaultTimeToLive = 0;

    /**
     * ctor
     *
     * @param ksname the keyspace
     * @param name the column family name
     */
    public ColumnFamilyMetaData(String ksname, String name) {
        this.ksName = ksname;
        this.name = name;
        // Computed once as "keyspace.name", e.g. "ks1.calllog". It does not change afterwards.
        this.fqName = ksname + "." + name;
    }

    /**
     * ctor
     *
     * @param tbMd the table metadata
     */
    public ColumnFamilyMetaData(TableMetadata tbMd) {
        this.ksName = tbMd.getKeyspace().getName();
        this.name = tbMd.getName();
        this.fqName = ksName + "." + name;
        this.cfId = tbMd.getId();
        // The table's default TTL option in seconds; 0 means rows get no default expiry.
        this.defaultTimeToLive = tbMd.getOptions().getDefaultTimeToLive();
    }

    /**
     * @return the unqualified column family name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the keyspace this column family belongs to
     */
    public String getKsName() {
        return ksName;
    }

    /**
     * @return the fully qualified column family name
     */
    public String getFqName() {
        return fqName;
    }

    /**
     * @param cfId the cfId to set
     */
    public void setCfId(UUID cfId) {
        this.cfId = cfId;
    }

    /**
     * @return the cfId
     */
    public UUID getCfId() {
        return cfId;
    }

    /**
     * @return the defaultTimeToLive
     */
    public int getDefaultTimeToLive() {
        return defaultTimeToLive;
    }

    /**
     * @param defaultTimeToLive the defaultTimeToLive to set
     */
    public void setDefaultTimeToLive(int defaultTimeToLive) {
        this.defaultTimeToLive = defaultTimeToLive;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // All five fields feed the hash, matching equals. The setters change cfId and TTL and thus
        // the hash, so set them before the object is used as a map key or set member.
        result = prime * result + ((cfId == null) ? 0 : cfId.hashCode());
        result = prime * result + defaultTimeToLive;
        result = prime * result + ((fqName == null) ? 0 : fqName.hashCode());
        result = prime * result + ((ksName == null) ? 0 : ksName.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class match, so a subclass instance is never equal to a base instance.
        if (getClass() != obj.getClass()) return false;
        ColumnFamilyMetaData other = (ColumnFamilyMetaData) obj;
        // Each field is compared null-safely; two nulls count as equal.
        if (cfId == null) {
            if (other.cfId != null) return false;
        }
        else if (!cfId.equals(other.cfId)) return false;
        if (defaultTimeToLive != other.defaultTimeToLive) return false;
        if (fqName == null) {
            if (other.fqName != null) return false;
        }
        else if (!fqName.equals(other.fqName)) return false;
        if (ksName == null) {
            if (other.ksName != null) return false;
        }
        else if (!ksName.equals(other.ksName)) return false;
        if (name == null) {
            if (other.name != null) return false;
        }
        else if (!name.equals(other.name)) return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "ColumnFamilyMetaData [ksName=" + ksName + ", name=" + name
               + ", fqName=" + fqName + ", cfId=" + cfId
               + ", defaultTimeToLive=" + defaultTimeToLive + "]";
    }
}
