/*
 * Names each CQL statement on the updatedcontacts and userinfo tables; prepareStatement switches
 * on these constants to build the matching query.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

public enum UpdatedContactsPreparedStatementType {
    ADD_UPDATEDCONTACTS,
    GET_ALL_UPDATEDCONTACTS,
    DELETE_ALL_UPDATEDCONTACTS,
    IS_EMPTY_UPDATEDCONTACTS,
    TRUNCATE_UPDATEDCONTACTS,

    UPD_USERINFO_TIMESTAMP,
    UPD_USERINFO_DATAOK_FLAG,
    GET_USERINFO_DATASOK_FLAG,
    GET_USERINFO_TIMESTAMP,
    IS_EMPTY_USERINFO,
    TRUNCATE_USERINFO
};
