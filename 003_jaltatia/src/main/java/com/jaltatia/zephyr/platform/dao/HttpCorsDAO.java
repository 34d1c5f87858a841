/*
 * Caches the rows of zr_http_cors as a map from id to HttpCorsEntry and keeps a generated CORS
 * file in step with that cache. init loads the whole table, swaps the new map in under the
 * inherited write lock, then runs RunHttpCorsFile. updateDAO applies single-row replication events
 * to the cached map and reruns the file task only when an entry was removed or fetched. The
 * console listing does not read this map; it asks the cluster-scoped HttpCorsByClusterDAO,
 * obtained from ZephyrDM, for its list.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.HttpCorsEntry;
import com.jaltatia.zephyr.platform.dm.ZephyrDM;
import com.jaltatia.zephyr.platform.dm.utilities.RunHttpCorsFile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HttpCorsDAO is the data access layer for zr_http_cors table.
 */
public class HttpCorsDAO extends DataAccessObject {

    /**
     * Holds the cache. init replaces the whole reference and updateDAO edits it in place, both
     * under the write lock. It is only assigned by a successful init.
     */
    private Map<Long, HttpCorsEntry> httpCorsMap;

    /**
     * @return Get value of {@code httpCorsMap}.
     */
    public Map<Long, HttpCorsEntry> getHttpCorsMap() {
        return httpCorsMap;
    }

    private static final Logger log = AsmLogger.getLogger(HttpCorsDAO.class);

    protected static final String ZR_HTTP_CORS = "zr_http_cors";

    private final String getHttpCorsEntries = "SELECT id, fqdn_or_ip From "+ZR_HTTP_CORS;

    private final String getHttpCorsEntryById = "SELECT id, fqdn_or_ip From zr_http_cors where id = ?";

    private List<DMListener> listeners = new ArrayList<DMListener>();

    /**
     * {@code getListeners} returns the reference of the list containing the listeners.
     *
     * @return reference to the listeners collection.
     */
    @Override
    public List<DMListener> getListeners() {
        return listeners;
    }

    public String getGetHttpCorsEntries() {
        return getHttpCorsEntries ;
    }

    public String getGetHttpCorsEntryById() {
        return getHttpCorsEntryById;
    }

    /**
     * Builds the new map before taking the lock, so a slow query does not block readers. On
     * DMException the status becomes FAIL, the previous map is kept and the file is not
     * regenerated.
     */
    @Override
    public void init() {
        Map<Long, HttpCorsEntry>  httpCorsMapTmp = null;

        try {
            httpCorsMapTmp = (Map<Long,HttpCorsEntry>)dataSource.executeQuery(getGetHttpCorsEntries(), new Object[0], httpCorsEntriesMapper());
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            return;
        }

        setStatus(DataMgr.Status.OKAY);
        lock.acquireWriteLock();
        try {
            // Swapping the reference instead of refilling the old map means readers see either the
            // old content or the new content, never a mix of the two.
            httpCorsMap = httpCorsMapTmp;
        } finally {
            lock.releaseWriteLock();
        }

        // Runs outside the lock and after every successful load, even when the table content did
        // not change.
        updateEntriesInFile();

    }

    /**
     * Keys each entry by its id column, so a repeated id would overwrite the earlier entry.
     */
    protected ResultSetMapper httpCorsEntriesMapper() {
        return new ResultSetMapper() {
            @Override
            public Map<Long, HttpCorsEntry> mapResults(ResultSet results) throws SQLException, DMException {
                Map<Long, HttpCorsEntry> map = new ConcurrentHashMap<Long, HttpCorsEntry>();

                while (results.next()) {
                    map.put(Long.valueOf(results.getLong("id")), new HttpCorsEntry(results.getLong("id"), results.getString("fqdn_or_ip")));
                }

                return map;
            }
        };
    }

    /**
     * Keeps the last row read and yields null when no row matches the id.
     */
    protected ResultSetMapper httpCorsEntryMapperById() {
        return new ResultSetMapper() {
            @Override
            public HttpCorsEntry mapResults(ResultSet results) throws SQLException, DMException {
                HttpCorsEntry entry = null;

                while (results.next()) {
                    entry = new HttpCorsEntry(results.getLong("id"), results.getString("fqdn_or_ip"));
                }
                return entry;
            }
        };
    }

    @Override
    public List<String> getDependentTables() {
        return Arrays.asList(ZR_HTTP_CORS);
    }

    @Override
    protected Object getMainCollection() {
        return null;
    }

    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
        Long id = tableEvent.getKey();
        HttpCorsEntry oldEntry = null, newEntry = null;
        // The table name is compared case-sensitively against the lowercase name, and events
        // without an operation are ignored.
        if (tableEvent.getTableName().equals("zr_http_cors") && tableEvent.getOperation() != null) {

            try {
                lock.acquireWriteLock();
                // update internal map
                if (tableEvent.getOperation().equals(DAOReplicationEvent.OperationType.DELETE)) {
                    // remove the http cors entry from map
                    oldEntry = httpCorsMap.get(id);
                    httpCorsMap.remove(id);
                }
                else {
                    try {
                        // If the row is not found, newEntry stays null, the map is left as it was
                        // and no file update follows.
                        newEntry = (HttpCorsEntry)dataSource.executeQuery(getGetHttpCorsEntryById(), new Object[]{id}, httpCorsEntryMapperById());
                        // add or update the http cors Entry
                        if (newEntry != null) {
                            httpCorsMap.put(id, newEntry);
                        }
                    }
                    catch (DMException dme) {
                        log.error("Error while updating cache for change in table "+ZR_HTTP_CORS +" For id="+ id + " Exception:"+dme.getMessage());
                        // On a query failure the whole DAO is reloaded through reinit while the
                        // write lock is still held.
                        reinit();
                    }
                }
            }
            finally {
                lock.releaseWriteLock();
            }

            // Example: a DELETE for id 7 that was never cached leaves both oldEntry and newEntry
            // null, so the file is not rewritten.
            if (oldEntry != null || newEntry != null) {
                updateEntriesInFile();
            }

        }
    }

    protected void updateEntriesInFile() {
        // run() is called directly, so the file task executes synchronously on the caller's
        // thread.
        RunHttpCorsFile runTask = new RunHttpCorsFile();
        runTask.run();
    }

    @SMConsole(description = "Get the list of Http Cors Entries")
    public List<String> getHttpCorsList() {
        // Returns a fresh list copied from HttpCorsByClusterDAO's cluster list while this DAO's
        // read lock is held. The local httpCorsMap is not consulted.
        ArrayList<String> list = new ArrayList<String>();
        try {
            lock.acquireReadLock();

            HttpCorsByClusterDAO httpCorsByClusterDAO = getHttpCorsByClusterDAO();
            httpCorsByClusterDAO.getHttpCorsListForEDPCluster();
            list.addAll(httpCorsByClusterDAO.getHttpCorsListForEDPCluster());

        }
        finally {
            lock.releaseReadLock();
        }
        return list;
    }

    protected HttpCorsByClusterDAO getHttpCorsByClusterDAO() {
        // Resolves the cluster DAO through the DMFactory singleton on every call instead of
        // keeping a reference.
        ZephyrDM dm = DMFactory.getInstance().getDataMgr(ZephyrDM.class);
        return dm.getHttpCorsByClusterDAO();
    }
}
