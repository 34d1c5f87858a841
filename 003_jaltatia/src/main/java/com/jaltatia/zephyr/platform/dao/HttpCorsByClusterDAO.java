/*
 * Caches the CORS host entries (fqdn_or_ip) for the cluster this instance belongs to, keyed by row
 * id, and regenerates a file from them through RunHttpCorsFile. init loads every row for the
 * cluster id reported by AusInstanceDAO and swaps the new map in under the write lock. updateDAO
 * applies replication events one id at a time under the same lock. Both paths run the file task
 * after releasing the lock, and updateDAO runs it only when the change touches this cluster.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.HttpCorsByClusterEntry;
import com.jaltatia.zephyr.platform.dm.utilities.RunHttpCorsFile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpCorsByClusterDAO extends DataAccessObject {

    /**
     * Holds only entries whose cluster_id equals this instance's cluster, because init filters by
     * it and updateDAO puts only matching rows. It is null until the first successful init.
     */
    private Map<Long, HttpCorsByClusterEntry> httpCorsByClusterMap;
    private static final Logger log = AsmLogger.getLogger(HttpCorsByClusterDAO.class);

    protected static final String ZR_HTTP_CORS_BY_CLUSTER = "zr_http_cors_by_cluster";
    private static final String getHttpCorsEntries = "SELECT id, fqdn_or_ip, cluster_id From " + ZR_HTTP_CORS_BY_CLUSTER;
    protected static final String getHttpCorsEntriesByCluster = getHttpCorsEntries + " where cluster_id = ?";
    protected static final String getHttpCorsEntryById = getHttpCorsEntries + " where id = ?";

    @Override
    public void init() {
        // The cluster id is the query parameter here; updateDAO uses it as the filter for which
        // rows belong in the map.
        Long myClusterId = getAusInstanceDAO().getMyClusterId();

        Map<Long, HttpCorsByClusterEntry> httpCorsMapTmp = null;
        try {
            // The query runs outside the lock, so readers are not blocked while it executes.
            httpCorsMapTmp = (Map<Long, HttpCorsByClusterEntry>) dataSource.executeQuery(getHttpCorsEntriesByCluster, new Object[] { myClusterId },
                    getHttpCorsEntriesMapper());
        } catch (DMException e) {
            // On failure the current map stays in place and the file is not regenerated.
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            return;
        }
        setStatus(DataMgr.Status.OKAY);

        lock.acquireWriteLock();
        try {
            httpCorsByClusterMap = httpCorsMapTmp;
        } finally {
            lock.releaseWriteLock();
        }

        // run is called directly, so the file task executes on this thread after the lock is
        // released.
        updateEntriesInFile();
    }

    protected ResultSetMapper getHttpCorsEntriesMapper() {
        return new ResultSetMapper() {
            @Override
            public Map<Long, HttpCorsByClusterEntry> mapResults(ResultSet results) throws SQLException, DMException {
                // No rows yields an empty map rather than null, so a cluster with no entries still
                // gets a map.
                Map<Long, HttpCorsByClusterEntry> map = new ConcurrentHashMap<Long, HttpCorsByClusterEntry>();
                while (results.next()) {
                    map.put(results.getLong("id"), new HttpCorsByClusterEntry(results.getLong("id"), results.getString("fqdn_or_ip"), results
                            .getLong("cluster_id")));
                }
                return map;
            }
        };
    }

    protected ResultSetMapper getHttpCorsEntryMapperById() {
        return new ResultSetMapper() {
            @Override
            public HttpCorsByClusterEntry mapResults(ResultSet results) throws SQLException, DMException {
                HttpCorsByClusterEntry entry = null;
                // If several rows come back, the last one wins. No rows gives null, which
                // updateDAO treats as the row being gone.
                while (results.next()) {
                    entry = new HttpCorsByClusterEntry(results.getLong("id"), results.getString("fqdn_or_ip"), results.getLong("cluster_id"));
                }
                return entry;
            }
        };
    }

    @Override
    public List<String> getDependentTables() {
        return Arrays.asList(ZR_HTTP_CORS_BY_CLUSTER);
    }

    @Override
    protected Object getMainCollection() {
        return httpCorsByClusterMap;
    }

    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
        Long id = tableEvent.getKey();
        HttpCorsByClusterEntry oldEntry = null;
        HttpCorsByClusterEntry newEntry = null;
        Long myClusterId = getAusInstanceDAO().getMyClusterId();
        // The table name is compared case-sensitively, and events with a null operation are
        // ignored.
        if (tableEvent.getTableName().equals(ZR_HTTP_CORS_BY_CLUSTER) && tableEvent.getOperation() != null) {
            try {
                lock.acquireWriteLock();
                // oldEntry is set only if the id was cached. Deleting another cluster's row
                // therefore leaves both entries null and skips the file.
                if (tableEvent.getOperation().equals(DAOReplicationEvent.OperationType.DELETE)) {
                    oldEntry = httpCorsByClusterMap.get(id);
                    httpCorsByClusterMap.remove(id);
                } else {
                    try {
                        newEntry = (HttpCorsByClusterEntry) dataSource.executeQuery(getHttpCorsEntryById, new Object[] { id },
                                getHttpCorsEntryMapperById());
                        // A row that is gone or now belongs to another cluster is evicted. For
                        // example, id 7 moved from this cluster 1 to cluster 2 comes back with
                        // cluster 2, so it is removed, oldEntry has cluster 1, and the file is
                        // rewritten. Updating a cached row leaves oldEntry null, but newEntry
                        // matches, so the file is rewritten too.
                        if (newEntry != null && newEntry.getClusterId().equals(myClusterId)) {
                            httpCorsByClusterMap.put(id, newEntry);
                        } else {
                            oldEntry = httpCorsByClusterMap.remove(id);
                        }
                    } catch (DMException e) {
                        log.error("Error while updating cache for change in table " + ZR_HTTP_CORS_BY_CLUSTER + " For id=" + id + " Exception:"
                                + e.getMessage());
                        // reinit runs while this thread still holds the write lock.
                        reinit();
                    }
                }
            } finally {
                lock.releaseWriteLock();
            }
            if ((oldEntry != null && oldEntry.getClusterId().equals(myClusterId))
                    || (newEntry != null && newEntry.getClusterId().equals(myClusterId))) {
                // only changes for this cluster affect the file
                updateEntriesInFile();
            }
        }
    }

    protected AusInstanceDAO getAusInstanceDAO() {
        // The AusInstanceDAO is looked up on each call rather than kept in a field.
        return DMFactory.getInstance().getDataMgr(AusInstanceDAO.class);
    }

    protected void updateEntriesInFile() {
        RunHttpCorsFile runTask = new RunHttpCorsFile();
        runTask.run();
    }

    @SMConsole(description = "Get the list of Http Cors Entries for the Cluster which this EDP belongs")
    public List<String> getHttpCorsListForEDPCluster() {
        ArrayList<String> list = new ArrayList<String>();

        try {
            // The read lock keeps init's swap and updateDAO's edits from running during the
            // iteration. Hosts come out in the map's iteration order.
            lock.acquireReadLock();
            for (HttpCorsByClusterEntry entry : httpCorsByClusterMap.values()) {
                list.add(entry.getFqdn());
            }
        } finally {
            lock.releaseReadLock();
        }

        return list;
    }

}
