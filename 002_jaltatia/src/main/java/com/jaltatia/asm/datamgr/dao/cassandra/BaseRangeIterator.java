package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.Configuration;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.ProtocolVersion;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Abstract class implementing Iterator for things like primary key ranges, replica ranges
 * @param <T> the iterator type
 */
public abstract class BaseRangeIterator<T> {
    /**
     * Keyspace used by subclasses in replica lookups through metaData.
     */
    protected String keyspace;

    protected SessionDAO sessionDAO;

    protected Metadata metaData;

    /** the address of this Cassandra node */
    private  InetAddress myInetAddress = null;

    /** the second address tracked for this Cassandra node */
    private  InetAddress loopbackAddress = null;

    /** CQL protocol version */
    protected ProtocolVersion cqlVersion;

    /** the default value for downNodes */
    public static final List<InetAddress> EMPTY_DOWN_NODES_LIST = new ArrayList<InetAddress>();

    /**
     * list of down Cassandra nodes i.e. ip addresses
     */
    private  List<InetAddress> downNodes = null;

    /** logger */
    private final Logger log = AsmLogger.getLogger(BaseRangeIterator.class);

    /**
     * ctor
     *
     * @param sessionDAO DAO for the Cassandra session
     *
     * @param keyspace the keyspace
     *
     * @param downNodesArg the List of down Cassandra nodes
     *
     * @throws UnknownHostException if an IP address can't be looked up
     * @throws DMException if the downNodes list contains this Cassandra node
     */
    public BaseRangeIterator(SessionDAO sessionDAO, String keyspace, List<InetAddress> downNodesArg) throws UnknownHostException, DMException {
        init(sessionDAO, keyspace, null, downNodesArg);
    }

    /**
     * ctor
     *
     * @param sessionDAO the DAO for the session
     * @param keyspace the keyspace
     * @param myInetAddressArg if this is non-null, it is assumed that this is the resolved InetAddress value for the current
     *            Cassandra node. If it is null, the local host address is used.
     * @param downNodesArg the List of down Cassandra nodes
     *
     * @throws UnknownHostException if an IP address can't be looked up
     * @throws DMException if the downNodes list contains this Cassandra node
     */
    public BaseRangeIterator(SessionDAO sessionDAO, String keyspace, InetAddress myInetAddressArg, List<InetAddress> downNodesArg) throws UnknownHostException, DMException {
        init(sessionDAO, keyspace, myInetAddressArg, downNodesArg);
    }

    /**
     * Return the _next_ value in the iterator.
     *
     * @return T or null if there is no next value.
     */
    public abstract T getNext();

    /**
     * initialize the instance
     *
     * @param sessionDAO the session DAO
     * @param keyspace the Cassandra keyspace
     * @param downNodesArg the List of down Cassandra nodes
     * @param myInetAddressArg if this is non-null, it is assumed that this is the resolved InetAddress value for the current
     *            Cassandra node. If it is null, the local host address is used.
     * @throws UnknownHostException if an IP address can't be looked up
     * @throws DMException if the downNodes list contains this Cassandra node
     */
    private void init(SessionDAO sessionDAO, String keyspace, InetAddress myInetAddressArg,  List<InetAddress> downNodesArg) throws UnknownHostException, DMException {
        final String fcn_name = "init";

        // compute several debugging flags to improve performance
        final boolean isFinest = log.isFinestEnabled();

        this.keyspace = keyspace;
        this.sessionDAO = sessionDAO;

        this.metaData = sessionDAO.getClusterMetadata();

        // A null list becomes the shared static empty list, so later contains() calls need no null
        // check. The same list object is then used by every instance given null.
        downNodes = (downNodesArg == null ? EMPTY_DOWN_NODES_LIST : downNodesArg);

        // With no address given, the first field comes from a local host lookup, which can throw
        // UnknownHostException, and the second holds the loopback address. Otherwise both hold the given address.
        if (myInetAddressArg == null) {
            // TODO: if there are multiple IP addresses, should we check them all?
            myInetAddress = InetAddress.getLocalHost();
            loopbackAddress = InetAddress.getLoopbackAddress();
        } else {
            this.loopbackAddress = myInetAddressArg;
            this.myInetAddress = myInetAddressArg;
        }

        // This node must not be listed as down; construction fails with DMException after a
        // warning. checkReplicas depends on this.
        if (downNodes.contains(myInetAddress) || downNodes.contains(loopbackAddress)) {
            String msg = ": downNodes contains this Cassandra node: " + myInetAddress + " / " + loopbackAddress;
            log.warn(fcn_name + msg);
            throw new DMException(fcn_name + msg);
        }

        Configuration configuration = sessionDAO.getConfiguration();
        // With no driver configuration, V3 is assumed so that keys can still be serialized with
        // some protocol version.
        if (configuration == null) {
            this.cqlVersion = ProtocolVersion.V3;
            log.warn(fcn_name + ": couldn't determine the CQL version so using " + cqlVersion);
        } else {
            this.cqlVersion = configuration.getProtocolOptions().getProtocolVersion();

            if (isFinest) {
                log.finest(fcn_name + ": using CQL version " + this.cqlVersion);
            }
        }
    }

    /**
     * Return true if this Cassandra node (myInetAddress or loopbackAddress) is the first replica in the set
     * that is not in the downNodes list.
     *
     * Replicas in the downNodes list are skipped. If a replica that is neither down nor this node comes first,
     * or no replica qualifies, false is returned.
     *
     * @param replicas the collection of replicas for this key
     *
     * @return true if this node is the first replica that is not down.
     */
    protected boolean checkReplicas(Set<Host> replicas) {
        // compute several debugging flags to improve performance
        final boolean isFiner = log.isFinerEnabled();
        final boolean isFinest = log.isFinestEnabled();

        final String fcn_name = "checkReplicas";

        if (isFiner) {
            log.finer(fcn_name + ": enter, replicas=" + replicas);
        }

        // "First" follows the iteration order of the given set. Down replicas are skipped, and the
        // first live replica decides the result. Example: [A down, this node, B] gives true; [B,
        // this node] gives false. An empty set gives false.
        for (Host host : replicas) {
            // The endpoint is resolved to an InetAddress so it can be compared by equality with
            // the two local addresses.
            InetAddress hostAddr = host.getEndPoint().resolve().getAddress();

            if (isFinest) {
                log.finest(fcn_name + ": hostAddr: " + hostAddr);
            }

            // The local check comes before the down-list check. This is harmless because the
            // constructor guarantees this node is not in downNodes.
            if (hostAddr.equals(myInetAddress) || hostAddr.equals(loopbackAddress)) {
                if (isFiner) {
                    log.finer(fcn_name + ": leave, returning true");
                }

                return true;
            }

            if (downNodes.contains(hostAddr)) {
                continue;
            }

            if (isFinest) {
                log.finest(fcn_name + ": downNodes doesn't contain " + hostAddr);
            }

            // A live replica other than this node comes first, so it owns the key.
            break;
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave, returning false");
        }

        return false;
    }
}
