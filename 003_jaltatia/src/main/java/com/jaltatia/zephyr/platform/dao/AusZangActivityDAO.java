/*
 * Keeps in-memory counters keyed by a service name/version string in a Guava AtomicLongMap, which
 * init takes from AusZangActivityMapDS. No database table is read or tracked. Every counter method
 * needs init first, because the map is null until then.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.google.common.util.concurrent.AtomicLongMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AusZangActivityDAO extends DataAccessObject {

    private AtomicLongMap<String> zangCallMap;

    private static final Logger log = AsmLogger.getLogger(AusZangActivityDAO.class);

    public AusZangActivityDAO() {
        super(false);
        log.finer("Instantiated AusZangActivityDAO");
    }

    @Override
    public final void updateDAO(DAOTableEvent tableEvent) {
        // no tables to track
    }

    @Override
    public final List<String> getDependentTables() {
        // no dependent tables
        return Collections.emptyList();
    }

    @Override
    protected final Object getMainCollection() {
        return null;
    }

    @Override
    public final void init() {
        log.finer("init ENTER");
        this.zangCallMap = AusZangActivityMapDS.getActivityMap();
        setStatus(DataMgr.Status.OKAY);
        log.finer("init EXIT");
    }

    /**
     * An absent key counts from zero, so a first increment returns 1 and a first decrement returns
     * -1.
     */
    public final long increment(String serviceNameVersion) {
        return zangCallMap.incrementAndGet(serviceNameVersion);
    }

    public final long decrement(String serviceNameVersion) {
        return this.zangCallMap.decrementAndGet(serviceNameVersion);
    }

    public final void set(String serviceNameVersion, long countValue) {
        this.zangCallMap.put(serviceNameVersion, countValue);
    }

    public final long get(String serviceNameVersion) {
        // AtomicLongMap returns 0 for a key that was never set or has been removed.
        return this.zangCallMap.get(serviceNameVersion);
    }

    public final void remove(String serviceNameVersion) {
        this.zangCallMap.remove(serviceNameVersion);
    }

    public final Set<Map.Entry<String, Long>> readAll() {
        // Entries come through asMap, a read-only view.
        return this.zangCallMap.asMap().entrySet();
    }

    public final Set<String> getActivityServiceList() {
        return this.zangCallMap.asMap().keySet();
    }
}
