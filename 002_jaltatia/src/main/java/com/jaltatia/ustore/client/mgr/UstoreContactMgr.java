package com.jaltatia.ustore.client.mgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.ContactDM;
import com.jaltatia.asm.datamgr.SMInfoDM;
import com.jaltatia.asm.datamgr.UpdatedContactsDM;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.ustore.factory.UstoreDAOFactory;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.helpers.PostgresConnectionInfo;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.AsmDBMgr;
import com.jaltatia.ustore.UStoreCommonConstants;
import com.jaltatia.ustore.UtilityErrorHandler;
import com.jaltatia.ustore.client.UstoreContactMgrException;
import com.jaltatia.ustore.client.UstoreFaultCodes;
import com.jaltatia.ustore.client.objectapi.ContactData;
import com.jaltatia.ustore.client.objectapi.ContactList;
import com.jaltatia.ustore.objectapi.SMInfo;
import com.jaltatia.ustore.objectapi.UpdatedUser;
import com.jaltatia.ustore.objectapi.UstoreContactKey;
import com.jaltatia.ustore.objectapi.UstoreContactRecord;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each map holds one data-manager object per connection info, built on first use and reused by
 * later calls for that connection. All three maps are keyed by CassandraConnectionInfo, so that
 * class's equals and hashCode decide which calls share an entry.
 */
public class UstoreContactMgr implements UstoreContactMgrAPI {

    private Map<CassandraConnectionInfo, ContactDM> contactDmMap = new ConcurrentHashMap<CassandraConnectionInfo, ContactDM>();
    private Map<CassandraConnectionInfo, UpdatedContactsDM> ucDmMap = new ConcurrentHashMap<CassandraConnectionInfo, UpdatedContactsDM>();

	// SMInfoDM objects per connection, used to read the SMs and set an SM's aadsVersion
    private Map<CassandraConnectionInfo, SMInfoDM> smInfoDmMap = new ConcurrentHashMap<CassandraConnectionInfo, SMInfoDM>();
    
    /**
     * A single lock is shared by all three lazy getters. Creating a data-manager object for one
     * map therefore briefly blocks creation for the others.
     */
    private final Object mutex = new Object();

    /**
     * A flag that each instance of UstoreContactMgr uses to coordinate when the SMs' AADS Version is set to the 'right' value.
     *
     * Volatile is used to reduce the amount of time it takes for threads to see when another thread updates this flag.
     */
    private volatile boolean isVersionSet = false;

	/**
	 * A String version of the AADS Release, so we only have to look it up once
	 */
	private static final String AADS_RELEASE_STRING = UStoreCommonConstants.VALID_AADS_VERSION.asReleaseString();

    private final Logger log = AsmLogger.getLogger(UstoreContactMgr.class);

