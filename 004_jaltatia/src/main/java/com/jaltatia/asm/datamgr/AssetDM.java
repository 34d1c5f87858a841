/*
 * Works out which address, if any, this instance's SIP entity uses as the asset, separately for
 * IPv4 and IPv6, and keeps one AssetLinkInfo per transport for each family, with ports taken from
 * the entity's listen ports or else its entity links. init picks an instance DAO, registers as a
 * change listener on it and on the three data managers in assetDM, reads the SIP entity id and
 * builds the asset data under the write lock. objectChanged then either rebuilds only the asset
 * data or calls reinit, depending on what changed. More than one candidate address raises an
 * identity alarm, which isCorrected re-checks.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.alarming.GenericAlarm;
import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.alarming.GenericAlarmRecoveryIntf;
import com.jaltatia.asm.alarming.datamgr.DAOAssetIdentityAlarm;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmConstants.TRANSPORT;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.SMAssetIdentityException;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.EntityLinkTableDAO;
import com.jaltatia.asm.datamgr.dao.HostNameDAO;
import com.jaltatia.asm.datamgr.dao.InstanceDAO;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerFactory;
import com.jaltatia.asm.datamgr.objectapi.AssetLinkInfo;
import com.jaltatia.asm.datamgr.objectapi.EntityLink;
import com.jaltatia.asm.datamgr.objectapi.EntityLinkTable;
import com.jaltatia.asm.datamgr.objectapi.FQDNOrIpAddr;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.asm.datamgr.objectapi.IPAddress.IPAddressFamily;
import com.jaltatia.asm.datamgr.objectapi.Instance;
import com.jaltatia.asm.datamgr.objectapi.ListenPort;
import com.jaltatia.asm.datamgr.objectapi.ResolvedIPAddress;
import com.jaltatia.asm.datamgr.objectapi.ResolvedName;
import com.jaltatia.asm.datamgr.objectapi.ResolvedNameChangeObj;
import com.jaltatia.asm.datamgr.objectapi.SIPEntity;
import com.jaltatia.common.logging.client.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data Manager for Asset Link Info.
 */
public class AssetDM extends BusinessLogicDM implements GenericAlarmRecoveryIntf {
    
    private final Logger log = AsmLogger.getLogger(AssetDM.class);
    /**
     * Shared by all instances and by the assetDM constants; filled on the first getFactory call.
     */
    protected static DMFactory dmFactory;
    /**
     * Filled lazily by getDDLFactory unless setDDLFactory has stored one first; here it supplies
     * the intra-cluster name compared in getMyAssetIpList.
     */
    private static DataDistLayerFactory ddlFactory;
    
    /**
     * Set in init from the instance DAO; while it is null no asset data is built, and the
     * entity-link and SIP-entity branches of objectChanged do nothing.
     */
    protected Long mySIPEntityId;
    /**
     * First asset address found for each family, or null; objectChanged compares changed host-name
     * addresses against both.
     */
    protected String myAssetIPv4;
    protected String myAssetIPv6;
    /**
     * The outer map always holds IPV4 and IPV6 keys, seeded in the constructor and again in init,
     * so a lookup by either family finds an inner map; each inner map is either empty or holds one
     * entry per TRANSPORT value.
     */
    protected Map<IPAddressFamily,Map<TRANSPORT, AssetLinkInfo>> assetLinkInfoMap = new HashMap<IPAddressFamily, Map<TRANSPORT,AssetLinkInfo>>();
    /**
     * Cached choice of instance DAO class, made by getMyInstanceDAO or by setMyInstanceClass.
     */
    private Class<? extends InstanceDAO> instanceClass;

    /**
     * Fetches DMFactory.getInstance() on first use and returns that same factory after that.
     */
    public static DMFactory getFactory() {
        if (dmFactory == null) {
            dmFactory = DMFactory.getInstance();
        }
        return dmFactory;
    }
    
    /**
     * Lists the data managers AssetDM relies on; getDMUsages returns all three, so
     * BusinessLogicDM.getStatus folds their statuses, and init checks each one and registers on
     * it.
     */
    public static enum assetDM implements BLDMEnumType {
        ENTITY_LINK_TABLE_DAO (EntityLinkTableDAO.class),
        HOST_NAME_DAO (HostNameDAO.class),
        SIP_ENTITY_DAO (SIPEntityDAO.class);
        
        private Class<? extends DataMgr> subDM; 
            
