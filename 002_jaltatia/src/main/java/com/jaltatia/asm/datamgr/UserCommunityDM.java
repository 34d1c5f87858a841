package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.UserCommunityDAO;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLRedundancyIntfc;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerData;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerFactory;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerListener;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMemberAddr;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMessage;
import com.jaltatia.asm.datamgr.datadistributionlayer.GroupCommIntf;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.FQDNOrIpAddr;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.asm.datamgr.objectapi.Instance;
import com.jaltatia.common.logging.client.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class that deals with user communities
 */
public class UserCommunityDM extends BusinessLogicDM implements DataDistLayerListener, DMListener, DDLRedundancyIntfc {
    /** Class logger */
    private final Logger log = AsmLogger.getLogger(UserCommunityDM.class);

    /** Factory class for data managers */
    protected static DMFactory factory;
    /** Our DDL address within the inter-cluster group */
    protected DataDistLayerMemberAddr thisMemberId;

    /** Map of ASM instance IDs to their DDL member addresses */
    protected final Map<Long, DataDistLayerMemberAddr> asmInstToDDLAddrMap = new ConcurrentHashMap<Long, DataDistLayerMemberAddr>();
    /** Address to be used when there is no address in the HostIdMap */
    protected final DataDistLayerMemberAddr nullDDLMemberAddr = new DataDistLayerMemberAddr();

    /**
     * Get the factory for data managers
     * @return DMFactory The factory for data managers
     */
    static public DMFactory getFactory() {
        // Lazily fetched on first use and reused afterwards.
        if (factory == null) {
            factory = DMFactory.getInstance();
        }
        return factory;
    }

    /**
     * Enum of data managers used by this business logic data manager
     */
    public enum ucDM implements BLDMEnumType {
        /** The data manager that retrieves info about ASM instances */
        ASM_INSTANCE_DAO(AsmInstanceDAO.class),
        /** The data manager that retrieves info about user communities */
        USER_COMMUNITYDAO(UserCommunityDAO.class);
        /** The DataMgr that is associated with this enum ELEMENT */
        private Class<? extends DataMgr> subDM;

        ucDM(Class<? extends DataMgr> dm) {
            this.subDM = dm;
        }

