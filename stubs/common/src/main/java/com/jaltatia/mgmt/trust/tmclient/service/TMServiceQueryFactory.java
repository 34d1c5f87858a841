/*
 * Stand-in for the maker's trust-management client (no registry serves it): hands out the
 * settings of one service (see TMServiceQuery).
 */
package com.jaltatia.mgmt.trust.tmclient.service;

import java.io.IOException;

public class TMServiceQueryFactory
{
    public TMServiceQuery getTMServiceQuery(String service, String location) throws IOException
    {
        return new TMServiceQuery(service, location);
    }
}
