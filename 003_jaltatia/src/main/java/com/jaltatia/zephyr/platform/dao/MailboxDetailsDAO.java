/*
 * Keeps an in-memory map from user ID to that user's mailbox entries. init() fills it from a join
 * over users, communication profiles and messaging subscriptions. updateDAO() then keeps it
 * current from replication events on the messaging subscription table and passes each change to
 * listeners. Every handler that changes the map or its lists, and every reader, goes through the
 * inherited read/write lock, so a reader never sees an edit half done.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.MailboxDetails;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class MailboxDetailsDAO extends DataAccessObject {
	private final Logger log = AsmLogger.getLogger(MailboxDetailsDAO.class);
	private static final String IPT_AURAMESSAGING_SUB = "IPT_AURAMESSAGING_SUB";
	/**
	 * Joins each user through the profile set, the profile and the messaging profile to the
	 * messaging subscription, giving one row per subscription that is linked to a user.
	 */
	private static final String GET_MAILBOX_DETAILS = "SELECT CSUSER.ID AS USERID, IPT_AURAMESSAGING_SUB.ID AS MESSAGINGSUBID, CSCOMMPROFILESET.ID AS COMMPROFILESETID, IPT_AURAMESSAGING_SUB.MAILBOXNUMBER, IPT_AURAMESSAGING_SUB.MAILBOXNUMBER AS MMID FROM CSUSER,CSCOMMPROFILESET, CSCOMMPROFILE, MESSAGINGCOMMPROFILE, IPT_AURAMESSAGING_SUB WHERE CSCOMMPROFILESET.ID=CSCOMMPROFILE.CSCOMMPROFILESETID AND CSCOMMPROFILE.ID=MESSAGINGCOMMPROFILE.ID AND MESSAGINGCOMMPROFILE.MESSSUB_ID=IPT_AURAMESSAGING_SUB.ID AND CSCOMMPROFILESET.CSUSERID=CSUSER.ID";
	/**
	 * The same join as the full load, narrowed to one messaging subscription ID, so a single
	 * changed row can be re-read together with its owning user.
	 */
	private static final String GET_MAILBOX_DETAILS_BY_MAILBOX_ID = "SELECT CSUSER.ID AS USERID, IPT_AURAMESSAGING_SUB.ID AS MESSAGINGSUBID, CSCOMMPROFILESET.ID AS COMMPROFILESETID, IPT_AURAMESSAGING_SUB.MAILBOXNUMBER, IPT_AURAMESSAGING_SUB.MAILBOXNUMBER AS MMID FROM CSUSER,CSCOMMPROFILESET, CSCOMMPROFILE, MESSAGINGCOMMPROFILE, IPT_AURAMESSAGING_SUB WHERE CSCOMMPROFILESET.ID=CSCOMMPROFILE.CSCOMMPROFILESETID AND CSCOMMPROFILE.ID=MESSAGINGCOMMPROFILE.ID AND MESSAGINGCOMMPROFILE.MESSSUB_ID=IPT_AURAMESSAGING_SUB.ID AND CSCOMMPROFILESET.CSUSERID=CSUSER.ID AND IPT_AURAMESSAGING_SUB.ID=?";
	/**
	 * Replaced wholesale by init(); the replication handlers edit it and its lists in place while
	 * holding the write lock.
	 */
	private Map<Long, List<MailboxDetails>> userIdToMailboxDetailsMap = new ConcurrentHashMap<Long, List<MailboxDetails>>();

	public static class MailboxDetailsMapper implements ResultSetMapper {

		/**
		 * Groups rows by USERID. For example, rows (user 7, sub 1), (user 7, sub 2) and (user 9,
		 * sub 3) give {7: [1, 2], 9: [3]}.
		 */
		@Override
		public Map<Long, List<MailboxDetails>> mapResults(ResultSet results)
				throws SQLException, DMException {

			Map<Long, List<MailboxDetails>> userIdToMailboxDetailsMapTmp = new ConcurrentHashMap<Long, List<MailboxDetails>>();

			while (results.next()) {
				Long id = (Long) results.getObject("USERID");
				MailboxDetails mailboxDetails = new MailboxDetails(
						results.getLong("MESSAGINGSUBID"),
						results.getString("MAILBOXNUMBER"),
						results.getLong("USERID"));

				List<MailboxDetails> mailboxes = userIdToMailboxDetailsMapTmp
						.get(id);
				// Lists put here always hold at least one entry, so the empty-list check only
				// matters for a missing key.
				if (mailboxes == null || mailboxes.isEmpty()) {
					mailboxes = new ArrayList<MailboxDetails>();

					mailboxes.add(mailboxDetails);

					userIdToMailboxDetailsMapTmp.put(id, mailboxes);
				} else {
					mailboxes.add(mailboxDetails);
				}
			}

			if (!userIdToMailboxDetailsMapTmp.isEmpty()) {
				return userIdToMailboxDetailsMapTmp;
			}

			// An empty result gives null rather than an empty map, and init() turns that into an
			// empty map.
			return null;
		}
	}

	protected final ResultSetMapper getMailboxDetailsMapperByMailboxId() {
		return new ResultSetMapper() {

			@Override
			public MailboxDetails mapResults(final ResultSet results)
					throws SQLException, DMException {
				// Only the first row is used, and null means the subscription no longer joins to
				// any user.
				if (results.next()) {
					return new MailboxDetails(
							results.getLong("MESSAGINGSUBID"),
							results.getString("MAILBOXNUMBER"),
							results.getLong("USERID"));
				}
				return null;
			}
		};
	}

	/**
	 * On query failure the status becomes FAIL and the current cache is left as it was. If the
	 * query returns no rows, the mapper gives null and the cache is replaced by an empty map.
	 */
	public void init() {
		MailboxDetailsMapper mailboxDetailsMapper = new MailboxDetailsMapper();
		final Map<Long, List<MailboxDetails>> userIdToMailboxDetailsMapTmp;

		try {
			final Object[] params = {};
			userIdToMailboxDetailsMapTmp = (Map<Long, List<MailboxDetails>>) dataSource.executeQuery(
					GET_MAILBOX_DETAILS, params, mailboxDetailsMapper);
		} catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + this.getClass().getSimpleName(), e);
			return;
		}
		// The status becomes OKAY before the new map is installed.
		setStatus(DataMgr.Status.OKAY);

		// Taking the write lock orders the swap against the replication handlers, which edit the
		// lists of whichever map is current.
		lock.acquireWriteLock();
		try {
			userIdToMailboxDetailsMap = userIdToMailboxDetailsMapTmp != null ? userIdToMailboxDetailsMapTmp
					: new ConcurrentHashMap<Long, List<MailboxDetails>>();
		} finally {
			lock.releaseWriteLock();
		}
	}

	public List<String> getDependentTables() {
		// The name is lower case, while updateDAO() matches table names without regard to case.
		return Arrays.asList("ipt_auramessaging_sub");
	}

	protected Object getMainCollection() {
		// Returns the live map, not a copy.
		return userIdToMailboxDetailsMap;
	}

	public void updateDAO(final DAOTableEvent tableEvent) {
		if (log.isFineEnabled()) {
			log.fine("Mailbox DAO event: " + tableEvent);
		}

		final String tableName = tableEvent.getTableName();
		final DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
		final Long id = tableEvent.getKey();

		// Events for any other table, and events without an operation, are ignored.
		if ((operation != null)
				&& tableName.equalsIgnoreCase(IPT_AURAMESSAGING_SUB)) {
			updateIptAuraMessagingSub(operation, id);
		}

	}

	private void updateIptAuraMessagingSub(final DAOReplicationEvent.OperationType operation, Long id) {
		MailboxDetails oldObject = null;
		MailboxDetails newObject = null;
		// Listeners get (old, null) for a delete and (null, new) for an insert or an update. No
		// notification is sent when nothing was found or the re-read failed.
		if (operation.equals(DAOReplicationEvent.OperationType.DELETE)) {
			oldObject = handleIptAuraMessagingDelete(id);
		}
		if (operation.equals(DAOReplicationEvent.OperationType.UPDATE)) {
			newObject = handleIptAuraMessagingUpdate(id);
		}
		if (operation.equals(DAOReplicationEvent.OperationType.INSERT)) {			
			newObject = handleIptAuraMessagingInsert(id);
		}

		if ((oldObject != null) || (newObject != null)) {
			updateListeners(oldObject, newObject);
		}
	}

	/**
	 * Re-reads the row so the owning user is known. If the row no longer joins to a user, or the
	 * query fails, nothing is cached and null is returned.
	 */
	private MailboxDetails handleIptAuraMessagingInsert(Long id) {
		MailboxDetails newObject = null;
		try {
			newObject = (MailboxDetails) dataSource.executeQuery(GET_MAILBOX_DETAILS_BY_MAILBOX_ID,
					new Object[] { id }, getMailboxDetailsMapperByMailboxId());
			if (newObject != null) {
				lock.acquireWriteLock();
				try {
					if (userIdToMailboxDetailsMap == null) {
						userIdToMailboxDetailsMap = new ConcurrentHashMap<Long, List<MailboxDetails>>();
					}
					List<MailboxDetails> mailBoxes = userIdToMailboxDetailsMap
							.get(newObject.getUserId());
					if (mailBoxes == null || mailBoxes.isEmpty()) {
						mailBoxes = new ArrayList<MailboxDetails>();

						mailBoxes.add(newObject);

						userIdToMailboxDetailsMap.put(newObject.getUserId(),
								mailBoxes);
					} else {
						mailBoxes.add(newObject);
					}
				} finally {
					lock.releaseWriteLock();
				}
			}
		} catch (DMException e) {
			log.error("Error while updating Cache for table " + IPT_AURAMESSAGING_SUB
					+ " " + e.getMessage());
		}
		
		return newObject;
	}

	/**
	 * The old entry is removed from every user's list, and the new entry is stored in the list of
	 * the user the re-read row now belongs to, creating that list if needed.
	 */
	private MailboxDetails handleIptAuraMessagingUpdate(Long id) {
		MailboxDetails newObject = null;
		try {
			newObject = (MailboxDetails) dataSource.executeQuery(GET_MAILBOX_DETAILS_BY_MAILBOX_ID,
					new Object[] { id }, getMailboxDetailsMapperByMailboxId());
			if (newObject != null) {
				lock.acquireWriteLock();
				try {
						// The entry is looked up by subscription ID across all users because the
						// cached owner may differ from the one just read.
						for (List<MailboxDetails> userMailboxes : userIdToMailboxDetailsMap
								.values()) {
							MailboxDetails mailboxDetails = getDeletedHandle(id,
									userMailboxes);
							if (mailboxDetails != null) {

								userMailboxes.remove(mailboxDetails);
							}
						}
						List<MailboxDetails> mailboxes = userIdToMailboxDetailsMap
								.get(newObject.getUserId());
						if (mailboxes == null) {
							mailboxes = new ArrayList<MailboxDetails>();
							userIdToMailboxDetailsMap.put(newObject.getUserId(), mailboxes);
						}
						mailboxes.add(newObject);
				} finally {
					lock.releaseWriteLock();
				}
			}
		} catch (DMException e) {
			log.error("Error while updating Cache for table " + IPT_AURAMESSAGING_SUB
					+ " " + e.getMessage());
		}
		
		return newObject;
	}

	/**
	 * Needs no query, so it still works after the row is gone. It removes matches from every
	 * user's list and returns the last one found.
	 */
	private MailboxDetails handleIptAuraMessagingDelete(Long id) {
		MailboxDetails oldObject = null;
		lock.acquireWriteLock();
		try {
			for (List<MailboxDetails> mailboxes : userIdToMailboxDetailsMap
					.values()) {
				MailboxDetails found = getDeletedHandle(id, mailboxes);
				if (found != null) {
					oldObject = found;
					mailboxes.remove(found);
				}
			}			
		} finally {
			lock.releaseWriteLock();
		}
		
		return oldObject;
	}

	private MailboxDetails getDeletedHandle(Long id, List<MailboxDetails> mailboxes) {
		for (MailboxDetails mailboxDetails : mailboxes) {
			// Returns the first entry whose messaging subscription ID equals the event key.
			if (mailboxDetails.getMessagingSubId().equals(id)) {
				return mailboxDetails;
			}
		}
		return null;
	}

	@SMConsole(description = "Get mail box numbers of user ID")
	public List<String> getMailboxNumbers(Long userId) {
		List<String> mailboxNumbers = new ArrayList<String>();

		// The early return inside the try still runs the finally block, so the read lock is always
		// released.
		lock.acquireReadLock();
		try {
		if (userIdToMailboxDetailsMap.get(userId) != null
				&& !userIdToMailboxDetailsMap.get(userId).isEmpty()) {
			for (MailboxDetails mailboxDetails : userIdToMailboxDetailsMap
					.get(userId)) {
				// Null and empty mailbox numbers are skipped. A user with numbers "1001" and ""
				// gets ["1001"], and an unknown user gets an empty list.
				if (!StringUtils.isEmpty(mailboxDetails.getMailboxNumber()))
					mailboxNumbers.add(mailboxDetails.getMailboxNumber());
			}
		} else {
			return mailboxNumbers;
		}
		} finally {
			lock.releaseReadLock();
		}
		
		return mailboxNumbers;
	}

}
