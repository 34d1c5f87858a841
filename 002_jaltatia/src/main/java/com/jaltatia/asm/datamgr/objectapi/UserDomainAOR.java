/*
 * Immutable user and domain pair of an address of record, built either by parsing a URI string
 * with UriFormatter or from the two parts. It is printed back as user@domain.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.datamgr.helpers.UriFormatter;

/**
 * A user's address of record, user@domain.
 */
public class UserDomainAOR {

    private final String user;
    private final String domain;

    /** Parses an AOR such as "sip:alice@example.com" or "alice@example.com". */
    public UserDomainAOR(String aorUri) {
        UriFormatter uri = new UriFormatter(aorUri);
        this.user = uri.getUser();
        this.domain = uri.getDomain();
    }

    public UserDomainAOR(String user, String domain) {
        this.user = user;
        this.domain = domain;
    }

    public String getUser() {
        return user;
    }

    public String getDomain() {
        return domain;
    }

    public String getUri() {
        return user + "@" + domain;
    }

    @Override
    public String toString() {
        return getUri();
    }
}
