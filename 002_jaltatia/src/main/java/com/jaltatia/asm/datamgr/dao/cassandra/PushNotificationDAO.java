/*
 * Stores, reads and deletes push notification client records in Cassandra, each keyed by a bucket
 * number, a comm profile set id and a SIP instance id. Every operation builds a
 * PNPreparedStatementBuilder from a statement type and positional bind values, then runs it
 * through the shared sessionDAO against the single ksBuilder keyspace. The bucket is always
 * derived from the id by findBucketByCommProfileSetId, so reads, writes and deletes for one id
 * land in the same bucket. The multi-row reads page by hand: each follow-up query restarts after
 * the last row already mapped, and the loop stops once a query comes back empty.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AESEncrypter;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.objectapi.DelayedEC500NetworkType;
import com.jaltatia.asm.datamgr.objectapi.PushNotificationClientInstance;
import com.jaltatia.asm.datamgr.objectapi.PushNotificationServiceControls;
import com.jaltatia.asm.datamgr.objectapi.PushNotificationServiceDelayedEC500Info;
import com.jaltatia.asm.datamgr.objectapi.PushNotificationServiceType;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Cassandra CRUD operations for push notification client instances.
 */
public class PushNotificationDAO extends SessionBasedDAO {
    private static final Logger log = AsmLogger.getLogger(PushNotificationDAO.class);

    /**
     * Not read by any method in this class.
     */
    private static final int maxDeleteLimit = 5000;
    /**
     * Passed as the last bind value of every paged query. getAllPushNotificationByBucket also
     * treats a batch of exactly this many rows as the sign that another chunk may follow.
     */
    private final static int FETCHSIZE = 500;
    /**
     * Divisor for the bucket number and the bucket count given to BucketRangeIterator. Changing it
     * moves existing ids to other buckets, so stored rows would no longer be found by the same id.
     */
    private final static int bucketSize = 100;
    
    /**
     * Built from the same sessionDAO as this DAO and read by each PNPreparedStatementBuilder to
     * resolve a statement type.
     */
    private final PushNotificationPreparedStatements preparedStatements;

    /**
     * One fixed keyspace builder, wrapping the "global_user_dc" keyspace. It is shared by every
     * statement build and every execution in this class.
     */
    private final UserStoreKeyspaceBuilder ksBuilder = new NullUserStoreKeyspaceBuilder(new UserStoreKeyspace("global_user_dc"));

    /**
     * An inner, non-static class, so it can only be created through a DAO instance, whose
     * preparedStatements it passes up. The args are positional and must match the placeholders of
     * the chosen statement type in order.
     */
    public class PNPreparedStatementBuilder extends PreparedStatementBuilder<PushNotificationPreparedStatementType> {

        public PNPreparedStatementBuilder(final PushNotificationPreparedStatementType type, final UserStoreKeyspaceBuilder builder, final Object... args) {
            super(preparedStatements, type, builder, args);
        }
        
        @Override
        public Statement getStatement() throws DMException{
            return super.getStatement();
        }
    }
    public PushNotificationDAO(SessionDAO sessionDAO) {
        super(sessionDAO);
        preparedStatements = new PushNotificationPreparedStatements(sessionDAO);
    }
    
    /**
     * Walks bucket ranges of the same keyspace, using this class's bucket count of 100 and
     * skipping the given down nodes.
     */
    public BucketRangeIterator newBucketRangeIterator(List<InetAddress> downNodes) throws UnknownHostException, DMException  {
        return new BucketRangeIterator(sessionDAO, "global_user_dc",bucketSize, downNodes);
    }

    /**
     * Returns null when no row matches. Only the first row is mapped, since the bucket, the id and
     * the SIP instance id together select one record.
     */
    public PushNotificationClientInstance getPushNotification(long commProfileSetId, String sipInstanceId) throws DMException {
        String fcn_name = "getPushNotification";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTime = 0;
        PushNotificationClientInstance pushNotification = null;
        if (isFiner) {
            log.finer(fcn_name + ": enter with commProfileSetId=" + commProfileSetId + ", sipInstanceId=" + sipInstanceId);
        }
        int bucketId = findBucketByCommProfileSetId(commProfileSetId);
        PNPreparedStatementBuilder psBuilder = new PNPreparedStatementBuilder(PushNotificationPreparedStatementType.GET_NOTIFICATION, ksBuilder,
                bucketId, commProfileSetId, sipInstanceId);
        
        if (isFinest) {
            startTime = System.currentTimeMillis();
        }
        ResultSet rs = sessionDAO.executeStatement(psBuilder, ksBuilder);
        if (!rs.isExhausted()) {
            Row row = rs.one();
            pushNotification = pushNotificationMapper(row);
        }
        if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest(fcn_name + ": getPushNotification took " + (endTime - startTime));
        }

