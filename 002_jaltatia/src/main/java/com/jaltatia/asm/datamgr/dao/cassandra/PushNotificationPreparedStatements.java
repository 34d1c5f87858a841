/*
 * Maps each PushNotificationPreparedStatementType to CQL text on the
 * global_user_dc.pushnotification table and prepares it through the inherited prepareQuery,
 * passing the keyspace builder along. The statements are fixed strings assembled from shared
 * filter fragments, and only the single-row read gets its WHERE clause appended at prepare time.
 * Callers bind values by position, so the order of the markers in each statement is what callers
 * must follow: in writes the key columns come after the SET values, and LIMIT is always the last
 * marker. The range variants take the last seen commprofilesetid or sipInstanceId, so large result
 * sets can be read page by page.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.datastax.driver.core.PreparedStatement;

/**
 * This class provides access to all the prepared statement used for push notifications.
 */
public class PushNotificationPreparedStatements extends PreparedStatements<PushNotificationPreparedStatementType> {

    /**
     * Prefixed to the table name so every statement names its keyspace explicitly.
     */
    public static final String KEYSPACE = "global_user_dc";

    private static final String PUSH_NOTIFICATION_CF = PushNotificationPreparedStatements.KEYSPACE + ".pushnotification";

    /**
     * Two markers, bucketid then commprofilesetid; shared by the list, range and delete-all
     * statements.
     */
    private static final String PARTITION_KEY_FILTER = " WHERE bucketid=? AND commprofilesetid=?";
    /**
     * Narrows to one sipInstanceId. Only GET_NOTIFICATION uses it, and it is appended in
     * prepareStatement.
     */
    private static final String PARTITION_KEY_AND_CLUSTER_FILTER = " WHERE bucketid=? AND commprofilesetid=? AND sipInstanceId=?";
    /**
     * The single marker binds a whole collection of commprofilesetid values. No bucketid is given,
     * so this filter alone selects the rows.
     */
    private static final String PARTITION_KEY_LOCAL_FILTER = " WHERE commprofilesetid IN ?";

    /**
     * Has no WHERE clause of its own; prepareStatement appends PARTITION_KEY_AND_CLUSTER_FILTER,
     * giving three markers: bucketid, commprofilesetid, sipInstanceId.
     */
    private static final String GET_NOTIFICATION = 
        "SELECT "
        + "commprofilesetid,"
        + "pushNotificationServiceType, "
        + "applicationType,"
        + "applicationPushToken, "
        + "applicationVoIPPushToken, "
        + "sipInstanceId,"
        + "delayedEC500Information_alternateNetworkType, "
        + "delayedEC500Information_alterneteNetworkAddres,"
        + "controls_enableIncomingCallNotification,"
        + "controls_enableMessageWaitingIndication,"
        + "controls_useVoIPPushNotificationChannelForIncomingCalls,"
        + "controls_useDevelopmentPushNotificationNetwork,"
        + "encryptionScheme, "
        + "encryptionKey, "
        + "activationTime"
        + " FROM " + PUSH_NOTIFICATION_CF;

    /**
     * Thirteen SET markers followed by three key markers, 16 in all, bound in exactly this column
     * order. As a CQL UPDATE it writes the row whether or not it already exists.
     */
    private static final String SET_NOTIFICATION = "UPDATE " + PUSH_NOTIFICATION_CF
        + " set "
        + "activationTime=?,"
        + "applicationPushToken=?,"
        + "applicationType=?,"
        + "applicationVoIPPushToken=?,"
        + "controls_enableIncomingCallNotification=?,"
        + "controls_enableMessageWaitingIndication=?,"
        + "controls_useDevelopmentPushNotificationNetwork=?,"
        + "controls_useVoIPPushNotificationChannelForIncomingCalls=?,"
        + "delayedEC500Information_alternateNetworkType=?,"
        + "delayedEC500Information_alterneteNetworkAddres=?,"
        + "encryptionKey=?,"
        + "encryptionScheme=?,"
        + "pushNotificationServiceType=?"
        + " WHERE bucketid=? AND commprofilesetid=? AND sipInstanceId=?";

    /**
     * Binds in a different column order from SET_NOTIFICATION, leaves out activationTime, and adds
     * encryptionKeyTimeStamp and updateDateTime. That gives 14 SET markers plus 3 key markers, 17
     * in all.
     */
    private static final String SET_NOTIFICATION_UPDATE =
        "UPDATE " + PUSH_NOTIFICATION_CF
        + " set "
        + "pushNotificationServiceType=?,"
        + "applicationType=?,"
        + "applicationPushToken=?,"
        + "applicationVoIPPushToken=?,"
        + "delayedEC500Information_alternateNetworkType=?,"
        + "delayedEC500Information_alterneteNetworkAddres=?,"
        + "controls_enableIncomingCallNotification=?,"
        + "controls_enableMessageWaitingIndication=?,"
        + "controls_useVoIPPushNotificationChannelForIncomingCalls=?,"
        + "controls_useDevelopmentPushNotificationNetwork=?,"
        + "encryptionScheme=?,"
        + "encryptionKey=?,"
        + "encryptionKeyTimeStamp=?,"
        + "updateDateTime=?"
        + " WHERE bucketid=? AND commprofilesetid=? AND sipInstanceId=?";

