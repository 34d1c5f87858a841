package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.ResolvedLocation;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.dao.HostNameDAO;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.asm.datamgr.objectapi.FQDNOrIpAddr;
import com.jaltatia.asm.datamgr.objectapi.ResolvedIPAddress;
import com.jaltatia.asm.datamgr.objectapi.ResolvedName;
import com.jaltatia.asm.datamgr.objectapi.SIPEntity;
import com.jaltatia.common.logging.client.Logger;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * NameResolutionDM contains the business logic for everything related to mapping names to objects.
 */
public class NameResolutionDM
    extends BusinessLogicDM
{
    /** client logger **/
    private final Logger        log                             = AsmLogger.getLogger(NameResolutionDM.class);

    /**
     * This is a workaround to avoid circular references in DMFactory. The following functions just encapsulate the call to DMFactory.getInstance
     */
    protected static DMFactory factory;

    /**
     * Constructor for NRE.
     */
    public NameResolutionDM( )
        {
        }


    /**
     * The method used by all the other DataMgrs in this file to
     * get the static instance of DMFactory. This method is necessary
     * to avoid circular references in DMFactory.
     *
     * @return static instance of DMFactory.
     */
    public static DMFactory getFactory( )
        {
            // Once cached, the factory is reused. A value already placed in the protected field is
            // returned instead of DMFactory.getInstance().
            if (factory == null)
                {
                    factory = DMFactory.getInstance();
                }

            return(factory);
        }


    /**
     * <b>Do not put the DMs in a hash table, because the order of them when created is non-deterministic.
     * If you want this enum e.g. in a hash set, store it as an EnumSet.</b>
     */
    protected enum nreDM
        implements BLDMEnumType
    {
        /**
         * The host name dao.
         */
        HOSTNAME_DAO    (HostNameDAO.class),

        /**
         * The sip entity dao.
         */
        SIP_ENTITY_DAO  (SIPEntityDAO.class);
        private Class<? extends DataMgr>  subDM;

        nreDM( Class<? extends DataMgr> dm )
            {
                this.subDM    = dm;
            }


        @Override
        public DataMgr get( )
            {
                // The sub-DataMgr is looked up through the factory on every call; the constant
                // caches nothing.
                return getFactory().getDataMgr(subDM);
            }
    }


    /**
     * <b>Do not put the DMs in a hash table, because the order in which they return is non-deterministic.
     * If you want this set e.g. in a hash set, store it as an EnumSet.</b>
     */
    @Override
    public EnumSet<? extends BLDMEnumType> getDMUsages( )
        {
            // Reports every nreDM constant as a dependency of this DataMgr.
            return(EnumSet.allOf(nreDM.class));
        }


    @Override
    public void init( )
        {
            if (log.isFineEnabled())
                {
                    log.fine("Initializing " + this.getClass().getSimpleName());
                }

            // Status becomes FAIL if any sub-DataMgr is not okay. The loop still checks all of
            // them, so each failure is logged.
            Status    status    = Status.OKAY;

            for (nreDM dm : nreDM.values())
                {
                    if (!dm.get().okay())
                        {
                            status    = Status.FAIL;

                            log.error("Failed to init: " + dm);
                        }
                }

            setStatus(status);
        }


    /**
     * Returns the complete list of provisioned SIP Entities.
     *
     * @return map relating ID to SIP entity.
     */
    @SMConsole(description    = "Get all provisioned SIPEntity objects.")
    public Map<Long, SIPEntity> getAllSIPEntities( )
        {
            return(((SIPEntityDAO)nreDM.SIP_ENTITY_DAO.get()).getAllSIPEntities());
        }


    /**
     * Sets the resolved addresses for the FQDN or IP address provisioned with a SIP Entity.
     *
     * @param entityId                          The SIP entity ID.
     * @param fqdn                              The provisioned name.
     * @param isFqdn2                           Whether this is the second provisioned name.
     * @param addressList                       The list of IP addresses that the provisioned name was resolved to.
     * @param useRFC3263	 					Whether RFC 3263 resolution is used.
     * @param ttl	 							The time to live of the DNS record.
     */
    public void setSIPEntityAddresses( Long entityId, String fqdn, boolean isFqdn2, List<ResolvedLocation> addressList, boolean useRFC3263, long ttl )
        {
            ((HostNameDAO)nreDM.HOSTNAME_DAO.get()).setSIPEntityAddresses(entityId, fqdn, isFqdn2, addressList, useRFC3263, ttl);
        }


    /**
     * getSIPEntityAddressesByTTL retrieves a list of all of the NRE entity addresses sorted by TTL.
     *
     * @return the list of all of the NRE entity addresses sorted by TTL.
     */
    @SMConsole(description    = "Get all NRE entity addresses sorted by TTL.")
    public List<ResolvedName> getSIPEntityAddressesByTTL( )
        {
            return((HostNameDAO)nreDM.HOSTNAME_DAO.get()).getSIPEntityAddressesByTTL();
        }


    /**
     * Resolves a name into its address.
     *
     * @param    fqdn                                   The name needed to be resolved.
     *
     * @return   ResolvedName                           The resolved name entity.
     */
    public ResolvedName resolveName( String fqdn )
        {
            return((HostNameDAO)nreDM.HOSTNAME_DAO.get()).getResolvedName(fqdn);
        }


    /**
     * Resolves a provisioned name into its address.
     *
     * @param    fqdn                                   The name needed to be resolved.
     *
     * @return   ResolvedName                           The resolved name entity.
     */
    public ResolvedName resolveProvisionedName( String fqdn )
        {
            return((HostNameDAO)nreDM.HOSTNAME_DAO.get()).getResolvedNameProvisionedOnly(fqdn);
        }


    /**
     * Matches the two host names or addresses.
     *
     * @param host1str	 	The first name need to be resolved.
     * @param host2str		The second name need to be resolved.
     * @return 				Returns true if match.
     */
    public boolean matchHosts( String host1str, String host2str )
        {
            // Two null hosts match, and one null never does. Equal values match. Two different IP
            // addresses never match, since no lookup is made. Otherwise a name matches when any of
            // its resolved addresses equals the other side. A name that HostNameDAO cannot resolve
            // never matches.
            boolean       returnValue    = false;
            FQDNOrIpAddr  host1          = new FQDNOrIpAddr(host1str);
            FQDNOrIpAddr  host2          = new FQDNOrIpAddr(host2str);

            // The do/while(false) runs once. Each break jumps straight to the trace log, so every
            // outcome is logged from one place.
            do
                {
                    if (host1.isNull() || host2.isNull())
                        {
                            returnValue    = host1.isNull() && host2.isNull();

                            break;
                        }

                    if (host1.equals(host2))
                        {
                            returnValue    = true;

                            break;
                        }

                    ResolvedName                resolved1;
                    ResolvedName                resolved2;
                    Iterator<ResolvedIPAddress> ipIter;
                    if (host1.isIPAddress())
                        {
                            if (host2.isIPAddress())
                                {
                                    break;
                                }

                            resolved2    = ((HostNameDAO)nreDM.HOSTNAME_DAO.get()).getResolvedName(host2str);

                            if (resolved2 == null)
                                {
                                    break;
                                }

                            ipIter    = resolved2.getAddresses().iterator();

                            while (ipIter.hasNext())
                                {
                                    ResolvedIPAddress    address    = ipIter.next();

                                    if (host1.isEqualTo(address.getIpaddress()))
                                        {
                                            returnValue    = true;

                                            break;
                                        }
                                }
                        }
                    else {
                            // host1 is resolved before host2's type is checked, because both
                            // remaining branches need it.
                            resolved1    = ((HostNameDAO)nreDM.HOSTNAME_DAO.get()).getResolvedName(host1str);

                            if (host2.isIPAddress())
                                {
                                    if (resolved1 == null)
                                        {
                                            break;
                                        }

                                    ipIter    = resolved1.getAddresses().iterator();

                                    while (ipIter.hasNext())
                                        {
                                            ResolvedIPAddress    address    = ipIter.next();

                                            if (host2.isEqualTo(address.getIpaddress()))
                                                {
                                                    returnValue    = true;

                                                    break;
                                                }
                                        }
                                }
                            else {
                                    resolved2    = ((HostNameDAO)nreDM.HOSTNAME_DAO.get()).getResolvedName(host2str);

                                    if ((resolved1 == null) || (resolved2 == null))
                                        {
                                            break;
                                        }

                                    // Two names match when their address lists share at least one
                                    // address. gotMatch ends the outer loop after the first shared
                                    // address.
                                    Iterator<ResolvedIPAddress> ipIter1         = resolved1.getAddresses().iterator();
                                    Iterator<ResolvedIPAddress> ipIter2;
                                    boolean                     gotMatch        = false;

                                    while (ipIter1.hasNext())
                                        {
                                            ResolvedIPAddress    address1    = ipIter1.next();
                                            FQDNOrIpAddr         addr1       = new FQDNOrIpAddr(address1.getIpaddress());

                                            ipIter2    = resolved2.getAddresses().iterator();

                                            while (ipIter2.hasNext())
                                                {
                                                    ResolvedIPAddress    address2    = ipIter2.next();

                                                    if (addr1.isEqualTo(address2.getIpaddress()))
                                                        {
                                                            gotMatch       = true;
                                                            returnValue    = true;

                                                            break;
                                                        }
                                                }

                                            if (gotMatch)
                                                {
                                                    break;
                                                }
                                        }
                                }
                        }
                } while (false);

            if (log.isFinestEnabled())
                {
                    log.finest("matchHosts(" + host1str + "," + host2str + ") returning " + returnValue);
                }

            return returnValue;
        }


    /**
     * Matches a SIP entity.
     *
     * @param entity	The SIP entity.
     * @param host2str	A host name need to be resolved.
     * @return			Returns true if match, else return false.
     */
    public boolean matchHosts( SIPEntity entity, String host2str )
        {
            // True if host2str matches either provisioned name of the entity. The second name is
            // tried only when the first fails. entity must be non-null.
            return(matchHosts(entity.getFqdnoripaddr(), host2str) || matchHosts(entity.getFqdnoripaddr2(), host2str));
        }
}