        private assetDM(Class<? extends DataMgr> dm) {
            this.subDM = dm;
        };
        /**
         * Looks the manager up through the factory on every call instead of holding it in the
         * constant.
         */
        public DataMgr get() {
            return AssetDM.getFactory().getDataMgr(subDM);
        }
    };
    
    public EnumSet<? extends BLDMEnumType> getDMUsages() {
        return EnumSet.allOf(assetDM.class);
    }


    protected static DataDistLayerFactory getDDLFactory() {
        if (ddlFactory == null) {
            ddlFactory = DataDistLayerFactory.getInstance();
        }
        return ddlFactory;
    }
    
    public static void setDDLFactory(DataDistLayerFactory ddlFactory) {
        AssetDM.ddlFactory = ddlFactory;
    }

    /**
     * Seeding both families here lets getAssetLinkInfo return null, rather than fail, if it is
     * called before init.
     */
    public AssetDM() {
        assetLinkInfoMap.put(IPAddressFamily.IPV4, new HashMap<TRANSPORT, AssetLinkInfo>());
        assetLinkInfoMap.put(IPAddressFamily.IPV6, new HashMap<TRANSPORT, AssetLinkInfo>());
    }
    
    /**
     * Chooses the class once and caches it: the first pass skips AsmInstanceDAO, the second
     * accepts any InstanceDAO. Example: with AsmInstanceDAO and one other InstanceDAO registered,
     * the other one wins; with only AsmInstanceDAO, the second pass takes it. Once a class is
     * cached, later calls go straight to the final lookup.
     */
    protected InstanceDAO getMyInstanceDAO() {
        
        if (instanceClass == null) {
            // Prefer the first instance DAO which is not the AsmInstanceDAO
            for (Class<? extends DataMgr> daoClass : AssetDM.getFactory().getAllDAOClasses()) {
                // Null entries are skipped, and the isAssignableFrom test backs the cast on the
                // next line.
                if (daoClass != null && InstanceDAO.class.isAssignableFrom(daoClass) && !AsmInstanceDAO.class.equals(daoClass)) {
                    instanceClass = (Class<? extends InstanceDAO>) daoClass;
                    log.info("Instance class is " + instanceClass.getCanonicalName());
                    return (InstanceDAO)AssetDM.getFactory().getDataMgr(instanceClass);
                }
            }
            // Otherwise fall back to the first dao which implements InstanceDAO
            for (Class<? extends DataMgr> daoClass : AssetDM.getFactory().getAllDAOClasses()) {
                if (daoClass != null && InstanceDAO.class.isAssignableFrom(daoClass)) {
                    instanceClass = (Class<? extends InstanceDAO>) daoClass;
                    log.info("Instance class is " + instanceClass.getCanonicalName());
                    return (InstanceDAO)AssetDM.getFactory().getDataMgr(instanceClass);
                }
            }
        }
        return (InstanceDAO)AssetDM.getFactory().getDataMgr(instanceClass);
    }
    
    /**
     * Null is rejected and the class already in use is a no-op; any other class replaces the cache
     * and triggers reinit, except when AsmCommon.jUnitEnvironment is set.
     */
    public void setMyInstanceClass(Class<? extends InstanceDAO> instanceClass) {
        if (instanceClass == null) {
            throw new IllegalArgumentException("InstanceClass parameter should not be null!");
        }
        if (instanceClass.equals(this.instanceClass)) {
            return;
        }
        log.info("Setting instance class to " + instanceClass.getCanonicalName());
        this.instanceClass = instanceClass;
        if (!AsmCommon.jUnitEnvironment) {
            reinit();
        }
    }

    
    protected EntityLinkTableDAO getEntityLinkDAO() {
        return AssetDM.getFactory().getDataMgr(EntityLinkTableDAO.class);
    }
    
    protected HostNameDAO getHostNameDAO() {
        return AssetDM.getFactory().getDataMgr(HostNameDAO.class);
    }
    protected SIPEntityDAO getSIPEntityDAO() {
        return AssetDM.getFactory().getDataMgr(SIPEntityDAO.class);
    }

