/*
 * Routes an endpoint agent's lookups to a fixed set of data managers. Each data manager is held by
 * a constant of the nested enum and is fetched once from the shared factory when that enum is
 * first loaded. init walks every constant and sets the status to FAIL if any data manager reports
 * it is not okay. Most public methods cast the enum's data manager to its DAO type and forward the
 * call. The contact-on-demand lookups instead call static methods on ContactOnDemandDAO, so init's
 * check does not cover them. Because the enum constructors read the static factory, setFactory
 * only affects them if it is called before the enum is first used.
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
 * This EndpointAgentDM gives the endpoint agent access to the DAOs it uses.
 *
 */
public class EndpointAgentDM extends BusinessLogicDM{

	protected final Logger log = Logger.getLogger(EndpointAgentDM.class);
	/**
	 * Static, so every instance shares it; getFactory creates it from DMFactory.getInstance only
	 * when nothing has been set.
	 */
	private static DMFactory factory;

	public static DMFactory getFactory(){
		if (factory==null){
			factory = DMFactory.getInstance();
		}
		return factory;
	}

	/**
	 * Replaces the factory for all instances, but data managers the enum has already fetched are
	 * kept.
	 */
	public void setFactory(DMFactory dmFactory){
		factory = dmFactory;
	}

	public enum EndpointAgentBLDM implements BLDMEnumType {
		ASM_INSTANCE_DAO      (AsmInstanceDAO.class),
		USER_DAO              (UserDAO.class),
		CS_DOMAIN_DAO         (CsDomainDAO.class),
		CM_COMM_PROFILE_DAO      (CmCommProfileDAO.class),
		CONTACT_ADDRESS_DAO   (ContactAddressDAO.class),
		CLM_DAO               (ContactListMemberDAO.class),
		CONTACT_DAO           (ContactDAO.class),
		CS_HANDLE_DAO         (CsHandleDAO.class),
		GLOBAL_DAO			  (GlobalDAO.class);		


		private DataMgr subDM;
		/**
		 * Runs once per constant during enum class initialization, so each constant keeps whatever
		 * data manager the factory returned at that moment.
		 */
		EndpointAgentBLDM(Class<? extends DataMgr> dmClass) 
		{
			subDM = getFactory().getDataMgr(dmClass);
		}

		@Override
		public DataMgr get() {
			return subDM;
		}
	}

	@Override
	public EnumSet<? extends BLDMEnumType> getDMUsages() {
		// Returns all nine constants as this manager's usages.
		return EnumSet.allOf(EndpointAgentBLDM.class);
	}

	@Override
	public void init(){
		log.info("Started initializing EndpointAgentDM");
		Status status = Status.OKAY;
		// The loop does not stop at the first failure, so every data manager that is not okay is
		// logged before the combined status is set once.
		for(EndpointAgentBLDM dm : EndpointAgentBLDM.values()){
			DataMgr dataMgr = dm.get();
			if(!dataMgr.okay()){
				status = Status.FAIL;
				log.error("Failed to init: " + dm);
			}
		}
		setStatus(status);
		log.info("Finished initializing EndpointAgentDM");
	}

	public String getContactAddressCategoryName(long categoryId){
		return ((ContactAddressDAO)EndpointAgentBLDM.CONTACT_ADDRESS_DAO.get()).getContactCategoryName(categoryId);
	}

	public String getContactAddressTypeName(Integer typeId){
		// The Integer is converted through its string form, for example 7 becomes "7" and then 7L;
		// a null typeId throws NullPointerException.
		return ((ContactAddressDAO)EndpointAgentBLDM.CONTACT_ADDRESS_DAO.get()).getContactTypeName(Long.parseLong(typeId.toString()));
	}

	public List<Long> getCsContactForContactAddressId(long csContactAddressId){
		return ((ContactAddressDAO)EndpointAgentBLDM.CONTACT_ADDRESS_DAO.get()).getIdsFromCsContactAddressId(csContactAddressId);
	}

	public String getHandleDomainName(long id) {
		// Not implemented; always returns null.
		return null;
	}

	public String getDomainName(long domainId) {
		// Makes the same DAO call as getCsDomain.
		return ((CsDomainDAO)EndpointAgentBLDM.CS_DOMAIN_DAO.get()).getCsDomain(domainId);
	}

	public CmCommProfile getCmCommProfileBySetId(long setId) {
		return ((CmCommProfileDAO)EndpointAgentBLDM.CM_COMM_PROFILE_DAO.get()).getCmCommProfileBySetId(setId);
	}

