/*
 * Caches CsHandle objects in three indexes: by id, by domain id and handle string, and by comm
 * profile set id. addHandle fills all three at once, while the single-index add methods fill just
 * one, so the indexes need not hold the same handles. Lookups return null or an empty set on a
 * miss, and clearAll empties every index. Each thread gets its own instance through
 * DAOThreadLocalStorageData, and the maps here have no locking.
 */
package com.jaltatia.asm.datamgr.ondemand;

import com.jaltatia.asm.datamgr.objectapi.CsHandle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Thread local cache for CsHandleDAO
 * 
 * Note: This object is created as Lazy initalize thread local
 *       through DAOThreadLocalStorageData object.
 */
public class CsHandleDAO_cache {

    private Map<Long, CsHandle> handleByIdMap;
    private Map<Long, Map<String, CsHandle>> handleMap;
    private Map<Long, Set<CsHandle>> commProfileSetMap;

    public CsHandleDAO_cache() {
        handleByIdMap = new HashMap<Long, CsHandle>();
        handleMap = new HashMap<Long, Map<String, CsHandle>>();          // DomainId -> "Handle" -> CsHandle
        commProfileSetMap = new HashMap<Long, Set<CsHandle>>();
    }

    /**
     * Checks the domain first, since a missing domain has no inner map to query.
     */
    public boolean existsHandleByHandleDomain(String handle, long domainId) {
        if (!handleMap.containsKey(domainId))
            return false;
        Map<String, CsHandle> map = handleMap.get(domainId);
        return map.containsKey(handle);
    }

    public boolean existsHandleById(Long csHandleId) {
        return handleByIdMap.containsKey(csHandleId);
    }

    public boolean existsHandleByCommProfileSetId(long csCommProfSetId) {
        return commProfileSetMap.containsKey(csCommProfSetId);
    }

    /**
     * Returns null both when the domain is unknown and when the handle is not in it.
     */
    public CsHandle getHandleByHandleDomain(String handle, long domainId) {
        Map<String, CsHandle> map = handleMap.get(domainId);
        if (map != null)
            return map.get(handle);
        return null;
    }

    public CsHandle getHandleById(Long csHandleId) {
        return handleByIdMap.get(csHandleId);
    }

    /**
     * A hit returns the cached set itself, so adding to it changes the cache; a miss returns a new
     * empty set that is not stored.
     */
    public Set<CsHandle> getHandlesByCommProfileSetId(long csCommProfSetId) {
        if (existsHandleByCommProfileSetId(csCommProfSetId))
            return commProfileSetMap.get(csCommProfSetId);
        return new HashSet<CsHandle>();
    }

    public void addHandle(CsHandle handle) {
        addHandleByHandleDomain(handle.getHandle(), handle.getCsDomainId(), handle);
        addHandleById(handle.getId(), handle);
        addHandleByCommProfileSetId(handle.getCsCommProfileSetId(), handle);
    }

    /**
     * Creates the inner map for a new domain; putting the same handle string again in one domain
     * replaces the earlier CsHandle.
     */
    public void addHandleByHandleDomain(String handle, long domainId, CsHandle csHandle) {
        Map<String, CsHandle> map = handleMap.get(domainId);
        if (map == null)
            map = new HashMap<String, CsHandle>();
        map.put(handle, csHandle);
        handleMap.put(domainId, map);
    }

    /**
     * A null id is skipped, so a handle without an id stays out of this index while addHandle
     * still puts it in the other two.
     */
    public void addHandleById(Long csHandleId, CsHandle csHandle) {
        if (csHandleId != null)
            handleByIdMap.put(csHandleId, csHandle);
    }

    public void addHandleByCommProfileSetId(long csCommProfSetId, CsHandle handle) {
        Set<CsHandle> set;
        if (existsHandleByCommProfileSetId(csCommProfSetId))
            set = getHandlesByCommProfileSetId(csCommProfSetId);
        else
            set = new HashSet<CsHandle>();
        set.add(handle);
        commProfileSetMap.put(csCommProfSetId, set);
    }

    /**
     * Merges into an existing set; with no entry the caller's set itself is stored, so later
     * additions for this id change that set.
     */
    public void addHandlesByCommProfileSetId(long csCommProfSetId, Set<CsHandle> handles) {
        if (existsHandleByCommProfileSetId(csCommProfSetId)) {
            Set<CsHandle> set = getHandlesByCommProfileSetId(csCommProfSetId);
            for (CsHandle handle : handles)
                set.add(handle);
            commProfileSetMap.put(csCommProfSetId, set);
        } else {
            commProfileSetMap.put(csCommProfSetId, handles);
        }
    }

    public void clearAll() {
        handleByIdMap.clear();
        handleMap.clear();
        commProfileSetMap.clear();
    }
}
