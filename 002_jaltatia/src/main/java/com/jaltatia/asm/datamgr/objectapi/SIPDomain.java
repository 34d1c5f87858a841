/*
 * Immutable, serializable wrapper around one SIP domain name. There is no equals or hashCode, so
 * two objects with the same domain are distinct in sets.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * A SIP domain the system is authoritative for.
 */
public class SIPDomain implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String domain;

    public SIPDomain(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return "SIPDomain [" + "domain=" + domain + "]";
    }
}