	public List<AsmInstance> getAsmInstancesForCsUserId(Long csUserId) {
		// Only the map's keys, the instance ids, are used; the Integer values are ignored.
		Map<Long,Integer> asmInstanceIdsAndPOmap = ContactOnDemandDAO.getListOfAsmInstanceIdsForCsUserId(csUserId);
		ArrayList<AsmInstance> asmInstanceList = new ArrayList<AsmInstance>();
		AsmInstanceDAO asmInstanceDAO = (AsmInstanceDAO)EndpointAgentBLDM.ASM_INSTANCE_DAO.get();
		// A null map yields an empty list rather than null.
		if (asmInstanceIdsAndPOmap != null){
			for(Long asmInstanceId : asmInstanceIdsAndPOmap.keySet()){
				AsmInstance asmInstance = asmInstanceDAO.getAsmInstance(asmInstanceId);
				// Ids with no matching instance are skipped, so the result may hold fewer entries
				// than the map.
				if(asmInstance != null){
					asmInstanceList.add(asmInstance);
				}		
			}
	}
		return asmInstanceList;
	}

	public ContactListMember getCLMFromEvent(DAOTableEvent event){
		return ((ContactListMemberDAO)EndpointAgentBLDM.CLM_DAO.get()).getContactListMemberFromEvent(event);
	}

	public User getUser(Long ownerCsUserId) {
		return ((UserDAO)EndpointAgentBLDM.USER_DAO.get()).getUser(ownerCsUserId);
	}

	public Set<CsHandle> getHandles(long setId) {
		// Makes the same lookup a caller would get by boxing setId itself.
		return ((CsHandleDAO)EndpointAgentBLDM.CS_HANDLE_DAO.get()).getHandles(Long.valueOf(setId));
	}

	public String getCsDomain (long domainId){
		return ((CsDomainDAO)EndpointAgentBLDM.CS_DOMAIN_DAO.get()).getCsDomain(domainId);
	}

	public AsmInstance getAsmInstance(long asmInstanceId){
		return ((AsmInstanceDAO)EndpointAgentBLDM.ASM_INSTANCE_DAO.get()).getAsmInstance(asmInstanceId);
	}

	public User getCsUserFromContactListId(long csContactListId){
		return ((UserDAO)EndpointAgentBLDM.USER_DAO.get()).getUserForContactListId(csContactListId);
	}

	public User getCsUserFromUserId(long userId) {
	    // Makes the same DAO call as getUser, but takes a primitive id.
	    return ((UserDAO)EndpointAgentBLDM.USER_DAO.get()).getUser(userId);
	}

	public Set<Long> getAllContactListIds() {
		return ((UserDAO)EndpointAgentBLDM.USER_DAO.get()).getAllContactListIds();
	}

	public Map<Long, Long> getUserIdToContactListIdMap() {
		return ((UserDAO)EndpointAgentBLDM.USER_DAO.get()).getUserIdToContactListIdMap();
	}
	
	public List<ContactListMember> getAllContactListMembers(Long contactListId) {
		return ((ContactListMemberDAO)EndpointAgentBLDM.CLM_DAO.get()).getAllContactListMembers(contactListId);
	}

	public String getEnableStorageCluster() {
		// Fixed value that does not depend on any DAO or configuration.
		return "true";
	}

	public String getHandleTypeName(long typeId) {
		return ((CsHandleDAO)EndpointAgentBLDM.CS_HANDLE_DAO.get()).getCsHandleType(typeId);
	}

	public String getHandleSubTypeName(Integer subTypeId) {
		// Uses the same string-based Integer-to-long conversion as getContactAddressTypeName, so a
		// null subTypeId also throws NullPointerException.
		return ((CsHandleDAO)EndpointAgentBLDM.CS_HANDLE_DAO.get()).getCsHandleSubType(Long.parseLong(subTypeId.toString()));
	}

	public List<ContactAddress> getContactAddressList(Long contactId, Long csPrivContInfoId) {
		// Returns null, not an empty list, when both ids are null; when only one is null, both are
		// still passed on unchanged.
		if ((contactId == null) && (csPrivContInfoId == null)) {
			return null;
		}
		return ContactOnDemandDAO.loadContactAddressList(contactId, csPrivContInfoId);
	}

	public List<Long> getListOfCommunityIdsAssociatedWithAsmInstanceId(long asmInstanceId) {
		// Static call, so it works even if the enum's data managers failed init.
		return ContactOnDemandDAO.getListOfCommunityIdsAssociatedWithAsmInstanceId(asmInstanceId);
	}

	public List<ContactOnDemandDAO.UserInitialLoadData> getUserILDataListForCommunityId(long communityId) {
		return ContactOnDemandDAO.getUserILDataListForCommunityId(communityId);
	}
}
