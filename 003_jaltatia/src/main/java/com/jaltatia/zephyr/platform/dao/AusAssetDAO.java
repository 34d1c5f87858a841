package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusAsset;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AusAssetDAO is the DAO object that loads all the asset table contents into memory at the init time
 * of the DM by running a {@code SELECT} statement for all the data from the {@code asset}
 * table.
 */
public class AusAssetDAO extends DataAccessObject {
  
private static final Logger log = Logger.getLogger(AusAssetDAO.class);

    /**
     * Name of the {@code asset} table.
     */
    protected static final String ASSET_TABLE = "asset";
    /**
     * Selected columns in the {@code asset} table.
     */
   
    protected static final String FIELDS = "id, assetdefaultgateway";
    
    /**
     * SQL statement to get all the records from the {@code asset} table.
     */
    protected static final String FIND_ALL_ASSET_QUERY = "SELECT " + FIELDS + " FROM " + ASSET_TABLE;
    /**
     * SQL statement to get a specific asset from the {@code asset} table.
     */
    protected static final String FIND_ASSET_BY_ID_QUERY = "SELECT " + FIELDS + " FROM " + ASSET_TABLE + " WHERE id= ? ";
    /**
     * Column for the asset id.
     */
    protected static final String SQL_ID_COLUMN = "id";
    
    /**
     * Column for the asset default gateway.
     */
    protected static final String SQL_ASSETDEFAULTGATEWAY_COLUMN = "assetdefaultgateway";
    
    /**
     * Internal map which contains all the AusAsset records by their id.
     */
    private final Map<Long, AusAsset> assetMap = new HashMap<Long, AusAsset>();

    /**
     * Constructs a new DAO.
     */
    public AusAssetDAO() {
        super(true);
    }
    
    /**
     * Returns the AusAsset for the given ausAssetId.
     * 
     * @param ausAssetId
     * @return the matching AusAsset if found, otherwise null is returned
     */
    @SMConsole(parameterNames = "ausAssetId", description = "Get the Asset object for the given ID")
    public AusAsset getAusAsset(final Long ausAssetId) {
        // Starts empty so that a failed query, which is only logged, ends in a null result.
        Map<Long, AusAsset> affectedAusAssets = new HashMap<Long, AusAsset>(0);
        Object[] params;
        params = new Object[] {ausAssetId};

        // Reads the database directly each time, not assetMap.
        try {
          affectedAusAssets = (Map<Long, AusAsset>) dataSource.executeQuery(FIND_ASSET_BY_ID_QUERY, params, getResultSetMapper());
      } catch (DMException e) {
          log.error("Exception caught: e", e);
      }

      if (affectedAusAssets == null || affectedAusAssets.size() == 0) {
          return null;
      } else if (affectedAusAssets.size() == 1) {
          return affectedAusAssets.values().iterator().next();
      } else {
          // More than one row for an id is treated as an error rather than picking one.
          throw new IllegalStateException("Database returned more than one value");
      }   
    }

    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
      if (log.isFinestEnabled())
        log.finest("updateDAO(" + tableEvent + ")");

      String tableName = tableEvent.getTableName();
      long id = tableEvent.getKey();

      DAOReplicationEvent.OperationType operationType = tableEvent.getOperation();

      // Both stay null for an unknown operation or a delete of an id not cached; then no listener
      // is called.
      Object oldObject = null;
      Object newObject = null;

      if (ASSET_TABLE.equals(tableName)) {

        try {
          // For insert and update the database read in getAusAsset runs while the write lock is
          // held.
          lock.acquireWriteLock();
          switch (operationType) {
          case DELETE:
            oldObject = assetMap.remove(id);
            break;
            
          case UPDATE:
          case INSERT:
            AusAsset asset = getAusAsset(id);
            newObject = asset;
            // put returns the previous entry, which becomes the old object passed to listeners.
            if (asset != null)
              oldObject = assetMap.put(asset.getId(), (AusAsset) newObject);
            break;
            
          default:
            log.warn("Unknown event: " + tableEvent);
          }
        } finally {
          lock.releaseWriteLock();
        }
        
        // Notification of change listeners
        if (oldObject != null || newObject != null)
          updateListeners(oldObject, newObject);
      }
    }

    @Override
    public List<String> getDependentTables() {
      return Arrays.asList(ASSET_TABLE);
    }

    @Override
    protected Object getMainCollection() {
      // Callers get a copy, so changing it does not touch the cache.
      return new HashMap<Long, AusAsset>(assetMap);
    }

    @Override
    public void init() {
      log.finest("enter> init()");
      Object[] params = new Object[] {};
      boolean locked = false;
      try {
        // The query runs before the lock is taken, so readers are not blocked during the database
        // read.
        Map<Long, AusAsset> tmpMap = (Map<Long, AusAsset>) dataSource.executeQuery(FIND_ALL_ASSET_QUERY,
            params, getResultSetMapper());
        lock.acquireWriteLock();
        locked = true;
        // Clearing first drops assets that no longer exist in the table.
        assetMap.clear();
        assetMap.putAll(tmpMap);
        setStatus(DataMgr.Status.OKAY);
      } catch (DMException e) {
        log.error("Exception caught: e", e);
        setStatus(DataMgr.Status.FAIL);
      } finally {
        if (locked)
          lock.releaseWriteLock();
      }
    }

    /**
     * This methods returns the AUS Asset corresponding to the local AUS instance.
     * 
     * @return Corresponding AUS Asset.
     */
    @SMConsole(description = "Get the Asset object for this EDP instance.")
    public AusAsset getMyAusAsset() {
      // Always queries the database through getAusAsset rather than reading the cached map.
      long localAssetId = getAusInstanceDAO().getMyAusInstance().getAssetId();

      return getAusAsset(localAssetId);
    }

    private ResultSetMapper getResultSetMapper() {
      return new ResultSetMapper() {
          public Map<Long, AusAsset> mapResults(final ResultSet results) throws SQLException, DMException {
              Map<Long, AusAsset> tmpMap = new ConcurrentHashMap<Long, AusAsset>();
              while (results.next()) {
                  AusAsset asset = new AusAsset();
                  Long id = results.getLong(SQL_ID_COLUMN);
                  
                  asset.setId(id);
                  asset.setAssetDefaultGateway(results.getString(SQL_ASSETDEFAULTGATEWAY_COLUMN));
                  tmpMap.put(id, asset);
              }
              return tmpMap;
          }
      }; 
    }

    /**
     * Returns the AusInstanceDAO from the DM factory.
     */
    protected AusInstanceDAO getAusInstanceDAO() {
      return DMFactory.getInstance().getDataMgr(AusInstanceDAO.class);
    }
  }
