/*
 * Keeps an in-memory, lock-guarded cache of communication handles and their type and subtype
 * names, loaded from the database and kept current from replication table events. init loads
 * everything through the current query strings into temporary maps and swaps them in under the
 * write lock. updateDAO changes the maps one row or one profile at a time and then notifies
 * listeners outside the lock. Load rules can narrow the cached rows to chosen handle types, or to
 * comm profiles marked local to this instance. When the second rule is on, a lookup that misses
 * the main maps goes to the database, and its result is kept in a small most-recently-used list.
 * Handles are indexed by id, by comm profile set id, and by domain id plus handle string. Lookups
 * by string compare handles with or without case, depending on the handle type and on whether the
 * domain is the foreign domain.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.ConsumesLoadRules;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr.Status;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.loadrulekeys.FilterSurvivabilityServer;
import com.jaltatia.asm.datamgr.loadrulekeys.HandleTypes;
import com.jaltatia.asm.datamgr.loadrules.LoadRule;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.CsHandle;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is the DAO for CS Handle.
 */
@ConsumesLoadRules(key = { FilterSurvivabilityServer.class, HandleTypes.class })
public class CsHandleDAO extends IsDeletedHandler
{
    private final Logger log = AsmLogger.getLogger(CsHandleDAO.class);

    // Lower-cased handle type names the cached rows are limited to; null means no type filter, and
    // rebuildQueries turns this set into the SQL filter.
    protected Set<String> handleTypes = null;
    // Null when survivability filtering is off; otherwise the SIP entity id of this instance, or 0
    // when it has none. Many methods branch on whether this is null: the main maps then hold only
    // handles of local comm profiles, and other lookups fall back to the flex cache and the
    // database.
    protected Long survivabilityServerId = null;

    // Shared parameter array for queries that bind no values, such as the foreign domain lookup.
    final Object[] emptyParams = new Object[0];

    // /////////////////////////////////
    //
    // Object maps
    //
    // /////////////////////////////////

    protected Map<Long, String> handleTypeMap = new HashMap<Long, String>();
    // Subtype id to subtype name, filled from cshandlesubtypeenum and swapped in whole by init.
    protected Map<Long, String> handleSubTypeMap = new HashMap<Long, String>();
    // Handle id to handle; getMainCollection returns this map, so reinit takes its emptiness to
    // mean that a full init is needed.
    protected Map<Long, CsHandle> handleByIdMap = new HashMap<Long, CsHandle>();
    // Domain id to a map from handle key to either one CsHandle or a List of CsHandles that share
    // the key; putHandleInMap and removeHandleFromMap keep that single-or-list shape.
    protected Map<Long, Map<String, Object>> handleMap = new HashMap<Long, Map<String, Object>>();
    // Comm profile set id to the handles of that set; a set whose last handle is removed is
    // dropped from the map, so no empty sets are left behind.
    protected Map<Long, Set<CsHandle>> commProfileSetMap = new HashMap<Long, Set<CsHandle>>();
    // Id of the domain named __foreign__, read by init; handles in it are keyed in lower case and
    // matched by user and domain parts.
    protected Long foreignDomainId = null;

    // Handle type names whose comparisons stay case-sensitive; getCaseSensitivity compares against
    // these ignoring case.
    protected final String[] caseSensitiveHandleTypes = { "sip" };

    // /////////////////////////////////
    //
    // Flex-Cache structures
    //
    // /////////////////////////////////

    protected final Set<Long> setIdFlexCache = new HashSet<Long>();

    // Most-recently-used list of handles fetched from the database while survivability filtering
    // is on, newest first; setIdFlexCache above records the set ids whose complete handle sets sit
    // in this list, so getHandles can answer from it.
    protected final LinkedList<CsHandle> flexCache = new LinkedList<CsHandle>();

    // /////////////////////////////////
    //
    // Queries
    //
    // /////////////////////////////////

    protected String getAllHandles = "SELECT id, handle, csdomainid, credential, cscommprofilesetid, cshandletypeid, cshandlesubtypeid FROM cshandle";

    // Default lookup by id; rebuildQueries replaces it with a form that keeps the deleted-set and
    // type filters.
    protected String getHandleById =
            getAllHandles + " WHERE id = ?";

    // Default lookup by domain and handle, matching the handle without case in SQL; rebuildQueries
    // rewrites it only when survivability filtering is on.
    protected String getHandleByHandle =
            getAllHandles + " WHERE csdomainid = ? AND LOWER(handle) = LOWER(?)";

    // Default lookup of all handles of one comm profile set; rebuildQueries replaces it as well.
    protected String getHandleBySetId =
            getAllHandles + " WHERE cscommprofilesetid = ?";

    // Holds the full query until rebuildQueries, in survivability mode, turns it into a lookup
    // bound to one asmcommprofile id.
    protected String getHandleByAsmId = getAllHandles;

    // Selects only handles whose comm profile has is_local set in dyn_asmcommprofile and whose set
    // is not marked deleted; rebuildQueries uses it as the base query whenever
    // survivabilityServerId is set.
    protected String getAllHandlesLocal =
            "SELECT h.id, h.handle, h.csdomainid, h.credential, h.cscommprofilesetid, "
                    + "h.cshandletypeid, h.cshandlesubtypeid FROM cshandle h, asmcommprofile asm, "
                    + "dyn_asmcommprofile dasm, cscommprofile cs WHERE h.cscommprofilesetid NOT IN ("
                    + isDeletedCommProfileSetId + ") AND h.cscommprofilesetid = cs.cscommprofilesetid "
                    + "AND cs.id = asm.id AND dasm.id = asm.id AND dasm.is_local = true";

    // Reads is_local for the profile that owns a comm profile set; isLocalMapper takes the first
    // row, and null comes back when there is no row.
    public static final String getIsLocalBySetId =
            "SELECT dasm.is_local FROM dyn_asmcommprofile dasm JOIN cscommprofile cs ON "
                    + "cs.id = dasm.id WHERE cs.cscommprofilesetid = ?";

    // Reads is_local for a single asmcommprofile id, used when that profile or its dyn row is
    // updated.
    public static final String getIsLocalByAsmId =
            "SELECT dasm.is_local FROM dyn_asmcommprofile dasm WHERE id = ?";

    protected final static String getAllHandleTypes =
            "SELECT id, name FROM cshandletypeenum";

    protected final static String getHandleTypeById =
            "SELECT id, name FROM cshandletypeenum WHERE id = ?";

    protected final static String getAllHandleSubTypes =
            "SELECT id, name FROM cshandlesubtypeenum";

    protected final static String getHandleSubTypeById =
            "SELECT id, name FROM cshandlesubtypeenum WHERE id = ?";

    // Finds the id of the special foreign domain; idMapper yields null if the domain is absent,
    // which turns off all foreign-domain handling.
    protected final static String getForeignDomainId =
            "SELECT id FROM csdomain WHERE domainname = '__foreign__'";

    // /////////////////////////////////
    //
    // Query Parameters
    //
    // /////////////////////////////////

    protected String getAllHandleQuery()
    {
        // Query used by init for the full load; a subclass can override it along with
        // getAllHandleParams to change what is loaded.
        return getAllHandles;
    }