        if (isFiner) {
            log.finer(fcn_name + ": Leave: with pushNotification=" + pushNotification);
        }
        return pushNotification;

    }

    /**
     * Plain remainder by 100. For example, 12345 maps to 45 and 100 maps to 0. Because Java's %
     * keeps the sign, a negative id such as -7 yields bucket -7.
     */
    public static int findBucketByCommProfileSetId(long commProfileSetId) {
        return (int) (commProfileSetId % bucketSize);

    }

    /**
     * Column names must match the table exactly, including their spelling. valueOf throws
     * IllegalArgumentException for a service type name that is not an enum constant.
     * setPushNotification writes name(), so values it stored read back. activationTime must be
     * present, since its getTime() is called directly.
     */
    private PushNotificationClientInstance pushNotificationMapper(Row row) {
        return new PushNotificationClientInstance(
                row.getLong("commProfileSetId"),
                PushNotificationServiceType.valueOf(row.getString("pushNotificationServiceType")),
                row.getString("applicationType"),
                row.getString("applicationPushToken"),
                row.getString("applicationVoIPPushToken"),
                row.getString("sipInstanceId"),
                new PushNotificationServiceDelayedEC500Info(
                        DelayedEC500NetworkType.fromString(row.getString("delayedEC500Information_alternateNetworkType")),
                        row.getString("delayedEC500Information_alterneteNetworkAddres")),
                new PushNotificationServiceControls(
                        row.getBool("controls_enableIncomingCallNotification"),
                        row.getBool("controls_enableMessageWaitingIndication"),
                        row.getBool("controls_useVoIPPushNotificationChannelForIncomingCalls"),
                        row.getBool("controls_useDevelopmentPushNotificationNetwork")),
                AESEncrypter.EncryptionScheme.create(row.getString("encryptionScheme")),
                (row.getString("encryptionKey")),
                Long.valueOf(row.getTimestamp("activationTime").getTime()));
    }

    /**
     * Returns an empty list when the id has no rows.
     */
    public List<PushNotificationClientInstance> getAllPushNotification(long commProfileSetId) throws DMException {

        String fcn_name = "getAllPushNotification";

        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTime = 0;
        List<PushNotificationClientInstance> pushNotificationList = new ArrayList<PushNotificationClientInstance>();
        if (isFiner) {
            log.finer(fcn_name + ": enter with commProfileSetId=" + commProfileSetId);
        }
        int bucketId = findBucketByCommProfileSetId(commProfileSetId);
        // The first page is selected by bucket and id alone.
        PNPreparedStatementBuilder psBuilder = new PNPreparedStatementBuilder(PushNotificationPreparedStatementType.GET_ALL_NOTIFICATION, ksBuilder,
                bucketId, commProfileSetId, FETCHSIZE);
        
        if (isFinest) {
            startTime = System.currentTimeMillis();
        }
        ResultSet rs = sessionDAO.executeStatement(psBuilder, ksBuilder);
        while (!rs.isExhausted()) {
            Iterator<Row> iterator = rs.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                pushNotificationList.add(pushNotificationMapper(row));
            }
            // The list cannot be empty here: the result set was not exhausted, so the inner loop
            // added at least one row.
            PushNotificationClientInstance lastPushNotificationClientInstance = pushNotificationList.get(pushNotificationList.size() - 1);
            long lastcommProfileSetId = lastPushNotificationClientInstance.getCommProfileSetId();
            String sipInstanceId = lastPushNotificationClientInstance.getSipInstanceId();
            // This always equals bucketId, because every row returned carries the queried id.
            int lastbucketId = findBucketByCommProfileSetId(lastcommProfileSetId);

            // Keyset paging: it asks for rows after the last id and SIP instance id already
            // collected. The outer loop ends when this query returns nothing.
            psBuilder = new PNPreparedStatementBuilder(PushNotificationPreparedStatementType.GET_ALL_PN_BY_SIPINSTANCE_RANGE, ksBuilder, lastbucketId,
            		lastcommProfileSetId, sipInstanceId, FETCHSIZE);

            rs = sessionDAO.executeStatement(psBuilder, ksBuilder);
        }
        if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest(fcn_name + ": PushNotificationDAO.getAllPushNotification took " + (endTime - startTime));
        }
        if (isFiner) {
            log.finer(fcn_name + ": Leave: with pushNotificationList=" + pushNotificationList);
        }
        return pushNotificationList;
    }

    /**
     * Upsert of one record. The bucket, id and SIP instance id are bound last, after the data
     * columns. The controls and the encryption scheme must be non-null, because their getters are
     * called unguarded.
     */
    public void setPushNotification(PushNotificationClientInstance pushNotificationInstance) throws DMException {
        String fcn_name = "setPushNotification";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTime = 0;
        if (isFiner) {
            log.finer(fcn_name + ": enter with pushNotificationInstance=" + pushNotificationInstance);
        }
        if (isFinest) {
            startTime = System.currentTimeMillis();
        }
        PNPreparedStatementBuilder psBuilder = null;
        PushNotificationServiceControls controls = pushNotificationInstance.getControls();
        PushNotificationServiceDelayedEC500Info delayedEC500Information = pushNotificationInstance.getDelayedEC500Information();
        String alternateNetworkType = null;
        String alternateNetworkAddress = null;
        // Without delayed EC500 info, both alternate network columns are bound as null rather than
        // skipped.
        if (delayedEC500Information != null) {
            alternateNetworkType = delayedEC500Information.getAlternateNetworkType().getValue();
            alternateNetworkAddress = delayedEC500Information.getAlternateNetworkAddress();
        }
        // The order of the values must follow the placeholders of SET_NOTIFICATION. The control
        // flags are bound with the development-network flag before the VoIP-channel flag, which is
        // the reverse of the order the mapper reads them.
        psBuilder = new PNPreparedStatementBuilder(PushNotificationPreparedStatementType.SET_NOTIFICATION, ksBuilder,
                new Timestamp(pushNotificationInstance.getActivationTime()),
                pushNotificationInstance.getApplicationPushToken(),
                pushNotificationInstance.getApplicationType(),
                pushNotificationInstance.getApplicationVoIPPushToken(),
                controls.getEnableIncomingCallNotification(),
                controls.getEnableMessageWaitingIndication(),
                controls.isUseDevelopmentPushNotificationNetwork(),
                controls.isUseVoIPPushNotificationChannelForIncomingCalls(),
                alternateNetworkType,
                alternateNetworkAddress,
                pushNotificationInstance.getEncryptionKey(),
                pushNotificationInstance.getEncryptionScheme().getNameWithKeyLength(),
                pushNotificationInstance.getPushNotificationServiceType().name(),
                findBucketByCommProfileSetId(pushNotificationInstance.getCommProfileSetId()),
                pushNotificationInstance.getCommProfileSetId(),
                pushNotificationInstance.getSipInstanceId());
        sessionDAO.executeStatement(psBuilder, ksBuilder);

        if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest(fcn_name + ": PushNotificationDAO.setPushNotification took " + (endTime - startTime));
        }

        if (isFiner) {
            log.finer(fcn_name + ": Leave: after saving pushNotificationinstance");
        }
    }

    public void deletePushNotification(long commProfileSetId, String sipInstanceId) throws DMException {
        String fcn_name = "deletePushNotification";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTime = 0;
        if (isFiner) {
            log.finer(fcn_name + ": enter with commProfileSetId=" + commProfileSetId + ",sipInstanceId=" + sipInstanceId);
        }

        int bucketId = findBucketByCommProfileSetId(commProfileSetId);
        PNPreparedStatementBuilder psBuilder = new PNPreparedStatementBuilder(PushNotificationPreparedStatementType.DELETE_NOTIFICATION, ksBuilder,
                bucketId, commProfileSetId, sipInstanceId);
        
        if (isFinest) {
            startTime = System.currentTimeMillis();
        }
        sessionDAO.executeStatement(psBuilder, ksBuilder);
        if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest(fcn_name + ": PushNotificationDAO.deletePushNotification took " + (endTime - startTime));
        }
        if (isFiner) {
            log.finer(fcn_name + ": Leave: after deleting pushNotificationinstance");
        }
    }

    /**
     * Removes every record of the id within its bucket in one statement.
     */
    public void deleteAllPushNotification(long commProfileSetId) throws DMException {
        String fcn_name = "deleteAllPushNotification";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTime = 0;
        if (isFiner) {
            log.finer(fcn_name + ": enter with commProfileSetId=" + commProfileSetId);
        }
        if (isFinest) {
            startTime = System.currentTimeMillis();
        }
        int bucketId = findBucketByCommProfileSetId(commProfileSetId);
        PNPreparedStatementBuilder psBuilder = new PNPreparedStatementBuilder(PushNotificationPreparedStatementType.DELETE_ALL_NOTIFICATION, ksBuilder,
                bucketId, commProfileSetId);
        if (isFinest) {
            startTime = System.currentTimeMillis();
        }
        sessionDAO.executeStatement(psBuilder, ksBuilder);
        if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest(fcn_name + ": deleteAllPushNotification took " + (endTime - startTime));
        }
        if (isFiner) {
            log.finer(fcn_name + ": Leave: after deleting pushNotificationinstance");
        }
    }

    /**
     * Results are concatenated in the order of the ids given. An id whose lookup throws is logged
     * and adds nothing, so the caller gets a partial list instead of an exception.
     */
    public List<PushNotificationClientInstance> getAllLocalPushNotification(List<Long> localCommprofileSetIds) throws DMException {

        String fcn_name = "getAllLocalPushNotification";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTime = 0;
        List<PushNotificationClientInstance> pushNotificationList = new ArrayList<PushNotificationClientInstance>();
        if (isFiner) {
            log.finer(fcn_name + ": enter ");
        }
        if (isFinest) {
            startTime = System.currentTimeMillis();
        }
        localCommprofileSetIds.stream()
                .map(commProfileSetId -> {
                    List<PushNotificationClientInstance> pushnotifications = new ArrayList<PushNotificationClientInstance>();
                    try {
                        pushnotifications = getAllPushNotification(commProfileSetId);
                    }
                    catch (Exception e) {
                        log.error("getAllLocalPushNotification: caught exception " + e, e);
                    }
                    return pushnotifications;
                }).forEach(pushnotification -> pushNotificationList.addAll(pushnotification));
        if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest(fcn_name + ": getAllLocalPushNotification took " + (endTime - startTime));
        }

        if (isFiner) {
            log.finer(fcn_name + ": Leave: with pushNotificationList=" + pushNotificationList);
        }
        return pushNotificationList;

    }

    /**
     * bucketId must hold an Integer, because the cast unboxes it. The caller's list is sorted in
     * place. That sort is required by the binarySearch below and gives the chunks a predictable id
     * order.
     */
    public List<PushNotificationClientInstance> getAllPushNotificationByBucket(Object bucketId, List<Long> commProfileSetlist) throws DMException {
        String fcn_name = "getAllPushNotification_bucket";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTime = 0;
        int bucket_Id = (int) bucketId;
        List<PushNotificationClientInstance> pushNotificationList = new ArrayList<PushNotificationClientInstance>();
        Collections.sort(commProfileSetlist);
        PNPreparedStatementBuilder psBuilder = new PNPreparedStatementBuilder(PushNotificationPreparedStatementType.GET_ALL_NOTIFICATION_BY_BUCKET, ksBuilder,
                bucket_Id, commProfileSetlist, FETCHSIZE);
        if (isFinest) {
            startTime = System.currentTimeMillis();
        }
        ResultSet rs = sessionDAO.executeStatement(psBuilder, ksBuilder);
        // After the inner loop drains rs, the condition is re-checked. rs is only replaced when a
        // full chunk came back, so a short chunk ends the loop.
        while (!rs.isExhausted()) {
            Iterator<Row> iterator = rs.iterator();
            int cnt = 0;
            while (iterator.hasNext()) {
                Row row = iterator.next();
                pushNotificationList.add(pushNotificationMapper(row));
                cnt++;
            }
            // A full chunk means more rows may exist. The next query resumes after the last SIP
            // instance id, within the id list starting at the last id seen.
            if (cnt == FETCHSIZE) {
                PushNotificationClientInstance lastPushNotificationClientInstance = pushNotificationList.get(pushNotificationList.size() - 1);
                String sipInstanceId = lastPushNotificationClientInstance.getSipInstanceId();
                long lastcommProfileSetId = lastPushNotificationClientInstance.getCommProfileSetId();
                // For example, with a sorted list [3, 7, 12] and a last row for id 7, fromIndex is
                // 1 and the sublist is [7, 12]. The id 7 is kept so that its remaining SIP
                // instance ids are still fetched.
                int fromIndex = Collections.binarySearch(commProfileSetlist, lastcommProfileSetId);
                List<Long> subList = commProfileSetlist.subList(fromIndex, commProfileSetlist.size());

                psBuilder = new PNPreparedStatementBuilder(PushNotificationPreparedStatementType.GET_NEXT_CHUNK_OF_ALL_NOTFICATION_BY_BUCKET, ksBuilder,
                        bucket_Id, subList, sipInstanceId, FETCHSIZE);

                rs = sessionDAO.executeStatement(psBuilder, ksBuilder);
            }
        }
        if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest(fcn_name + ": took " + (endTime - startTime));
        }
        if (isFiner) {
            log.finer(fcn_name + ": Leave: with pushNotificationList=" + pushNotificationList);
        }
        return pushNotificationList;
    }
    
    /**
     * Adds each distinct comm profile set id stored in the bucket to the caller's collection,
     * instead of returning a list. The duplicate check only compares a row with the one before it.
     * It therefore relies on rows for one id arriving next to each other.
     */
    public void getCommProfileSetIdByLocalBucket(int bucketId, Collection<Long> commProfileSetIds) throws DMException{
           
        String fcn_name = "getPushNotificationByLocalBucket";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTime = 0;
        // Carries the last id seen across pages. This lets a duplicate split across two pages
        // still be skipped, and lets the next query resume after it.
        long last_commProfileSetId =0;
        long secondLast_commProfileSetId =0;
        if (isFiner) {
            log.finer(fcn_name + ": enter with bucketRangeForSM=" + bucketId);
        }

        if (isFinest) {
            startTime = System.currentTimeMillis();
        }
        PNPreparedStatementBuilder psBuilder = new PNPreparedStatementBuilder(PushNotificationPreparedStatementType.COMMPROFILESETID_BY_BUCKET, ksBuilder,
                bucketId, FETCHSIZE);

        ResultSet rs = sessionDAO.executeStatement(psBuilder, ksBuilder);

        while (!rs.isExhausted()) {
            Iterator<Row> iterator = rs.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                last_commProfileSetId = row.getLong("commprofilesetid");
                // For example, rows with ids 5, 5, 9 add 5 and then 9. The previous id starts at
                // 0, so a first row whose id is 0 is not added.
                if (last_commProfileSetId != secondLast_commProfileSetId) {
                    commProfileSetIds.add(last_commProfileSetId);
                }
                secondLast_commProfileSetId = last_commProfileSetId;
            }
            // Resumes the scan after the last id read. The loop ends when this query returns no
            // rows.
            psBuilder = new PNPreparedStatementBuilder(PushNotificationPreparedStatementType.BULK_COMMPROFILESETID_BY_BUCKET, ksBuilder, bucketId,
                    last_commProfileSetId, FETCHSIZE);
            rs = sessionDAO.executeStatement(psBuilder, ksBuilder);

        }

        if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest(fcn_name + ": getPushNotificationByLocalBucket took " + (endTime - startTime));
        }
        if (isFiner) {
            log.finer(fcn_name + ": Leave: with commProfileList=" + commProfileSetIds);
        }
        // Logged at info level on every call, independent of the finer and finest settings.
        log.info(fcn_name + ": Leave: with commProfileList=" + commProfileSetIds);
        }
    }
