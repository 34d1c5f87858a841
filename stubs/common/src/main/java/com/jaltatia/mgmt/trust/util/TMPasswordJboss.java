/*
 * Stand-in for the maker's trust-management utility (no registry serves it): the key store
 * password of a service, as TMServiceQuery reads it.
 */
package com.jaltatia.mgmt.trust.util;

import java.io.IOException;

import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;

public class TMPasswordJboss
{
    private final String password;

    public TMPasswordJboss(String service, String location) throws IOException
    {
        password = new TMServiceQueryFactory().getTMServiceQuery(service, location).getKeyStorePassword(null, null);
        if (password == null)
        {
            throw new IOException("no key store password for service " + service + " in " + location);
        }
    }

    public char[] toCharArray()
    {
        return password.toCharArray();
    }
}