    // The full-load query binds no parameters by default.
    protected Object[] getAllHandleParams()
    {
        return new Object[0];
    }

    // Wraps the handle id as the single bind value for the by-id queries.
    protected Object[] getHandleByIdParams(Long handleId)
    {
        return new Object[]{handleId};
    }

    protected Object[] getHandleBySetIdParams(Long csCommProfileSetId)
    {
        return new Object[]{csCommProfileSetId};
    }

    protected String getHandleQuery()
    {
        return getHandleById;
    }

    // Parameters that go with getHandleQuery when updateDAO reloads one cshandle row.
    protected Object[] getHandleParam(Object id)
    {
        return new Object[]{id};
    }

    // /////////////////////////////////
    //
    // Result-Set Mappers
    //
    // /////////////////////////////////

    protected final static ResultSetMapper idMapper = new ResultSetMapper()
    {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException
        {
            // Only the first row is read; any later rows are ignored, and an empty result gives
            // null.
            if (rs.next())
            {
                return (Long) rs.getObject("id");
            }
            return null;
        }
    };

    protected final static ResultSetMapper isLocalMapper = new ResultSetMapper()
    {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException
        {
            if (rs.next())
            {
                // getBoolean gives false for a SQL NULL, so a null return here always means that
                // no row was found.
                return rs.getBoolean("is_local");
            }
            return null;
        }
    };

    protected final static ResultSetMapper handleTypeMapper = new ResultSetMapper()
    {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException
        {
            // Builds an id-to-name map; a repeated id keeps the last name read.
            Map<Long, String> map = new HashMap<Long, String>();
            while (rs.next())
            {
                map.put(rs.getLong("id"), rs.getString("name"));
            }
            return map;
        }
    };

    protected final static ResultSetMapper handleSubTypeMapper = new ResultSetMapper()
    {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException
        {
            Map<Long, String> map = new HashMap<Long, String>();
            while (rs.next())
            {
                map.put(rs.getLong("id"), rs.getString("name"));
            }
            return map;
        }
    };

    protected final static ResultSetMapper handleMapper = new ResultSetMapper()
    {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException
        {
            Map<Long, CsHandle> map = new HashMap<Long, CsHandle>();
            while (rs.next())
            {
                // Handles are keyed by id; the subtype is read with getObject so that a missing
                // subtype stays null instead of becoming 0.
                map.put(rs.getLong("id"), new CsHandle(rs.getLong("id"),
                        rs.getString("handle"), rs.getLong("csdomainid"),
                        rs.getString("credential"),
                        rs.getLong("cscommprofilesetid"),
                        rs.getLong("cshandletypeid"),
                        (Long) rs.getObject("cshandlesubtypeid")));
            }
            return map;
        }
    };

    /** Creates the DAO. */
    public CsHandleDAO()
    {
        super(true);
    }

    @Override
    protected void setLoadRules(Collection<LoadRule> appLoadRules)
    {
        super.setLoadRules(appLoadRules);
        // Set when any recognized rule actually changed the filter, so that the cache is reloaded
        // only once, after every rule has been applied.
        boolean reinit = false;

        for (Map.Entry<String, Set<String>> entry : loadRules.entrySet())
        {
            // The key is compared in lower case, so the rule name matches whatever its case.
            if ("filtersurvivabilityserver".equals(entry.getKey().toLowerCase()))
            {
                boolean filter = false;
                // Filtering is turned on if any one value parses as true; for example, values
                // {"false", "TRUE"} turn it on.
                for (String value : entry.getValue())
                {
                    if (Boolean.parseBoolean(value))
                    {
                        filter = true;
                    }
                }
                reinit |= setFilterSurvivabilityServer(filter);
            }
            else if ("handletypes".equals(entry.getKey().toLowerCase()))
            {
                // Union of the type names from every value; it becomes null, meaning no type
                // filter, once a value equal to exactly "null" or "all" is seen, and values after
                // that are ignored.
                Set<String> superSet = new HashSet<String>();
                for (String value : entry.getValue())
                {
                    String[] types = value.split(",");
                    // Each value may list several comma-separated types; for example, "sip,H323"
                    // adds "sip" and "h323", while "null" and "all" are only recognized in lower
                    // case and only on their own.
                    if (types.length == 1
                            && ("null".equals(types[0]) || "all".equals(types[0])))
                    {
                        superSet = null;
                    }
                    else if (superSet != null)
                    {
                        for (String type : types)
                        {
                            superSet.add(type.toLowerCase());
                        }
                    }
                }
                // setHandleTypes reports whether the stored set changed, which decides whether a
                // reload is needed.
                reinit |= setHandleTypes(superSet);
            }
            else
            {
                log.warn("Unrecognized Load Rule detected; ignoring: " + entry.getKey());
            }
        }

        // A DAO that has not been initialized yet is skipped, because its first init will use the
        // new queries anyway.
        if (reinit && !uninitialized())
        {
            reinit();
        }
    }

    // Returns true only when the filter state or the server id changed; in that case the flex
    // cache is emptied and the queries are rebuilt, but reloading the maps is left to the caller.
    protected synchronized boolean setFilterSurvivabilityServer(boolean filter)
    {
        if (filter)
        {
            // When filtering is on, the id comes from this instance's SIP entity, and 0 stands for
            // having none, so the field is never null while filtering is on.
            Long id = getAsmInstanceDAO().getMySIPEntityId();
            if (id == null)
            {
                id = 0L;
            }
            // Turning filtering on again with the same id is not a change.
            if (survivabilityServerId != null && survivabilityServerId.equals(id))
            {
                return false;
            }
            survivabilityServerId = id;
        }
        else
        {
            if (survivabilityServerId == null)
            {
                return false;
            }
            survivabilityServerId = null;
        }
        try
        {
            // Handles already in the flex cache were fetched under the old filter, so they are
            // discarded before the queries change.
            lock.acquireWriteLock();
            setIdFlexCache.clear();
            flexCache.clear();
        }
        finally
        {
            lock.releaseWriteLock();
        }
        // The query strings depend on survivabilityServerId, so they are rebuilt right after the
        // field changes.
        rebuildQueries();
        return true;
    }

    protected synchronized boolean setHandleTypes(Set<String> types)
    {
        // Both null, or equal sets, mean the filter did not change, and the queries are left
        // alone.
        if ((types == null && handleTypes == null)
                || (types != null && types.equals(handleTypes)))
        {
            return false;
        }

        if (types != null)
        {
            // A private copy is stored, so later changes to the caller's set do not change the
            // filter.
            handleTypes = new HashSet<String>(types); // copy to internal
        }
        else
        {
            handleTypes = null;
        }
        rebuildQueries();
        return true;
    }

