/*
 * Wraps a Cassandra contact DAO with argument checks and trace logging. It stores, reads, deletes
 * and moves a user's contacts and their contact-reference records across keyspaces. The
 * constructor gets the DAO from a factory for the given connection info. Most methods then reject
 * bad input, delegate one call to that DAO and log the result. moveContacts combines the read, add
 * and delete wrappers to copy a user's contacts from one keyspace to another; the global_user_dc
 * migration methods drive it and rely on a marker contact, written through the DAO, to tell
 * whether a user was already migrated.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.cassandra.KeyspaceMetaData;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.ustore.ContactDAO;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.helpers.ContactHelper;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.SmgrContactRefKey;
import com.jaltatia.ustore.objectapi.SmgrContactRefRecord;
import com.jaltatia.ustore.objectapi.UstoreContactKey;
import com.jaltatia.ustore.objectapi.UstoreContactRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ContactDM implements ContactAPI {

	private final Logger log = AsmLogger.getLogger(ContactDM.class);
	/**
	 * Each ContactDM has its own factory, and it is used only once, in the constructor, to obtain
	 * cDAO.
	 */
	private CassandraDAOFactory<ContactDAO> contactDAOFactory = new CassandraDAOFactory<ContactDAO>();
	/**
	 * Assigned in the constructor and shared by every method; all reads and writes go through this
	 * one DAO, so the object is usable only after construction succeeds.
	 */
	private ContactDAO cDAO = null;
	/**
	 * Singleton helper consulted only by contactsMigratedToGlobalUserDC, to decide whether
	 * contacts belong in the global_user_dc keyspace.
	 */
	private ContactHelper contactHelper = null;

	public ContactDM(CassandraConnectionInfo cConnInfo) {
		// The DAO class is passed so the generic factory can return a ContactDAO bound to the
		// given connection info.
		cDAO = contactDAOFactory.getDAOInstance(cConnInfo, ContactDAO.class);
		contactHelper = ContactHelper.getInstance();
	}

	@Override
	public void addContact(UstoreContactRecord uCRecord, List<SmgrContactRefRecord> sCRRecordList, boolean ifConditionalFailsTryUpdate) throws DMException {
		final String fcn_name = "addContact";
		// The level check is read once and reused, so trace strings are only concatenated when
		// finer logging is on; every method below follows the same pattern.
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with UstoreContactRecord = " + uCRecord + ", size of sCRRecordList = " + (sCRRecordList == null ? 0 : sCRRecordList.size()));
		}
		// Both a contact record and at least one reference record are required. With either
		// missing the call only warns and returns, without writing or throwing, which is why
		// moveContacts tracks contacts that had no refs on its own.
		if (uCRecord != null && (sCRRecordList != null && !sCRRecordList.isEmpty())) {
			// The flag is passed through unchanged; what happens when the conditional write fails
			// is decided in the DAO.
			cDAO.addContact(uCRecord, sCRRecordList, ifConditionalFailsTryUpdate);
		} else {
			log.warn(fcn_name + ": There's nothing to push into the DB. ");
			return;
		}
		if (isFiner) {
			log.finer(fcn_name + ": leave ");
		}
	}

	@Override
	public void updateContact(UstoreContactRecord uCRecord, List<SmgrContactRefRecord> addSCRRecordList, List<SmgrContactRefKey> deleteSCRKeyList,
			boolean unconditionalUpdate) throws DMException {
		final String fcn_name = "updateContact";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			if (uCRecord != null) {
				log.finer(fcn_name + ": enter with UstoreContactRecord = " + uCRecord);
			}
			if (addSCRRecordList != null) {
				log.finer(fcn_name + ": enter with size of addSCRRecordList = " + (addSCRRecordList.size()));
			}
			if (deleteSCRKeyList != null) {
				log.finer(fcn_name + ": enter with size of deleteSCRKeyList = " + (deleteSCRKeyList.size()));
			}
		}
		// Unlike addContact, any one non-empty part is enough: a null record with only refs to add
		// or delete still reaches the DAO.
		if (uCRecord == null && (addSCRRecordList == null || addSCRRecordList.isEmpty()) && (deleteSCRKeyList == null || deleteSCRKeyList.isEmpty())) {
			log.warn(fcn_name + ": There's nothing to push into the DB. ");
			return;
		}
		// This entry point always passes false as the last DAO argument.
		cDAO.updateContact(uCRecord, addSCRRecordList, deleteSCRKeyList, unconditionalUpdate, false);
		if (isFiner) {
			log.finer(fcn_name + ": leave ");
		}
	}

	@Override
	public void deleteContacts(UserStoreKeyspace keyspace, long ownerCsuserId, List<UUID> contactIdsToDelete) throws DMException {
		final String fcn_name = "deleteContacts";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with keyspace = " + keyspace + ", ownerCsuserId = " + ownerCsuserId + ", number of contactIds to delete = "
					+ contactIdsToDelete.size());
		}
		// Rejects with an unchecked IllegalArgumentException rather than DMException, so callers
		// catching only DMException will not see it; an empty id list counts as bad input here,
		// not as a no-op.
		if (keyspace == null || (contactIdsToDelete.size() <= 0)) {
			log.warn(fcn_name + ": We got bad data: keyspace = " + keyspace + ", number of contactIds to delete = " + contactIdsToDelete.size());
			throw new IllegalArgumentException(fcn_name + ": We got bad data: keyspace = " + keyspace + ", number of contactIds to delete = "
					+ contactIdsToDelete.size());
		}
		cDAO.deleteContacts(keyspace, ownerCsuserId, contactIdsToDelete);
		if (isFiner) {
			log.finer(fcn_name + ": leave ");
		}
	}

	@Override	
	public void deleteAllContacts(UserStoreKeyspace keyspace, long ownerCsuserId) throws DMException {
		final String fcn_name = "deleteAllContacts";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with keyspace = " + keyspace + ", ownerCsuserId = " + ownerCsuserId);
		}
		// Only the keyspace is checked; ownerCsuserId is not range-checked, so any long, including
		// zero, is handed to the DAO.
		if (keyspace == null) {
			log.warn(fcn_name + ": We got bad data: keyspace = " + keyspace);
			throw new IllegalArgumentException(fcn_name + ": We got bad data: keyspace = " + keyspace);
		}
		cDAO.deleteAllContacts(keyspace, ownerCsuserId);
		if (isFiner) {
			log.finer(fcn_name + ": leave ");
		}
	}
	
	@Override
	public UstoreContactRecord getContactWithKeyspace(UserStoreKeyspace keyspace, long ownerCsuserId, UUID contactId) throws DMException {
		final String fcn_name = "getContactWithKeyspace";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with keyspace = " + keyspace + ", ownerCsuserId = " + ownerCsuserId + ", contactId = " + contactId);
		}
		// Both the keyspace and the contact id must be non-null; whatever the DAO returns for a
		// contact it cannot find is passed back unchanged.
		if (keyspace == null || contactId == null) {
			log.warn(fcn_name + ": We got bad data: keyspace = " + keyspace + ", contactId = " + contactId);
			throw new IllegalArgumentException(fcn_name + ": We got bad data: keyspace = " + keyspace + ", contactId = " + contactId);
		}
		UstoreContactRecord uCR = cDAO.getContact(keyspace, ownerCsuserId, contactId);
		if (isFiner) {
			log.finer(fcn_name + ": leave, UstoreContactRecord = " + uCR);
		}
		return uCR;
	}

	@Override
	public List<UstoreContactRecord> getAllContactsWithKeyspace(UserStoreKeyspace keyspace, long ownerCsuserId) throws DMException {
		final String fcn_name = "getAllContactsWithKeyspace";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with keyspace = " + keyspace + ", ownerCsuserId = " + ownerCsuserId);
		}
		if (keyspace == null) {
			log.warn(fcn_name + ": We got bad data: keyspace = " + keyspace);
			throw new IllegalArgumentException(fcn_name + ": We got bad data: keyspace = " + keyspace);
		}
		List<UstoreContactRecord> uCRList = null;
		// The DAO result is returned as is and may be null, as the trace branch below allows, so
		// callers such as moveContacts must handle both null and empty.
		uCRList = cDAO.getAllContacts(keyspace, ownerCsuserId);
		if (isFiner) {
			if (uCRList != null) {
				log.finer(fcn_name + ": leave, UstoreContactRecord list size = " + uCRList.size());
			} else {
				log.finer(fcn_name + ": leave, UstoreContactRecord list was null");
			}
		}
		return uCRList;
	}

	
	/**
	 * Reads the count for one user in one keyspace straight from the DAO and returns the boxed
	 * value unchanged.
	 */
	public Integer getContactsCount(UserStoreKeyspace keyspace, long csuserId) throws DMException {
		final String fcn_name = "getContactsCountWithKeyspace";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with keyspace = " + keyspace + ", csuserId = " + csuserId);
		}
		if (keyspace == null) {
			log.warn(fcn_name + ": We got bad data: keyspace = " + keyspace + ", csuserId = " + csuserId);
			throw new IllegalArgumentException(fcn_name + ": We got bad data: keyspace = " + keyspace + ", csuserId = " + csuserId);
		}
		Integer contactCount = cDAO.getContactsCount(keyspace, csuserId);

		if (isFiner) {
			log.finer(fcn_name + ": leave, UstoreContactRecord count = " + contactCount);
		}
		return contactCount;
	}

	@Override
	public SmgrContactRefRecord getSmgrContactRef(UserStoreKeyspace keyspace, long ownerCsuserId, String recType, long recId) throws DMException {
		final String fcn_name = "getSmgrContactRef";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with keyspace = " + keyspace + ", ownerCsuserId = " + ownerCsuserId + ", recType = " + recType + ", recId = "
					+ recId);
		}
		// Only the keyspace is checked; recType may be null and is passed to the DAO as given.
		if (keyspace == null) {
			log.warn(fcn_name + ": We got bad data: keyspace = " + keyspace);
			throw new IllegalArgumentException(fcn_name + ": We got bad data: keyspace = " + keyspace);
		}
		SmgrContactRefRecord sCRR = null;
		sCRR = cDAO.getSmgrContactRef(keyspace, ownerCsuserId, recType, recId);
		if (isFiner) {
			log.finer(fcn_name + ": leave");
		}
		return sCRR;
	}

	@Override
	public List<SmgrContactRefRecord> getSmgrContactRefsByContactId(UserStoreKeyspace keyspace, long ownerCsuserId, UUID contactId) throws DMException {
		final String fcn_name = "getSmgrContactRefsByContactId";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with keyspace = " + keyspace + ", ownerCsuserId = " + ownerCsuserId + ", contactId = " + contactId);
		}
		if (keyspace == null || contactId == null) {
			log.warn(fcn_name + ": We got bad data: keyspace = " + keyspace + ", contactId = " + contactId);
			throw new IllegalArgumentException(fcn_name + ": We got bad data: keyspace = " + keyspace + ", contactId = " + contactId);
		}
		List<SmgrContactRefRecord> sCRRList = null;
		sCRRList = cDAO.getSmgrContactRefsByContactId(keyspace, ownerCsuserId, contactId);
		if (isFiner) {
			log.finer(fcn_name + ": leave, SmgrContactRefRecord list size = " + sCRRList.size());
		}
		return sCRRList;
	}

	@Override
	public List<SmgrContactRefRecord> getSmgrContactRefsByRecType(UserStoreKeyspace keyspace, long ownerCsuserId, String recType) throws DMException {
		final String fcn_name = "getSmgrContactRefsByRecType";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with keyspaceName = " + keyspace + ", recType = " + recType + ", ownerCsuserId = " + ownerCsuserId);
		}
		if (keyspace == null) {
			log.warn(fcn_name + ": We got bad data: keyspace = " + keyspace);
			throw new IllegalArgumentException(fcn_name + ": We got bad data: keyspace = " + keyspace);
		}
		List<SmgrContactRefRecord> sCRRList = null;
		sCRRList = cDAO.getSmgrContactRefsByRecType(keyspace, ownerCsuserId, recType);
		if (isFiner) {
			log.finer(fcn_name + ": leave, SmgrContactRefRecord list size = " + sCRRList.size());
		}
		return sCRRList;
	}

	@Override
	public List<SmgrContactRefRecord> getSmgrContactRefsByOwnerId(UserStoreKeyspace keyspace, long ownerCsuserId) throws DMException {
		final String fcn_name = "getSmgrContactRefsByContactId";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with keyspaceName = " + keyspace + ", ownerCsuserId = " + ownerCsuserId);
		}
		if (keyspace == null) {
			log.warn(fcn_name + ": We got bad data: keyspace = " + keyspace);
			throw new IllegalArgumentException(fcn_name + ": We got bad data: keyspace = " + keyspace);
		}
		List<SmgrContactRefRecord> sCRRList = null;
		// moveContacts reads all of the user's reference records through this call once, then
		// splits them per contact in memory rather than querying per contact.
		sCRRList = cDAO.getSmgrContactRefsByOwnerId(keyspace, ownerCsuserId);
		if (isFiner) {
			log.finer(fcn_name + ": leave, SmgrContactRefRecord list size = " + sCRRList.size());
		}
		return sCRRList;
	}

	@Override
	public void moveContacts(long csuserId, UserStoreKeyspace oldKeyspace, UserStoreKeyspace newKeyspace, boolean ifConditionalAddFailsTryUpdate)
			throws DMException {
		final String fcn_name = "moveContacts";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter, csuserId=" + csuserId + ", oldKeyspace=" + oldKeyspace + ", newKeyspace=" + newKeyspace);
		}
		// Equality comes from UserStoreKeyspace.equals, and oldKeyspace must be non-null for this
		// call. When source and target match, no data is copied or deleted. For global_user_dc the
		// marker is still written, so later migration checks treat the user as done.
		if (oldKeyspace.equals(newKeyspace)) {
			
			// oldKeyspace == newKeyspace: nothing to move.
			// Set marker user record when the keyspace is global_user_dc

			if (newKeyspace.getName().equals("global_user_dc")) {
				cDAO.setMigrationContact(csuserId);
			}

			if (isFiner) {
				log.finer(fcn_name + ": leave, oldKeyspace == newKeyspace: " + oldKeyspace);
			}
			return;
		}
		List<UstoreContactRecord> contacts = null;
		List<SmgrContactRefRecord> allSCRRecords = null;

		try {
			// Goes through this class's own wrapper, so its keyspace check and null-tolerant
			// return apply here too.
			contacts = getAllContactsWithKeyspace(oldKeyspace, csuserId);
		} catch (DMException e) {
			log.error(fcn_name + ": DMException thrown by contactDM:getAllContactsWithKeyspace for key=" + oldKeyspace, e);
			// Logged with context and rethrown, so a failed read ends the move before anything is
			// written.
			throw e;
		}
		if (isFinest) {
			if (contacts == null) {
				log.finest(fcn_name + ": contacts is null so no contacts for csuserId " + csuserId + ", oldKeyspace " + oldKeyspace);
			} else {
				log.finest(fcn_name + ": num contacts read is " + contacts.size());
			}
		}
		// Read all sCRR records for the csuserId
		try {
			allSCRRecords = getSmgrContactRefsByOwnerId(oldKeyspace, csuserId);
		} catch (DMException e) {
			log.error(fcn_name + ": DMException thrown by contactDM.getSmgrContactRefsByOwnerId for oldKeyspace=" + oldKeyspace, e);
			throw e;
		}
		// Every add runs before the delete. If one add throws, the loop stops before
		// deleteAllContacts, so the old keyspace still holds every contact. If a contact has no
		// refs it cannot be written, and a ref that matches no contact is not copied, so the old
		// keyspace is kept as well.
		if(contacts!=null && !contacts.isEmpty()) {
			// Cleared when any contact has no matching refs; addContact skips such a contact
			// without writing it, so the old copy must stay.
			boolean allCopied = true;
			for (UstoreContactRecord ucr : contacts) {
				// Removes the matched refs from allSCRRecords as a side effect, so after the loop
				// the list holds only refs whose clmId matched no contact.
				List<SmgrContactRefRecord> sCRRecords = findSmgrContactRefRecords(allSCRRecords, ucr.getCscontactlistmemberId());
				if (sCRRecords.isEmpty()) {
					allCopied = false;
				}
				try {
					UstoreContactKey oldCKey = ucr.getKey();
					// The new key keeps the contact id, takes csuserId as owner and uses
					// newKeyspace, so the record is written under the same id in the target
					// keyspace.
					UstoreContactKey newCKey = new UstoreContactKey(csuserId, oldCKey.getId(), newKeyspace);
					// The record read from the old keyspace is re-keyed in place and reused for
					// the write; the objects in contacts no longer refer to oldKeyspace
					// afterwards.
					ucr.setKey(newCKey);
					for(SmgrContactRefRecord scr : sCRRecords) {
						SmgrContactRefKey scrk = scr.getKey();
						// Owner, recType and recId carry over unchanged; only the keyspace
						// differs.
						SmgrContactRefKey newScrKey = new SmgrContactRefKey(scrk.getOwnerCsuserId(), scrk.getRecType(), scrk.getRecId(), newKeyspace);
						scr.setKey(newScrKey);
					}
					addContact(ucr, sCRRecords, ifConditionalAddFailsTryUpdate);
				} catch (DMException e) {
					log.error(fcn_name + ": DMException thrown by contactDM.addContact for ucr=" + ucr, e);
					throw e;
				}
			}
			// Worked case: contact A has clmId 10 and contact B has clmId 20, with refs of clmIds
			// 10, 10 and 20. All three refs are removed while matching, so the list ends empty,
			// allCopied stays true and the old keyspace is cleared. An extra ref with clmId 30
			// would stay in the list and keep the old data.
			if (allCopied && allSCRRecords.isEmpty()) {
				try {
					// Removes the user's contacts from oldKeyspace in one DAO call, only after
					// every add has returned.
					deleteAllContacts(oldKeyspace, csuserId);
				}  catch (DMException e) {
					log.error(fcn_name + ": DMException thrown by contactDM.deleteAllContact for user=" + csuserId + ", keyspace=" + oldKeyspace, e);
					throw e;
				} 
			} else {
				log.warn(fcn_name + ": some contacts or refs were not copied, keeping contacts in oldKeyspace=" + oldKeyspace + " for user=" + csuserId);
			}
		}
		
		// Set marker user record
		if (newKeyspace.getName().equals("global_user_dc")) {
			// The marker is written whenever the target is global_user_dc. This includes runs with
			// no contacts to copy and runs where the old copy was kept by the branch above.
			cDAO.setMigrationContact(csuserId);
			if (isFinest) {
				log.finest(fcn_name + ": ContactData Migration to global_user_dc KS is completed. Added special " +
							"Contact record Successfully. csuserId : " + csuserId + ", oldKeyspace : " + oldKeyspace + ", newKeyspace : " + newKeyspace);
			}
		}
	
		if (isFiner) {
			log.finer(fcn_name + ", leave, contacts moved for csuserId " + csuserId + " to newKeyspace " + newKeyspace);
		}
	}

	/**
	 * Scans linearly, matching each ref's clmId against the contact's getCscontactlistmemberId
	 * value, and returns a new list that is empty when nothing matches. The caller's list is
	 * changed through the iterator, so it must be non-null and mutable.
	 */
	protected List<SmgrContactRefRecord> findSmgrContactRefRecords(List<SmgrContactRefRecord> allSCRRecords, long clmId) {
		List<SmgrContactRefRecord> sCRRList = new ArrayList<SmgrContactRefRecord>();
		for (Iterator<SmgrContactRefRecord> it = allSCRRecords.iterator(); it.hasNext();) {
			SmgrContactRefRecord sCRRecord = it.next();
			if (sCRRecord.getClmId() == clmId) {	
				sCRRList.add(sCRRecord);
				// Removing through the iterator, not the list, avoids a
				// ConcurrentModificationException during the scan.
				it.remove();
			} 
		}
		return sCRRList;
	}
	
	public List<String> getKeyspaces() throws DMException {
		// Maps the DAO's keyspace metadata to bare names in the DAO's order; createKeyspaceAndCFs
		// uses the result only for a contains check.
		List<KeyspaceMetaData> ksmdList = cDAO.getKeyspaces();
		List<String> ksNameList = new ArrayList<String>(ksmdList.size());
		for (KeyspaceMetaData ksmd : ksmdList) {
			ksNameList.add(ksmd.getName());
		}
		return ksNameList;
	}
	
	public boolean doesContactCFExist(String keyspaceName) throws DMException {
		// The table name is fixed to contact, and the answer comes straight from the DAO.
		return cDAO.doesTableExist(keyspaceName, "contact");
	}
	
	// Creates the keyspace and the contact table unless the keyspace already has a contact table;
	// returns whether creation was performed.
	public boolean createKeyspaceAndCFs(UserStoreKeyspace keyspace) throws DMException {
		final String fcn_name = "createKeyspaceAndCFs";
		boolean isFiner = log.isFinerEnabled();
		String ksName = keyspace.getName();
		// Example: if the keyspace is listed and already has a contact table, createCF becomes
		// false, the DAO is not called and the method returns false. If the keyspace is missing,
		// the table check is skipped and creation runs.
		boolean ksexist = getKeyspaces().contains(ksName);
		boolean createCF = true;
		if (ksexist) {
			createCF = !cDAO.doesTableExist(ksName, "contact");
		}
		
		if (createCF) {
			// Passes along whether the keyspace itself was found, so the DAO knows which of the
			// two to create.
			cDAO.createKeyspaceAndCFs(keyspace, ksexist);
		}
		if (isFiner) {
			log.finer(fcn_name + ", Is contact CF created  :" + createCF + ", keyspace: " + keyspace);
		}
		return createCF;
	}
	
	@Override
	public void getOwnerCsUserIdsForKeyspace(UserStoreKeyspace keyspace, Collection<Long> ids) throws DMException {
		// No argument checks or logging here. The caller's collection is handed to the DAO and the
		// method returns nothing, so any ids come back only through that collection.
		cDAO.getOwnerCsUserIdsByKeyspace(keyspace, ids);
	}
	
	/*
	 * read contacts for a csuserId from oldKeyspace and store them in global_user_dc
	 */
	public boolean contactsMigratedToGlobalUserDC(long ownercsuserid, UserStoreKeyspace keyspace) throws DMException {
		final String fcn_name = "contactsMigratedToGlobalUserDC";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter, ownercsuserid = " + ownercsuserid + ", keyspace = " + keyspace);
		}
		// Only if contacs are to be stored in global_user_dc keyspace
		// we will migrate data
		
		if (contactHelper.storeContactsInGlobalUserDCKeyspace()) {
			// The marker contact written by moveContacts is the only sign of a finished migration.
			// A user whose earlier move threw before the marker was set is migrated again on the
			// next call.
			boolean migrationContactPresent = checkMigrationContactPresent(ownercsuserid);

			if (migrationContactPresent) {
				if (isFinest) {
					log.finest(fcn_name + ": contact Data already migrated to Global_user_dc KS. checkMigrationContactPresent: "
							+ migrationContactPresent);
				}
			} else {
				// Migrate Data
				migrateContactsToGlobalUserDC(ownercsuserid, keyspace);
			}
			return true;
		}
		return false;
	}
	
	public boolean checkMigrationContactPresent(long ownercsuserid) throws DMException {
		final String fcn_name = "checkMigrationContactPresent";
		boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finer(fcn_name + ": ownercsuserid = "	+ ownercsuserid);
		}
		
		// Reads the marker through the DAO; this method only adds trace logging around it.
		boolean checkMigrationContactPresent  = cDAO.contactsMigratedToGlobalUserDC(ownercsuserid);

		if (isFiner) {
			log.finer(fcn_name + ": ownercsuserid = "	+ ownercsuserid +
						", checkMigrationContactPresent = " + checkMigrationContactPresent);
		}
		return checkMigrationContactPresent;
	}
	
	protected void migrateContactsToGlobalUserDC(long ownercsuserid, UserStoreKeyspace keyspace)
			throws DMException {
		final String fcn_name = "migrateContactsToGlobalUserDC";
		boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finer(fcn_name + ": enter, ownercsuserid = " + ownercsuserid);
		}

		// Passes true for the flag that addContact forwards to the DAO as
		// ifConditionalFailsTryUpdate. A fresh global_user_dc keyspace object is built on each
		// call, and moveContacts compares it with keyspace through equals.
		moveContacts(ownercsuserid, keyspace, new UserStoreKeyspace("global_user_dc"), true);
	}

	@Override
	public UstoreContactRecord getContactFromCurrentKeyspace(UserStoreKeyspace keyspace, long ownerCsuserId, UUID contactId) throws DMException {
		final String fcn_name = "getContactFromCurrentKeyspace";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with keyspace = " + keyspace + ", ownerCsuserId = " + ownerCsuserId + ", contactId = " + contactId);
		}
		if (keyspace == null || contactId == null) {
			log.warn(fcn_name + ": We got bad data: keyspace = " + keyspace + ", contactId = " + contactId);
			throw new IllegalArgumentException(fcn_name + ": We got bad data: keyspace = " + keyspace + ", contactId = " + contactId);
		}
		// Uses a separate DAO read from getContactWithKeyspace; any difference between the two
		// lies in the DAO, and this wrapper checks and logs the same way.
		UstoreContactRecord uCR = cDAO.getContactFromCurrentKeyspace(keyspace, ownerCsuserId, contactId);
		if (isFiner) {
			log.finer(fcn_name + ": leave, UstoreContactRecord = " + uCR);
		}
		return uCR;
	}

	@Override
	public List<UstoreContactRecord> getAllContactsFromCurrentKeyspace(UserStoreKeyspace keyspace, long ownerCsuserId) throws DMException {
		final String fcn_name = "getAllContactsFromCurrentKeyspace";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with keyspace = " + keyspace + ", ownerCsuserId = " + ownerCsuserId);
		}
		if (keyspace == null) {
			log.warn(fcn_name + ": We got bad data: keyspace = " + keyspace);
			throw new IllegalArgumentException(fcn_name + ": We got bad data: keyspace = " + keyspace);
		}
		List<UstoreContactRecord> uCRList = null;
		// Same null-tolerant return as getAllContactsWithKeyspace, but read through the DAO's
		// current-keyspace query.
		uCRList = cDAO.getAllContactsFromCurrentKeyspace(keyspace, ownerCsuserId);
		if (isFiner) {
			if (uCRList != null) {
				log.finer(fcn_name + ": leave, UstoreContactRecord list size = " + uCRList.size());
			} else {
				log.finer(fcn_name + ": leave, UstoreContactRecord list was null");
			}
		}
		return uCRList;
	}

	

	public void setMigrationContact(long ownercsuserid) throws DMException {

		final String fcn_name = "setMigrationContact";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": ownercsuserid = " + ownercsuserid);
		}

		// Writes the same marker that moveContacts sets for global_user_dc and
		// checkMigrationContactPresent looks for, without copying any contacts.
		cDAO.setMigrationContact(ownercsuserid);

		if (isFiner) {
			log.finer(fcn_name + ": leave ");
		}
	}
	


}
