/*
 * Lists the call-history CQL statements; CallHistoryPreparedStatements.prepareStatement has a case
 * for each constant, and the last five cover reads, writes and deletes involving the
 * is_global_migrated flag.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

public enum CallHistoryPreparedStatementType {
    ADD_CALLLOG,
    ADD_CALLLOGIDS,
    DELETE_CALLLOG_SETID_AND_ID_GREATER_THAN,
    DELETE_ALL_CALLLOG_SETID,
    DELETE_CALLLOGIDS_SETID,
    DELETE_CALLLOG_SETID_AND_ID_EQUALS,
    DELETE_CALLLOGIDS_SETID_ID,
    GET_CALLLOG,
    GET_CALLLOGIDS,
    GET_CALLLOG_LIMIT,
    GET_SETID_CALLLOGIDS,
    GET_SETID_CALLLOGIDS_TOKEN,
    GET_USERID_COUNT_CALLLOGIDS,
    //Added for Migration
    GET_MIGRATION_CALLLOG,
    SET_MIGRATION_CALLLOG,
    CLEAR_MIGRATION_CALLLOG,
    GET_CALLLOG_WITH_GLOBALMIGRATED,
    GET_CALLLOG_LIMIT_WITH_GLOBALMIGRATED
    }