    // Deletes only one push notification registration information
    private static final String DELETE_NOTIFICATION = "DELETE FROM " + PUSH_NOTIFICATION_CF + " WHERE bucketid=? AND commprofilesetid=? AND sipInstanceId=?";

    /**
     * Returns every sipInstanceId row of one bucketid/commprofilesetid pair, capped by the third
     * marker, the LIMIT.
     */
    private static final String GET_ALL_NOTIFICATION =
        "SELECT "
        + "commprofilesetid,"
        + "pushNotificationServiceType, "
        + "applicationType,"
        + "applicationPushToken, "
        + "applicationVoIPPushToken, "
        + "sipInstanceId,"
        + "delayedEC500Information_alternateNetworkType, "
        + "delayedEC500Information_alterneteNetworkAddres,"
        + "controls_enableIncomingCallNotification,"
        + "controls_enableMessageWaitingIndication,"
        + "controls_useVoIPPushNotificationChannelForIncomingCalls,"
        + "controls_useDevelopmentPushNotificationNetwork,"
        + "encryptionScheme, "
        + "encryptionKey, "
        + "activationTime FROM " + PUSH_NOTIFICATION_CF
        + PARTITION_KEY_FILTER
        + " LIMIT ? ALLOW FILTERING";

    /**
     * Four markers: bucketid, commprofilesetid, the last sipInstanceId already read, and LIMIT.
     * For example, if a page of 100 rows ends at sipInstanceId "s9", the next call binds "s9". The
     * strict > keeps that row from being returned twice.
     */
    private static final String GET_ALL_PN_BY_SIPINSTANCE_RANGE =
        "SELECT "
        + "commprofilesetid,"
        + "pushNotificationServiceType, "
        + "applicationType,"
        + "applicationPushToken, "
        + "applicationVoIPPushToken, "
        + "sipInstanceId,"
        + "delayedEC500Information_alternateNetworkType, "
        + "delayedEC500Information_alterneteNetworkAddres,"
        + "controls_enableIncomingCallNotification,"
        + "controls_enableMessageWaitingIndication,"
        + "controls_useVoIPPushNotificationChannelForIncomingCalls,"
        + "controls_useDevelopmentPushNotificationNetwork,"
        + "encryptionScheme, "
        + "encryptionKey, "
        + "activationTime FROM " + PUSH_NOTIFICATION_CF
        + PARTITION_KEY_FILTER
        + " AND sipInstanceId > ?"
        + " LIMIT ? ALLOW FILTERING";

    /**
     * Only bucketid and commprofilesetid are bound, so every sipInstanceId row of that pair is
     * removed, not just one registration.
     */
    private static final String DELETE_ALL_NOTIFICATION = "DELETE FROM " + PUSH_NOTIFICATION_CF + PARTITION_KEY_FILTER;

    /**
     * Has no LIMIT, so every row for the bound commprofilesetid list comes back in one result.
     */
    private static final String GET_ALL_LOCAL_NOTIFICATION =
        "SELECT "
        + "commprofilesetid,"
        + "pushNotificationServiceType, "
        + "applicationType,"
        + "applicationPushToken, "
        + "applicationVoIPPushToken, "
        + "sipInstanceId,"
        + "delayedEC500Information_alternateNetworkType, "
        + "delayedEC500Information_alterneteNetworkAddres,"
        + "controls_enableIncomingCallNotification,"
        + "controls_enableMessageWaitingIndication,"
        + "controls_useVoIPPushNotificationChannelForIncomingCalls,"
        + "controls_useDevelopmentPushNotificationNetwork,"
        + "encryptionScheme, "
        + "encryptionKey, "
        + "activationTime FROM " + PUSH_NOTIFICATION_CF
        + PARTITION_KEY_LOCAL_FILTER;

    /**
     * Returns one result row per stored row, not distinct values, so the same commprofilesetid can
     * appear more than once within the LIMIT.
     */
    private static final String COMMPROFILESETID_BY_BUCKET = "SELECT commprofilesetid "
        + "FROM " + PUSH_NOTIFICATION_CF
        + " WHERE bucketid = ? LIMIT ?";

    /**
     * Continues COMMPROFILESETID_BY_BUCKET: bind the last commprofilesetid read as the second
     * marker to fetch the next LIMIT rows after it.
     */
    private static final String BULK_COMMPROFILESETID_BY_BUCKET = "SELECT commprofilesetid "
        + "FROM " + PUSH_NOTIFICATION_CF
        + " WHERE bucketid = ? AND commprofilesetid > ? LIMIT ?";

