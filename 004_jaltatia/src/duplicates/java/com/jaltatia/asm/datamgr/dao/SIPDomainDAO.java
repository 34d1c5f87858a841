package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIPDomainDAO extends DataAccessObject
{
    private static final Logger log = AsmLogger.getLogger(SIPDomainDAO.class);

    /**
     * The three maps stay in step. The canonical form is the name lowercased, and canonicalToIdMap
     * is the reverse of idToCanonicalMap. Names that differ only in case share one canonical key,
     * and the last one written wins.
     */
    private Map<Long, String> idToDomainMap = new HashMap<Long, String>();

    private Map<Long, String> idToCanonicalMap = new HashMap<Long, String>();

    private Map<String, Long> canonicalToIdMap = new HashMap<String, Long>();

    protected static final String getSIPDomains =
        "SELECT id, name FROM sipdomain";

    protected static final String getSIPDomain =
        "SELECT name FROM sipdomain WHERE id = ?";

    public SIPDomainDAO()
    {
        super(false);
    }

    /**
     * @return the {@link ResultSetMapper} used to map a query when retrieving
     *         SIP domain information
     */
    public ResultSetMapper getDomainsMapper()
    {
        return domainsMapper;
    }

    /**
     * @return     the {@link ResultSetMapper} used to map a query when
     *             retrieving a single SIP DOmain record
     */
    public ResultSetMapper getDomainMapper()
    {
        return domainMapper;
    }

    /**
     * Maps the entire set of SIP domains available in synchronous result set.
     */
    private static final ResultSetMapper domainsMapper = new ResultSetMapper()
        {
            // Returns a list in a fixed order: idToDomain, idToCanonical, canonicalToId. init
            // reads them back by index 0, 1 and 2, so the order must not change. For example, id 5
            // named "Example.COM" yields 5→"Example.COM", 5→"example.com" and "example.com"→5.
            public Object mapResults(ResultSet rs)
                throws SQLException
            {
                List<Object>        list;
                Map<Long, String>   idToDomainMap;
                Map<Long, String>   idToCanonicalMap;
                Map<String, Long>   canonicalToIdMap;
                String              name;
                String              lcname;
                Long                id;

                list = new ArrayList<Object>();
                idToDomainMap = new HashMap<Long, String>();
                idToCanonicalMap = new HashMap<Long, String>();
                canonicalToIdMap = new HashMap<String, Long>();

                while(rs.next())
                {
                    id = rs.getLong("id");
                    name = rs.getString("name");
                    lcname = name.toLowerCase();
                    idToDomainMap.put(id, name);
                    idToCanonicalMap.put(id, lcname);
                    canonicalToIdMap.put(lcname, id);
                }

                list.add(idToDomainMap);
                list.add(idToCanonicalMap);
                list.add(canonicalToIdMap);

                return list;
            }
        };

    /**
     * Maps a single SIP domain available in synchronous result set.
     */
    private static final ResultSetMapper domainMapper = new ResultSetMapper()
        {
            public Object mapResults(ResultSet rs)
                throws SQLException
            {
                // Only the first row is read. The result is null when no row has that id.
                if(rs.next())
                {
                    return rs.getString("name");
                }

                return null;
            }
        };

    @Override
    protected Object getMainCollection()
    {
        return idToCanonicalMap;
    }

    /**
     * Initializes the SIPDomainDAO. Populates tmp Maps and sets valid status
     * flag.
     */
    @SuppressWarnings("unchecked")
    public synchronized void init()
    {
        if(log.isFineEnabled())
        {
            log.fine("Initializing " + SIPDomainDAO.class.getSimpleName());
        }

        Map<Long, String>       idToDomainMapTMP;
        Map<Long, String>       idToCanonicalMapTMP;
        Map<String, Long>       canonicalToIdMapTMP;
        Object[]                params = new Object[0];

        try
        {
            List<Object> list =
                (List<Object>)dataSource.executeQuery(getSIPDomains,
                                                      params,
                                                      getDomainsMapper());
            // These casts match the HashMaps that domainsMapper builds.
            idToDomainMapTMP = (HashMap<Long, String>) list.get(0);
            idToCanonicalMapTMP = (HashMap<Long, String>) list.get(1);
            canonicalToIdMapTMP = (HashMap<String, Long>) list.get(2);
            setStatus(DataMgr.Status.OKAY);
        }
        catch(DMException e)
        {
            // On failure the status is set to FAIL and an alarm is raised. The return skips the
            // swap, so the maps already cached are kept.
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);

            return;
        }

        if(okay())
        {
            try
            {
                // All three maps are swapped together so readers never see them out of step.
                lock.acquireWriteLock();

                idToDomainMap = idToDomainMapTMP;
                idToCanonicalMap = idToCanonicalMapTMP;
                canonicalToIdMap = canonicalToIdMapTMP;
            }
            finally
            {
                lock.releaseWriteLock();
            }
        }
    }

    /**
     * A new list is built on each call.
     */
    public List<String> getDependentTables()
    {
        List<String> list = new ArrayList<String>();

        list.add("sipdomain");

        return list;
    }

    /**
     * Update the DAO making changes to the primary row identified by the
     * {@link DAOTableEvent}. We use the "Map trick", that is, we don't lookup
     * the entity in the cache; we purely use the ID to lookup values in the
     * Maps in order to determine what the old cached values of the domain name
     * was, remove it from the Maps and then insert the new (or the old) mapping
     * as indicated by the opertation present in the event.
     */
    public void updateDAO(DAOTableEvent event)
    {
        DAOReplicationEvent.OperationType   operation = event.getOperation();
        String          tableName = event.getTableName();
        Long            id = event.getKey();
        String          newDomain = null;
        String          oldDomain;
        boolean         lockHeld = false;

        if(log.isFineEnabled())
        {
            log.fine(logTag(operation, tableName, id.longValue()));
        }

        try
        {
            // The query runs before the write lock is taken. A DELETE skips it, so newDomain stays
            // null and the entry is only removed.
            if(operation != DAOReplicationEvent.OperationType.DELETE)
            {
                Object[] params = { id };

                newDomain =
                    (String) dataSource.executeQuery(getSIPDomain,
                                                     params,
                                                     getDomainMapper());

                if((newDomain != null) && (log.isFinerEnabled()))
                {
                    log.finer("Retrieved new Domain " + newDomain);
                }
            }

            lock.acquireWriteLock();
            lockHeld = true;

            // Remove the current mapping for this key
            oldDomain = idToCanonicalMap.remove(id);

            // Removing by id first drops the old canonical key when a domain is renamed. For
            // example, if id 5 goes from "a.com" to "b.com", "a.com" is removed and "b.com"→5 is
            // added.
            if(oldDomain != null)
            {
                // Remove the reverse mapping
                if(id.equals(canonicalToIdMap.get(oldDomain)))
                {
                    canonicalToIdMap.remove(oldDomain);
                }
                idToDomainMap.remove(id);
            }

            // If we have something new to add to the cache
            // then lets' add it...
            if(newDomain != null)
            {
                // Reached only when the query found a row. An update whose row has vanished
                // therefore acts like a delete.
                idToDomainMap.put(id, newDomain);
                String lcname = newDomain.toLowerCase();
                idToCanonicalMap.put(id, lcname);
                canonicalToIdMap.put(lcname, id);
            }
        }
        catch(Exception e)
        {
            // The write lock is released before reinit() and lockHeld is cleared, so the finally
            // block does not release it twice.
            if(lockHeld)
            {
                lock.releaseWriteLock();
                lockHeld = false;
            }

            log.error(logTag(operation, tableName, id.longValue())
                      + "Error updating " + getClass().getSimpleName()
                      + " object; re-initializing", e);
            reinit();

            if(! okay())
            {
                log.error(logTag(operation, tableName, id.longValue())
                          + "Reinit NOT successful!");

                return;
            }
        }
        finally
        {
            if(lockHeld)
            {
                lock.releaseWriteLock();
            }
        }

        if(log.isFineEnabled())
        {
            log.fine(SIPDomainDAO.class.getSimpleName()
                     + " update successful");
        }
    }

    /**
     * @param      id           the ID of the SIP domain record to pull
     *
     * @return     the cname of the sip domain
     */
    public String getCanonicalSIPDomain(Long id)
    {
        try
        {
            lock.acquireReadLock();

            return idToCanonicalMap.get(id);
        }
        finally
        {
            lock.releaseReadLock();
        }
    }

    /**
     * @param      id           the ID of the SIP domain record to pull
     *
     * @return     the name as entered into the system of the requested SIP
     *             domain
     */
    public String getActualSIPDomain(Long id)
    {
        try
        {
            lock.acquireReadLock();

            return idToDomainMap.get(id);
        }
        finally
        {
            lock.releaseReadLock();
        }
    }

    /**
     * Gets the ID of the SIP domain requested
     *
     * @param    domain  the SIP domain to pull ID for
     *
     * @return   the ID value of the SIP domain, or null if there is no such
     *           domain with that name, or the ID of the domain specified
     */
    public Long getSIPDomainId(String domain)
    {
        if(domain != null)
        {
            try
            {
                lock.acquireReadLock();

                // The name is lowercased the same way the canonical keys are built, so lookups
                // ignore case.
                return canonicalToIdMap.get(domain.toLowerCase());
            }
            finally
            {
                lock.releaseReadLock();
            }
        }

        return null;
    }

    /**
     * @return    the list of SIP domains currently running and provisioned into
     *            the system.
     */
    public List<String> getListSIPDomains()
    {
        try
        {
            lock.acquireReadLock();

            // The copy is made while the read lock is held. The caller gets the lowercased names
            // and can iterate them after the lock is released.
            return new ArrayList<String>(idToCanonicalMap.values());
        }
        finally
        {
            lock.releaseReadLock();
        }
    }

    /**
     * Gets all the currently-provisioned SIP domains. The returned Map is
     * unmodifiable so callers cannot change the in-memory representation.
     *
     * @return     a Map of all the current SIP domains.
     */
    @SMConsole(description ="Get all provisioned SIP Domains.")
    public Map<Long, String> getAllSIPDomains()
    {
        try
        {
            lock.acquireReadLock();

            return Collections.unmodifiableMap(new HashMap<Long, String>(idToCanonicalMap));
        }
        finally
        {
            lock.releaseReadLock();
        }
    }
}