        /**
        * {@inheritDoc}
        */
        @Override
        public DataMgr get() {
            // The data manager is looked up through the factory on every call and is not cached in
            // the enum.
            return UserCommunityDM.getFactory().getDataMgr(subDM);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnumSet<? extends BLDMEnumType> getDMUsages() {
        return EnumSet.allOf(ucDM.class);
    }

    /**
     * Initializes this business logic data manager: checks the status of the
     * component DataMgrs, resets the in-memory address map and registers for
     * ASM instance changes.
     */
    @Override
    public void init() {
        log.info("Started initializing " + UserCommunityDM.class.getSimpleName());
        // we'll assume it's ok until proven otherwise
        Status status = Status.OKAY;
        // check to see it any of the DAOs had trouble
        for (ucDM dm : ucDM.values()) {
            if (!dm.get().okay()) {
                // A failed DAO marks this manager failed, but the map is still reset and the
                // listener still registered.
                status = Status.FAIL;
                log.error("Failed to init: " + dm);
            }
        }
        lock.acquireWriteLock();
        try {
            // reset the ASM instance to DDL address map
            this.asmInstToDDLAddrMap.clear();
        } finally {
            lock.releaseWriteLock();
        }
        setStatus(status);
        // we will want to know when ASM instances change
        getAsmInstanceDAO().registerListener(this);
        log.info("Finished initializing " + UserCommunityDM.class.getSimpleName() + " with status " + status);
    }

    /**
     * Retrieves the list of members in the InterCluster group
     *
     * @return the list of all members in the inter-cluster group
     */
    protected List<DataDistLayerMemberAddr> getInterClusterMemberList() {
        return DataDistLayerFactory.getInstance().getInterClusterMember().getMembers();
    }

    //================ Data Access APIs ================================================

    /**
     * A method for retreiving the AsmInstanceDAO data manager.
     * @return AsmInstanceDAO object.
     */
    protected AsmInstanceDAO getAsmInstanceDAO() {
        return this.getDataMgr(AsmInstanceDAO.class);
    }

  /**
   * A method for retreiving the UserCommunityDAO data manager.
   * @return UserCommunityDAO object.
   */
    protected UserCommunityDAO getUserCommunityDAO() {
        return this.getDataMgr(UserCommunityDAO.class);
    }

    //================ User Community APIs =========================================
    
    /**
     * Returns the id of the user community whose instances are exactly the
     * instances resolved from the given sipentity ids, null otherwise.
     *
     * @param sipentityIds sipentity ids whose user community is wanted.
     * @return user community id, or null if none matches
     */
    public Long getUserCommunityId(List<Long> sipentityIds) {
        List<Long> asmInstanceIds = new ArrayList<Long>();
        Map<Long, Instance> asmInstanceMap = this.getAsmInstanceDAO().getAllAsmInstances();
        for (Long id : sipentityIds) {
            boolean found = false;
            for (Instance instance : asmInstanceMap.values()) {
                // sipentityIds must not contain null, since id.equals is called on each element.
                if (id.equals(instance.getSipEntityId())) {
                    // Since asm instance, asm manager, and sipentity are 1-1
                    // we can do this
                    asmInstanceIds.add(instance.getId());
                    found = true;
                    break;
                }
            }
            // One unmatched sip entity is enough to make the whole lookup fail.
            if (!found) {
                // some sip entity does not have corresponding asm instance
                return null;
            }
        }

        // An empty sipentityIds list also ends up here and yields null.
        if (asmInstanceIds.isEmpty()) {
            return null;
        }

        UserCommunityDAO userCommunityDAO = getUserCommunityDAO();
        // Any community that matches must contain the first resolved instance, so only that
        // instance's communities need to be checked.
        List<Long> userCommunitiesForFirstSM = userCommunityDAO.getUserCommunityIds(asmInstanceIds.get(0));
        for (Long userCommunityId : userCommunitiesForFirstSM) {
            // List.equals is order-sensitive, so a community matches only when its instance ids
            // come back in the same order as the sip entity ids were given, with the same length
            // and the same duplicates. For example, sip entities [7, 9] resolving to instances [2,
            // 5] match [2, 5] but not [5, 2].
            if (asmInstanceIds.equals(userCommunityDAO.getUserCommAsmInstanceIds(userCommunityId))) {
                return userCommunityId;
            }
        }

        return null;
    }

    
    /**
     * Gets the instance ids for a user Community.
     *
     * @param userCommunityId user Community id for which instance ids are needed
     * @return asm instance ids for the user Community
     */
    public List<Long> getAsmInstanceIds(Long userCommunityId) {
        return this.getUserCommunityDAO().getUserCommAsmInstanceIds(userCommunityId);
    }

  /**
   * Computes the DDL addresses of all other ASM instances in the given user community.
   *
   * @param userCommId user Community id for which redund addrs are needed
   * @return list of redundant partner instance DDL addresses, or null if the id or our own instance is unknown
    */
    @SMConsole(parameterNames = "userCommId", description = "Get the DDL addresses of the other members of the given user community.")
    @Override
    public Collection<DataDistLayerMemberAddr> getRedundantMemberAddrs(Long userCommId) {
        if (userCommId == null) {
            return null;
        }

        Long myInstanceId = this.getAsmInstanceDAO().getMyInstanceId();
        if (myInstanceId == null) {
            // we don't even know who we are, so we have no chance of finding redundant other ASM's
            return null;
        }

        List<DataDistLayerMemberAddr> retVal = new ArrayList<DataDistLayerMemberAddr>();
        // get all the ASM instance IDs in the DB for the user community
        List<Long> asmIds = this.getUserCommunityDAO().getUserCommAsmInstanceIds(userCommId);
        if (asmIds.isEmpty()) {
            log.warn("getRedundantMemberAddrs: empty user community instance list for user community "
                    + userCommId);
            // An empty community gives an empty list, not null, unlike the null returns above for
            // an unknown id or self.
            return retVal;
        }

        // get the DDL hostIds for all the ASM instance IDs that we find
        lock.acquireReadLock();
        try {
            for (Long asmInstanceId : asmIds) {
                // Our own instance is never included, and instances with no known address come
                // back as the null member rather than being dropped.
                if (!myInstanceId.equals(asmInstanceId)) {
                    retVal.add(getMemberAddr(asmInstanceId));
                }
            }
        } finally {
            lock.releaseReadLock();
        }

        return retVal;
    }

  /**
   * {@inheritDoc}
   */
    @Override
    @SMConsole(parameterNames = "userCommId", description = "Get the DDL addresses of the other members of the given user community.")
    public DataDistLayerMemberAddr getPrimaryRedundantMemberAddr(Long userCommId) {
        if (userCommId == null) {
            return null;
        }

        Long myInstanceId = this.getAsmInstanceDAO().getMyInstanceId();
        if (myInstanceId == null) {
            // we don't even know who we are, so we have no chance of finding redundant other ASM's
            return null;
        }

        // get all the ASM instance IDs in the DB for the user community
        List<Long> asmIds = this.getUserCommunityDAO().getUserCommAsmInstanceIds(userCommId);
        if (asmIds.isEmpty()) {
            log.warn("getPrimaryRedundantMemberAddr: empty user community instance list for user community "
                    + userCommId);
            return null;
        }

        // the first ASM instance of the user community is the primary one
        Long primAsmInstanceId = asmIds.get(0);
        // When we are the primary, our own group address is returned instead of looking ourselves
        // up in the map.
        if (myInstanceId.equals(primAsmInstanceId)) {
            return thisMemberId;
        } else {
            return getMemberAddr(primAsmInstanceId);
        }
    }

    /**
     * Iterate through all of the members of the InterCluster group, matching a member
     * up with the given ASM instance by the resolved addresses of its management access point.
     * @param otherInstanceId ASM instance
     * @return DDL member for the instance, or the null member address if not found
     */
    protected DataDistLayerMemberAddr matchDDLMemberToInstance(Long otherInstanceId) {

        // A null id maps to the shared null member instead of throwing.
        if (otherInstanceId == null) {
            // OK to stub out as null
            return nullDDLMemberAddr;
        }

        // |=== map ASM Instance to FQDN
        AsmInstance otherInstance = this.getAsmInstanceDAO().getAsmInstance(otherInstanceId);
        IPAddress instanceMgmtAccess;
        String instanceMgmtAccessStr = otherInstance.getManagementAccessPointHostName();
        try {
            // Resolve FQDN
            InetAddress[] addresses = InetAddress.getAllByName(instanceMgmtAccessStr);
            // Several addresses are only warned about; all of them are still tried in turn.
            if (addresses.length > 1) {
                log.warn("matchDDLMemberToInstance: Trying to match an FQDN, " +
                        "but it resolves to multiple IP addresses: " + instanceMgmtAccessStr
                        + "-->" + Arrays.toString(addresses));
            }

            // find matching IP Address within the InterCluster
            for (InetAddress iNetAddress : addresses) {
                instanceMgmtAccess = IPAddress.fromString(iNetAddress.getHostAddress());
                // go through all of the members, and see which one has our address
                if (log.isFinerEnabled()) {
                    log.finer("matchMemberToInstance: Going to find the hostId for this ASM Instance's resolved " +
                            "management access " + instanceMgmtAccess);
                }
                // Addresses are tried in resolver order, and the first member whose IP equals one
                // of them wins.
                for (DataDistLayerMemberAddr addr : getInterClusterMemberList()) {
                    if (instanceMgmtAccess.isEqualTo(addr.getIpAddress())) {
                        if (log.isFinerEnabled()) {
                            log.finer("matchMemberToInstance: Found it: " + addr);
                        }
                        return addr;
                    }
                }
            }
        } catch (UnknownHostException e) {
            // An unresolvable host name is logged and falls through to the null member, so the
            // instance stays stubbed until a later rematch.
            log.error("matchDDLMemberToInstance: The ASM Instance has an FQDN that does not resolve in real DNS: "
                    + instanceMgmtAccessStr);
        }
        // We found nothing matching the asm instance
        return nullDDLMemberAddr;
    }

    /**
     * Given an IPaddr and knowledge of branches,
     * find a matching ASM instance management access point.
     * If not found, return null.
     *
     * If searchBranches is false, Branch ASM instances are skipped.
     *
     * @param ipAddress IP address
     * @param searchBranches whether Branch ASM instances are searched too
     * @return <code>Instance</code> or null
     */
    public Instance matchIPAddrToInstance(String ipAddress, boolean searchBranches) {
        // |=== check for match
        IPAddress ipAddr = IPAddress.fromString(ipAddress);
        // When fromString yields null, no instance is searched and null is returned.
        if (ipAddr != null) {
            for (Instance instance : getAsmInstanceDAO().getAllAsmInstances().values()) {
                // Branch instances are skipped entirely unless searchBranches is set.
                if (instance.isBranch() && !searchBranches) {
                    continue;
                }
                String mgmtAccessPointHostName = instance.getManagementAccessPointHostName();
                // A host name that is already the literal IP matches here without needing a DNS
                // lookup.
                if (ipAddr.isEqualTo(mgmtAccessPointHostName)) {
                    return instance;
                }
                try {
                    InetAddress[] addresses = InetAddress.getAllByName(mgmtAccessPointHostName);
                    for (InetAddress iNetAddress : addresses) {
                        if (ipAddr.isEqualTo(iNetAddress.getHostAddress())) {
                            return instance;
                        }
                    }
                }
                catch (UnknownHostException e) {
                    log.error("matchIPAddrToInstance: The ASM Instance has an FQDN that does not resolve in real DNS: "
                            + mgmtAccessPointHostName);
                }
            }
        }

        // didn't match anything
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>Internal map is updated so we stop looking for it.
     */
    @Override
    public void hostLeftTheGroup(DataDistLayerMemberAddr hostId, GroupCommIntf.DDLGroupType groupType) {
        // lock out any data changes that can come from DB propagation
        lock.acquireReadLock();
        try {
        if (groupType == GroupCommIntf.DDLGroupType.INTER_SM_CLUSTER) {
            // find the entry for the host Id and stub it out
            for (Map.Entry<Long, DataDistLayerMemberAddr> e : this.asmInstToDDLAddrMap.entrySet()) {
                DataDistLayerMemberAddr addr = e.getValue();
                if (addr.equals(hostId)) {
                    // host matches, stub out this entry
                    Long asmInstanceId = e.getKey();
                    if (log.isFinerEnabled()) {
                        log.finer("hostLeftTheGroup: Removing host "
                                + hostId
                                + " for asmInstanceId: "
                                + asmInstanceId);
                    }
                    // stub this entry out
                    this.asmInstToDDLAddrMap.put(asmInstanceId,
                            this.nullDDLMemberAddr);
                    // Only the first entry holding this address is stubbed, on the assumption that
                    // one DDL member serves one ASM instance.
                    break;
                }
            }
        }
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void otherMemberJoined(
            DataDistLayerMemberAddr otherMemberId, GroupCommIntf.DDLGroupType ddlGroupType) {
        // lock out any data changes that can come from DB propagation
        lock.acquireReadLock();
        try {
        // check if it's for the InterCluster group
        if (ddlGroupType == GroupCommIntf.DDLGroupType.INTER_SM_CLUSTER) {
            if (log.isFinestEnabled()) {
                log.finest("otherMemberJoined: " + otherMemberId.getHostId());
            }
            FQDNOrIpAddr otherMemberIp = new FQDNOrIpAddr(otherMemberId.getIpAddress());
            // find the entry for the asmInstanceId
            for (Map.Entry<Long, DataDistLayerMemberAddr> e : this.asmInstToDDLAddrMap.entrySet()) {
                Long asmInstanceId = e.getKey();
                DataDistLayerMemberAddr addr = e.getValue();
                // An entry with no host id is treated as missing, and the joining member is tried
                // against it. Only keys already in the map are considered, which is why departed
                // hosts are stubbed out rather than removed.
                if (addr.getHostId() == null) {
                    // we found a missing address, see if
                    // it belongs to this new member
                    if (otherMemberId.equals(matchDDLMemberToInstance(asmInstanceId))) {
                        if (log.isFinerEnabled()) {
                            log.finer("otherMemberJoined: Found a missing address matching asmInstanceId: "
                                    + asmInstanceId);
                        }
                        this.asmInstToDDLAddrMap.replace(asmInstanceId, addr, otherMemberId);
                        break;
                    }
                } else {
                    // there's already an address for this entry
                    // see if we should assign a new address
                    String existingIP = addr.getIpAddress();
                    // The same IP already mapped under a different address means that instance
                    // came back with a new DDL identity, so the entry is replaced. At most one
                    // entry changes per join.
                    if (existingIP != null && otherMemberIp.isEqualTo(existingIP)) {
                        if (log.isFinestEnabled()) {
                            log.finest("otherMemberJoined: Found replacement address for IP: " + existingIP
                                    + " matching asmInstanceId: " + asmInstanceId);
                        }
                        this.asmInstToDDLAddrMap.replace(asmInstanceId, addr, otherMemberId);
                        break;
                    }
                }
            }
        }
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void thisMemberJoinedTheGroup(
            DataDistLayerMemberAddr thisMemberId, GroupCommIntf.DDLGroupType ddlGroupType) {
        if (log.isFinestEnabled()) {
            log.finest("thisMemberJoinedTheGroup: member:" + thisMemberId + " type:" + ddlGroupType);
        }
        // check if it's for the InterCluster group
        if (ddlGroupType == GroupCommIntf.DDLGroupType.INTER_SM_CLUSTER) {
            // This is set before the lock is taken. Until this group type is joined it stays null,
            // and getPrimaryRedundantMemberAddr returns that null when we are the primary.
            this.thisMemberId = thisMemberId;
            // lock out other changes while the map is rebuilt
            lock.acquireWriteLock();
            try {
                // re-init we just joined the group
                this.asmInstToDDLAddrMap.clear();
                for (Long asmInstanceId : this.getAsmInstanceDAO().getAllAsmInstances().keySet()) {
                    // Every known instance gets an entry, even one with no match yet.
                    // matchDDLMemberToInstance never returns null, which matters because a
                    // ConcurrentHashMap rejects null values.
                    this.asmInstToDDLAddrMap.put(asmInstanceId, matchDDLMemberToInstance(asmInstanceId));
                }
            } finally {
                lock.releaseWriteLock();
            }
        }
    }

    /**
     * Get the identification for the DDL application that registered with DDL Group Communication
     * @return the DDL Application code for this listener
     */
    @Override
    public DataDistLayerMessage.TargetAppId getListenerAppId() {
        // DDL messages addressed to this app id are routed to this listener.
        return DataDistLayerMessage.TargetAppId.USER_COMMUNITY;
    }

    /**
     * Another ASM in the inter-cluster has sent a message to all ASMs with this TargetAppId.
     * Messages are ignored by this listener.
     * @param message The message sent from an ASM application to all other ASM's in the InterClusterGroup
     * @param senderId The DataDistLayerMemberAddr of the message originating ASM in the InterClusterGroup
     */
    @Override
    public void processMessage(DataDistLayerMessage message, DataDistLayerMemberAddr senderId) {
    }

    /**
     * Another ASM has sent a message and wants a response.
     * In this Listener method, we ignore all messages.
     *
     * @param message The message sent from an ASM application to all other ASM's in the InterClusterGroup
     * @param srcMember The DataDistLayerMemberAddr of the message originating ASM in the InterClusterGroup
     * @return always null
     */
    @Override
    public Object handleMessage(DataDistLayerMessage message, DataDistLayerMemberAddr srcMember) {
        if (log.isFinerEnabled()) {
            log.finer("handleMessage: " + message + ". Nothing to do.");
        }
        // Senders that ask for a reply always get null back from this listener.
        return null;
    }

    /**
     * Called when a data manager this DM registered with (the AsmInstanceDAO) notifies
     * of a change, so the internal address map can be updated.
     * @param oldObject the modified object - old version
     * @param newObject the current Asm Instance object
     */
    @Override
    public void objectChanged(Object oldObject, Object newObject) {
        // we only care about Asm instance changes here
        if (log.isFinestEnabled()) {
            log.finest("objectChanged: " + oldObject + " became " + newObject);
        }
        // Either side may be null: a null old value is an add and a null new value is a removal.
        if (oldObject instanceof AsmInstance || newObject instanceof AsmInstance) {
            // this must be ASM Instance data that we care about
            AsmInstance oldInstance = (AsmInstance) oldObject;
            AsmInstance newInstance = (AsmInstance) newObject;
            // NOTE: we shouldn't try to be intelligent with this local host map, as
            //       it will get cleared every time we re-join the InterCluster
            if (oldInstance == null) {
                // a new instance arrived, we can added to the ADDR map
                Long asmInstanceId = newInstance.getId();
                this.asmInstToDDLAddrMap.put(
                    asmInstanceId,
                    matchDDLMemberToInstance(asmInstanceId)
                    );
            } else if (newInstance == null) {
                // old instance was removed, remove from the ADDR map
                Long asmInstanceId = oldInstance.getId();
                // A removed instance loses its key outright, so otherMemberJoined will never
                // refill it.
                this.asmInstToDDLAddrMap.remove(asmInstanceId);
            } else {
                // instance was modified, see if the SM AP hostname or IP changed
                Long asmInstanceId = oldInstance.getId();
                // A modified instance is rematched only when its management access point host name
                // differs as judged by IPAddress.areEqual. Other field changes leave the entry as
                // it is.
                if (!IPAddress.areEqual(oldInstance.getManagementAccessPointHostName(),
                                newInstance.getManagementAccessPointHostName())) {
                    // ADDR is stale if SM AP name changed, update the ADDR
                    this.asmInstToDDLAddrMap.put(
                        asmInstanceId,
                        matchDDLMemberToInstance(asmInstanceId));
                }
            }
        }
    }

    /**
     * Return a map of the ASM Instance ID to its management access point DDL IP HostId, which is
     * ALL the current ASM instances in the cluster.
     *
     * @return a Map where the key is an  Long ASM Instance Id, and the value is a DataDistLayerHostId
     */
    @SMConsole(description = "Get a map of ASM Instance IDs to DDL Members. The map contains all ASM Instances in the system.")
    public Map<Long, DataDistLayerMemberAddr> getAsmInstanceToHostIdMap() {
        // lock out any data changes that can come from DB propagation
        lock.acquireReadLock();
        try {
            // The field itself is returned, so later changes to the map are visible to whoever
            // holds the result.
            return this.asmInstToDDLAddrMap;
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Return a map of User Community IDs to ASM Instance ID to its management access point DDL IP HostId, which
     * ONLY includes the User Community IDs we are a part of. To get the list of all possible ASM instances
     * in the cluster, use the report getAsmInstanceToHostIdMap() instead.
     *
     * @return a Map where the first key is the Long User Community Id value, the second key is long ASM Id value, and the value is a DataDistLayerHostId
     */
    @SMConsole(description = "Get a map of User Community IDs to other DDL Members currently representing that community. The map only contains User Communities that we are a part of.")
    public Map<Long, Map<Long, DataDistLayerMemberAddr>> getUserCommToHostIdMap() {
        Long myInstanceId = this.getAsmInstanceDAO().getMyInstanceId();
        if (myInstanceId == null) {
            // we don't even know who we are, so we have no chance of finding redundant other ASM's
            return null;
        }

        Map<Long, Map<Long, DataDistLayerMemberAddr>> retVal =
                new HashMap<Long, Map<Long, DataDistLayerMemberAddr>>();

        // lock out any data changes that can come from DB propagation
        lock.acquireReadLock();
        try {
        // Go through our user Communities and compute the DDL HostIds for all the ASM Ids in that community
        for (Long usrCommId : this.getUserCommunityDAO().getMyUserCommunityIds()) {
            Map<Long, DataDistLayerMemberAddr> asmMap = new HashMap<Long, DataDistLayerMemberAddr>();
            // The inner map is added before it is filled. A community containing only us therefore
            // appears with an empty inner map.
            retVal.put(usrCommId, asmMap);
            List<Long> asmIds = this.getUserCommunityDAO().getUserCommAsmInstanceIds(usrCommId);
            for (Long asmInstanceId : asmIds) {
                if (!myInstanceId.equals(asmInstanceId)) {
                    // Instances with no known address appear as the null member.
                    asmMap.put(asmInstanceId, getMemberAddr(asmInstanceId));
                }
            }
        }

        return retVal;

        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMemberRedundantToUs(DataDistLayerMemberAddr member) {
        // check args
        Long myInstanceId = this.getAsmInstanceDAO().getMyInstanceId();
        // Unknown self or a null member both give false rather than throwing.
        if (myInstanceId == null || member == null) {
            // we don't even know who we are, so we have no chance of finding redundant other ASM's
            return false;
        }

        boolean matchFound = false;
        lock.acquireReadLock();
        try {
        // find all my user communities
        for (Long usrCommId : this.getUserCommunityDAO().getMyUserCommunityIds()) {
            // find all DDL hosts that may be redundant for this ASM Instance in my user community
            List<Long> asmIds = this.getUserCommunityDAO().getUserCommAsmInstanceIds(usrCommId);
            for (Long asmInstanceId : asmIds) {
                // check a DDL host for being us, or a match
                if (!myInstanceId.equals(asmInstanceId)) {
                    // The map is read directly rather than through getMemberAddr, so an absent id
                    // gives null and member.equals(null) is false.
                    DataDistLayerMemberAddr mbr = this.asmInstToDDLAddrMap.get(asmInstanceId);
                    if (member.equals(mbr)) {
                        matchFound = true;
                        break;
                    }
                }
            }
            // Stops the outer loop as well once any community has yielded a match.
            if (matchFound) {
                break;
            }
        }

        return matchFound;

        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Compute the ASM instance ID from the specified HostId for a specified user community.
     * @param usrCommId -- this is the user communtiy ID we are trying to match
     * @param host -- this is the DDL host within the user Community
     * @return Long 'null' or the ASM instance that corresponds to the ASM instance ID
     */
    public Long getAsmInstanceId(Long usrCommId, DataDistLayerMemberAddr host) {
        if (host == null) {
            return null;
        }
        FQDNOrIpAddr hostIp=new FQDNOrIpAddr(host.getIpAddress());
        // A host without an IP cannot match anything, so no lookup is made.
        if (!hostIp.isNull()) {
            // get all the ASM instance IDs in the DB for the user community
            List<Long> asmIds = this.getUserCommunityDAO().getUserCommAsmInstanceIds(usrCommId);
            for (Long asmInstanceId : asmIds) {
                // compare my IP address to this DDL host within the user Community
                if (hostIp.isEqualTo(getMemberAddr(asmInstanceId).getIpAddress())) {
                    return asmInstanceId;
                }
            }
        }
        return null;
    }

    /**
     * Compute a DataDistLayerHostId from the specified ASM instance ID or get a null member.
     * @param asmInstanceId -- this is the ASM instance ID, which should be non-null
     * @return DataDistLayerMemberAddr -- the ASM instance ID's associated IP host, or a null member we'll use for a null identifier
     */
    @SMConsole(description = "Get the DDL Member Addr for a given ASM Instance ID.")
    public DataDistLayerMemberAddr getMemberAddr(Long asmInstanceId) {
        lock.acquireReadLock();
        try {
            DataDistLayerMemberAddr addr = this.asmInstToDDLAddrMap.get(asmInstanceId);
            // A missing id yields the shared null member, never Java null, so callers can call
            // methods on the result. A null id throws, because ConcurrentHashMap.get rejects null
            // keys.
            return addr != null ? addr : nullDDLMemberAddr;
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Generic method to find an ASM instance ID associated with a specific DataDistLayerMemberAddr. This method
     * will search all ASM Instances in the system. If not found, then null will be returned.
     * In this implementation, we'll use the results from the ASM Instances tuple map
     *
     * @param member -- this is the DataDistLayerMemberAddr to match
     * @return Long 'null' or the ASM instance ID that corresponds to the DDL member addr
     */
    public Long getAsmInstanceId(DataDistLayerMemberAddr member) {
        lock.acquireReadLock();
        try {
            // find the asmInstance in our hash, with the expectation that we should find the DDL member
            for (Map.Entry<Long, DataDistLayerMemberAddr> entry : this.asmInstToDDLAddrMap.entrySet()) {
                // All stubbed entries share the same null member object, so passing that object
                // returns whichever stubbed instance the iteration reaches first.
                if (entry.getValue().equals(member)) {
                    return entry.getKey();
                }
            }
            // nothing matched
            return null;
        } finally {
            lock.releaseReadLock();
        }
    }

    //=========================== UNUSED METHODS BY THIS LISTENER CLASS ===========================
    /**
     * {@inheritDoc}
     */
    @Override
    public List<DataDistLayerMemberAddr> getRedundantMemberAddrs(DataDistLayerMemberAddr curMemberAddr) {
        // not in the business of supporting this
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dataStored(DataDistLayerMemberAddr senderId, DataDistLayerData data) {
        // not applicable for this class
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dataUpdated(DataDistLayerMemberAddr senderId,
            DataDistLayerData priorData, DataDistLayerData updatedData) {
        // not applicable for this class
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dataRemoved(DataDistLayerMemberAddr senderId, DataDistLayerData removedData) {
        // not applicable for this class
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bulkStoreReceived(DataDistLayerMemberAddr senderId, List<DataDistLayerData> dataList) {
        // not applicable for this class
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bulkRemoveReceived(DataDistLayerMemberAddr senderId, List<DataDistLayerData> dataList) {
        // not applicable for this class
    }
    
    @Override
    public void clearRedundancyCache() {
        lock.acquireWriteLock();
        try {
            log.info("Clearing AsmInstanceId to DataDistLayerMemberAddr Map");
            // After this, getMemberAddr returns the null member for every instance, and
            // otherMemberJoined has no keys to refill. Entries return only on a rejoin or on
            // instance change events.
            this.asmInstToDDLAddrMap.clear();
        } finally {
            lock.releaseWriteLock();
        }
    }
    
}
