/*
 * Reads a user's contacts through Cassandra data managers and turns each stored record into
 * ContactData for callers, keeping or rejecting it by its address field. Each contact read first
 * checks a per-user data-ok flag through UpdatedContactsDM, and refuses with DataNotAvailable
 * while that user's contacts are being moved. ContactDM and UpdatedContactsDM objects are cached
 * per CassandraConnectionInfo in two synchronized maps, created lazily under one static lock, so
 * later calls with an equal connection info reuse them. A non-empty address keeps the contact, an
 * empty address marks a soft-deleted user and drops it, and a null address raises
 * RequiredDataMissing.
 */
package com.jaltatia.ustore.client.mgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.ContactDM;
import com.jaltatia.asm.datamgr.UpdatedContactsDM;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.helpers.PostgresConnectionInfo;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.AsmDBMgr;
import com.jaltatia.ustore.UtilityErrorHandler;
import com.jaltatia.ustore.client.UstoreContactMgrException;
import com.jaltatia.ustore.client.UstoreFaultCodes;
import com.jaltatia.ustore.client.objectapi.ContactData;
import com.jaltatia.ustore.client.objectapi.ContactList;
import com.jaltatia.ustore.objectapi.UpdatedUser;
import com.jaltatia.ustore.objectapi.UstoreContactKey;
import com.jaltatia.ustore.objectapi.UstoreContactRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * UstoreContactMgr is a concrete class that
 *     implements the UstoreContactMgrAPI.
 *
 */

public class UstoreContactMgr implements UstoreContactMgrAPI
{
    /**
     * Cache of ContactDM objects keyed by connection info; a null connection info is stored under
     * the null key, which HashMap permits.
     */
    Map<CassandraConnectionInfo, ContactDM> contactDmMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Same caching scheme as contactDmMap, but for the UpdatedContactsDM used for the data-ok
     * flag, the list timestamp and the updated-users query.
     */
    Map<CassandraConnectionInfo, UpdatedContactsDM> ucDmMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Static, so one lock serializes data manager creation across every UstoreContactMgr instance,
     * even though each instance owns its own pair of maps.
     */
    private final static Object mutex = new Object();

    private final Logger log = AsmLogger.getLogger(UstoreContactMgr.class);

    /**
     * The constructor.
     *
     */
    public UstoreContactMgr()
    {
        super();
    }

    /**
     * Retrieve the contact datails related to the given asmInstances and ownerCsuserIdand contactId data
     *     This could throw a DM exception or might return null.
     *     We're ready to accept other cassandra host data - but we
     *     have not tested anything but the defaults.
     *
     * @param asmInstances
     * @param ownerCsuserId
     * @param contactId
     * @param cConnInfo
     * @param pConnInfo
     *
     * @return ContactData
     * @throws DMException, UstoreContactMgrException
     */
    @Override
    public ContactData getContactWithAsmInstances(List<AsmInstance> asmInstances,
            long ownerCsuserId, UUID contactId,
            CassandraConnectionInfo cConnInfo,
            PostgresConnectionInfo pConnInfo)
            throws DMException, UstoreContactMgrException {
        final String fcn_name = "getContactWithAsmInstances";
        String msg;

        // Level checks are read once so the string concatenation for finer and finest messages is
        // only built when those levels are on.
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        if (isFiner) {
            if (cConnInfo != null){
                log.finer(fcn_name + ": enter with ASM Instances = " + asmInstances +
                        ", ownerCsuserId = " + ownerCsuserId + ", contactId = " + contactId +
                        ", cassandra connection info = " + cConnInfo);
            } else {
                log.finer(fcn_name + ": enter with ASM Instances = " + asmInstances +
                        ", ownerCsuserId = " + ownerCsuserId + ", contactId = " + contactId +
                        ", no cassandra connection info provided, using default connection info");
            }
        }

        /**
         *  If we're given nothing that's not enough
         */
        if (asmInstances == null || contactId == null){
            log.warn(fcn_name + ": We got bad data: ASM Instances = " + asmInstances + ", contactId = " + contactId);
            // Returns before the data-ok check, so a null asmInstances or contactId never reaches
            // Cassandra and yields null rather than an exception.
            return null;
        }

        // Must run before the contact lookup: if the user's contacts are mid-move this throws
        // DataNotAvailable and no contact read happens.
        validateUserDataOk(ownerCsuserId, cConnInfo);

        // The keyspace is derived from the given asm instances, so the same owner and contact id
        // can resolve to different rows for a different instance list.
        UstoreContactRecord uCR =
                getContactDM(cConnInfo).getContactWithKeyspace(new UserStoreKeyspace(asmInstances), ownerCsuserId,
                        contactId);

        // A missing row is not an error here; the caller gets null, the same result as bad input.
        if (uCR == null) {
            log.warn(fcn_name + ": Contact was not found in Cassandra for ownerCsuserId: " +
                    ownerCsuserId + " and contactId: " + contactId);

            return null;
        }

        // The Postgres connection info is handed to ContactData along with the record, which is
        // where the address this method checks is produced.
        ContactData cData = new ContactData(uCR, pConnInfo);

        if (isFinest) {
            log.finest(fcn_name + ": UstoreContactRecord: " + uCR +
                    " was converted to a ContactData object");
        }

        /**
         *  For ppm Users only, return a ContactData object only
         *  if the address fields have data in them. If it doesn't have any data,
         *  return null.
         */
        String contactDataAddress = cData.getAddress();

        // Three outcomes: non-empty address returns the contact, empty string returns null as a
        // soft-deleted user, null address throws RequiredDataMissing.
        if (contactDataAddress != null){
            if (!(contactDataAddress.isEmpty())){
                if (isFiner) {
                    log.finer(fcn_name + ": The ppmAddress has real data in it: " + contactDataAddress);
                }
                return cData;
            }

            else {
                if (isFiner) {
                    log.finer(fcn_name + ": The ppmAddress was empty, so this contact is " +
                            "for a 'soft' deleted Enterprise user: " +
                            "ownerCsuserId: " + ownerCsuserId +
                            " and contactId: " + contactId);
                }
                return null;
            }
        }

        else {
            // A null address is treated as a contact whose data is missing or whose user was
            // hard-deleted, and is the only path here that throws instead of returning null.
            msg = "Something's either very wrong with this contact " +
                    "or it's a contact for a 'hard' deleted Enterprise user: " +
                    "ownerCsuserId: " + ownerCsuserId +
                    " and contactId: " + contactId;
            log.error(fcn_name + ": " + msg);

            throw new UstoreContactMgrException(UstoreFaultCodes.RequiredDataMissing, msg);

        }

    }

