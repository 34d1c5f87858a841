/*
 * Forwards three calls to a single CassandraSystemDM built with a null argument. Each call fills a
 * collection or node-data object that the caller supplies.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.CassandraSystemDM;
import com.jaltatia.common.logging.client.Logger;

import java.util.Collection;

/**
 * This class is just a wrapper for CassandraSystemDM.
 */
public class SMCassandraSystemDM {
    
    @SuppressWarnings("unused")
	private final Logger log = AsmLogger.getLogger(getClass());
    
    /**
     * Static, so every instance shares one delegate, created when the class is initialised.
     */
    static CassandraSystemDM cassandraSystemDM = new CassandraSystemDM(null);

    
    public void getAllColumnFamilies(Collection<ColumnFamilyMetaData> columnFamilies) throws DMException {
        cassandraSystemDM.getAllColumnFamilies(columnFamilies);
    }

    public void getLocalCassandraNodeData(CassandraNodeData nodeData) throws DMException {
        cassandraSystemDM.getLocalCassandraNodeData(nodeData);
    }

    public void getAllRemoteCassandraNodeData(Collection<CassandraNodeData> nodeDataRecs) throws DMException {
        cassandraSystemDM.getAllRemoteCassandraNodeData(nodeDataRecs);
    }

}
