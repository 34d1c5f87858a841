package com.jaltatia.ustore.client.mgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.helpers.PostgresConnectionInfo;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.ustore.client.UstoreContactMgrException;
import com.jaltatia.ustore.client.objectapi.ContactData;
import com.jaltatia.ustore.client.objectapi.ContactList;
import com.jaltatia.ustore.objectapi.UpdatedUser;

import java.util.List;
import java.util.UUID;

/**
 * UstoreContactMgrAPI defines the interface for all
 *     contact related operations.
 *
 */

public interface UstoreContactMgrAPI
{
    /**
     *  Retrieve the contact details related to the given asmInstances and ownerCsuserId and contactId data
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
    public ContactData getContactWithAsmInstances(List<AsmInstance> asmInstances, long ownerCsuserId,
            UUID contactId,  CassandraConnectionInfo cConnInfo, PostgresConnectionInfo pConnInfo)
    throws DMException, UstoreContactMgrException;

    /**
     * Get all contacts with associated asmInstances
     *     This could throw a DM exception or might return null.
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
    public ContactList getAllContactsWithAsmInstances(List<AsmInstance> asmInstances, long ownerCsuserId,
                            CassandraConnectionInfo cConnInfo, PostgresConnectionInfo pConnInfo)
    throws DMException, UstoreContactMgrException;

    /**
     * Get all Users with an updated contact list
     *     This could throw a DM exception.
     *
     * @param beginningAtTimeMillis
     * @param cConnInfo
     *
     * @return A list of UpdatedUser model objects from the user store api object package.
     * @throws DMException
     */
    public List<UpdatedUser> getUsersWithUpdatedContacts(long beginningAtTimeMillis, CassandraConnectionInfo cConnInfo)
    throws DMException;

}