    /**
     * Get all contacts with associated asmInstances
     *     This could throw a DM exception or might return null.
     *     We're ready to accept other cassandra host data - but we
     *     have not tested anything but the defaults.
     *
     * @param asmInstances
     * @param ownerCsuserId
     * @param cConnInfo
     * @param pConnInfo
     *
     * @return ContactList
     * @throws DMException, UstoreContactMgrException
     *
     *     If there was no response and nothing was found in the database
     *     just return the empty list. Note that this
     *     could throw a DMException! Log the warning and return.
     */
    @Override
    public ContactList getAllContactsWithAsmInstances(List<AsmInstance> asmInstances, long ownerCsuserId,
                                    CassandraConnectionInfo cConnInfo,
                                    PostgresConnectionInfo pConnInfo)
                            throws DMException, UstoreContactMgrException {
        final String fcn_name = "getAllContactsWithAsmInstances";

        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        if (isFiner) {
            if (cConnInfo != null){
                log.finer(fcn_name + ": enter with ASM Instances = " + asmInstances +
                    ", ownerCsuserId = " + ownerCsuserId +
                    ", cassandra connection info = " + cConnInfo);
            } else {

                log.finer(fcn_name + ": enter with ASM Instances = " + asmInstances +
                    ", ownerCsuserId = " + ownerCsuserId +
                    ", no cassandra connection info provided, using default connection info");
            }
        }

        /**
         *  If we're given nothing, that's not enough
         */
        if (asmInstances == null){
            log.warn(fcn_name + ": We got bad data: Asm Instances = " + asmInstances);
            // Unlike the no-contacts case, a null asmInstances gives a null ContactList, not an
            // empty one.
            return null;
        }

        // Same gate as in the single-contact read: a user whose contacts are being moved gets
        // DataNotAvailable before any list is fetched.
        validateUserDataOk(ownerCsuserId, cConnInfo);

        List<UstoreContactRecord> uCRList = getContactDM(cConnInfo).getAllContactsWithKeyspace(
                new UserStoreKeyspace(asmInstances), ownerCsuserId);

        List<ContactData> cDList = new ArrayList<>();

        // Stays null unless at least one contact survives filtering, so an empty ContactList
        // carries a null timestamp.
        Long lastTimeContactListUpdated = null;

        // A null or empty result from Cassandra skips conversion and the timestamp lookup, giving
        // an empty list with a null timestamp.
        if( (uCRList != null) && !uCRList.isEmpty() ){
            /**
             *  Now let's convert the UstoreContactRecord objects into ContactData objects
             */
            for (UstoreContactRecord uCR : uCRList){
                // Null entries in the fetched list are skipped silently rather than treated as
                // missing data.
                if (uCR == null) {
                    continue;
                }

                // The contact id is only used in the error message for a null address.
                UUID contactId = uCR.getKey().getId();

                ContactData cData = new ContactData(uCR, pConnInfo);

                /**
                 *  For ppm Users only, return a ContactData object only
                 *  if the address fields have data in them. If it doesn't have any data,
                 *  skip it.
                 */
                String contactDataAddress = cData.getAddress();

                // Example: records with addresses "a", "" and "b" give a two-element list; one
                // record with a null address anywhere aborts the whole call with
                // RequiredDataMissing, discarding contacts already converted.
                if (contactDataAddress != null){
                    if (!(contactDataAddress.isEmpty())){
                        cDList.add(cData);
                        if (isFinest) {
                            log.finest(fcn_name + ": The ppmAddress has real data in it: " + contactDataAddress);
                        }
                    }
                    else {
                        if (isFinest) {
                            log.finest(fcn_name + ": The ppmAddress was empty, so this contact is " +
                                "for a 'soft' deleted Enterprise user and we'll skip over it.");
                        }
                        continue;
                    }
                }

                else {
                    String msg = "Something's either very wrong with this contact " +
                            "or it's a contact for a 'hard' deleted Enterprise user: " +
                            "ownerCsuserId: " + ownerCsuserId +
                            " and contactId: " + contactId;
                    log.error(fcn_name + ": " + msg);

                    throw new UstoreContactMgrException(UstoreFaultCodes.RequiredDataMissing, msg);
                }

            }

            // The timestamp is fetched only when at least one contact was kept, so a user whose
            // contacts are all soft-deleted gets no timestamp lookup.
            if( (cDList != null) && ! cDList.isEmpty() ){
                lastTimeContactListUpdated = getUpdatedContactDM(cConnInfo).getUserInfoTimestamp(ownerCsuserId);

                // A user with kept contacts but no stored timestamp still gets the list, with the
                // timestamp forced to 0 and a warning logged.
                if(lastTimeContactListUpdated == null){
                    lastTimeContactListUpdated = 0L;
                    String msg = "Something's very wrong since ownerCsuserId: " + ownerCsuserId +
                            "'s lastTimeContactListUpdated timestamp was null, " +
                            "and they have contacts in their contact list. " +
                            "We will still return their contact list, but with a default value for lastTimeContactListUpdated of " +
                            lastTimeContactListUpdated + ".";
                    log.warn(fcn_name + ": " + msg);
                }
            }
        }

        if (isFiner) {
            // Logs either the size with a note or the number 0 when the list is empty.
            log.finer(fcn_name + ": leave, contact data list size = " + ( (cDList != null) && ! cDList.isEmpty() ?
                    (cDList.size() + " and that list was converted to a list of ContactData objects") : 0));
        }

        // The list itself is never null here; only the timestamp may be.
        return new ContactList(lastTimeContactListUpdated, cDList);
    }

