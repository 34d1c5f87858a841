/*
 * Serves the endpoint agent's lookups of users, contact lists and addresses, handles, domains,
 * comm profiles and instances by forwarding each to a DAO. An enum maps each constant to a DAO
 * class and fetches it from the static factory on every get(). init checks every constant and
 * marks this manager FAIL if any DAO reports not okay. Most lookups cast the fetched DataMgr to
 * its DAO type and make one call. A few call static ContactOnDemandDAO methods instead, which the
 * init check does not cover.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.CmCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.CsDomainDAO;
import com.jaltatia.asm.datamgr.dao.CsHandleDAO;
import com.jaltatia.asm.datamgr.dao.GlobalDAO;
import com.jaltatia.asm.datamgr.dao.UserDAO;
import com.jaltatia.asm.datamgr.dao.ppm.ContactAddressDAO;
import com.jaltatia.asm.datamgr.dao.ppm.ContactDAO;
import com.jaltatia.asm.datamgr.dao.ppm.ContactListMemberDAO;
import com.jaltatia.asm.datamgr.dao.ppm.ContactOnDemandDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.CmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.CsHandle;
import com.jaltatia.asm.datamgr.objectapi.User;
import com.jaltatia.asm.datamgr.objectapi.ppm.ContactAddress;
import com.jaltatia.asm.datamgr.objectapi.ppm.ContactListMember;
import com.jaltatia.common.logging.client.Logger;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Business logic DM used by EA.
 */
public class EndpointAgentDM extends  BusinessLogicDM {
    protected final Logger log = Logger.getLogger(EndpointAgentDM.class);
    /**
     * Static, so one factory is shared by all instances and by every enum constant's get().
     */
    private static DMFactory factory;

    /**
     * On the first call with no factory set, stores DMFactory.getInstance(); an injected factory
     * is kept.
     */
    public static DMFactory getFactory()
    {
        if (factory == null)
            factory = DMFactory.getInstance();
        return factory;
    }
    /**
     * An instance method that writes the static field, so it replaces the factory for every
     * instance. Since get() always calls getFactory(), later lookups use the new factory.
     */
    public void setFactory(DMFactory dmFactory) {
         factory = dmFactory;
    }

    public EndpointAgentDM() {
    }

    /**
     * The cast in each lookup method relies on the constant's class matching the DAO type it is
     * cast to.
     */
    public static enum EndpointAgentBLDM implements BLDMEnumType {
        ASM_INSTANCE_DAO(AsmInstanceDAO.class),
        USER_DAO(UserDAO.class),
        CS_DOMAIN_DAO(CsDomainDAO.class),
        CM_COMM_PROFILE_DAO(CmCommProfileDAO.class),
        CONTACT_ADDRESS_DAO(ContactAddressDAO.class),
        CLM_DAO(ContactListMemberDAO.class),
        CONTACT_DAO(ContactDAO.class),
        CS_HANDLE_DAO(CsHandleDAO.class),
        GLOBAL_DAO(GlobalDAO.class)
        ;

        private Class<? extends DataMgr> subDM;

        EndpointAgentBLDM(Class<? extends DataMgr> dm) {
            subDM = dm;
        }

        /**
         * Looks the DAO up from the factory on every call; the enum caches nothing.
         */
        @Override
        public DataMgr get() {
            return getFactory().getDataMgr(subDM);
        }
    }

    @Override
    public EnumSet<? extends BLDMEnumType> getDMUsages() {
        return EnumSet.allOf(EndpointAgentBLDM.class);
    }

    /**
     * The loop does not stop at the first failure, so every failing DAO is logged, and the status
     * is set once at the end. For example, if CLM_DAO and GLOBAL_DAO both fail, both are logged
     * and the status is FAIL. A null from get() would throw NullPointerException at okay().
     */
    @Override
    public void init() {
        log.info("Started initializing EndpointAgentDM");
        DataMgr.Status status = DataMgr.Status.OKAY;
        for (EndpointAgentBLDM dm : EndpointAgentBLDM.values()) {
            DataMgr adm = dm.get();
            if (!adm.okay()) {
                status = DataMgr.Status.FAIL;
                // once sub DM init fail, the whole DM is fail
                log.error("Failed to init: " + dm);
            }
        }
        setStatus(status);
        log.info("Finished initializing EndpointAgentDM");
    }



    public String getContactAddressCategoryName(long categoryId) {
        // ContactAddressDAO
        return ((ContactAddressDAO) EndpointAgentBLDM.CONTACT_ADDRESS_DAO.get()).getContactCategoryName(categoryId);
    }

    /**
     * The Integer goes through its string form to a long, so 7 becomes "7" and then 7L; a null
     * typeId throws NullPointerException.
     */
    public String getContactAddressTypeName(Integer typeId) {
        // ContactAddressDAO
        return ((ContactAddressDAO) EndpointAgentBLDM.CONTACT_ADDRESS_DAO.get()).getContactTypeName(Long.parseLong(typeId.toString()));
    }

    public List<Long> getCsContactForContactAddressId(long csContactAddressId)
    {
        return ((ContactAddressDAO) EndpointAgentBLDM.CONTACT_ADDRESS_DAO.get()).getIdsFromCsContactAddressId(csContactAddressId);
    }



    public String getHandleDomainName(long id) {
        return null;
    }

    /**
     * Makes the same DAO call as getCsDomain.
     */
    public String getDomainName(long domainId) {
        // DomainDAO
        return ((CsDomainDAO) EndpointAgentBLDM.CS_DOMAIN_DAO.get()).getCsDomain(domainId);
    }

