package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.TypeCodec;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

/**
 * Yields bucket numbers 0 to numBuckets-1, but only those whose first live replica is this node.
 * Each live node therefore handles a separate share of the buckets.
 */
public class BucketRangeIterator extends BaseRangeIterator<Integer> {

    /** logger */
    private final Logger log = AsmLogger.getLogger(BucketRangeIterator.class);

    private int numBuckets;
    private Integer curBucket;

    /**
     * ctor
     *
     * @param sessionDAO the DAO for the session
     * @param keyspace the keyspace
     * @param numBuckets the number of buckets
     * @param downNodesArg the List of down Cassandra nodes
     *
     * @throws DMException if the downNodes list contains this Cassandra node
     * @throws UnknownHostException if an IP address can't be looked up
     */
    public BucketRangeIterator(SessionDAO sessionDAO, String keyspace, int numBuckets, List<InetAddress> downNodesArg)
        throws DMException, UnknownHostException {
        super(sessionDAO, keyspace, downNodesArg);

        // Checked after super() because the superclass call must come first. Zero or negative
        // counts are rejected.
        if (numBuckets <= 0) throw new IllegalArgumentException("numBuckets must be > 0");
        final String fcn_name = "BucketRangeIterator";

        // compute several debugging flags to improve performance
        final boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter, keyspace=" + keyspace + ", downNodes=" + downNodesArg +
                      ", numBuckets=" + numBuckets);
        }

        this.numBuckets = numBuckets;
        this.curBucket = 0;
    }

    /**
     * @return the next bucket or null if there's no (more) buckets to process
     */
    @Override
    public Integer getNext() {
        Integer rc = null;

        while (rc == null && curBucket < numBuckets) {
            // The bucket is serialized as a CQL int in the session's protocol version, so the
            // replica lookup uses the same token as an int partition key.
            ByteBuffer bb = TypeCodec.cint().serialize(curBucket, this.cqlVersion);

            Set<Host> replicas = metaData.getReplicas(keyspace, bb);
            boolean processBucket = checkReplicas(replicas);

            if (processBucket) {
                rc = curBucket;
            }

            // The counter advances even when the bucket is returned, so the next call resumes
            // after it. Once it reaches numBuckets, every later call returns null.
            curBucket++;
        }

        return rc;
    }
}