    /**
     * Get the contact identified by the ownerCsuserId and contactId in the AsmDB record list.
     * @param instances A list of AsmDB Records that will be used to query the Cassandra cluster.
     * @param ownerCsuserId
     *            the csuser Id of the user that this contact pertains to.
     * @param contactId
     *            identifies the contact for this user
     * @param cConnInfo
     *            cassandra connection info to use to connect to cassandra
     * @param pConnInfo
     *            postgres connection info to use to connect to Postgres
     * @return a contactData object containing info about this contact - if a contact was found, otherwise null.
     * @throws DMException if something goes wrong.
     * @throws UstoreContactMgrException if the user's contacts are being moved, or if the contact has no address.
     */
    @Override
    public ContactData getContactWithAsmInstances(List<AsmInstance> instances, long ownerCsuserId, UUID contactId,
            CassandraConnectionInfo cConnInfo, PostgresConnectionInfo pConnInfo) throws DMException, UstoreContactMgrException {
        String fcn_name = "getContactWithAsmInstances";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        if (cConnInfo != null) {
            if (isFiner) {
                log.finer(fcn_name + ": enter with ASM Instances = " + instances + ", ownerCsuserId = " + ownerCsuserId + ", contactId = "
                        + contactId + ", cassandra connection info = " + cConnInfo);
            }
        } else {
        	cConnInfo = createDefaultCassandraConnectionInfo();
            if (isFiner) {
                log.finer(fcn_name + ": enter with ASM Instances = " + instances + ", ownerCsuserId = " + ownerCsuserId + ", contactId = "
                        + contactId + ", no cassandra connection info provided, using default connection info");
            }
        }

        // This check runs after cConnInfo has been defaulted. A null instances list or a null
        // contactId returns null, not an exception, and makes no Cassandra call.
        if ((instances == null) || (contactId == null)) {
            log.warn(fcn_name + ": We got bad data: ASM Instances = " + instances + ", contactId = " + contactId);
            return null;
        }
	
		// The version is checked before the user-data check on purpose. The first request on this
		// instance updates the local SM's version even if validateUserDataOk then rejects the
		// user.
		checkAndSetVersion(cConnInfo);
	
        validateUserDataOk(ownerCsuserId, cConnInfo);

        UstoreContactRecord uCR = getContactDM(cConnInfo).getContactFromCurrentKeyspace(new UserStoreKeyspace(instances), ownerCsuserId, contactId);
        if (uCR == null) {
            log.warn(fcn_name + ": Contact was not found in Cassandra for ownerCsuserId: " + ownerCsuserId + " and contactId: " + contactId);
            return null;
        }

        ContactData cData = new ContactData(uCR, pConnInfo);
        if (isFinest) {
            log.finest(fcn_name + ": UstoreContactRecord: " + uCR + " was converted to a ContactData object");
        }

        String contactDataAddress = cData.getAddress();
        if (contactDataAddress != null) {
            // An empty address and a null address are treated differently. Empty means a
            // soft-deleted user and gives null to the caller. Null means a hard-deleted user or a
            // broken record and throws RequiredDataMissing.
            if (contactDataAddress.isEmpty()) {
                // Someone has created a contact for a 'soft' deleted Enterprise user. We'll skip over this contact and only
                // send back contact data for Enterprise contacts that haven't been soft deleted.
                if (isFiner) {
                    log.finer(fcn_name + ": The ppmAddress was empty, so this contact is for a 'soft' deleted Enterprise user: ownerCsuserId: "
                            + ownerCsuserId + " and contactId: " + contactId);
                }
                return null;
            }

            if (isFiner) {
                log.finer(fcn_name + ": The ppmAddress has real data in it: " + contactDataAddress);
            }

            return cData;
        }
        // Something's either very wrong with this contact or it's a contact for a 'hard' deleted Enterprise user.
        final String msg = "Something's either very wrong with this contact or it's a contact for a 'hard' deleted Enterprise user: ownerCsuserId: "
                + ownerCsuserId + " and contactId: " + contactId;
        log.error(fcn_name + ": " + msg);
        throw new UstoreContactMgrException(UstoreFaultCodes.RequiredDataMissing, msg);
    }