    @Override
    public List<UpdatedUser> getUsersWithUpdatedContacts(long beginningAtTimeMillis, CassandraConnectionInfo cConnInfo) throws DMException {

        final String fcn_name = "getUsersWithUpdatedContacts";

        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            if (cConnInfo != null){
                log.finer(fcn_name + ": enter with beginningAtTimeMillis = " + beginningAtTimeMillis +
                        ", cassandra connection info = " + cConnInfo);
            } else {
                log.finer(fcn_name + ": enter with beginningAtTimeMillis = " + beginningAtTimeMillis +
                        ", no cassandra connection info provided, using default connection info");
            }
        }

        // Uses the same cached UpdatedContactsDM as the data-ok check for this connection info.
        UpdatedContactsDM ucDM = getUpdatedContactDM(cConnInfo);

        List<UpdatedUser> updatedUsers = ucDM.getUsersWithUpdatedContacts(beginningAtTimeMillis);

        List<UpdatedUser> updatedUserList = new ArrayList<>();

        // Each returned user is rebuilt as a new UpdatedUser from its id and update time, so the
        // caller gets a new list of new objects carrying those two fields.
        for (UpdatedUser user : updatedUsers) {

            updatedUserList.add(new UpdatedUser(user.getCsUserId(), user.getUpdateTimeMillis()));
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave, UpdatedUser list size = " + updatedUserList.size());
        }