    protected synchronized void rebuildQueries()
    {
        // The base query leaves out handles of comm profile sets that are marked deleted, taking
        // isDeletedCommProfileSetId as the NOT IN subquery or list.
        StringBuffer allHandleQuery =
                new StringBuffer(
"SELECT h.id, h.handle, h.csdomainid, h.credential, h.cscommprofilesetid, h.cshandletypeid, h.cshandlesubtypeid FROM cshandle h "
                        + "WHERE h.cscommprofilesetid NOT IN "
                        + "("
                        + isDeletedCommProfileSetId
                        + ")"
                );

        // Each type name becomes an OR-ed name condition inside one IN subquery; for example,
        // {"sip","h323"} appends " AND h.cshandletypeid IN (SELECT id FROM cshandletypeenum WHERE
        // name='sip' OR name='h323')", in whatever order the set iterates.
        if (handleTypes != null)
        {
            boolean first = true;
            for (String type : handleTypes)
            {
                // escape quotes so the type name stays a single SQL literal
                String quotedType = type.replace("'", "''");
                if (first)
                {
                    first = false;
                    allHandleQuery.append(" AND h.cshandletypeid IN (SELECT id FROM cshandletypeenum WHERE name='"
                            + quotedType + "'");
                }
                else
                {
                    allHandleQuery.append(" OR name='" + quotedType + "'");
                }
            }
            // The closing parenthesis is added only if a subquery was opened, so an empty type set
            // adds no condition.
            if (!first)
            {
                allHandleQuery.append(")");
            }
        }

        // The query fields are replaced under the write lock, so readers never see a by-id query
        // that does not match the full query.
        try
        {
            lock.acquireWriteLock();
            getAllHandles = allHandleQuery.toString();
            getHandleById = getAllHandles + " AND h.id = ?";
            getHandleBySetId = getAllHandles + " AND h.cscommprofilesetid = ?";

            // In survivability mode the local-profile query replaces the one built above entirely,
            // and the derived queries are rebuilt from it.
            if (survivabilityServerId != null)
            {
                getAllHandles = getAllHandlesLocal;
                getHandleById = getAllHandles + " AND h.id = ?";
                getHandleBySetId = getAllHandles + " AND h.cscommprofilesetid = ?";
                // Swaps the is_local condition for an asmcommprofile id bind, giving every handle
                // whose profile is that one, whatever its local flag.
                getHandleByAsmId =
                        getAllHandles.replace("dasm.is_local = true", "asm.id = ?");
                // Drops the trailing is_local condition and its space, leaving a trailing AND onto
                // which the domain and case-folded handle conditions are appended.
                getHandleByHandle =
                        getAllHandles.replace(" dasm.is_local = true", "")
                                + " h.csdomainid = ? AND LOWER(h.handle) = LOWER(?)";
            }
        }
        finally
        {
            lock.releaseWriteLock();
        }
    }

    protected Long getForeignDomainIdFromDB() throws DMException
    {
        // Returns null when no domain with that name exists.
        return (Long) dataSource.executeQuery(getForeignDomainId, emptyParams, idMapper);
    }

    protected String getHandleMapKey(CsHandle handle)
    {
        return getHandleMapKey(handle.getHandle(), handle.getCsDomainId());
    }

    protected String getHandleMapKey(String handle, long csDomainId)
    {
        return handle != null && isForeignDomain(csDomainId) ? handle.toLowerCase()
                : handle;
    }

    protected boolean isForeignDomain(long csDomainId)
    {
        // False until init has read the foreign domain id, and false whenever that domain does not
        // exist.
        return foreignDomainId != null && foreignDomainId.equals(csDomainId);
    }

    protected AsmInstanceDAO getAsmInstanceDAO()
    {
        // Looks up the AsmInstanceDAO through the data manager; it supplies this instance's SIP
        // entity id and AsmInstance.
        return getDataMgr(AsmInstanceDAO.class);
    }