    /**
     * Get the contact list for the csuser identified by ownerCsuserId.
     * 
     * @param instances
     *            a list of AsmDB Records that will be used to query the Cassandra cluster.
     * @param ownerCsuserId
     *            the csuser Id that identifies the user that the contact list pertains to
     * @param cConnInfo
     *            cassandra connection info to use to connect to Cassandra
     * @param pConnInfo
     *            postgres connection info to use to connect to Postgres
     * @return a list containing all the contact data objects
     * @throws DMException if something goes wrong.
     * @throws UstoreContactMgrException if the user's contacts are being moved, or if a contact has no address.
     */
    @Override
    public ContactList getAllContactsWithAsmInstances(List<AsmInstance> instances, long ownerCsuserId, CassandraConnectionInfo cConnInfo,
            PostgresConnectionInfo pConnInfo) throws DMException, UstoreContactMgrException {
        String fcn_name = "getAllContactsWithAsmInstances";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        if (cConnInfo != null) {
            if (isFiner) {
                log.finer(fcn_name + ": enter with ASM Instances = " + instances + ", ownerCsuserId = " + ownerCsuserId
                        + ", cassandra connection info = " + cConnInfo);
            }
        } else {
        	cConnInfo = createDefaultCassandraConnectionInfo();
            if (isFiner) {
                log.finer(fcn_name + ": enter with ASM Instances = " + instances + ", ownerCsuserId = " + ownerCsuserId
                        + ", no cassandra connection info provided, using default connection info");
            }
        }

        if (instances == null) {
            log.warn(fcn_name + ": We got bad data: Asm Instances = " + instances);
            return null;
        }
	
		checkAndSetVersion(cConnInfo);
	
        validateUserDataOk(ownerCsuserId, cConnInfo);

        List<UstoreContactRecord> uCRList = getContactDM(cConnInfo).getAllContactsFromCurrentKeyspace(new UserStoreKeyspace(instances),
                ownerCsuserId);

        List<ContactData> cDList = new ArrayList<ContactData>();
        Long lastTimeContactListUpdated = null;
        // A missing or empty record list gives a ContactList with an empty contact list and a null
        // timestamp.
        if ((uCRList != null) && (!uCRList.isEmpty())) {
            for (UstoreContactRecord uCR : uCRList) {
                if (uCR == null) {
                    continue;
                }
                UUID contactId = uCR.getKey().getId();

                ContactData cData = new ContactData(uCR, pConnInfo);
                String contactDataAddress = cData.getAddress();
                // A single contact with a null address aborts the whole list with
                // RequiredDataMissing. Contacts already gathered are discarded.
                if (contactDataAddress != null) {
                    if (contactDataAddress.isEmpty()) {
                        // Someone has created a contact for a 'soft' deleted Enterprise user. We'll skip over this contact and only
                        // send back contact data for Enterprise contacts that haven't been soft deleted.
                        if (isFinest) {
                            log.finest(fcn_name + ": The ppmAddress was empty, so this contact is for a 'soft' deleted Enterprise user and we'll "
                                    + "skip over it.");
                        }
                        continue;
                    }

                    cDList.add(cData);
                    if (isFinest) {
                        log.finest(fcn_name + ": The ppmAddress has real data in it: " + contactDataAddress);
                    }

                } else {
                    // Something's either very wrong with this contact or it's a contact for a 'hard' deleted Enterprise user.
                    final String msg = "Something's either very wrong with this contact or it's a contact for a 'hard' deleted Enterprise user: ownerCsuserId: "
                            + ownerCsuserId + " and contactId: " + contactId;
                    log.error(fcn_name + ": " + msg);
                    throw new UstoreContactMgrException(UstoreFaultCodes.RequiredDataMissing, msg);
                }
            }

            // The timestamp is read only when at least one contact survives filtering. If every
            // contact is soft deleted, the timestamp stays null, just as for a user with no
            // contacts.
            if ((cDList != null) && (!cDList.isEmpty())) {
                lastTimeContactListUpdated = getUpdatedContactDM(cConnInfo).getUserInfoTimestamp(ownerCsuserId);

                // A null timestamp when contacts exist becomes 0. The list is still returned, so
                // callers see 0 rather than null in this case.
                if (lastTimeContactListUpdated == null) {
                    // This was not expected.
                    lastTimeContactListUpdated = 0L;
                    final String msg = "Something's very wrong since ownerCsuserId: " + ownerCsuserId
                            + "'s lastTimeContactListUpdated timestamp was null, and they have "
                            + "contacts in their contact list. We will still return their contact list, but with a default value for lastTimeContactListUpdated of "
                            + lastTimeContactListUpdated + ".";
                    log.warn(fcn_name + ": " + msg);
                }
            }
        }

        if (isFiner) {
            log.finer(
                    fcn_name + ": leave, contact data list size = "
                            + ((cDList == null || cDList.isEmpty()) ? 0 : (cDList.size() + " and that list was converted to a list of ContactData objects")));
        }

        return new ContactList(lastTimeContactListUpdated, cDList);
    }

    /**
     * Get the csuserIds of all the users that have updated contacts.
     * 
     * @param beginningAtTimeMillis
     *            an inclusive starting time in milliseconds that indicates when to find the updated users.
     * @param cConnInfo
     *            cassandra connection info to use to connect to Cassandra
     * @return a list containing the users with updated contacts
     */
    @Override
    public List<UpdatedUser> getUsersWithUpdatedContacts(long beginningAtTimeMillis, CassandraConnectionInfo cConnInfo)
			throws DMException {
        String fcn_name = "getUsersWithUpdatedContacts";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            if (cConnInfo != null) {
                log.finer(fcn_name + ": enter with beginningAtTimeMillis = " + beginningAtTimeMillis + ", cassandra connection info = " + cConnInfo);
            } else {
                log.finer(fcn_name + ": enter with beginningAtTimeMillis = " + beginningAtTimeMillis
                        + ", no cassandra connection info provided, using default connection info");
            }
        }
        if (cConnInfo == null) {
            cConnInfo = createDefaultCassandraConnectionInfo();
        }

		checkAndSetVersion(cConnInfo);
	