    /**
     * Three markers: bucketid, a collection of commprofilesetid values, and LIMIT.
     */
    private static final String GET_ALL_NOTIFICATION_BY_BUCKET = 
        "SELECT "
        + "commprofilesetid,"
        + "pushNotificationServiceType, "
        + "applicationType,"
        + "applicationPushToken, "
        + "applicationVoIPPushToken, "
        + "sipInstanceId,"
        + "delayedEC500Information_alternateNetworkType, "
        + "delayedEC500Information_alterneteNetworkAddres,"
        + "controls_enableIncomingCallNotification,"
        + "controls_enableMessageWaitingIndication,"
        + "controls_useVoIPPushNotificationChannelForIncomingCalls,"
        + "controls_useDevelopmentPushNotificationNetwork,"
        + "encryptionScheme, "
        + "encryptionKey, "
        + "activationTime FROM " + PUSH_NOTIFICATION_CF
        + " WHERE bucketid=? AND commprofilesetid IN ?"
        + " LIMIT ?";

    /**
     * Same as GET_ALL_NOTIFICATION_BY_BUCKET but with a third marker, the last sipInstanceId read,
     * ahead of LIMIT, so reading can resume after a page.
     */
    private static final String GET_NEXT_CHUNK_OF_ALL_NOTFICATION_BY_BUCKET =
        "SELECT "
        + "commprofilesetid,"
        + "pushNotificationServiceType, "
        + "applicationType,"
        + "applicationPushToken, "
        + "applicationVoIPPushToken, "
        + "sipInstanceId,"
        + "delayedEC500Information_alternateNetworkType, "
        + "delayedEC500Information_alterneteNetworkAddres,"
        + "controls_enableIncomingCallNotification,"
        + "controls_enableMessageWaitingIndication,"
        + "controls_useVoIPPushNotificationChannelForIncomingCalls,"
        + "controls_useDevelopmentPushNotificationNetwork,"
        + "encryptionScheme, "
        + "encryptionKey, "
        + "activationTime FROM " + PUSH_NOTIFICATION_CF
        + " WHERE bucketid=? AND commprofilesetid IN ?"
        + " AND sipInstanceId > ?"
        + " LIMIT ?";

    /**
     * Hands the enum of statement types and the session DAO to the base class.
     */
    public PushNotificationPreparedStatements(SessionDAO dao) {
        super(PushNotificationPreparedStatementType.class, dao);
    }

    /**
     * Chooses the CQL text for queryType and returns the result of prepareQuery on it together
     * with keyspaceBuilder.
     */
    @Override
    protected PreparedStatement prepareStatement(PushNotificationPreparedStatementType queryType, UserStoreKeyspaceBuilder keyspaceBuilder)
        throws DMException {

        // A builder is used because GET_NOTIFICATION is assembled from two fragments; every other
        // case appends a single complete string.
        StringBuilder query = new StringBuilder();

        switch (queryType) {
            case GET_NOTIFICATION: {
                // The result is the shared column list followed by " WHERE bucketid=? AND
                // commprofilesetid=? AND sipInstanceId=?", a read of one row.
                query.append(GET_NOTIFICATION).append(PARTITION_KEY_AND_CLUSTER_FILTER);
            }
            break;
            case SET_NOTIFICATION: {
                query.append(SET_NOTIFICATION);
            }
            break;
            case SET_NOTIFICATION_UPDATE: {
                query.append(SET_NOTIFICATION_UPDATE);
            }
            break;
            case DELETE_NOTIFICATION: {
                query.append(DELETE_NOTIFICATION);
            }
            break;
            case GET_ALL_NOTIFICATION: {
                query.append(GET_ALL_NOTIFICATION);
            }
            break;
            case DELETE_ALL_NOTIFICATION: {
                query.append(DELETE_ALL_NOTIFICATION);
            }
            break;
            case GET_ALL_LOCAL_NOTIFICATION: {
                query.append(GET_ALL_LOCAL_NOTIFICATION);
            }
            break;
            case GET_ALL_PN_BY_SIPINSTANCE_RANGE: {
                query.append(GET_ALL_PN_BY_SIPINSTANCE_RANGE);
            }
            break;
            case COMMPROFILESETID_BY_BUCKET: {
                query.append(COMMPROFILESETID_BY_BUCKET);
            }
            break;
            case BULK_COMMPROFILESETID_BY_BUCKET: {
                query.append(BULK_COMMPROFILESETID_BY_BUCKET);
            }
            break;
            case GET_ALL_NOTIFICATION_BY_BUCKET: {
                query.append(GET_ALL_NOTIFICATION_BY_BUCKET);
            }
            break;
            case GET_NEXT_CHUNK_OF_ALL_NOTFICATION_BY_BUCKET: {
                query.append(GET_NEXT_CHUNK_OF_ALL_NOTFICATION_BY_BUCKET);
            }
            break;
            default:
                break;
        }

        // The keyspace builder is passed along here, unlike in the sminfo statements, which call
        // prepareQuery without it.
        return prepareQuery(query.toString(), keyspaceBuilder);
    }
}
