/*
 * Wraps a load balancer DAO that is fetched from a Cassandra DAO factory on every call and passes
 * reads, writes, compare-and-set updates and deletes of resolved addresses through to it. Most
 * methods follow the same shape: fetch the DAO, check arguments, call the DAO once, and log entry
 * and exit at finer level, with call timing at finest level in some methods. Writes pass a fixed
 * flag that lets the DAO retry at lower consistency levels. Bulk deletion of records runs them
 * through an inner iterator that splits them into per-load-balancer batches of at most 500 keys,
 * so each batch fits one DAO delete call.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.ustore.LoadBalancerDAO1;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.LoadBalancerData;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Loadbalancer UStore implementation of the LoadbalancerAPI.
 *
 */
public class LoadBalancerDM implements LoadBalancerAPI  {
    private final Logger log = AsmLogger.getLogger(LoadBalancerDM.class);

    /**
     * getLoadBalancerDAO asks this factory for an instance on every call, always with the current
     * cConnInfo.
     */
    private CassandraDAOFactory<LoadBalancerDAO1> loadBalancerDAOFactory = new CassandraDAOFactory<LoadBalancerDAO1>();
    /**
     * Stays null when the no-argument constructor is used; it is then passed to the factory as
     * null.
     */
    private CassandraConnectionInfo cConnInfo = null; //connection info
    
    /**
     * Together with COLUMNFAMILYNAME, this is used only by getDefaultTimeToLive to name the table
     * whose default time to live is read.
     */
    private static final String KEYSPACE = "loadbalancer";
    private static final String COLUMNFAMILYNAME = "resolvedaddress";
    
    /**
     * If true, query failures at desired consistency levels will be retried with
     * progressively lowering consistency levels.
     */
    private static final boolean RETRY_DOWNGRADING_CONSISTENCY = true;
    
    /**
     * Utility class which iterates over a list of LoadBalancerData instances sorted by
     * loadbalancer_id in a LoadBalancerData instance and returns sublists of the original list when next() is
     * called. Each sublist contains records with the same loadbalancer_id. The maximum number of records returned
     * can be specified in the constructor.
     * <p/>
     * The records are sorted on construction, so that they form runs of records with the same
     * loadbalancer_id.
     * <p/>
     * The caller of next() should NOT modify the list instance returned by it. Also sublist instances should
     * not be held for any long duration as these would have references to the original list.
     * <p/>
     * This class is used to divide a collection of LoadBalancerData records into
     * sublists to be passed to LoadBalancerDAO.deleteKeys().
     */
    private class LoadBalancerDataSublistIterator {
        /**
         * Sorted private copy of the caller's records; next() returns this list or views of it,
         * never the caller's collection.
         */
        private ArrayList<LoadBalancerData> lbDataList;
        private int startIdx = 0; //next element to be returned is at startIdx in lbDataList
        /**
         * Cached once in init; the copy is never changed afterwards, so hasNext and next can
         * compare indexes against it.
         */
        private int listSize;
        private int maxListSize; //the maximum number of records in the sublist returned by next()
        
        public LoadBalancerDataSublistIterator(Collection<LoadBalancerData> lbDataRecs, int maxListSize) {
            init(lbDataRecs, maxListSize);
        }
        
        /**
         * With no cap, the limit becomes the whole list size, so each sublist is one complete run
         * of a single load balancer id.
         */
        public LoadBalancerDataSublistIterator(Collection<LoadBalancerData> lbDataRecs) {
            init(lbDataRecs, null);
        }
        
        /**
         * The limit is an Integer so that null can mean "no cap".
         */
        private void init(Collection<LoadBalancerData> lbDataRecs, Integer maxListSize) {
            //ensure that the records are sorted in the list
            this.lbDataList = new ArrayList<LoadBalancerData>(lbDataRecs); //does a shallow copy into the new list
            // Collections.sort uses the elements' natural ordering. next() only groups adjacent
            // records with equal ids, so if that ordering does not keep equal ids together, one id
            // can come back in several sublists.
            Collections.sort(this.lbDataList);
            this.listSize = lbDataList.size();
            // Example: 1200 records with no cap gives maxListSize 1200; an empty collection gives
            // 0 for both, and hasNext is false from the start.
            this.maxListSize = (maxListSize != null ? maxListSize.intValue() : listSize);
        }