    /** @see com.jaltatia.asm.datamgr.dao.BaseDAO#init() */
    @Override
    public void init()
    {
        if (log.isFineEnabled())
            log.fine("Initializing " + CsHandleDAO.class.getSimpleName());

        // Initialize temporary maps so as not to lock for long periods

        Map<Long, Map<String, Object>> handleMapTMP =
                new HashMap<Long, Map<String, Object>>();
        Map<Long, Set<CsHandle>> commProfileSetMapTMP =
                new HashMap<Long, Set<CsHandle>>();
        Map<Long, String> handleTypeMapTMP = null;
        Map<Long, String> handleSubTypeMapTMP = null;
        Map<Long, CsHandle> handleByIdMapTMP = null;

        // Attempt to get objects from the database

        Object[] params = new Object[0];
        try
        {
            // If filtering is on, the entity id is read again, because this instance's identity
            // may have changed since the load rule was applied.
            if (survivabilityServerId != null)
            {
                survivabilityServerId = getAsmInstanceDAO().getMySIPEntityId();
                if (survivabilityServerId == null)
                {
                    survivabilityServerId = 0L;
                }
            }

            // Must be read before the handles are indexed, because getHandleMapKey lower-cases
            // keys only for this domain.
            foreignDomainId = getForeignDomainIdFromDB();

            // Rebuilt here so that the full load below uses the current filter and the current
            // deleted-set fragment.
            rebuildQueries();
            handleTypeMapTMP =
                    (Map<Long, String>) dataSource.executeQuery(getAllHandleTypes,
                            params, handleTypeMapper);

            handleSubTypeMapTMP =
                    (Map<Long, String>) dataSource.executeQuery(getAllHandleSubTypes,
                            params, handleSubTypeMapper);

            // The full load goes through the overridable query and parameter hooks rather than
            // reading the field directly.
            handleByIdMapTMP =
                    (Map<Long, CsHandle>) dataSource.executeQuery(getAllHandleQuery(),
                            getAllHandleParams(), handleMapper);

            // Initialize sub-collections using temporary Maps

            for (CsHandle handle : handleByIdMapTMP.values())
            {
                // Each handle is indexed by domain and key in the temporary map and grouped by
                // comm profile set, so lookups by string and by set work on the same rows.
                putHandleInMap(handleMapTMP, handle);
                long csCommProfileSetId = handle.getCsCommProfileSetId();
                if (!commProfileSetMapTMP.containsKey(csCommProfileSetId))
                {
                    commProfileSetMapTMP.put(csCommProfileSetId, new HashSet<CsHandle>());
                }
                commProfileSetMapTMP.get(csCommProfileSetId).add(handle);
            }

            // Status is set to OKAY only after every query and every index step has succeeded.
            this.setStatus(Status.OKAY);
        }
        catch (DMException e)
        {
            // On a database error the live maps keep their old contents, and an alarm is raised
            // through GenericAlarmHandler.
            this.setStatus(Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName() + ": " + e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        // Transfer temporary collection values -> true collection fields
        if (okay())
        {
            // All five maps are swapped in one write-locked step, and the flex cache is cleared
            // because its entries may now be out of date.
            try
            {
                lock.acquireWriteLock();
                this.handleTypeMap = handleTypeMapTMP;
                this.handleSubTypeMap = handleSubTypeMapTMP;
                this.handleByIdMap = handleByIdMapTMP;
                this.handleMap = handleMapTMP;
                this.commProfileSetMap = commProfileSetMapTMP;
                setIdFlexCache.clear();
                flexCache.clear();
            }
            finally
            {
                lock.releaseWriteLock();
            }
        }
    }

    private void putHandleInMap(Map<Long, Map<String, Object>> map, CsHandle handle)
    {
        // The per-domain map is created the first time a domain is seen.
        long csDomainId = handle.getCsDomainId();
        Map<String, Object> domainMap = map.get(csDomainId);
        if (domainMap == null)
        {
            domainMap = new HashMap<String, Object>();
            map.put(csDomainId, domainMap);
        }
        String handleKey = getHandleMapKey(handle);
        Object object = domainMap.get(handleKey);
        // The first handle under a key is stored on its own, with no list around it.
        if (object == null)
        {
            domainMap.put(handleKey, handle);
        }
        else
        {
            // A second handle under the same key turns the entry into a list; for example, a
            // foreign-domain handle stored as "Bob@x" and another stored as "bob@x" both land
            // under the key "bob@x".
            if (object instanceof CsHandle)
            {
                List<CsHandle> handleList = new ArrayList<CsHandle>();
                handleList.add((CsHandle) object);
                handleList.add(handle);
                domainMap.put(handleKey, handleList);
            }
            else
            {
                ((List<CsHandle>) object).add(handle);
            }
        }
    }

    private void removeHandleFromMap(CsHandle handle)
    {
        // Works only on the live handleMap; a null handle, an unknown domain or an unknown key
        // leaves it unchanged.
        if (handle == null)
            return;
        long csDomainId = handle.getCsDomainId();
        Map<String, Object> domainMap = handleMap.get(csDomainId);
        if (domainMap == null)
            return;
        String handleKey = getHandleMapKey(handle);
        Object object = domainMap.get(handleKey);
        if (object == null)
            return;
        if (object instanceof CsHandle)
        {
            // Very important to make sure the object we are removing is in fact the same object:
            if (object.equals(handle))
            {
                // A different handle stored under the same key is left in place.
                domainMap.remove(handleKey);
            }
        }
        else
        {
            // The handle is removed from the shared list, and the entry then falls back to the
            // single-object or absent form that putHandleInMap expects.
            List<CsHandle> handleList = (List<CsHandle>) object;
            handleList.remove(handle);
            if (handleList.size() == 0)
            {
                domainMap.remove(handleKey);
            }
            else if (handleList.size() == 1)
            {
                CsHandle remainingHandle = handleList.get(0);
                domainMap.put(handleKey, remainingHandle);
            }
        }
        // Empty domain maps are dropped, so handleMap never keeps a domain with no handles.
        if (domainMap.isEmpty())
        {
            handleMap.remove(csDomainId);
        }
    }

    /** @see com.jaltatia.asm.datamgr.DataMgr#reinit() */
    @Override
    public Status reinit()
    {
        if (log.isFinerEnabled())
            log.finer("CsHandleDAO reinit");
        // The main collection is handleByIdMap, so an empty or missing map means that nothing was
        // ever loaded.
        Object collection = getMainCollection();
        if (collection instanceof Map<?, ?>)
        {
            Map<Long, CsHandle> oldMap = (Map<Long, CsHandle>) collection;
            // An empty cache gets a full init here, and the status is then taken from okay().
            if ((oldMap == null) || oldMap.isEmpty())
            {
                init();
                return okay() ? Status.OKAY : Status.FAIL;
            }
            else
            {
                // A populated cache is reloaded through the superclass reinit.
                return super.reinit();
            }
        }
        else
        {
            log.warn("Encountered unexpected object type in main collection during CsHandleDAO reinit");
            return super.reinit();
        }
    }

    /**
     * update method for the DAO based on received events from Replication...
     * 
     * @param event
     *            DAOTableEvent
     */
    @Override
    public void updateDAO(DAOTableEvent event)
    {
        OperationType operation = event.getOperation();
        String tableName = event.getTableName();

        // Only the tables in getDependentTables are acted on, and which profile table is in that
        // list depends on whether filtering is on.
        if (getDependentTables().contains(tableName) && operation != null)
        {
            Long id = event.getKey();
            // These lists hold old/new pairs at the same index, and the pairs are sent to
            // listeners after the lock is released.
            List<CsHandle> oldCsHandles = new ArrayList<CsHandle>();
            List<CsHandle> newCsHandles = new ArrayList<CsHandle>();

            if (log.isFineEnabled())
                log.fine(logTag(operation, tableName, id));

            // Tracks whether this thread holds the write lock, so the catch and finally blocks
            // release it exactly once.
            boolean locked = false;

            try
            {
                // A csuser update can change the deleted state of that user's comm profile sets;
                // userMap maps each such set id to true when the set is now deleted.
                if ("csuser".equals(tableName) && operation == OperationType.UPDATE)
                {
                    Object[] params = new Object[]{id};
                    Map<Long, Boolean> userMap =
                            (Map<Long, Boolean>) dataSource.executeQuery(getIdsByUserId,
                                    params, userMapper);

                    if (log.isFinestEnabled())
                        log.finest(logTag(operation, tableName, id)
                                + "CsCommProfileSets for user now have deleted state: "
                                + userMap);

                    // Database reads are done before the write lock is taken, so readers are
                    // blocked only while the maps change.
                    Set<CsHandle> deletedHandles = new HashSet<CsHandle>();
                    Set<CsHandle> addedHandles = new HashSet<CsHandle>();
                    for (Map.Entry<Long, Boolean> entry : userMap.entrySet())
                    {
                        // For a deleted set, whatever getHandles returns for it is marked for
                        // removal.
                        if (entry.getValue())
                        {
                            Set<CsHandle> handles = getHandles(entry.getKey());
                            if (handles != null)
                            {
                                deletedHandles.addAll(handles);
                            }
                        }
                        else
                        {
                            // A set that is not deleted is reloaded through the current filtered
                            // query, and every row found is treated as an add or a replacement.
                            params = getHandleBySetIdParams(entry.getKey());
                            Map<Long, CsHandle> map =
                                    (Map<Long, CsHandle>) dataSource.executeQuery(
                                            getHandleBySetId, params, handleMapper);
                            addedHandles.addAll(map.values());
                            // In survivability mode, an empty reload of a set that is still cached
                            // is checked against is_local, and the cached handles are removed
                            // unless the profile is still local.
                            if (survivabilityServerId != null && map.size() == 0
                                    && commProfileSetMap.get(entry.getKey()) != null
                                    && commProfileSetMap.get(entry.getKey()).size() > 0)
                            {
                                params = new Object[]{entry.getKey()};
                                Boolean isLocal = (Boolean) dataSource.executeQuery(
                                        CsHandleDAO.getIsLocalBySetId, params, isLocalMapper);
                                if (!Boolean.TRUE.equals(isLocal))
                                {
                                    deletedHandles.addAll(commProfileSetMap.get(entry.getKey()));
                                }
                            }
                        }
                    }

                    // All reads are done; from here the maps are changed under the write lock.
                    lock.acquireWriteLock();
                    locked = true;

                    // Each removed handle is taken out of the id, set and key indexes, and is
                    // reported with a null new value.
                    for (CsHandle handle : deletedHandles)
                    {
                        handleByIdMap.remove(handle.getId());
                        long csCommProfileSetId = handle.getCsCommProfileSetId();
                        if (commProfileSetMap.containsKey(csCommProfileSetId))
                        {
                            commProfileSetMap.get(csCommProfileSetId).remove(handle);
                            if (commProfileSetMap.get(csCommProfileSetId).isEmpty())
                            {
                                commProfileSetMap.remove(csCommProfileSetId);
                            }
                        }
                        removeHandleFromMap(handle);
                        oldCsHandles.add(handle);
                        newCsHandles.add(null);
                    }
                    // Each added handle replaces any cached handle with the same id in all three
                    // indexes, and is reported with the replaced handle as its old value, which
                    // may be null.
                    for (CsHandle handle : addedHandles)
                    {
                        CsHandle oldHandle = handleByIdMap.get(handle.getId());
                        handleByIdMap.put(handle.getId(), handle);
                        removeHandleFromMap(oldHandle);
                        putHandleInMap(handleMap, handle);
                        long csCommProfileSetId = handle.getCsCommProfileSetId();
                        if (!commProfileSetMap.containsKey(csCommProfileSetId))
                        {
                            commProfileSetMap.put(csCommProfileSetId,
                                    new HashSet<CsHandle>());
                        }
                        commProfileSetMap.get(csCommProfileSetId).remove(oldHandle);
                        commProfileSetMap.get(csCommProfileSetId).add(handle);
                        oldCsHandles.add(oldHandle);
                        newCsHandles.add(handle);
                    }

                    // The flex cache is cleared because its entries may overlap the handles just
                    // changed.
                    setIdFlexCache.clear();
                    flexCache.clear();
                }

                if (("asmcommprofile".equals(tableName) || "dyn_asmcommprofile".equals(tableName))
                        && operation == OperationType.UPDATE)
                {
                    // Profile updates matter only when filtering is on, because only then does
                    // is_local decide what is cached.
                    if (survivabilityServerId != null)
                    {
                        Set<CsHandle> addedHandles = new HashSet<CsHandle>();
                        Set<CsHandle> deletedHandles = new HashSet<CsHandle>();
                        Object[] params = new Object[]{id};
                        Map<Long, CsHandle> map =
                                (Map<Long, CsHandle>) dataSource.executeQuery(getHandleByAsmId,
                                        params, handleMapper);
                        Boolean isLocal = (Boolean) dataSource.executeQuery(
                                getIsLocalByAsmId, params, isLocalMapper);
                        // A profile that is now local has its handles added; otherwise every
                        // handle of that profile is removed.
                        if (Boolean.TRUE.equals(isLocal))
                        {
                            addedHandles.addAll(map.values());
                        }
                        else
                        {
                            deletedHandles.addAll(map.values());
                        }

                        // The same write-locked removal and replacement as in the csuser branch.
                        lock.acquireWriteLock();
                        locked = true;

                        for (CsHandle handle : deletedHandles)
                        {
                            handleByIdMap.remove(handle.getId());
                            long csCommProfileSetId = handle.getCsCommProfileSetId();
                            if (commProfileSetMap.containsKey(csCommProfileSetId))
                            {
                                commProfileSetMap.get(csCommProfileSetId).remove(handle);
                                if (commProfileSetMap.get(csCommProfileSetId).isEmpty())
                                {
                                    commProfileSetMap.remove(csCommProfileSetId);
                                }
                            }
                            removeHandleFromMap(handle);
                            oldCsHandles.add(handle);
                            newCsHandles.add(null);
                        }
                        for (CsHandle handle : addedHandles)
                        {
                            CsHandle oldHandle = handleByIdMap.get(handle.getId());
                            handleByIdMap.put(handle.getId(), handle);
                            removeHandleFromMap(oldHandle);
                            putHandleInMap(handleMap, handle);
                            long csCommProfileSetId = handle.getCsCommProfileSetId();
                            if (!commProfileSetMap.containsKey(csCommProfileSetId))
                            {
                                commProfileSetMap.put(csCommProfileSetId,
                                        new HashSet<CsHandle>());
                            }
                            commProfileSetMap.get(csCommProfileSetId).remove(oldHandle);
                            commProfileSetMap.get(csCommProfileSetId).add(handle);
                            oldCsHandles.add(oldHandle);
                            newCsHandles.add(handle);
                        }

                        setIdFlexCache.clear();
                        flexCache.clear();
                    }
                }

                // For type and subtype rows, an insert or update rereads the name, and any other
                // operation, or a row that is no longer found, removes the id.
                if ("cshandletypeenum".equals(tableName))
                {
                    String handleType = null;
                    if (operation == OperationType.INSERT
                            || operation == OperationType.UPDATE)
                    {
                        Object[] params = new Object[]{id};
                        Map<Long, String> tMap =
                                (Map<Long, String>) dataSource.executeQuery(getHandleTypeById,
                                        params, handleTypeMapper);
                        // A null here, because the row is gone, leads to the removal below.
                        handleType = tMap.get(id);
                    }

                    // The type map is changed under the write lock because readers get copies of
                    // it under the read lock.
                    lock.acquireWriteLock();
                    locked = true;

                    if (handleType != null)
                    {
                        if (log.isFinestEnabled())
                            log.finest(logTag(operation, tableName, id)
                                    + "Retrieved new csHandleType " + handleType);
                        handleTypeMap.put(id, handleType);
                    }
                    else
                    {
                        handleTypeMap.remove(id);
                    }
                }
                else if ("cshandlesubtypeenum".equals(tableName))
                {
                    String handleSubType = null;
                    if (operation == OperationType.INSERT
                            || operation == OperationType.UPDATE)
                    {
                        Object[] params = new Object[]{id};
                        Map<Long, String> tMap =
                                (Map<Long, String>) dataSource.executeQuery(getHandleSubTypeById,
                                        params, handleSubTypeMapper);
                        handleSubType = tMap.get(id);
                    }

                    lock.acquireWriteLock();
                    locked = true;

                    if (handleSubType != null)
                    {
                        if (log.isFinestEnabled())
                            log.finest(logTag(operation, tableName, id)
                                    + "Retrieved new csHandleSubType " + handleSubType);
                        handleSubTypeMap.put(id, handleSubType);
                    }
                    else
                    {
                        handleSubTypeMap.remove(id);
                    }
                }
                else if ("cshandle".equals(tableName))
                {
                    // For a cshandle event the row is reread by id; a delete, or a row now
                    // excluded by the filter, leaves newCsHandle null.
                    CsHandle newCsHandle = null;
                    if (operation == OperationType.INSERT
                            || operation == OperationType.UPDATE)
                    {
                        Object[] params = getHandleByIdParams(id);
                        Map<Long, CsHandle> hMap =
                                (Map<Long, CsHandle>) dataSource.executeQuery(getHandleQuery(),
                                        params, handleMapper);
                        newCsHandle = hMap.get(id);
                    }

                    // Defaults to false, so that in survivability mode a handle is cached only
                    // when its profile is confirmed local.
                    Boolean isLocal = false;
                    if (survivabilityServerId != null && newCsHandle != null)
                    {
                        Object[] params =
                                new Object[]{newCsHandle.getCsCommProfileSetId()};
                        isLocal = (Boolean) dataSource.executeQuery(getIsLocalBySetId,
                                params, isLocalMapper);
                    }

                    // The old version is removed first, so an update that changes domain, key or
                    // set does not leave the handle indexed in the wrong place.
                    lock.acquireWriteLock();
                    locked = true;

                    // First attempt to remove the old CsHandle
                    CsHandle oldCsHandle = handleByIdMap.remove(id);
                    if (oldCsHandle != null)
                    {
                        long csCommProfileSetId = oldCsHandle.getCsCommProfileSetId();
                        if (commProfileSetMap.containsKey(csCommProfileSetId))
                        {
                            commProfileSetMap.get(csCommProfileSetId).remove(oldCsHandle);
                            if (commProfileSetMap.get(csCommProfileSetId).isEmpty())
                            {
                                commProfileSetMap.remove(csCommProfileSetId);
                            }
                        }
                        removeHandleFromMap(oldCsHandle);
                    }
                    // In survivability mode a handle whose profile is not local is dropped from
                    // the cache rather than added.
                    if (newCsHandle != null && survivabilityServerId != null
                            && !Boolean.TRUE.equals(isLocal))
                    {
                        newCsHandle = null;
                    }

                    // Next add the new CsHandle
                    if (newCsHandle != null)
                    {
                        if (log.isFinerEnabled())
                            log.finer(logTag(operation, tableName, id)
                                    + "Retrieved new CsHandle " + newCsHandle);
                        handleByIdMap.put(id, newCsHandle);
                        putHandleInMap(handleMap, newCsHandle);
                        long csCommProfileSetId = newCsHandle.getCsCommProfileSetId();
                        if (!commProfileSetMap.containsKey(csCommProfileSetId))
                        {
                            commProfileSetMap.put(csCommProfileSetId,
                                    new HashSet<CsHandle>());
                        }
                        commProfileSetMap.get(csCommProfileSetId).add(newCsHandle);
                    }

                    // Update auxiliary data structures

                    setIdFlexCache.clear();
                    flexCache.clear();
                    // One pair is reported even when both sides are null; the listener loop below
                    // skips such pairs.
                    oldCsHandles.add(oldCsHandle);
                    newCsHandles.add(newCsHandle);
                }
            }
            catch (DMException e)
            {
                // if locked, then unlock
                if (locked)
                {
                    // The lock must be released before reinit, which takes the write lock again
                    // through init or the superclass.
                    lock.releaseWriteLock();
                    locked = false;
                }
                log.error(logTag(operation, tableName, id)
                        + "Error updating " + CsHandleDAO.class.getSimpleName()
                        + " object; re-initializing", e);
                // Listeners are not told about partial changes; the full reload replaces them.
                oldCsHandles.clear(); // so as not to update listeners in case of failure
                newCsHandles.clear();
                // A failed update falls back to a full reload, and listeners are notified only if
                // that reload leaves the DAO okay.
                reinit();
                if (!okay())
                {
                    log.error(logTag(operation, tableName, id) + "Update NOT successful!");
                    return;
                }
            }
            finally
            {
                // release the lock if it is still held
                if (locked)
                {
                    lock.releaseWriteLock();
                }
            }
            // Listeners are called after the lock is released, in the order in which the changes
            // were made.
            for (int i = 0; i < oldCsHandles.size(); i++)
            {
                if (oldCsHandles.get(i) != null || newCsHandles.get(i) != null)
                {
                    updateListeners(oldCsHandles.get(i), newCsHandles.get(i));
                }
            }
            if (log.isFineEnabled())
                log.fine(logTag(operation, tableName, id) + "Update successful");
        }
    }

    /**
     * This will return the main table name
     * 
     * @see com.jaltatia.asm.datamgr.DataMgr#getMainTable()
     * @return main table name
     */
    @Override
    public String getMainTable()
    {
        return "cshandle";
    }

    /**
     * This will return the dependent table names
     * 
     * @see com.jaltatia.asm.datamgr.dao.BaseDAO#getDependentTables()
     * @return list of dependent table names
     */
    @Override
    public List<String> getDependentTables()
    {
        ArrayList<String> list = new ArrayList<String>();
        list.add("cshandle");
        // With filtering on, changes to is_local arrive through dyn_asmcommprofile, so that table
        // is watched instead of asmcommprofile.
        list.add(survivabilityServerId != null ? "dyn_asmcommprofile" : "asmcommprofile");
        list.add("cshandletypeenum");
        list.add("cshandlesubtypeenum");
        list.add("csuser");
        return list;
    }

    protected int getFlexCacheSizeLimit()
    {
        // Half the number of cached comm profile sets, capped at 16; for example, 10 sets give 5,
        // 100 sets give 16, and 0 or 1 set gives 0, so every flex entry is pruned at once.
        return Math.min(commProfileSetMap.size() / 2, 16);
    }

    protected void pruneFlexCache()
    {
        // Evicts from the tail, which holds the least recently used handle, until the list fits
        // the limit.
        while (flexCache.size() > getFlexCacheSizeLimit())
        {
            CsHandle handle = flexCache.removeLast();
            long setId = handle.getCsCommProfileSetId();
            // If the evicted handle belonged to a set cached as a whole, the set's marker and all
            // its other handles are evicted too, so getHandles never returns part of a set as if
            // it were complete.
            if (setIdFlexCache.contains(setId))
            {
                setIdFlexCache.remove(setId);
                // The index is stepped back after each removal, so the element that shifts into
                // that slot is still checked.
                for (int i = 0; i < flexCache.size(); i++)
                {
                    if (flexCache.get(i).getCsCommProfileSetId() == setId)
                    {
                        flexCache.remove(i--);
                    }
                }
            }
        }
    }

    /**
     * @param csHandleId
     *            of given CsHandle
     * @return CsHandle
     */
    public CsHandle getHandle(Long csHandleId)
    {
        try
        {
            lock.acquireReadLock();
            // With filtering off, or when the id is cached, the main map answers, and a missing id
            // then returns null without querying the database.
            if (survivabilityServerId == null || handleByIdMap.containsKey(csHandleId))
            {
                return handleByIdMap.get(csHandleId);
            }
        }
        finally
        {
            lock.releaseReadLock();
        }
        CsHandle retVal = null;
        try
        {
            lock.acquireReadLock();
            // Searched under the read lock; a hit is moved to the front under the write lock
            // afterwards.
            for (CsHandle handle : flexCache)
            {
                if (handle.getId() == csHandleId)
                {
                    retVal = handle;
                    break;
                }
            }
        }
        finally
        {
            lock.releaseReadLock();
        }

        // The hit is moved to the front of the list to mark it as recently used, and the list is
        // then pruned.
        if (retVal != null)
        {
            try
            {
                lock.acquireWriteLock();
                flexCache.remove(retVal);
                flexCache.addFirst(retVal);
                pruneFlexCache();
            }
            finally
            {
                lock.releaseWriteLock();
            }
            return retVal;
        }

        // At this point, object was not in memory; must get directly from database.

        Object[] params = getHandleByIdParams(csHandleId);
        Map<Long, CsHandle> map = null;
        try
        {
            map = (Map<Long, CsHandle>) dataSource.executeQuery(getHandleById, params,
                    handleMapper);
        }
        catch (DMException e)
        {
            log.warn("Exception querying for handle with parameters " + csHandleId);
        }
        // A database error leaves map null, and the method then returns null.
        if (map != null)
        {
            try
            {
                lock.acquireWriteLock();
                Iterator<CsHandle> iterator = map.values().iterator();
                if (iterator.hasNext()) // can have only one, at most
                {
                    // The fetched handle goes to the front of the flex cache, and any equal entry
                    // already there is removed first.
                    CsHandle handle = iterator.next();
                    flexCache.remove(handle);
                    flexCache.addFirst(handle);
                    pruneFlexCache();
                    return handle;
                }
            }
            finally
            {
                lock.releaseWriteLock();
            }
        }

        return null;
    }

    /**
     * @param csCommProfileSetId
     *            of given CSCommProfileSet
     * @return set of all handles linked to given commProfileSetId
     */
    public Set<CsHandle> getHandles(Long csCommProfileSetId)
    {
        // A null set id returns null without touching the cache.
        if (csCommProfileSetId == null)
            return null;
        try
        {
            lock.acquireReadLock();
            // With filtering off, or when the set is cached, the main map answers, and the caller
            // gets the live set rather than a copy.
            if (survivabilityServerId == null
                    || commProfileSetMap.containsKey(csCommProfileSetId))
            {
                return commProfileSetMap.get(csCommProfileSetId);
            }
        }
        finally
        {
            lock.releaseReadLock();
        }
        Set<CsHandle> retVal = null;
        try
        {
            lock.acquireReadLock();
            // Only set ids recorded in setIdFlexCache are answered from the flex cache, because
            // only for those are all the set's handles known to be in it.
            if (setIdFlexCache.contains(csCommProfileSetId))
            {
                retVal = new HashSet<CsHandle>();
                for (CsHandle handle : flexCache)
                {
                    if (handle.getCsCommProfileSetId() == csCommProfileSetId)
                    {
                        retVal.add(handle);
                    }
                }
            }
        }
        finally
        {
            lock.releaseReadLock();
        }

        // Every handle of the set is moved to the front of the list, and the list is then pruned.
        if (retVal != null)
        {
            try
            {
                lock.acquireWriteLock();
                for (CsHandle handle : retVal)
                {
                    flexCache.remove(handle);
                    flexCache.addFirst(handle);
                }
                pruneFlexCache();
            }
            finally
            {
                lock.releaseWriteLock();
            }
            return retVal;
        }

        // At this point, object was not in memory; must get directly from database.

        Object[] params = getHandleBySetIdParams(csCommProfileSetId);
        Map<Long, CsHandle> map = null;
        try
        {
            map = (Map<Long, CsHandle>) dataSource.executeQuery(getHandleBySetId,
                    params, handleMapper);
        }
        catch (DMException e)
        {
            log.warn("Exception querying for handle with CommProfileSet ID "
                    + csCommProfileSetId);
        }
        // On success the set id is recorded even when no rows came back, so a later lookup of that
        // set answers with an empty set from the flex cache.
        if (map != null)
        {
            try
            {
                lock.acquireWriteLock();
                setIdFlexCache.add(csCommProfileSetId);
                for (CsHandle handle : map.values())
                {
                    flexCache.remove(handle);
                    flexCache.addFirst(handle);
                }
                pruneFlexCache();
                // A fresh copy is returned, so callers never hold the query's own map.
                return new HashSet<CsHandle>(map.values());
            }
            finally
            {
                lock.releaseWriteLock();
            }
        }

        return null;
    }

    public CsHandle getHandle(String handleString, long csDomainId)
    {
        // Returns the first match in list order, or null when nothing matches.
        List<CsHandle> handles = getHandles(handleString, csDomainId);
        if (handles.isEmpty())
        {
            return null;
        }
        return handles.get(0);
    }

    public List<CsHandle> getHandles(String handleString, long csDomainId)
    {
        List<CsHandle> handles = new ArrayList<CsHandle>();
        // Builds the key the same way putHandleInMap did, so a foreign-domain lookup string is
        // lower-cased before the map is searched.
        String handleMapKey = getHandleMapKey(handleString, csDomainId);
        try
        {
            lock.acquireReadLock();
            Map<String, Object> domainMap = handleMap.get(csDomainId);
            if (domainMap == null)
            {
                return handles;
            }
            // If the exact key misses, the lower-cased key is tried as well; every candidate is
            // then checked with handleMatches, so this wider search cannot return a handle that
            // does not match.
            Object object = domainMap.get(handleMapKey);
            if (object == null)
            {
                if (handleMapKey != null)
                {
                    object = domainMap.get(handleMapKey.toLowerCase()); // Check
                                                                        // lower
                                                                        // case
                                                                        // anyway
                }
                if (object == null)
                {
                    return handles;
                }
            }
            // A key holds either one handle or a list, depending on how many handles share it.
            if (object instanceof CsHandle)
            {
                CsHandle handle = (CsHandle) object;
                if (handleMatches(handle, handleString))
                {
                    handles.add(handle);
                }
            }
            else
            {
                List<CsHandle> handleList = (List<CsHandle>) object;
                for (CsHandle handle : handleList)
                {
                    if (handleMatches(handle, handleString))
                    {
                        handles.add(handle);
                    }
                }
            }
            return handles;
        }
        finally
        {
            lock.releaseReadLock();
        }
    }

    protected boolean handleMatches(CsHandle csHandle, String handleString)
    {
        // An exact string match always counts, whatever the domain or handle type.
        if (csHandle.getHandle().equals(handleString))
        {
            return true;
        }
        if (isForeignDomain(csHandle.getCsDomainId()))
        {
            // foreign domain: user part follows the handle type's case
            // sensitivity, domain part is compared ignoring case
            boolean caseSensitive = getCaseSensitivity(csHandle.getCsHandleTypeId());
            String[] csHandleComps = decomposeHandle(csHandle.getHandle());
            String[] handleStrComps = decomposeHandle(handleString);
            String csHandleUser = csHandleComps[0];
            String csHandleDomain = csHandleComps[1];
            String handleStrUser = handleStrComps[0];
            String handleStrDomain = handleStrComps[1];
            // A missing user part matches only another missing user part.
            if (csHandleUser == null)
            {
                return handleStrUser == null;
            }
            else if (handleStrUser == null)
            {
                return false;
            }
            else
            {
                if (caseSensitive)
                {
                    if (!csHandleUser.equals(handleStrUser))
                        return false;
                }
                else if (!csHandleUser.equalsIgnoreCase(handleStrUser))
                    return false;
            }
            // A missing domain part matches only another missing domain part; otherwise the domain
            // parts are compared ignoring case.
            if (csHandleDomain == null)
            {
                return handleStrDomain == null;
            }
            else if (handleStrDomain == null)
            {
                return false;
            }
            else
            {
                return csHandleDomain.equalsIgnoreCase(handleStrDomain);
            }
        }
        // Outside the foreign domain, a case-insensitive match counts only for handle types that
        // are not case-sensitive.
        boolean caseSensitive = getCaseSensitivity(csHandle.getCsHandleTypeId());
        if (!caseSensitive && csHandle.getHandle().equalsIgnoreCase(handleString))
        {
            return true;
        }
        return false;
    }

    private String[] decomposeHandle(String handle)
    {
        // Returns a two-element array: the user part, then the domain part; both are null for a
        // null handle, and the domain part is null when there is no '@'.
        String[] retArr = new String[2];
        if (handle == null)
        {
            retArr[0] = null;
            retArr[1] = null;
        }
        else
        {
            // Only the first '@' splits the handle; for example, "a@b@c" gives "a" and "b@c".
            int pos = handle.indexOf('@');
            if (pos == -1)
            {
                retArr[0] = handle;
                retArr[1] = null;
            }
            else
            {
                retArr[0] = handle.substring(0, pos);
                retArr[1] = handle.substring(pos + 1);
            }
        }
        return retArr;
    }

    private boolean getCaseSensitivity(long csHandleTypeId)
    {
        // case sensitivity of all keys taken to be true unless the handle type
        // name is known and not listed in caseSensitiveHandleTypes

        String typeName = handleTypeMap.get(csHandleTypeId);
        // Type ids that are not in handleTypeMap are treated as case-sensitive.
        if (typeName == null)
            return true; // if handle type not found

        // A known type is case-sensitive only if its name is listed in caseSensitiveHandleTypes;
        // for example, "SIP" is case-sensitive and any other known name is not.
        for (String caseSensitiveTypeNames : caseSensitiveHandleTypes)
        {
            if (typeName.equalsIgnoreCase(caseSensitiveTypeNames))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * @return all handleByIdMap
     */
    @SMConsole(description = "Get all cached Handle objects.")
    public Map<Long, CsHandle> getAllHandles()
    {
        // The copy is shallow: the CsHandle objects in it are the cached ones.
        lock.acquireReadLock();
        try
        {
            // Returns a copy of the internal map taken under the read lock.
            return new HashMap<Long, CsHandle>(handleByIdMap);
        }
        finally
        {
            lock.releaseReadLock();
        }
    }

    /**
     * @return all handles in handleMap
     */
    @SMConsole(description = "Get CsHandles in handleMap")
    public List<CsHandle> getHandleMap()
    {
        List<CsHandle> handleArray = new ArrayList<CsHandle>();
        lock.acquireReadLock();
        try
        {

            // Flattens the single-or-list entries of every domain into one list, which holds each
            // handle once for each key it is stored under.
            for (Map<String, Object> domainMap : handleMap.values())
            {
                for (Object object : domainMap.values())
                {
                    if (object instanceof CsHandle)
                    {
                        handleArray.add((CsHandle) object);
                    }
                    else
                    {
                        handleArray.addAll((List<CsHandle>) object);
                    }
                }
            }
            return handleArray;
        }
        finally
        {
            lock.releaseReadLock();
        }
    }

    /**
     * @return all handleTypeMap
     */
    @SMConsole(description = "Get all provisioned Handle Type mappings.")
    public Map<Long, String> getAllHandleTypes()
    {
        lock.acquireReadLock();
        try
        {
            return new HashMap<Long, String>(handleTypeMap);
        }
        finally
        {
            lock.releaseReadLock();
        }
    }

    /**
     * @return commProfileSetMap
     */
    @SMConsole(description = "Get commProfileSetMap.")
    public Map<Long, Set<CsHandle>> getCommProfileSetMap()
    {
        lock.acquireReadLock();
        try
        {
            // Only the outer map is copied; the Set values are the same ones this DAO changes.
            return new HashMap<Long, Set<CsHandle>>(commProfileSetMap);
        }
        finally
        {
            lock.releaseReadLock();
        }
    }

    /**
     * @return all handleSubTypeMap
     */
    @SMConsole(description = "Get all provisioned Handle SubType mappings.")
    public Map<Long, String> getAllHandleSubTypes()
    {
        lock.acquireReadLock();
        try
        {
            return new HashMap<Long, String>(handleSubTypeMap);
        }
        finally
        {
            lock.releaseReadLock();
        }
    }

    /**
     * @param csHandleTypeId
     *            into handleTypeMap
     * @return specific handleTypeMap object
     */
    public String getCsHandleType(Long csHandleTypeId)
    {
        try
        {
            lock.acquireReadLock();
            return handleTypeMap.get(csHandleTypeId);
        }
        finally
        {
            lock.releaseReadLock();
        }
    }

    /**
     * @param csHandleSubTypeId
     *            into handleSubTypeMap
     * @return specific handleSubTypeMap object
     */
    public String getCsHandleSubType(Long csHandleSubTypeId)
    {
        try
        {
            lock.acquireReadLock();
            return handleSubTypeMap.get(csHandleSubTypeId);
        }
        finally
        {
            lock.releaseReadLock();
        }
    }

    /**
     * getMainCollection
     * 
     * @return main HashMap
     */
    @Override
    protected Object getMainCollection()
    {
        // reinit checks this map's emptiness to choose between a full init and the superclass
        // reload.
        return handleByIdMap;
    }

    /** @see com.jaltatia.asm.datamgr.dao.BaseDAO#objectChanged(java.lang.Object, java.lang.Object) */
    @Override
    public void objectChanged(Object oldObject, Object newObject)
    {
        if (log.isFinestEnabled())
            log.finest("objectChanged: " + oldObject + " became " + newObject);
        // Only AsmInstance changes are expected here; any other change triggers a full reload.
        if (!(oldObject instanceof AsmInstance) && !(newObject instanceof AsmInstance))
        {
            log.warn("Received unexpected change alert for "
                    + oldObject + " changing to " + newObject + "; re-initializing");
            reinit();
            return;
        }
        // Instance changes matter only when filtering is on, because only then does the cached
        // content depend on this instance's identity.
        if (survivabilityServerId == null)
        {
            return;
        }
        AsmInstance curInstance = getAsmInstanceDAO().getMyAsmInstance();
        if (curInstance == null)
        {
            return;
        }
        AsmInstance newInstance = (AsmInstance) newObject;
        // The comparison is by reference, against the instance that the AsmInstanceDAO currently
        // reports for this server.
        if (curInstance == newInstance)
        {
            AsmInstance oldInstance = (AsmInstance) oldObject;
            // An appearance with no previous instance means that this server has a new identity,
            // so the local handles are reloaded; any other change to it is ignored.
            if (oldInstance == null)
            {
                if (log.isFineEnabled())
                    log.fine("Reinitializing because we have a new AsmInstance identity");
                reinit();
            }
            else if (log.isFinestEnabled())
                log.finest("Doing nothing as result of " + AsmInstance.class.getSimpleName()
                        + " change.");
        }
        else if (log.isFinestEnabled())
            log.finest("Doing nothing as result of " + AsmInstance.class.getSimpleName() + " change.");
    }

    public static void main(String[] args)
    {
        // Builds and prints the query strings in default mode first, then with survivability
        // filtering on, without touching a database.
        CsHandleDAO dao = new CsHandleDAO();
        dao.rebuildQueries();
        System.out.println("SM_getAllHandles=" + dao.getAllHandles);
        System.out.println("SM_getHandleById=" + dao.getHandleById);
        System.out.println("SM_getHandleBySetId=" + dao.getHandleBySetId);
        System.out.println("SM_getHandleByHandle=" + dao.getHandleByHandle);
        dao = new CsHandleDAO();
        // Setting the id directly is enough to switch rebuildQueries to the local-profile query
        // forms.
        dao.survivabilityServerId = 0L;
        dao.rebuildQueries();
        System.out.println("BSM_getAllHandles=" + dao.getAllHandles);
        System.out.println("BSM_getHandleById=" + dao.getHandleById);
        System.out.println("BSM_getHandleBySetId=" + dao.getHandleBySetId);
        System.out.println("BSM_getHandleByHandle=" + dao.getHandleByHandle);
    }

} // End of class definition.