        return updatedUserList;
    }

    /**
     * Throws if the user's contacts are currently being moved to a new keyspace.
     *
     * @param ownerCsuserId
     * @param cConnInfo
     *
     * @throws DMException
     * @throws UstoreContactMgrException
     */
    private void validateUserDataOk(long ownerCsuserId, CassandraConnectionInfo cConnInfo)
            throws DMException, UstoreContactMgrException {

        final String fcn_name = "validateUserDataOk";
        boolean userDataOk = getUpdatedContactDM(cConnInfo).getUserInfoDataOkFlag(ownerCsuserId);

        if (!userDataOk) {
            log.info(fcn_name + ": leave, " +
                    "ownerCsuserId " + ownerCsuserId + ", This User's community is changed. " +
                    "Contacts of this user are being moved to new keyspace.");
            // DataNotAvailable marks this as a temporary refusal, distinct from the
            // RequiredDataMissing raised for bad contact data.
            throw new UstoreContactMgrException(UstoreFaultCodes.DataNotAvailable,
                    "Contacts of the user with id = " + ownerCsuserId + " are being moved.");
        }
    }

    /**
     * This getUstoreContactKey method builds a ustore contact key given
     * an asm user's csuserId and the asm instances used in their contact list.
     *
     * @param csuserId
     * @param asmInstanceIds
     * @throws DMException
     */
    public UstoreContactKey getUstoreContactKey(long csuserId, List<Long> asmInstanceIds)
    throws DMException {

        final String fcn_name = "getUstoreContactKey";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        // Public helper not declared in UstoreContactMgrAPI; it builds a key from ids rather than
        // reading contacts.
        if (isFiner) {log.finer(fcn_name + ": enter with csuserId: " + csuserId +
                ", list of asmInstanceIds: " + asmInstanceIds);}
        // A new AsmDBMgr is created on every call and used only for host name lookups.
        AsmDBMgr dbMgr = new AsmDBMgr(new UtilityErrorHandler());
        List<AsmInstance> asmInstanceList = new ArrayList<AsmInstance>();
        try
        {
            // Order of the resulting instance list follows the order of the given ids.
            for (Long id : asmInstanceIds)
            {
                // Each id gets its host name from a database query; the other arguments are fixed
                // for every instance built here.
                AsmInstance instance = new AsmInstance(id, 0xFFFF,
                        dbMgr.queryAsmHostName(id),
                        false);
                if (isFinest) {log.finest(fcn_name + ": newly created Asminstance: "
                        + instance);}
                asmInstanceList.add(instance);
            }
        }
        catch (SQLException sql)
        {
            // One failed host name lookup aborts the whole key build, wrapping the SQLException as
            // the cause of a DMException and discarding instances already built.
            throw new DMException(fcn_name + ": had trouble getting the Asm's hostname ", sql);
        }
        UserStoreKeyspace keyspace = new UserStoreKeyspace(asmInstanceList);
        // Null is passed as the key's second argument, so the key is built from csuserId and the
        // keyspace alone.
        return new UstoreContactKey(csuserId, null, keyspace);
    }

    private ContactDM getContactDM(CassandraConnectionInfo cConnInfo) {

        // Fast path without the lock: once a ContactDM exists for this connection info, callers
        // read it from the synchronized map directly.
        ContactDM instance = contactDmMap.get(cConnInfo);

        if (instance == null) {
            synchronized (mutex) {
                // Second lookup under the lock, because another thread may have created and stored
                // the instance between the first check and acquiring the mutex.
                instance = contactDmMap.get(cConnInfo);
                if (instance == null) {
                    instance = new ContactDM(cConnInfo);
                    // Because both check and insert happen while holding mutex, at most one
                    // ContactDM is created per connection info key.
                    contactDmMap.putIfAbsent(cConnInfo,  instance);
                }
            }
        }

        return instance;

    }

    private UpdatedContactsDM getUpdatedContactDM(CassandraConnectionInfo cConnInfo) {

        // Same double-checked creation as getContactDM, sharing the same mutex, so creating either
        // kind of data manager blocks creation of the other.
        UpdatedContactsDM instance = ucDmMap.get(cConnInfo);

        if (instance == null) {

            synchronized(mutex) {
                instance = ucDmMap.get(cConnInfo);
                if (instance == null) {
                    instance = new UpdatedContactsDM(cConnInfo);
                    ucDmMap.putIfAbsent(cConnInfo, instance);
                }
            }
        }

        // Returns the cached instance, so all methods of this manager using equal connection info
        // share one UpdatedContactsDM.
        return instance;

    }
}