        /**
         * @return true if there are more sublists to be returned by next()
         */
        public boolean hasNext() {
            return (startIdx < listSize);
        }
        
        /**
         * @return the next sublist of the list; or null if there is no more sublist; the length of the
         * returned list is at most maxListSize; if the whole list fits into one sublist then
         * the input list itself is returned; the next sublist starts at the end of the sublist
         * returned by this method
         */
        public List<LoadBalancerData> next() {
            if (!hasNext()) {
                return null; //client should call hasNext() before calling next()
            }
            // Every record in the returned sublist must carry this id, the id of the first record
            // of the run.
            long lbId = lbDataList.get(startIdx).getLoadbalancerId();
            // Exclusive upper bound on the batch. Example with listSize 1200 and a cap of 500: at
            // startIdx 0, 1200 > 500 gives maxIdx 500; at startIdx 1000, 200 is not above 500, so
            // maxIdx is 1200.
            int maxIdx = (listSize - startIdx > maxListSize ? startIdx + maxListSize : listSize);
            int idx;

            // Stops at the first record with a different id or at maxIdx. Because idx starts at
            // startIdx+1, each call returns at least one record. Example: ids [7,7,7,9] give
            // [7,7,7] and then [9].
            for (idx=startIdx+1; idx<maxIdx; idx++) {
                long nextLbId = lbDataList.get(idx).getLoadbalancerId();
                if (lbId != nextLbId) {
                    break;
                }
            }

            List<LoadBalancerData> next = null;
            
            // The sorted copy is returned whole only when the first call covers every record.
            if (startIdx == 0 && idx == listSize) {
                next = lbDataList;
            } else {
                // subList is a view backed by lbDataList, which is why callers must neither modify
                // it nor keep it.
                next = lbDataList.subList(startIdx, idx);
            }
            // Advancing past the returned run means the next call starts at the first record with
            // a different id, or at the cap boundary.
            startIdx = idx; //set it for the next call to next()
            return next;
        }
    }
    
    /**
     * @param cConnInfo
     */
    public LoadBalancerDM(CassandraConnectionInfo cConnInfo) {
        this.cConnInfo = cConnInfo;
    }
    
    /**
     * Leaves cConnInfo null, and that null is what the DAO factory will receive.
     */
    public LoadBalancerDM() {
    }

    @Override
    public List<String> getAllKeysByResolvedAddress(long loadBalancerId, String addr)
            throws DMException {
        String fcn_name = "getAllKeysByResolvedAddress";
        final boolean isFiner = log.isFinerEnabled();
        final boolean isFinest = log.isFinestEnabled();
        long startTime = 0;
        List<String> keyList = null;

        if (isFiner) {
            log.finer(fcn_name + ": enter with loadbalancerId=" + loadBalancerId
                    + ", addr=" + addr);
        }

        // The DAO is fetched before the argument check, so a factory failure surfaces as a
        // DMException even when the arguments are also invalid.
        LoadBalancerDAO1 loadBalancerDAO = getLoadBalancerDAO();

        if (isFinest) {
            startTime = System.currentTimeMillis();
        }

        // Requires a positive id and a non-null address; violations raise the unchecked
        // IllegalArgumentException, not DMException.
        if (loadBalancerId <= 0 || addr == null) {
            log.error("Illegal argument passed loadBalancerId=" +  loadBalancerId + " and addr="+addr);
            throw new IllegalArgumentException(
                    "LoadbalancerId: " + loadBalancerId + " and addr: " + addr);
        }

        // The result may be null; the exit log below allows for that.
        keyList = loadBalancerDAO.getAllKeysByResolvedAddress(loadBalancerId, addr);

        if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest(fcn_name + ": loadBalancerDAO.getAllKeysByResolvedAddress() took "
                    + (endTime - startTime) + " ms.");
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave, keyList.size=" + (keyList == null ? null : keyList.size()));
        }

