/*
 * Names the prepared statements that a push notification DAO can request; a constant and its
 * positional bind values are handed to a statement builder to pick the query.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

public enum PushNotificationPreparedStatementType {
    GET_NOTIFICATION,
    SET_NOTIFICATION,
    DELETE_NOTIFICATION,
    GET_ALL_NOTIFICATION,
    DELETE_ALL_NOTIFICATION,
    GET_APN_MAPPING,
    GET_ALL_LOCAL_NOTIFICATION,
    SET_NOTIFICATION_UPDATE,
    GET_ALL_OWNED_BY_THIS_SM,
    BULK_DELETE_NOTIFICATION,
    COMMPROFILESETID_BY_BUCKET,
    BULK_COMMPROFILESETID_BY_BUCKET,
    GET_ALL_PN_BY_SIPINSTANCE_RANGE,
    GET_ALL_NOTIFICATION_BY_BUCKET,
    GET_NEXT_CHUNK_OF_ALL_NOTFICATION_BY_BUCKET;

}