    @Override
    public void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + this.getClass().getSimpleName());
        }
        // Clearing earlier results means an init that stops early leaves no stale addresses or
        // link data behind.
        assetLinkInfoMap = new HashMap<IPAddressFamily, Map<TRANSPORT,AssetLinkInfo>>();
        assetLinkInfoMap.put(IPAddressFamily.IPV4, new HashMap<TRANSPORT, AssetLinkInfo>());
        assetLinkInfoMap.put(IPAddressFamily.IPV6, new HashMap<TRANSPORT, AssetLinkInfo>());
        myAssetIPv4 = null;
        myAssetIPv6 = null;
        mySIPEntityId = null;
        InstanceDAO dao = getMyInstanceDAO();
        // Without an instance DAO nothing else can be resolved, so the status goes to FAIL and the
        // lock is never taken.
        if (dao == null) {
            setStatus(Status.FAIL);
            log.error("Can't initialize AssetDM without loading InstanceDAO first!");
            return;
        } else {
            dao.registerListener(this);
        }
        try {
            lock.acquireWriteLock();
            Status status = Status.OKAY;
            // A sub-manager that is not okay marks FAIL, but the loop continues so every one of
            // them still gets this object as a listener.
            for (assetDM dm: assetDM.values()) {
                DataMgr dmInst = dm.get();
                if (!dmInst.okay()) {
                    status = Status.FAIL;
                    log.error("Failed to init: " + dm);
                }
                dmInst.registerListener(this);
            }
            mySIPEntityId = dao.getMySIPEntityId();
            // With no SIP entity id the method returns without calling setStatus; the finally
            // block still releases the lock.
            if (mySIPEntityId == null) {
                log.warn("Instance unresolved.  Cannot determine if there is an Asset or not for product type '"+ DMUtilities.getProductType() + "'");
                return;
            }
            // Setup the asset data
            this.setupAssetData();
            // Status is set only after both families are built; any exception along the way sets
            // FAIL instead.
            setStatus(status);
        }
        catch (Exception e) {
            setStatus(Status.FAIL);
            log.error("Problem initializing AssetDM.", e);
            return;
        }
        finally {
            lock.releaseWriteLock();
        }
    }

    private void setupAssetData() {
        setupAssetData(IPAddressFamily.IPV4);
        setupAssetData(IPAddressFamily.IPV6);
    }

    /**
     * Only the first address in the list is used. Per-transport entries are written only when
     * there is an address. Existing entries are overwritten, or cleared when there is no address.
     */
    private void setupAssetData(IPAddressFamily ipAddrFamily) {
        List<String> assetIPs = getMyAssetIpList(ipAddrFamily);
        
        // A null list, which getMyAssetIpList returns when the name resolves to the management
        // address, is handled like an empty one. Example: the list [a, b] gives a, and the extra
        // address has already raised the alarm there.
        String myAssetIP = (assetIPs == null || assetIPs.size() == 0) ? null : assetIPs.get(0);

        log.info((myAssetIP == null ? "There is no Asset." : "Setting myAsset" + ipAddrFamily + " to " + myAssetIP));

        if (ipAddrFamily == IPAddressFamily.IPV6) {
            myAssetIPv6 = myAssetIP;
        } else {
            myAssetIPv4 = myAssetIP;
        }
        
        if (myAssetIP != null) {
            for (TRANSPORT trans : TRANSPORT.values()) {
                // Each transport gets the same address but its own port, which is null when
                // neither lookup in getAssetPort finds one.
                assetLinkInfoMap.get(ipAddrFamily).put(trans, new AssetLinkInfo(myAssetIP, getAssetPort(trans, ipAddrFamily), trans));
            }
        } else {
            assetLinkInfoMap.get(ipAddrFamily).clear();
        }
    }
    
    public AssetLinkInfo getAssetLinkInfo(TRANSPORT trans) {
        return getAssetLinkInfo(trans, IPAddressFamily.IPV4);
    }
    
    public AssetLinkInfo getAssetLinkInfo(TRANSPORT trans, IPAddressFamily ipAddrFamily) {
        
        if (ipAddrFamily == null) {
            return null;
        }
        
        // The read lock orders this lookup against setupAssetData, which runs under the write lock
        // in init and objectChanged.
        try {
            lock.acquireReadLock();
            return assetLinkInfoMap.get(ipAddrFamily).get(trans);
        } finally {
            lock.releaseReadLock();
        }
    }
    
    @SMConsole(description="Get all the asset link information.  Returns settings by IP address family and transport to AssetLinkInfo")
    public Map<IPAddressFamily,Map<TRANSPORT,AssetLinkInfo>> getAllAssetLinkInfo() {
        // The view wraps only the current outer map: the inner per-transport maps stay the live
        // mutable ones, and a view taken before init replaces assetLinkInfoMap keeps showing the
        // old map. No lock is taken here.
        return Collections.unmodifiableMap(assetLinkInfoMap);
    }
    
    @SMConsole(description="Get the IPv4 address of the Asset")
    public String getMyAssetIp() {
        // Goes through the String overload with the string form of the IPV4 constant.
        return getMyAssetIp(IPAddressFamily.IPV4.toString());
    }

    public String getMyAssetIp(IPAddressFamily ipAddrFamily) {
        // Any family other than IPV6, null included, yields the IPv4 address.
        return ipAddrFamily == IPAddressFamily.IPV6 ? myAssetIPv6 : myAssetIPv4;
    }
    
    @SMConsole(description="Get the IP address of the Asset by IP address family")
    public String getMyAssetIp(String ipAddrFamilyStr) {
        
        IPAddressFamily ipAddrFamily;
        
        // An unknown or null name is caught and returned as a message text in place of an address,
        // so a non-null result is not always an IP.
        try {
            ipAddrFamily = IPAddressFamily.valueOf(ipAddrFamilyStr);
        } catch (Exception e) {
            return "Bad address family type: " + ipAddrFamilyStr;
        }
        return getMyAssetIp(ipAddrFamily);
    }

    /**
     * Listen ports take precedence; entity links are consulted only when no listen port is found,
     * and null comes back if neither yields a port.
     */
    public Integer getAssetPort(TRANSPORT transport, IPAddressFamily ipAddrFamily) {
        Integer listenport = getAssetPortFromListenport(transport, ipAddrFamily);
        if (listenport == null)
            listenport = getAssetPortFromEntityLink(transport, ipAddrFamily);
        return listenport;
    }
    
    public Integer getAssetPort(TRANSPORT transport) {
        return getAssetPort(transport, IPAddressFamily.IPV4);
    }
    
    private Integer getAssetPortFromListenport(TRANSPORT transport, IPAddressFamily ipAddrFamily) {
        // Tries the lookup with true as the fourth argument first, then again with null there, and
        // returns the port number of whichever finds a port, or null.
        SIPEntityDAO seDAO = getSIPEntityDAO();
        ListenPort port = seDAO.getListenPort(null, transport.toString(), ipAddrFamily, true, mySIPEntityId);
        if (port == null )
        	port = seDAO.getListenPort(null, transport.toString(), ipAddrFamily, null, mySIPEntityId);
        return port == null ? null : Integer.valueOf(port.getPortNumber());
    }
    
    private Integer getAssetPortFromEntityLink(TRANSPORT transport, IPAddressFamily ipAddrFamily) {
        // Walks the links this entity has for the transport and returns listenportentity1 of the
        // first link in the requested family, or null if none matches.
        EntityLinkTableDAO eltDAO = getEntityLinkDAO();
        EntityLinkTable elt = eltDAO.getEntityLinkTable(mySIPEntityId);
        List<EntityLink> links = elt.getEntityLinks(transport.toString());
        for (EntityLink link : links) {
            if (link.getIPAddressFamily() == ipAddrFamily) {
                return link.getListenportentity1();
            }
        }
        return null;
    }
    
    /**
     * Returns null when the entity's host name resolves to the management address; an empty list
     * when there is no SIP entity or address, the name does not resolve, or a literal address
     * equals the management one; otherwise every address of the family in resolution order.
     * Example: a name resolving to IPv4 x, IPv6 y, IPv4 z gives [x, z] for IPV4, logs a warning
     * and raises the alarm.
     */
    private List<String> getMyAssetIpList(IPAddressFamily ipAddrFamily) {
        String myAssetIp = null;
        List<String> assetList = new ArrayList<String>();
        SIPEntity mySipEntity = AssetDM.getFactory().getDataMgr(SIPEntityDAO.class).getSIPEntity(mySIPEntityId);
        if (mySIPEntityId != null && mySipEntity != null) {
            String managementServerIpAddress = getDDLFactory().getIntraClusterName();
            
            // Check whether this SIP entity's address is something other than our @intra-cluster@
            // management address, which generally indicates that it is the ASSET entity.
            // Returns 'null' if the host name resolves to the management address.
            String entityAddr = mySipEntity.getFqdnoripaddr(ipAddrFamily);
            if (entityAddr != null) {
                if (!IPAddress.isIPAddress(entityAddr)) {
                    ResolvedName resolvedName = getHostNameDAO().getResolvedName(entityAddr);
                    if (resolvedName != null) {
                        FQDNOrIpAddr mgmtServerIp = new FQDNOrIpAddr(managementServerIpAddress);
                        // The management check runs before the family filter, for each resolved
                        // address, so a match anywhere returns null even after addresses were
                        // collected.
                        for (ResolvedIPAddress address : resolvedName.getAddresses()) {
                            String ipAddress = address.getIpaddress();
                            /*
                             * If this host name resolves to the management IP address, short-circuit this
                             * process now because there is no ASSET entity.  
                             */
                            if (mgmtServerIp.isEqualTo(ipAddress)) {
                                myAssetIp = null;
                                return null;
                            }
                            if (IPAddress.getAddressFamily(ipAddress) != ipAddrFamily) {
                                continue;
                            }
                            if (myAssetIp == null) {
                                myAssetIp = ipAddress;
                                assetList.add(myAssetIp);
                            } else {
                                /*
                                 * The host name resolves to more than one address of this family.
                                 * Keep the first one as the asset, list the others and log a warning.
                                 */
                                assetList.add(ipAddress);
                                log.warn("Found multiple possible ASSET IP addresses in provisioned DNS!  Using " + myAssetIp);
                            }
                        }
                    }
                } else {
                    // A literal address counts as the asset only when it differs from the
                    // management address; otherwise the list stays empty.
                    if (!IPAddress.areEqual(managementServerIpAddress, entityAddr)) {
                        myAssetIp = entityAddr;
                        assetList.add(myAssetIp);
                    }
                }
            }
        }
        
        // Two or more candidates raise the failure event with this object as the recovery handler,
        // naming the first address; a null return above never reaches this check.
        if (assetList.size() > 1) {
            GenericAlarmHandler.handleFailureEvent(this, new SMAssetIdentityException("Found multiple possible ASSET IP addresses.", assetList.get(0)));
        }
        return assetList;
    }

    /**
     * For the asset identity alarm both families are recomputed, and it counts as corrected only
     * when neither list is null and each holds at most one address; that recomputation raises the
     * failure event again if a list still has two or more. Every other alarm class counts as
     * corrected.
     */
    protected boolean isCorrected(GenericAlarm alarm) {

       if (DAOAssetIdentityAlarm.class.equals(alarm.getClass())) { //If asset being checked for.
            List<String> ipAddrsV4 = getMyAssetIpList(IPAddressFamily.IPV4);
            List<String> ipAddrsV6 = getMyAssetIpList(IPAddressFamily.IPV6);
            return (ipAddrsV4 != null) && (ipAddrsV6 != null) && (ipAddrsV4.size() < 2) && (ipAddrsV6.size() < 2);
        }
        return true;
    }

    @Override
    public boolean postAlarmAttemptRecovery(GenericAlarm alarm) {
        return isCorrected(alarm);
    }

    @Override
    public boolean preAlarmAttemptRecovery(GenericAlarm alarm) {
        return isCorrected(alarm);
    }


    /**
     * Branches are tried in the order Instance, ResolvedNameChangeObj, ResolvedName, EntityLink,
     * SIPEntity, and the first type found on either argument decides; host-name changes reinit
     * only when one of their addresses equals a current asset address.
     */
    @Override
    public void objectChanged(Object oldObject, Object newObject) {
        //first order of business in life is to figure out what kind of object was changed/added.
        //Once we know that we can efficiently figure out how to update accordingly.
        //For the most part we try to avoid reinit() and opt for targeted updates.
        //However certain conditions can cause us to reinit()
        if (oldObject instanceof Instance || newObject instanceof Instance) {
            /*
             * reinit if your instance is what changed
             */
            Instance instance = getMyInstanceDAO().getMyInstance();
            // A change to some other instance is ignored; reinit runs when this instance cannot be
            // found or equals the new object.
            if (instance == null || instance.equals(newObject)) {
                if (log.isFinerEnabled()) {
                    log.finer("Notified of Instance change; re-initializing");
                }
                reinit();
            }
        } else  if (oldObject instanceof ResolvedNameChangeObj || newObject instanceof ResolvedNameChangeObj) {
            // Either side may be null; only the wrapped ResolvedName is examined.
            ResolvedName oldResolvedName = oldObject == null ? null : ((ResolvedNameChangeObj)oldObject).getResolvedName();
            ResolvedName newResolvedName = newObject == null ? null : ((ResolvedNameChangeObj)newObject).getResolvedName();
            if (log.isFinerEnabled()) {
                log.finer("hostNameChanged: Notified of host name change");
            }
            
            // A match among the old addresses reinits once and returns; among the new addresses
            // each match calls reinit, since that loop has no return.
            if (oldResolvedName != null) {
                for (ResolvedIPAddress ip : oldResolvedName.getAddresses()) {
                    if (IPAddress.areEqual(ip.getIpaddress(), myAssetIPv4) || IPAddress.areEqual(ip.getIpaddress(), myAssetIPv6)) {
                        reinit();
                        return;
                    }
                }
            }
            if (newResolvedName != null) {
                for (ResolvedIPAddress ip : newResolvedName.getAddresses()) {
                    if (IPAddress.areEqual(ip.getIpaddress(), myAssetIPv4) || IPAddress.areEqual(ip.getIpaddress(), myAssetIPv6)) {
                        reinit();
                    }
                }
            }
        } else if (oldObject instanceof ResolvedName || newObject instanceof ResolvedName) {
            /*
             * If the host name map has an IP address that's the same as the Asset, you have to do a reinit
             */
            ResolvedName oldResolvedName = (ResolvedName) oldObject;
            ResolvedName newResolvedName = (ResolvedName) newObject;
            if (log.isFinerEnabled()) {
                log.finer("hostNameChanged: Notified of host name change");
            }
            
            // Same old-then-new check as the ResolvedNameChangeObj branch, applied to the
            // ResolvedName objects directly.
            if (oldResolvedName != null) {
                for (ResolvedIPAddress ip : oldResolvedName.getAddresses()) {
                    if (IPAddress.areEqual(ip.getIpaddress(), myAssetIPv4) || IPAddress.areEqual(ip.getIpaddress(), myAssetIPv6)) {
                        reinit();
                        return;
                    }
                }
            }
            if (newResolvedName != null) {
                for (ResolvedIPAddress ip : newResolvedName.getAddresses()) {
                    if (IPAddress.areEqual(ip.getIpaddress(), myAssetIPv4) || IPAddress.areEqual(ip.getIpaddress(), myAssetIPv6)) {
                        reinit();
                    }
                }
            }
        } else if (oldObject instanceof EntityLink || newObject instanceof EntityLink) {
            /*
             * If your own entity link has changed, you may need to figure out where your asset link info is going
             */
            EntityLink oldLink = (EntityLink)oldObject;
            EntityLink newLink = (EntityLink)newObject;
            if (log.isFinerEnabled()) {
                log.finer("entityLinkChanged: Notified of entity link change");
            }
            try {
                // Under the write lock, a link that touches this SIP entity on either end, before
                // or after the change, rebuilds the asset data for both families without a full
                // reinit.
                lock.acquireWriteLock();
                if (mySIPEntityId != null) {
                    if (oldLink != null && (mySIPEntityId.equals(oldLink.getEntity1_id()) || mySIPEntityId.equals(oldLink.getEntity2_id())) 
                            || newLink != null && (mySIPEntityId.equals(newLink.getEntity1_id()) || mySIPEntityId.equals(newLink.getEntity2_id()))) {
                        // A link involving our SIP entity changed, possibly the asset, so
                        // recoup the asset data in all cases
                        setupAssetData();
                    }
                }
            }
            finally {
                lock.releaseWriteLock();
            }
        } else if (oldObject instanceof SIPEntity || newObject instanceof SIPEntity) {
            SIPEntity newEntity = (SIPEntity)newObject;
            SIPEntity oldEntity = (SIPEntity)oldObject;
            if (log.isFinerEnabled()) {
                log.finer("sipEntityChanged: Notified of sip entity change");
            }

            try {
                lock.acquireWriteLock();
               if (mySIPEntityId != null) {
                   // The new entity being ours refreshes the asset data in place; only when the
                   // old entity was ours and the new one is not, or is absent, does a full reinit
                   // run, here while the write lock is still held.
                   if (newEntity != null && newEntity.getId() == mySIPEntityId.longValue()) {
                       setupAssetData();
                   } else if (oldEntity != null && oldEntity.getId() == mySIPEntityId.longValue()) {
                       // Our SIP Entity is no longer the new one, so do a full reinit.
                       reinit();
                   }
               } 
            }
            finally {
                lock.releaseWriteLock();
            }
        } else {
            // Any other object type falls back to a full reinit.
            log.warn("Received unexpected change alert for " + oldObject + " changing to " + newObject + "; re-initializing");
            reinit();
        }
    }

}