    public CmCommProfile getCmCommProfileBySetId(long setId) {
        return ((CmCommProfileDAO) EndpointAgentBLDM.CM_COMM_PROFILE_DAO.get()).getCmCommProfileBySetId(setId);
    }


    /**
     * Get the list of all asm instances that has the contact list that corresponds to the cs user
     * @param csUserId id of the cs user
     * @return list of asm instance objects. If the csUserId is not present in any asm instances, 
     * an empty list will be returned.
     */
    public List<AsmInstance> getAsmInstancesForCsUserId(Long csUserId)
    {
        // Only the map's keys, the instance ids, are iterated. A null map gives an empty list, and
        // ids with no instance record are skipped, so the result never holds null.
        Map<Long,Integer> asmInstanceIdsAndPOmap = ContactOnDemandDAO.getListOfAsmInstanceIdsForCsUserId(csUserId);
        ArrayList<AsmInstance> asmInstanceList = new ArrayList<AsmInstance>();
        AsmInstanceDAO asmInstanceDAO = (AsmInstanceDAO) EndpointAgentBLDM.ASM_INSTANCE_DAO.get();
        if (asmInstanceIdsAndPOmap != null)
        {
            for (Long asmInstanceId : asmInstanceIdsAndPOmap.keySet())
            {
                AsmInstance asmInstance = asmInstanceDAO.getAsmInstance(asmInstanceId);
                if ( asmInstance != null)
                {
                    asmInstanceList.add(asmInstance);
                }
            }
        }
        return asmInstanceList;
    }
    public ContactListMember getCLMFromEvent(DAOTableEvent event) {
        return ((ContactListMemberDAO) EndpointAgentBLDM.CLM_DAO.get()).getContactListMemberFromEvent(event);
    }

    /**
     * Makes the same DAO call as getCsUserFromUserId, but accepts a boxed id.
     */
    public User getUser(Long ownerCsUserId) {
        // UserDAO
        return ((UserDAO) EndpointAgentBLDM.USER_DAO.get()).getUser(ownerCsUserId);
    }
    public Set<CsHandle> getHandles(long setId){
        // Boxes the set id before passing it to the handle DAO.
        return ((CsHandleDAO) EndpointAgentBLDM.CS_HANDLE_DAO.get()).getHandles(Long.valueOf(setId));
    }

    public String getCsDomain(long domainId){
        return ((CsDomainDAO) EndpointAgentBLDM.CS_DOMAIN_DAO.get()).getCsDomain(domainId);
    }
    public AsmInstance getAsmInstance(long asmInstanceId){
        return ((AsmInstanceDAO) EndpointAgentBLDM.ASM_INSTANCE_DAO.get()).getAsmInstance(asmInstanceId);
    }

    public User getCsUserFromContactListId(long csContactListId){
        return ((UserDAO) EndpointAgentBLDM.USER_DAO.get()).getUserForContactListId(csContactListId);
    }

    public User getCsUserFromUserId(long userId) {
        return ((UserDAO) EndpointAgentBLDM.USER_DAO.get()).getUser(userId);
    }




    public Set<Long> getAllContactListIds() {
        // UserDAO
        return ((UserDAO) EndpointAgentBLDM.USER_DAO.get()).getAllContactListIds();
    }

    public Map<Long, Long> getUserIdToContactListIdMap() {
        // UserDAO
        return ((UserDAO) EndpointAgentBLDM.USER_DAO.get()).getUserIdToContactListIdMap();
    }
    public List<ContactListMember> getAllContactListMembers(Long contactListId) {
        // ContactListMemberDAO
        return ((ContactListMemberDAO) EndpointAgentBLDM.CLM_DAO.get()).getAllContactListMembers(contactListId);
    }

    public String getEnableStorageCluster() {
        return "true";
    }
    
    public String getHandleTypeName(long typeId) {
        //CsHandleDAO
        return ((CsHandleDAO) EndpointAgentBLDM.CS_HANDLE_DAO.get()).getCsHandleType(typeId);
    }
    
    /**
     * Converts the subtype id the same way as getContactAddressTypeName, so 3 becomes 3L and null
     * throws NullPointerException.
     */
    public String getHandleSubTypeName(Integer subTypeId) {
        //CsHandleDAO
        return ((CsHandleDAO) EndpointAgentBLDM.CS_HANDLE_DAO.get()).getCsHandleSubType(Long.parseLong(subTypeId.toString()));
    }
    /**
     * Returns list of contact addresses.
     * @param contactId = Contact.ContactId
     * @param csPrivContInfoId = UserPrivateContactInfo.CsPrivateContactInfoId
     * @return list of contact addresses, or null if both ids are null
     */
    public List<ContactAddress> getContactAddressList(Long contactId, Long csPrivContInfoId)
    {
        // With both ids null the DAO is not called; if only one is null, the query still runs.
        if( contactId == null && csPrivContInfoId == null)
            return null; //ambiguity check
        else    
            return ContactOnDemandDAO.loadContactAddressList(contactId, csPrivContInfoId);
    }
    
    /**
     * Find asm instance for an asm instance id and find out communities associated with that asm instance.
     */
    
    public List<Long> getListOfCommunityIdsAssociatedWithAsmInstanceId(long asmInstanceId)
    {
        // A static DAO call that bypasses the enum and factory, so init's status check does not
        // cover it.
        return ContactOnDemandDAO.getListOfCommunityIdsAssociatedWithAsmInstanceId(asmInstanceId);
    }

    /**
     * Returns a list of UserId - ContactList Id tuples for a community id.
     */
    
    public List<ContactOnDemandDAO.UserInitialLoadData> getUserILDataListForCommunityId(long communityId)
    {
        return ContactOnDemandDAO.getUserILDataListForCommunityId(communityId);
    }



}