        return keyList;
    }

    @Override
    public String queryResolvedAddress(long loadBalancerId, String key) throws DMException {
        String fcn_name = "queryResolvedAddress";
        final boolean isFiner = log.isFinerEnabled();
        final boolean isFinest = log.isFinestEnabled();
        long startTime = 0;
        String resolvedAddress = null;

        if (isFiner) {
            log.finer(fcn_name + ": enter with loadbalancerId=" + loadBalancerId + ", key=" + key);
        }

        LoadBalancerDAO1 loadBalancerDAO = getLoadBalancerDAO();

        if (isFinest) {
            startTime = System.currentTimeMillis();
        }

        // Same rule as the key lookup: the id must be above zero and the key non-null.
        if (loadBalancerId <= 0 || key == null) {
            log.error("Illegal argument passed loadBalancerId=" +  loadBalancerId + " and Key="+key);
            throw new IllegalArgumentException("LoadbalancerId: " + loadBalancerId + " and Key: " + key);
        }

        resolvedAddress = loadBalancerDAO.queryResolvedAddress(loadBalancerId, key);

        if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest(fcn_name + ": loadBalancerDAO.queryResolvedAddress() " +
                "took " + (endTime - startTime) + " ms.");
        }

        return resolvedAddress;
    }
    
    @Override
    public String setResolvedAddress(long loadBalancerId, String key, String addr, ConsistencyScope cScope)
            throws DMException {
        String fcn_name = "setResolvedAddress";
        final boolean isFiner = log.isFinerEnabled();
        final boolean isFinest = log.isFinestEnabled();
        long startTime = 0;
        String resolved_address = null;

        if (isFiner) {
            log.finer(fcn_name + ": enter with loadbalancerId=" + loadBalancerId + ", key=" + key
                    + ",addr=" + addr + ",cScope=" + cScope);
        }

        LoadBalancerDAO1 loadBalancerDAO = getLoadBalancerDAO();

        if (isFinest) {
            startTime = System.currentTimeMillis();
        }

        // Unlike the read methods, id 0 is accepted here; addr is not checked and goes to the DAO
        // as given, null included.
        if (loadBalancerId < 0 || key == null) {
            log.error("Illegal argument passed loadBalancerId=" +  loadBalancerId + " and Key="+key);
            throw new IllegalArgumentException("LoadbalancerId: " + loadBalancerId + " and Key: " + key);
        }

        // With the flag set, a write that fails at cScope may be retried by the DAO at
        // progressively lower consistency levels.
        resolved_address = loadBalancerDAO.setResolvedAddress(loadBalancerId, key, addr, cScope, RETRY_DOWNGRADING_CONSISTENCY);

        if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest(fcn_name + ": loadBalancerDAO.setResolvedAddress() " + "took " + (endTime - startTime)
                    + " ms.");
        }

        if (isFiner) {
            log.finer(fcn_name + ": Leave with resolved_address=" + resolved_address);
        }

        return resolved_address;
    }
    
    @Override
    public String compareAndSetResolvedAddress (long loadBalancerId, String key, String addr, 
                                                String expect, ConsistencyScope cScope)
            throws DMException {
        String fcn_name = "compareAndSetResolvedAddress";
        final boolean isFiner = log.isFinerEnabled();
        String resolved_address = null;

        if (isFiner) {
            log.finer(fcn_name + ": enter with loadbalancerId=" + loadBalancerId
                      + ", key=" + key
                      + ",addr=" + addr
                      + ",expect=" + expect
                      + ",cScope=" + cScope);
        }

        LoadBalancerDAO1 loadBalancerDAO = getLoadBalancerDAO();

        // Both the new and the expected address may not be null together; either one alone may be
        // null.
        if (loadBalancerId < 0 || key == null || (expect == null && addr == null)) {
            //at least one of expect and addr must be given
            log.error("Illegal argument passed loadBalancerId=" +  loadBalancerId + " and Key="+key);
            throw new IllegalArgumentException("LoadbalancerId: " + loadBalancerId + " and Key: " + key +
                                               ", expected address: " + expect + ", toBeSetAddress: " + addr);
        }

        // The DAO takes the expected value before the new one, the reverse of this method's
        // parameter order, so keep the argument order when editing.
        resolved_address = loadBalancerDAO.compareAndSetResolvedLocation (loadBalancerId,
                                                                          key,
                                                                          expect,
                                                                          addr,
                                                                          cScope,
                                                                          RETRY_DOWNGRADING_CONSISTENCY);

        if (isFiner) {
            log.finer(fcn_name + ": Leave with resolved_address=" + resolved_address);
        }
        return resolved_address;
    }

    /**
     * Retrieves the LoadBalancerDAO.
     * @return LoadBalancerDAO1
     */
    protected LoadBalancerDAO1 getLoadBalancerDAO() throws DMException {
        String fcn_name = "getLoadBalancerDAO";
        // A null from the factory becomes a DMException here, so callers never receive a null DAO.
        LoadBalancerDAO1 dao = loadBalancerDAOFactory.getDAOInstance(cConnInfo, LoadBalancerDAO1.class);
        if (dao == null) {
            String msg = fcn_name + ": getDAOInstance failed, cConnInfo=" + cConnInfo; 
            log.error(msg);
            throw new DMException(msg);
        }
        return dao;
    }

    @Override
    public void deleteByResolvedAddress(long loadBalancerId, String addr) throws DMException {
        String fcn_name = "getAllResolvedAddress";
        final boolean isFinest = log.isFinestEnabled();
        final boolean isFiner = log.isFinerEnabled();
        long keySize=0;

        if (isFiner) {
            log.finer(fcn_name + "enter with loadBalancerId=" + loadBalancerId + ", and resolved_address=" + addr);
        }

        LoadBalancerDAO1 loadBalancerDAO = getLoadBalancerDAO();

        // Out-parameter that getKeys fills with the keys stored for this id and address.
        Collection<String> keys = new ArrayList<String>();
        // Only the id is validated; addr is passed to getKeys unchecked.
        if (loadBalancerId <= 0) {
            throw new IllegalArgumentException("LoadbalancerId: "
                    + loadBalancerId + ", and resolvedAddress: " + addr);
        }

        loadBalancerDAO.getKeys(loadBalancerId, addr, keys);
        keySize = keys.size();

        // The delete call is skipped when the lookup found no keys.
        if (keySize > 0) {
            loadBalancerDAO.deleteKeys(loadBalancerId, keys);
        } else if (isFinest) {
            log.finest("No keys found for loadBalancerId=" + loadBalancerId
                    + ", and resolvedAddress=" + addr);
        }
        if (isFiner) {
        	log.finer(fcn_name + "Leave");
        }
    }

    @Override
    public void resolvedAddressByLoadbalancerId(long loadBalancerId, Map<String, String> resolvedAddressesByloadbalancerId)
    		throws DMException {
        String fcn_name = "resolvedAddressByLoadbalacerId";
        boolean isFiner = log.isFinerEnabled();
        
        LoadBalancerDAO1 loadBalancerDAO = getLoadBalancerDAO();
        if (isFiner) {
        	log.finer(fcn_name + "enter with loadBalancerId=" + loadBalancerId);
        }
        
        // The caller supplies the map, which the DAO fills as an out-parameter; the exit log then
        // reads its size.
        loadBalancerDAO.resolvedAddressByLoadbalancerId(loadBalancerId, resolvedAddressesByloadbalancerId);
        if (isFiner) {
        	log.finer(fcn_name + "Leave with loadBalancerData of size=" + resolvedAddressesByloadbalancerId.size());
        }
    }

    @Override
    public void touch(long loadBalancerId, String key) throws DMException {
        String fcn_name = "touch";
        boolean isFiner = log.isFinerEnabled();
        String address = null;
        
        if (isFiner) {
        	log.finer(fcn_name + "enter with loadBalancerId =" + loadBalancerId + " and key=" + key);
        }
    	// If no address is stored for the key, address can be null; the call below then has both
    	// expect and addr null and throws IllegalArgumentException.
    	address = queryResolvedAddress(loadBalancerId, key);
        // Writes back the value just read, with the same value as the expected one, at data center
        // consistency. Any effect therefore comes from the write itself in the DAO, not from a
        // change of value.
        compareAndSetResolvedAddress(loadBalancerId, key, address, address, ConsistencyScope.DATACENTER_LEVEL);
        if (isFiner) {
        	log.finer(fcn_name + "Leave ");
        }
    }

    @Override
    public int getDefaultTimeToLive() throws DMException {
        String fcn_name = "getDefaultTimeToLive";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
        	log.finer(fcn_name + "enter");
        }
        LoadBalancerDAO1 loadBalancerDAO = getLoadBalancerDAO();
        int defaultTimeToLive = loadBalancerDAO.getDefaultTimeToLive(KEYSPACE, COLUMNFAMILYNAME);
        if (isFiner) {
        	log.finer(fcn_name + "Leave with defaultTimeToLive " + defaultTimeToLive);
        }
        return defaultTimeToLive;
    }
    
    @Override
    public void getAllRecordsByLocalTokenRanges(List<InetAddress> downNodes, Collection<LoadBalancerData> lbDataRecs, DataFilter filter)
            throws DMException {
        String fcn_name = "getAllRecordsByLocalTokenRanges";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + "enter, downNodes=" + downNodes);
        }
        
        LoadBalancerDAO1 loadBalancerDAO = getLoadBalancerDAO();

        // lbDataRecs is an out-parameter filled by the DAO; downNodes and filter are passed
        // through unchanged.
        loadBalancerDAO.getAllRecordsByLocalTokenRanges(downNodes, lbDataRecs, filter);
        
        if (isFiner) {
            log.finer(fcn_name + "leave, with lbDataRecs.size=" + lbDataRecs.size());
        }
    }
    
    @Override
    public void deleteResolvedAddresses(long loadBalancerId, Collection<String> keys) throws DMException {
        String fcn_name = "deleteResolvedAddress";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + "enter, loadBalancerId=" + loadBalancerId + ", keys.size=" + keys.size());
        }
        
        LoadBalancerDAO1 loadBalancerDAO = getLoadBalancerDAO();
        // No argument checks are made here; id and keys go straight to the DAO.
        loadBalancerDAO.deleteKeys(loadBalancerId, keys);

        if (isFiner) {
            log.finer(fcn_name + ": leave");
        }
    }
    
    @Override
    public void deleteResolvedAddresses(Collection<LoadBalancerData> lbDataRecords) throws DMException {
        String fcn_name = "deleteResolvedAddress";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();

        if (isFiner) {
            log.finer(fcn_name + "enter, lbDataRecords.size=" + lbDataRecords.size());
        }

        // Caps each delete batch at 500 keys; a single load balancer with 1200 records is deleted
        // in batches of 500, 500 and 200.
        LoadBalancerDataSublistIterator lbDataListIter = new LoadBalancerDataSublistIterator(lbDataRecords, 500);
        LoadBalancerDAO1 loadBalancerDAO = getLoadBalancerDAO();
        List<LoadBalancerData> lbDataList;
        // A single list is reused for every batch: it is cleared and refilled before each
        // deleteKeys call.
        List<String> keyList = new ArrayList<String>();
        int numLists=0;
        int numRecs=0;
        
        while (lbDataListIter.hasNext()) {
            lbDataList = lbDataListIter.next();
            if (lbDataList.isEmpty()) { //this is just to handle the error condition where hasNext returns true, but next() returns an empty list, which should not happen
                log.warn(fcn_name + ": lbDataListIter.hasNext() returned true but next() returned an empty list");
                break;
            }
            keyList.clear();
            // next() cuts each sublist where the id changes, so every record in it shares the
            // first record's load balancer id.
            long loadBalancerId = lbDataList.get(0).getLoadbalancerId();
            for (LoadBalancerData lbd : lbDataList) {
                keyList.add(lbd.getKey());
            }
            // numRecs and numLists only feed the exit log.
            numRecs += keyList.size();
            numLists++;
            if (isFinest) {
                log.finest(fcn_name + ": calling loadBalancerDAO.deleteKeys(), loadBalancerId=" + loadBalancerId
                           + ", keyList.size=" + keyList.size());
            }
            // One DAO call per sublist; a DMException from any batch ends the loop, leaving the
            // batches already sent deleted.
            loadBalancerDAO.deleteKeys(loadBalancerId, keyList);
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave, numLists=" + numLists + ", numRecs=" + numRecs);
        }
    }
    
}
