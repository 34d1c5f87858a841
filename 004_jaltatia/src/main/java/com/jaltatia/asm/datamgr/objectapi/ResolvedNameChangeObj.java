/*
 * Pairs a ResolvedName with a table name string, and neither can be changed after construction.
 * Equality and hashing delegate to ResolvedName, so two change objects match only when their names
 * agree on id, FQDN, addresses, expiry and the RFC 3263 flag, and their table strings are equal.
 */
package com.jaltatia.asm.datamgr.objectapi;

public class ResolvedNameChangeObj {
    private ResolvedName resolvedName;
    private String tableChanged;

    public ResolvedNameChangeObj(ResolvedName resolvedName, String tableChanged) {
        this.resolvedName = resolvedName;
        this.tableChanged = tableChanged;
    }

    public ResolvedName getResolvedName() {
        return resolvedName;
    }

    public String getTableChanged() {
        return tableChanged;
    }

    /**
     * The hash includes ResolvedName.hashCode, which changes when that name's addresses or expiry
     * change after this object is built.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((resolvedName == null) ? 0 : resolvedName.hashCode());
        result = prime * result + ((tableChanged == null) ? 0 : tableChanged.hashCode());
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
        ResolvedNameChangeObj other = (ResolvedNameChangeObj) obj;
        if (resolvedName == null) {
            if (other.resolvedName != null)
                return false;
        } else if (!resolvedName.equals(other.resolvedName))
            return false;
        if (tableChanged == null) {
            if (other.tableChanged != null)
                return false;
        } else if (!tableChanged.equals(other.tableChanged))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ResolvedNameChangeObj[resolvedName=" + resolvedName + ", tableChanged=" + tableChanged + "]";
    }

}