        // Only csUserId and updateTimeMillis are carried into the returned list. Any other state
        // on the objects from the data manager is not passed on.
        List<UpdatedUser> updatedUsers = getUpdatedContactDM(cConnInfo).getUsersWithUpdatedContacts(beginningAtTimeMillis);

        // Copy each updated user into a new list
        List<UpdatedUser> updatedUserList = new ArrayList<UpdatedUser>();
        for (UpdatedUser user : updatedUsers) {
            updatedUserList.add(new UpdatedUser(user.getCsUserId(), user.getUpdateTimeMillis()));
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave, UpdatedUser list size = " + updatedUserList.size());
        }

        return updatedUserList;
    }

    /**
     * Determine whether the contacts for a user are ready to be sent back.
     * 
     * @param ownerCsuserId
     *            the csuser Id of the owner for which we want to obtain contact data
     * @param cConnInfo
     *            cassandra connection info to use to connect to Cassandra
     * @throws DMException
     *             if something goes wrong.
     * @throws UstoreContactMgrException
     *             if we need to tell the client that we are not yet ready to send contact info JSON back to them.
     */
    private void validateUserDataOk(long ownerCsuserId, CassandraConnectionInfo cConnInfo) throws DMException, UstoreContactMgrException {
        String fcn_name = "validateUserDataOk";

        // A false flag means the user's contacts are being moved to a new keyspace.
        // DataNotAvailable is thrown so that no contacts are read from the old keyspace.
        boolean userDataOk = getUpdatedContactDM(cConnInfo).getUserInfoDataOkFlag(ownerCsuserId);

        if (userDataOk) {
            // The right thing is happening. All is good.
            return;
        }

        log.info(fcn_name + ": leave, ownerCsuserId " + ownerCsuserId + ", This User's community is changed. Contacts of this user are being moved"
                + " to new keyspace.");
        throw new UstoreContactMgrException(UstoreFaultCodes.DataNotAvailable, "Contacts of the user with id = " + ownerCsuserId + " are being moved.");
    }

	/**
	 * Create a UstoreContactKey instance from a CS User Id and a list of instance ids.
	 *
	 * @param csuserId the CS User Id of the user this object represents.
	 * @param instanceIds a list of arbitrary long identifiers to be used to create a list of ASM instance objects, one for each instance id.
	 *
	 * @return a UstoreContactKey instance composed of the parameter values.
	 */
	public UstoreContactKey getUstoreContactKey(long csuserId,
												List<Long> instanceIds) throws DMException
	{
		String fcn_name = "getUstoreContactKey";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with csuserId: " + csuserId + ", list of"
						+ " asmInstanceIds: " + instanceIds);
		}	
		AsmDBMgr dbMgr = new AsmDBMgr(new UtilityErrorHandler());
		List<AsmInstance> asmInstanceList = new ArrayList<AsmInstance>();
		try {
			// One hostname query runs per id. Any SQLException aborts the whole key and is wrapped
			// in DMException. A null instanceIds list fails here, and an empty one builds a
			// keyspace from no instances.
			for (Long id : instanceIds) {
				AsmInstance instance =
					new AsmInstance(id.longValue(), 65535L, 
						dbMgr.queryAsmHostName(id.longValue()), false);
							
				if (isFinest) {
					log.finest(fcn_name + ": newly created Asminstance: " + instance);
				}

				asmInstanceList.add(instance);
			}

		} catch (SQLException sql) {
			throw new DMException(fcn_name + ": had trouble getting the Asm's hostname ", 
				sql);
		}

		UserStoreKeyspace keyspace = new UserStoreKeyspace(asmInstanceList);
		// The contact id part of the key is left null. Only the owner and the keyspace are set.
		return new UstoreContactKey(csuserId, null, keyspace);
	}

	/**
	 * If {@link #isVersionSet} is <code>false</code>, then call {@link #setVersion(CassandraConnectionInfo)},
	 * otherwise, if {@link #isVersionSet} is <code>true</code>, just simply return.
	 * 
	 * @param cConnInfo the cassandra connection info that identifies the Cassandra cluster that is to be talked to.
	 *
	 * @throws DMException if {@link #setVersion(CassandraConnectionInfo)} was called and it threw an exception
	 */
	private void checkAndSetVersion(CassandraConnectionInfo cConnInfo) throws DMException
	{
		String fcn_name = "checkAndSetVersion";
		boolean isFiner = log.isFinerEnabled();

		if (isFiner)
		{
			log.finer(fcn_name + ": enter, isVersionSet=" + isVersionSet);
		}

		// The flag is only ever set to true. Once any call completes setVersion, later calls skip
		// all SM lookups for the life of this instance.
		if (isVersionSet)
		{
			if (isFiner)
			{
				log.finer(fcn_name + ": leave, isVersionSet is already true");
			}

			return;
		}

		// If setVersion throws, the flag stays false and the next call tries again. Two threads
		// that both see false can run setVersion at the same time.
		setVersion(cConnInfo);

		if (isFiner)
		{
			log.finer(fcn_name + ": leave, isVersionSet is now set to true");
		}

		return;
	}

	/**
	 * Sets the aadsVersion of the SM running on this host to the current AADS release,
	 * then sets {@link #isVersionSet} to <code>true</code>.
	 * <p>
	 * Each SM that is not running on this host is skipped. If the matching SM already has
	 * the current AADS release as its version, it is not written again.
	 *
	 * @param cConnInfo cassandra connection info to use to connect to Cassandra
	 */
	private void setVersion(CassandraConnectionInfo cConnInfo) throws DMException
	{
		String fcn_name = "setVersion";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();

		if (isFiner)
		{
			log.finer(fcn_name + ": enter");
		}

		// The SM list is read first, so a read failure aborts the pass before any host lookup or
		// write.
		final SMInfoDM smInfoDM = getSMInfoDM(cConnInfo);

		ArrayList<SMInfo> allSMInfo = new ArrayList<SMInfo>();
		// Throws DMException
		smInfoDM.getAllSMInfo(allSMInfo);

		if (isFinest)
		{
			log.finest(fcn_name + ": getAllSMInfo() returned with allSMInfo.size=" + allSMInfo.size());
		}

		InetAddress hostAddress = null;
		String host = null;
		// A null cConnInfo or a null host falls back to this machine's own address.
		if (cConnInfo != null)
		{
			host = cConnInfo.getHost();
		}

		if (isFinest)
		{
			log.finest(fcn_name + ": cConnInfo.getHost() has host=" + host);
		}

		InetAddress smAddress = null;
		String smHostname  = null;

		String methodName = null;
		try
		{
			if (host != null)
			{
				methodName = "InetAddress.getByName()";
				hostAddress = InetAddress.getByName(host);
			}
			else
			{
				methodName = "InetAddress.getLocalHost()";
				hostAddress = InetAddress.getLocalHost();
			}
		}
		catch (UnknownHostException e) // checked exception
		{
			if (isFiner)
			{
				log.finer(fcn_name + ": leave, " + methodName + " threw " + e.getClass().getSimpleName() + " for host " + host
					+ ", throwing DMException", e);
			}

			throw new DMException("Cannot get InetAddress for CassandraConnectionInfo host=" + host, e);
		}

		if (isFinest)
		{
			log.finest(fcn_name + ": host=" + host + ", hostAddress=" + hostAddress);
		}

		// If the host resolves to a loopback address, compare the SMs against the local host's address instead.
		if (hostAddress.isLoopbackAddress())
		{
			try
			{
				hostAddress = InetAddress.getLocalHost();
			}
			catch (UnknownHostException e) // checked exception
			{
				if (isFiner)
				{
					log.finer(fcn_name + ": leave, InetAddress.getLocalHost() threw " + e.getClass().getSimpleName() + ", host=" + host
						+ ", throwing DMException", e);
				}

				throw new DMException("Cannot get InetAddress for localHost", e);
			}

			if (isFinest)
			{
				log.finest(fcn_name + ": using localhost hostAddress=" + hostAddress);
			}
		}

		for (SMInfo smInfo: allSMInfo)
		{
			if (isFinest)
			{
				log.finest(fcn_name + ": processing smInfo=" + smInfo);
			}

			smAddress = null;
			smHostname = smInfo.getMgmtPortHostname();

			// An SM with no management hostname cannot be compared, so it is skipped rather than
			// treated as a failure.
			if (smHostname == null)
			{
				if (isFinest)
				{
					log.finest(fcn_name + ": skipping null mgmtPortHostname for smInfo=" + smInfo);
				}

				continue;
			}

			try
			{
				// One unresolvable SM hostname aborts the whole pass with DMException, even if
				// that SM is not the local one. The flag stays false.
				smAddress = InetAddress.getByName(smHostname);
			}
			catch (UnknownHostException e) // a checked Exception
			{
				if (isFiner)
				{
					log.finer(fcn_name + ": leave, InetAddress.getByName() threw " + e.getClass().getSimpleName() + " for SM "
						+ smHostname + ", throwing DMException", e);
				}

				throw new DMException("Cannot get InetAddress for SMInfo=" + smInfo, e);
			}

			if (isFinest)
			{
				log.finest(fcn_name + ": comparing SM inetAddress=" + smAddress + " with my hostAddress " + hostAddress);
			}

			// InetAddress equality compares IP addresses, so two different hostnames for the same
			// address count as a match.
			if (! hostAddress.equals(smAddress))
			{
				// Skip SMs that are not running on this host
				continue;
			}

			if (isFinest)
			{
				log.finest(fcn_name + ": found SM inetAddress=" + smAddress + ", smInfo=" + smInfo);
			}

			final String aadsVersion = smInfo.getAadsVersion();

			// The write is skipped when the stored version already matches, so repeated passes
			// cause no database writes.
			if (AADS_RELEASE_STRING.equals(aadsVersion))
			{
				if (isFinest)
				{
					log.finest(fcn_name + ": aadsVersion is already set to " + AADS_RELEASE_STRING + " for smInfo=" + smInfo);
				}
			}
			else
			{
				// The in-memory SMInfo is changed before the write. If setSMInfo throws, the
				// stored record keeps its old version.
				smInfo.setAadsVersion(AADS_RELEASE_STRING);

				try
				{
					if (isFinest)
					{
						log.finest(fcn_name + ": setting aadsVersion to " + AADS_RELEASE_STRING + " for smInfo=" + smInfo);
					}

					// Throws DMException
					smInfoDM.setSMInfo(smInfo);

					if (isFinest)
					{
						log.finest(fcn_name + ": set aadsVersion to " + AADS_RELEASE_STRING + " for smInfo=" + smInfo);
					}
				}
				catch (DMException e)
				{
					if (isFiner)
					{
						log.finer(fcn_name + ": leave, smInfoDM.setSMInfo() threw " + e.getClass().getSimpleName() + " for smInfo=" + smInfo
							+ ", re-throwing the exception", e);
					}

					throw e;
				}
			}

			// Found the local matching SM instance - no need to proceed further
			break;
		}

		// The flag is set even when no SM matched this host. In that case no version is written,
		// and later calls will not look again.
		isVersionSet = true;

		if (isFiner)
		{
			log.finer(fcn_name + ": leave, isVersionSet=" + isVersionSet);
		}

		return;
	}

    /**
     * A cached instance is returned without locking. Only the create path takes the mutex, and
     * looks again under it, so one instance is created and stored for a key.
     */
    private ContactDM getContactDM(CassandraConnectionInfo cConnInfo) {

        ContactDM instance = contactDmMap.get(cConnInfo);
        if (instance == null) {
            synchronized (mutex) {
                instance = contactDmMap.get(cConnInfo);
                if (instance == null) {
                    instance = new ContactDM(cConnInfo);
                    contactDmMap.putIfAbsent(cConnInfo, instance);
                }
            }
        }

        return instance;
	}

    private UpdatedContactsDM getUpdatedContactDM(CassandraConnectionInfo cConnInfo) {

        UpdatedContactsDM instance = ucDmMap.get(cConnInfo);
        if (instance == null) {
            synchronized (mutex) {
                instance = ucDmMap.get(cConnInfo);
                if (instance == null) {
                    instance = new UpdatedContactsDM(cConnInfo);
                    ucDmMap.putIfAbsent(cConnInfo, instance);
                }
            }
        }

        return instance;
	}

    private SMInfoDM getSMInfoDM(CassandraConnectionInfo cConnInfo) {
        SMInfoDM instance = smInfoDmMap.get(cConnInfo);
        if (instance == null) {
            synchronized (mutex) {
                instance = smInfoDmMap.get(cConnInfo);
                if (instance == null) {
                    instance = new SMInfoDM(cConnInfo);
                    smInfoDmMap.putIfAbsent(cConnInfo, instance);
                }
            }
        }

        return instance;
    }

	private CassandraConnectionInfo createDefaultCassandraConnectionInfo()
	{
		return new CassandraConnectionInfo(UstoreDAOFactory.DFLT_HOST, UstoreDAOFactory.DFLT_CQL_PORT,
		    UstoreDAOFactory.DFLT_JMX_PORT, null);
	}

}
