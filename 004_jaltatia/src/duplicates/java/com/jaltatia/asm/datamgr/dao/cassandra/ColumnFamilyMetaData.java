/*
 * Holds the identity of one Cassandra table: keyspace name, table name, the dotted
 * "keyspace.table" form, and optionally the table's UUID. It is built either from two plain names,
 * which leaves the UUID null until setCfId is called, or from a driver TableMetadata, which
 * supplies all four. Equality and hashing use every field, so the UUID is part of identity.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.datastax.driver.core.TableMetadata;

import java.util.UUID;

public class ColumnFamilyMetaData {
    private String ksName;
    private String name;
    private String fqName;
    /**
     * Stays null for objects built from names alone until setCfId supplies it.
     */
    private UUID cfId = null;

    public ColumnFamilyMetaData(String ksname, String name) {
        this.ksName = ksname;
        this.name = name;
        // Computed once here and never recomputed; for ("app", "contact") it is "app.contact", and
        // a null keyspace becomes "null.contact" through string concatenation.
        this.fqName = ksname + '.' + name;
    }
    
    public ColumnFamilyMetaData(TableMetadata tbMd) {
        this.ksName = tbMd.getKeyspace().getName();
        this.name = tbMd.getName();
        this.fqName = ksName + '.' + name;
        this.cfId = tbMd.getId();
    }

    public String getName() {
        return name;
    }

    public String getKsName() {
        return ksName;
    }

    public String getFqName() {
        return fqName;
    }
    
    /**
     * The UUID feeds hashCode, so setting it after the object is stored in a hash-based collection
     * leaves the entry under its old hash.
     */
    public void setCfId(UUID cfId) {
        this.cfId = cfId;
    }
    
    public UUID getCfId() {
        return this.cfId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cfId == null) ? 0 : cfId.hashCode());
        result = prime * result + ((fqName == null) ? 0 : fqName.hashCode());
        result = prime * result + ((ksName == null) ? 0 : ksName.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /**
     * Two instances with the same names, one carrying a UUID and the other a null UUID, are not
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ColumnFamilyMetaData other = (ColumnFamilyMetaData) obj;
        if (cfId == null) {
            if (other.cfId != null)
                return false;
        } else if (!cfId.equals(other.cfId))
            return false;
        if (fqName == null) {
            if (other.fqName != null)
                return false;
        } else if (!fqName.equals(other.fqName))
            return false;
        if (ksName == null) {
            if (other.ksName != null)
                return false;
        } else if (!ksName.equals(other.ksName))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ColumnFamilyMetaData [ksName=" + ksName + ", name=" + name + ", fqName=" + fqName + ", cfId=" + cfId + "]";
    }

}
