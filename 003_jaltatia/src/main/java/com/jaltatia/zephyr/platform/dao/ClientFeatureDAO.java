/*
 * Keeps three in-memory caches of authorization data read over JDBC: mapping rows grouped by
 * client id, client app id to client id, and feature id to feature with its resource name and
 * cluster id. init fills all three with full-table queries through the result-set mappers and
 * assigns them under the write lock. updateDAO then patches the caches for each replicated row
 * event, handing the event to one handler per table. getClientFeatures reads the caches in the
 * order app id, client id, mappings, features, and groups the features into scopes by cluster,
 * feature name and resource name. Each mapper returns null, not an empty collection, when its
 * query yields no rows.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AuthorizationClientFeatureMapping;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AuthorizationClientScope;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AuthorizationFeature;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientFeatureDAO extends DataAccessObject {

  private final Logger log = AsmLogger.getLogger(ClientFeatureDAO.class);
  
  /**
   * Table names used both to build the SQL below and, ignoring case, to match event table names in
   * updateDAO.
   */
  private static final String ZR_MAP_AUTHZ_CLIENT_FEATURE = "ZR_MAP_AUTHZ_CLIENT_FEATURE";
  private static final String ZR_AUTHORIZATION_FEATURE = "ZR_AUTHORIZATION_FEATURE";
  private static final String ZR_AUTHORIZATION_CLIENT = "ZR_AUTHORIZATION_CLIENT";
  private static final String ZR_AUTHORIZATION_RESOURCE = "ZR_AUTHORIZATION_RESOURCE";
  
  /**
   * Lists every client row with its id aliased CLIENTID; the app-id mapper reads the raw column
   * name CLIENT_APP_ID, not an alias.
   */
  private static final String GET_CLIENT_CLIENTAPPID =
      " SELECT ZR_AUTHORIZATION_CLIENT.ID AS CLIENTID, CLIENT_APP_ID FROM "+ZR_AUTHORIZATION_CLIENT;
  /**
   * Inner join of mapping and client rows, so a mapping whose CLIENT_ID has no client row is left
   * out. The mapping mappers read the aliases FEATUREID, CLIENTID, MAPPINGID and CLIENTAPPID.
   */
  private static final String GET_CLIENT_FEATURE_MAPPING = "SELECT "+ZR_MAP_AUTHZ_CLIENT_FEATURE+".FEATURE_ID AS FEATUREID, "+ZR_MAP_AUTHZ_CLIENT_FEATURE+".CLIENT_ID AS CLIENTID, "+ZR_MAP_AUTHZ_CLIENT_FEATURE+".ID AS MAPPINGID, "+
                                                             ZR_AUTHORIZATION_CLIENT+".CLIENT_APP_ID AS CLIENTAPPID FROM "+ZR_MAP_AUTHZ_CLIENT_FEATURE+", "+ZR_AUTHORIZATION_CLIENT+" WHERE "+ZR_AUTHORIZATION_CLIENT+".ID="+ZR_MAP_AUTHZ_CLIENT_FEATURE+".CLIENT_ID";
  /**
   * Same join narrowed to one mapping row by its ID; the by-map-id mapper reads only the first
   * row.
   */
  private static final String GET_CLIENT_FEATURE_MAPPING_BY_MAP_ID = "SELECT "+ZR_MAP_AUTHZ_CLIENT_FEATURE+".FEATURE_ID AS FEATUREID, "+ZR_MAP_AUTHZ_CLIENT_FEATURE+".CLIENT_ID AS CLIENTID, "+ZR_MAP_AUTHZ_CLIENT_FEATURE+".ID AS MAPPINGID, "+
      ZR_AUTHORIZATION_CLIENT+".CLIENT_APP_ID AS CLIENTAPPID FROM "+ZR_MAP_AUTHZ_CLIENT_FEATURE+", "+ZR_AUTHORIZATION_CLIENT+" WHERE "+ZR_AUTHORIZATION_CLIENT+".ID="+ZR_MAP_AUTHZ_CLIENT_FEATURE+".CLIENT_ID AND "+ZR_MAP_AUTHZ_CLIENT_FEATURE+".ID=?";
  /**
   * Same join narrowed to one client ID, yielding all of that client's mappings.
   */
  private static final String GET_CLIENT_FEATURE_MAPPING_BY_CLIENT_ID = "SELECT "+ZR_MAP_AUTHZ_CLIENT_FEATURE+".FEATURE_ID AS FEATUREID, "+ZR_MAP_AUTHZ_CLIENT_FEATURE+".CLIENT_ID AS CLIENTID, "+ZR_MAP_AUTHZ_CLIENT_FEATURE+".ID AS MAPPINGID, "+
      ZR_AUTHORIZATION_CLIENT+".CLIENT_APP_ID AS CLIENTAPPID FROM "+ZR_MAP_AUTHZ_CLIENT_FEATURE+", "+ZR_AUTHORIZATION_CLIENT+" WHERE "+ZR_AUTHORIZATION_CLIENT+".ID="+ZR_MAP_AUTHZ_CLIENT_FEATURE+".CLIENT_ID AND "+ZR_AUTHORIZATION_CLIENT+".ID=?";
  /**
   * Inner join of features to their resource, adding resource name and cluster id; a feature whose
   * resource row is missing is not returned and so is never cached by init.
   */
  private static final String GET_FEATURES = "SELECT "+ZR_AUTHORIZATION_RESOURCE+".ID AS RESOURCEID, "+ZR_AUTHORIZATION_RESOURCE+".RESOURCE_NAME AS RESOURCENAME, "+ZR_AUTHORIZATION_RESOURCE+".CLUSTER_ID AS CLUSTERID, "+
                                             ZR_AUTHORIZATION_FEATURE+".FEATURE_NAME AS FEATURENAME, "+ZR_AUTHORIZATION_FEATURE+".FEATURE_VALUE AS FEATUREVALUE, "+ZR_AUTHORIZATION_FEATURE+".ID AS FEATUREID FROM "+ZR_AUTHORIZATION_FEATURE+", "+ZR_AUTHORIZATION_RESOURCE+
                                             " WHERE "+ZR_AUTHORIZATION_RESOURCE+".ID="+ZR_AUTHORIZATION_FEATURE+".AUTHORIZATION_RESOURCE_ID";
  /**
   * One feature by its ID, with the same columns as the full feature query.
   */
  private static final String GET_FEATURE_BY_ID = "SELECT "+ZR_AUTHORIZATION_RESOURCE+".ID AS RESOURCEID, "+ZR_AUTHORIZATION_RESOURCE+".RESOURCE_NAME AS RESOURCENAME, "+ZR_AUTHORIZATION_RESOURCE+".CLUSTER_ID AS CLUSTERID, "+
                                                ZR_AUTHORIZATION_FEATURE+".FEATURE_NAME AS FEATURENAME, "+ZR_AUTHORIZATION_FEATURE+".FEATURE_VALUE AS FEATUREVALUE, "+ZR_AUTHORIZATION_FEATURE+".ID AS FEATUREID FROM "+ZR_AUTHORIZATION_FEATURE+", "+ZR_AUTHORIZATION_RESOURCE+
                                                " WHERE "+ZR_AUTHORIZATION_RESOURCE+".ID="+ZR_AUTHORIZATION_FEATURE+".AUTHORIZATION_RESOURCE_ID AND "+ZR_AUTHORIZATION_FEATURE+".ID=?";
  /**
   * Every feature attached to one resource ID, with the same columns.
   */
  private static final String GET_FEATURE_BY_RESOURCE_ID = "SELECT "+ZR_AUTHORIZATION_RESOURCE+".ID AS RESOURCEID, "+ZR_AUTHORIZATION_RESOURCE+".RESOURCE_NAME AS RESOURCENAME, "+ZR_AUTHORIZATION_RESOURCE+".CLUSTER_ID AS CLUSTERID, "+ZR_AUTHORIZATION_FEATURE+".FEATURE_NAME AS FEATURENAME, "+ZR_AUTHORIZATION_FEATURE+".FEATURE_VALUE AS FEATUREVALUE, "+ZR_AUTHORIZATION_FEATURE+".ID AS FEATUREID FROM "+ZR_AUTHORIZATION_FEATURE+", "+ZR_AUTHORIZATION_RESOURCE+" WHERE "+ZR_AUTHORIZATION_RESOURCE+".ID=ZR_AUTHORIZATION_FEATURE.AUTHORIZATION_RESOURCE_ID AND "+ZR_AUTHORIZATION_RESOURCE+".ID=?";
 

  /**
   * Client id to that client's mapping rows. init replaces the whole map, and the client and
   * mapping handlers edit it in place.
   */
  private Map<Long, List<AuthorizationClientFeatureMapping>> clientIdToclientAppFeatureId = new ConcurrentHashMap<Long, List<AuthorizationClientFeatureMapping>>();
  /**
   * Client app id to client id. getClientFeatures starts its lookup here, and getAllClientIds
   * reads its keys.
   */
  private Map<String, Long> clientAppIdToclientIdMap = new ConcurrentHashMap<String, Long>();
  /**
   * Feature id to feature, including the resource name and cluster id copied from the joined
   * resource row.
   */
  private Map<Long,AuthorizationFeature> featureIdToFeature = new ConcurrentHashMap<Long, AuthorizationFeature>();
  
  
  
  
    /**
     * Groups the full mapping join by CLIENTID, one list per client. Example: rows (client 7,
     * feature 3), (client 7, feature 5), (client 9, feature 3) give {7: [3, 5], 9: [3]}.
     */
    public static class ClientIdToclientAppFeatureIdMapper implements ResultSetMapper {

      @Override
      public Map<Long, List<AuthorizationClientFeatureMapping>> mapResults(ResultSet results) throws SQLException, DMException {
        Map<Long, List<AuthorizationClientFeatureMapping>> clientIdToclientAppFeatureIdTmp = new ConcurrentHashMap<Long, List<AuthorizationClientFeatureMapping>>();
        while (results.next()) {
          // The driver must return CLIENTID as java.lang.Long, or the cast throws
          // ClassCastException; the same column is read again with getLong for the mapping object.
          Long id = (Long)results.getObject("CLIENTID");
          AuthorizationClientFeatureMapping authClientFeatureMapping = new AuthorizationClientFeatureMapping(results.getLong("FEATUREID"),results.getString("CLIENTAPPID"),results.getLong("CLIENTID"),results.getLong("MAPPINGID"));
          List<AuthorizationClientFeatureMapping> authClientFeatureMappings = clientIdToclientAppFeatureIdTmp.get(id);
          // A list is stored only after an element is added to it, so a stored list is never empty
          // here; the else branch runs exactly for the first row of each client.
          if (authClientFeatureMappings != null && !authClientFeatureMappings.isEmpty())
              authClientFeatureMappings.add(authClientFeatureMapping);
          else{
              authClientFeatureMappings = new ArrayList<AuthorizationClientFeatureMapping>();
              authClientFeatureMappings.add(authClientFeatureMapping);
              clientIdToclientAppFeatureIdTmp.put(id, authClientFeatureMappings);
          }

        }
        // An empty result comes back as null, not as an empty map. init reads null as an empty
        // table.
        if (!clientIdToclientAppFeatureIdTmp.isEmpty())
          return clientIdToclientAppFeatureIdTmp;
        else
          return null;
      }
    }
    
    /**
     * Builds app id to client id from every client row. A repeated CLIENT_APP_ID keeps the client
     * id of the last row read. A null app id or id makes put throw NullPointerException, since
     * ConcurrentHashMap rejects null keys and values.
     */
    protected final ResultSetMapper getClientAppIdToclientIdMapper() {
        return new ResultSetMapper() {

          @Override
          public Map<String, Long> mapResults(ResultSet results) throws SQLException, DMException {
            Map<String, Long> clientAppIdToclientIdMapTmp = new ConcurrentHashMap<String, Long>();
            while (results.next()) {
              Long id = (Long)results.getObject("CLIENTID");
              String clientAppId = results.getString("CLIENT_APP_ID");
              clientAppIdToclientIdMapTmp.put(clientAppId, id);
            }
            if (!clientAppIdToclientIdMapTmp.isEmpty())
              return clientAppIdToclientIdMapTmp;
            else
              return null;
          }
        };
      }
      
      
      /**
       * Keys each joined feature row by FEATUREID, and a repeated id keeps the last row. It is
       * used only by init, over GET_FEATURES.
       */
      public static class FeatureIdToFeatureMapper implements ResultSetMapper {

          @Override
          public Map<Long, AuthorizationFeature> mapResults(ResultSet results) throws SQLException, DMException {
            Map<Long, AuthorizationFeature> featureIdToFeatureTmp = new ConcurrentHashMap<Long, AuthorizationFeature>();
            while (results.next()) {
              Long id = (Long)results.getObject("FEATUREID");
              AuthorizationFeature authFeature = new AuthorizationFeature(results.getLong("FEATUREID"),results.getString("FEATURENAME"),results.getString("RESOURCENAME"),
                                                                          results.getLong("RESOURCEID"), results.getString("FEATUREVALUE"),results.getLong("CLUSTERID"));
              featureIdToFeatureTmp.put(id, authFeature);
            }
            if (!featureIdToFeatureTmp.isEmpty())
              return featureIdToFeatureTmp;
            else
              return null;
          }
        }
    
      /**
       * Collects every feature of one resource in row order for updateAuthResource; unlike the
       * map-building mappers it keeps rows with repeated ids.
       */
      protected final ResultSetMapper getFeatureIdToFeatureMapperByResourceId() {
        return new ResultSetMapper() {

          @Override
          public List<AuthorizationFeature> mapResults(ResultSet results) throws SQLException, DMException {
            List<AuthorizationFeature> features = new ArrayList<AuthorizationFeature>();
            while (results.next()) {
              AuthorizationFeature authFeature = new AuthorizationFeature(results.getLong("FEATUREID"),results.getString("FEATURENAME"),results.getString("RESOURCENAME"),
                                                                          results.getLong("RESOURCEID"), results.getString("FEATUREVALUE"),results.getLong("CLUSTERID"));
              features.add(authFeature);
            }
            if (!features.isEmpty())
              return features;
            else
              return null;
          }
        };
      }
        
        /**
         * Reads only the first row and ignores any others. updateAuthFeature uses it for both
         * UPDATE and INSERT.
         */
        protected final ResultSetMapper getFeatureIdToFeatureMapperByFeatureId() {
            return new ResultSetMapper() {

              @Override
              public AuthorizationFeature mapResults(ResultSet results) throws SQLException, DMException {
                if (results.next()) {
                  return new AuthorizationFeature(results.getLong("FEATUREID"),results.getString("FEATURENAME"),results.getString("RESOURCENAME"),
                                                                              results.getLong("RESOURCEID"), results.getString("FEATUREVALUE"),results.getLong("CLUSTERID"));
                }
                else
                  return null;
              }
            };
          }
        
      
      /* ==================================================================================================================================================================
       *  ClientId Feature Mapping Cache
       * ==================================================================================================================================================================*/
      
      protected final ResultSetMapper getclientIdToclientAppFeatureIdMapperByMapId() {
          // Returns one mapping row or null, for mapping UPDATE and INSERT events; like the
          // by-feature mapper it reads only the first row.
          return new ResultSetMapper() {

            @Override
            public AuthorizationClientFeatureMapping mapResults(ResultSet results) throws SQLException, DMException {
                if (results.next()) {
                  return new AuthorizationClientFeatureMapping(results.getLong("FEATUREID"),results.getString("CLIENTAPPID"),results.getLong("CLIENTID"),results.getLong("MAPPINGID"));
                }
                else
                  return null;
            }
          };
        }
      
      /**
       * Returns the client's whole mapping list, or null when the client has none, so a non-null
       * result always has an element at index 0, which updateAuthClient relies on.
       */
      protected final ResultSetMapper getclientIdToclientAppFeatureIdMapperByClientId() {
          return new ResultSetMapper() {

            @Override
            public List<AuthorizationClientFeatureMapping> mapResults(ResultSet results) throws SQLException, DMException {
              List<AuthorizationClientFeatureMapping> authClientFeaturemappings = new ArrayList<AuthorizationClientFeatureMapping>();
              while (results.next()) {
                AuthorizationClientFeatureMapping authClientFeatureMapping = new AuthorizationClientFeatureMapping(results.getLong("FEATUREID"),results.getString("CLIENTAPPID"),results.getLong("CLIENTID"),results.getLong("MAPPINGID"));
                authClientFeaturemappings.add(authClientFeatureMapping);
              }
              if (!authClientFeaturemappings.isEmpty())
                return authClientFeaturemappings;
              else
                return null;
            }
          };
        }

      
    /**
     * Runs all three full loads before touching any field, so a DMException from any of them sets
     * status FAIL and leaves every cached map as it was. Only after all three succeed is status
     * set OKAY and the three fields assigned together inside one write-lock section.
     */
    @Override
    public void init() {
      
      ClientIdToclientAppFeatureIdMapper clientIdToclientAppFeatureIdMapper = new ClientIdToclientAppFeatureIdMapper();
      FeatureIdToFeatureMapper  featureIdToFeatureMapper = new FeatureIdToFeatureMapper();
      
      Map<Long, List<AuthorizationClientFeatureMapping>> clientIdToclientAppFeatureIdTmp;
      Map<String, Long> clientAppIdToclientIdMapTmp;
      Map<Long,AuthorizationFeature> featureIdToFeatureTmp;
      
      try {
          // An empty parameter array, because the full-table queries have no placeholders.
          Object[] params = {};
          clientIdToclientAppFeatureIdTmp = (Map<Long, List<AuthorizationClientFeatureMapping>>)dataSource.executeQuery(GET_CLIENT_FEATURE_MAPPING,params, clientIdToclientAppFeatureIdMapper);
          clientAppIdToclientIdMapTmp = (Map<String, Long>)dataSource.executeQuery(GET_CLIENT_CLIENTAPPID,params, getClientAppIdToclientIdMapper());
          featureIdToFeatureTmp = (Map<Long,AuthorizationFeature>)dataSource.executeQuery(GET_FEATURES,params, featureIdToFeatureMapper);
      }  catch (DMException e) {
          setStatus(DataMgr.Status.FAIL);
          log.error("Error initializing " + this.getClass().getSimpleName(), e);
          return;
      }
      setStatus(DataMgr.Status.OKAY);
      lock.acquireWriteLock();
      try {
          // A null result means the table returned no rows, and the map is replaced by an empty one.
          clientIdToclientAppFeatureId = clientIdToclientAppFeatureIdTmp != null ? clientIdToclientAppFeatureIdTmp
              : new ConcurrentHashMap<Long, List<AuthorizationClientFeatureMapping>>();
          clientAppIdToclientIdMap = clientAppIdToclientIdMapTmp != null ? clientAppIdToclientIdMapTmp
              : new ConcurrentHashMap<String, Long>();
          featureIdToFeature = featureIdToFeatureTmp != null ? featureIdToFeatureTmp
              : new ConcurrentHashMap<Long, AuthorizationFeature>();
      } finally {
          lock.releaseWriteLock();
      }
    }
    
    /**
     * Lowercase table names; updateDAO compares names ignoring case, so events carrying either
     * case still match the uppercase constants.
     */
    @Override
    public List<String> getDependentTables()
    {
      return Arrays.asList("zr_authorization_client", "zr_authorization_feature", "zr_authorization_resource", "zr_map_authz_client_feature");
    }

    /**
     * Exposes the client-to-mappings map that init and the mapping handlers maintain.
     */
    @Override
    protected Object getMainCollection() {
      return clientIdToclientAppFeatureId;
    }

    /**
     * Sends a row event to the handler for its table. The key is the changed row's id: a client,
     * feature, resource or mapping id, depending on the table. An event with a null operation
     * changes nothing, and a table name matching none of the four constants is ignored.
     */
    @Override
    public void updateDAO(final DAOTableEvent tableEvent) {
        if (log.isFineEnabled()) {
            log.fine("Client Feature DAO event: " + tableEvent);
        }
        String tableName = tableEvent.getTableName();
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        Long id = tableEvent.getKey();
        if (operation != null) {
            if(tableName.equalsIgnoreCase(ZR_AUTHORIZATION_CLIENT)){
                updateAuthClient(operation, id);
            }
            if(tableName.equalsIgnoreCase(ZR_AUTHORIZATION_FEATURE)){
                updateAuthFeature(operation, id);
            }
            if(tableName.equalsIgnoreCase(ZR_AUTHORIZATION_RESOURCE)){
                updateAuthResource(operation, id);
            }
            if(tableName.equalsIgnoreCase(ZR_MAP_AUTHZ_CLIENT_FEATURE)){
                updateAuthClientMapping(operation, id);
            }
        }
    }
    
    private void updateAuthClientMapping(DAOReplicationEvent.OperationType operation, Long id) {
      // DELETE searches every client's list, removes the first entry with this mapping id and
      // returns. An id not in the cache changes nothing.
      if(operation.equals(DAOReplicationEvent.OperationType.DELETE)){
        for(List<AuthorizationClientFeatureMapping> authClientFeatureMappings : clientIdToclientAppFeatureId.values()){
          AuthorizationClientFeatureMapping authClientFeatureMapping = getUpdatedMappingEntry(id, authClientFeatureMappings);
          if(authClientFeatureMapping != null){
            authClientFeatureMappings.remove(authClientFeatureMapping);
            return;
          }
        }
      }
      if(operation.equals(DAOReplicationEvent.OperationType.UPDATE)){
        try {
          // UPDATE re-reads the row through the client join, so the new client id and app id come
          // from the database rather than from the cache.
          AuthorizationClientFeatureMapping newObject = (AuthorizationClientFeatureMapping)dataSource.executeQuery(GET_CLIENT_FEATURE_MAPPING_BY_MAP_ID, new Object[] {id},getclientIdToclientAppFeatureIdMapperByMapId());
          lock.acquireWriteLock();
          try{
            Long clientId = newObject.getClientId();
            // The stale entry is found by mapping id in every client's list and replaced, so no
            // list holds an entry for a mapping that now belongs to another client.
            for(List<AuthorizationClientFeatureMapping> mappings : clientIdToclientAppFeatureId.values()){
              AuthorizationClientFeatureMapping authClientFeatureMapping = getUpdatedMappingEntry(id, mappings);
              if(authClientFeatureMapping != null){
                mappings.remove(authClientFeatureMapping);
              }
            }
            // The target list is fetched after the removal loop. If the mapping stayed with the
            // same client, its old entry is already gone, and the list does not end up with two
            // entries for one mapping id.
            List<AuthorizationClientFeatureMapping> authClientFeatureMappings = clientIdToclientAppFeatureId.get(clientId);
            if(authClientFeatureMappings == null){
              authClientFeatureMappings = new ArrayList<AuthorizationClientFeatureMapping>();
              clientIdToclientAppFeatureId.put(clientId, authClientFeatureMappings);
            }
            authClientFeatureMappings.add(newObject);
          }finally {
              lock.releaseWriteLock();
          }
          
        } catch (DMException e) {
            log.error("Error while updating Cache for table "+ZR_AUTHORIZATION_CLIENT+" " + e.getMessage());
        }
      }
      // INSERT appends the re-read mapping to its client's list, creating the list for a client
      // without one. The list is not searched for an entry with the same mapping id first.
      if(operation.equals(DAOReplicationEvent.OperationType.INSERT)){
        try {

          AuthorizationClientFeatureMapping newObject = (AuthorizationClientFeatureMapping)dataSource.executeQuery(GET_CLIENT_FEATURE_MAPPING_BY_MAP_ID, new Object[] {id},getclientIdToclientAppFeatureIdMapperByMapId());
          lock.acquireWriteLock();
          try {
            Long clientId = newObject.getClientId();
            List<AuthorizationClientFeatureMapping> authClientFeatureMappings = clientIdToclientAppFeatureId.get(clientId);
            if(authClientFeatureMappings == null){
              clientIdToclientAppFeatureId.put(clientId, new ArrayList<AuthorizationClientFeatureMapping>());
              clientIdToclientAppFeatureId.get(clientId).add(newObject);
            }else {
              authClientFeatureMappings.add(newObject);
            }
            authClientFeatureMappings = clientIdToclientAppFeatureId.get(clientId);
          } finally {
              lock.releaseWriteLock();
          }
        } catch (DMException e) {
            log.error("Error while updating Cache for table "+ZR_AUTHORIZATION_CLIENT+" " + e.getMessage());
        }
      }
    }

    /**
     * Applies a feature row event to featureIdToFeature, then passes the removed entry as old and
     * the re-read row as new to updateListeners.
     */
    private void updateAuthFeature(DAOReplicationEvent.OperationType operation, Long id) {
      AuthorizationFeature newObject = null;
      AuthorizationFeature oldObject = null;
      // DELETE removes the entry. oldObject is the removed feature, or null if it was not cached,
      // in which case no listener is called.
      if(operation.equals(DAOReplicationEvent.OperationType.DELETE)){
       lock.acquireWriteLock();
       try{
         oldObject = featureIdToFeature.remove(id);
       }finally{
         lock.releaseWriteLock();
       }
      }
      // For an UPDATE that finds the row, oldObject stays null, so listeners receive (null, new)
      // just as for an INSERT.
      if(operation.equals(DAOReplicationEvent.OperationType.UPDATE)){
        try {
          // The row is re-read by id. A null result removes the cached entry.
          newObject = (AuthorizationFeature)dataSource.executeQuery(GET_FEATURE_BY_ID, new Object[] {id},getFeatureIdToFeatureMapperByFeatureId());
          lock.acquireWriteLock();
          try{
            if(newObject != null)
              featureIdToFeature.put(id, newObject);
            else
              oldObject = featureIdToFeature.remove(id);
          }finally{
              lock.releaseWriteLock();
          }
          
        } catch (DMException e) {
            log.error("Error while updating Cache for table "+ZR_AUTHORIZATION_FEATURE+" " + e.getMessage());
        }
      }

      if(operation.equals(DAOReplicationEvent.OperationType.INSERT)){
        try {

          newObject = (AuthorizationFeature)dataSource.executeQuery(GET_FEATURE_BY_ID, new Object[] {id},getFeatureIdToFeatureMapperByFeatureId());
          lock.acquireWriteLock();
          try{
            featureIdToFeature.put(id, newObject);
          }finally{
              lock.releaseWriteLock();
          }
          
        } catch (DMException e) {
            log.error("Error while updating Cache for table "+ZR_AUTHORIZATION_FEATURE+" " + e.getMessage());
        }
      }
      // Listeners are skipped only when nothing was removed and nothing was read, such as a DELETE
      // for an uncached id. After a DMException newObject stays null and oldObject was never set,
      // so a failed UPDATE or INSERT notifies no one.
      if(!(oldObject == null && newObject == null))
          updateListeners(oldObject,newObject);
    }

    /**
     * Linear search for the entry whose mapping id equals id. It compares by equals, so boxed ids
     * match by value, and it returns the first match or null.
     */
    private AuthorizationClientFeatureMapping getUpdatedMappingEntry(
        Long id,
        List<AuthorizationClientFeatureMapping> authClientFeatureMappings) {
      for(AuthorizationClientFeatureMapping authClientFeatureMapping : authClientFeatureMappings){
          if(authClientFeatureMapping.getMappingId().equals(id))
            return authClientFeatureMapping;
      }
      return null;
    }


    /**
     * Applies client row events to both client maps. The client id is the key in
     * clientIdToclientAppFeatureId and the value in clientAppIdToclientIdMap.
     */
    @SuppressWarnings("unchecked")
    private void updateAuthClient(DAOReplicationEvent.OperationType operation, Long id) {
      // The client's app id is taken from its first mapping entry, or found by client id when the
      // list is empty. Only clients with cached mappings are removed here.
      if(operation.equals(DAOReplicationEvent.OperationType.DELETE)){
        List<AuthorizationClientFeatureMapping> authClientFeatureMapping = clientIdToclientAppFeatureId.get(id);
        if(authClientFeatureMapping != null){
          // values().remove removes a single entry whose value equals the client id, so if two app
          // ids pointed at this client, one of them stays.
          if(!authClientFeatureMapping.isEmpty())
            clientAppIdToclientIdMap.remove(authClientFeatureMapping.get(0).getClientAppId());
          else
            clientAppIdToclientIdMap.values().remove(id);
          clientIdToclientAppFeatureId.remove(id);
        }
       
      }
      if(operation.equals(DAOReplicationEvent.OperationType.UPDATE)){
        try {
            // UPDATE reloads every mapping of the client; a null result, meaning the client has no
            // mappings, leaves both maps unchanged.
            List<AuthorizationClientFeatureMapping> newObject = (List<AuthorizationClientFeatureMapping>)dataSource.executeQuery(GET_CLIENT_FEATURE_MAPPING_BY_CLIENT_ID, new Object[] {id},getclientIdToclientAppFeatureIdMapperByClientId());
            lock.acquireWriteLock();
            try{
              List<AuthorizationClientFeatureMapping> oldObject = clientIdToclientAppFeatureId.get(id);
              // a client without cached mappings has no previous app id
              String oldClientAppId = (oldObject != null && !oldObject.isEmpty()) ? oldObject.get(0).getClientAppId() : null;
              if(id != null && newObject != null){
                clientIdToclientAppFeatureId.put(id, newObject);
                // Index 0 exists because the by-client-id mapper never returns an empty list.
                // Example: client 7 with cached app id a and new app id b has entry a removed and
                // b mapped to 7; if the app id did not change, the remove and put restore the same
                // entry.
                String newClientAppId = newObject.get(0).getClientAppId();
                if(oldClientAppId != null)
                  clientAppIdToclientIdMap.remove(oldClientAppId);
                clientAppIdToclientIdMap.put(newClientAppId, id);
              }
            }finally {
                lock.releaseWriteLock();
            }
          
        } catch (DMException e) {
          log.error("Error while updating Cache for table "+ZR_AUTHORIZATION_CLIENT+" " + e.getMessage());
        }
      }
      // INSERT re-runs the full client query and replaces clientAppIdToclientIdMap with its
      // result, so the new client's app id can be looked up; clientIdToclientAppFeatureId is left
      // for mapping events. If the client table has no rows, the mapper returns null and that null
      // is stored; getAllClientIds checks for it.
      if(operation.equals(DAOReplicationEvent.OperationType.INSERT)){
        try {
          lock.acquireWriteLock();
          Object[] params = {};
          clientAppIdToclientIdMap = (Map<String, Long>)dataSource.executeQuery(GET_CLIENT_CLIENTAPPID,params, getClientAppIdToclientIdMapper());
        } catch (DMException e) {
            log.error("Error while updating Cache for table "+ZR_AUTHORIZATION_CLIENT+" " + e.getMessage());
        } finally {
            lock.releaseWriteLock();
        }
      }

    }
    
    
    /**
     * Only resource UPDATE events change anything. INSERT and DELETE on the resource table do
     * nothing here, and no listeners are called.
     */
    @SuppressWarnings("unchecked")
    private void updateAuthResource(DAOReplicationEvent.OperationType operation, Long id) {
      List<AuthorizationFeature> newObject = null;
      if(operation.equals(DAOReplicationEvent.OperationType.UPDATE)){
        try {
            // Re-reads every feature of the resource to pick up a changed resource name or cluster
            // id; null means the resource has no joined features, and nothing changes.
            newObject = (List<AuthorizationFeature>)dataSource.executeQuery(GET_FEATURE_BY_RESOURCE_ID, new Object[] {id},getFeatureIdToFeatureMapperByResourceId());
            if(newObject == null)
              return;
            lock.acquireWriteLock();
            try{
              Long featureId;
              for(AuthorizationFeature authFeature :  newObject){
                featureId =  authFeature.getFeatureId();
                // Only features already cached are refreshed, so this path never adds a feature to
                // featureIdToFeature.
                if(featureIdToFeature.get(featureId) != null)
                  featureIdToFeature.put(featureId, authFeature);
              }
            }finally {
                lock.releaseWriteLock();
            }
        } catch (DMException e) {
          log.error("Error while updating Cache for table "+ZR_AUTHORIZATION_RESOURCE+" " + e.getMessage());
        }
      }
    }

    /**
     * Resolves the app id to a client id, groups that client's mapped features by cluster and
     * flattens the groups into one list. An unknown app id, a client with no mappings, or mappings
     * whose features are not cached all give an empty list. Cluster order follows
     * ConcurrentHashMap iteration, which is unspecified. clientAppId must be non-null, because
     * ConcurrentHashMap.get throws NullPointerException for a null key.
     */
    @SMConsole(description = "Get the scopes of user ID")
    public List<AuthorizationClientScope> getClientFeatures(String clientAppId) {
      List<AuthorizationClientScope> scopes = new ArrayList<AuthorizationClientScope>();
      Long clientId = clientAppIdToclientIdMap.get(clientAppId);
      if(clientId != null){
        List<AuthorizationClientFeatureMapping> authClientFeatureMapping = clientIdToclientAppFeatureId.get(clientId);
        Map<Long, List<AuthorizationClientScope>> clusterIdToFeatures = getClientFeatureByClusterId(authClientFeatureMapping);
        if(!clusterIdToFeatures.isEmpty()){
          for(List<AuthorizationClientScope> authClientScopes: clusterIdToFeatures.values()){
            for(AuthorizationClientScope authClientScope: authClientScopes){
              scopes.add(authClientScope);
            }
          }
        }
      }

      return scopes;
    }

    /**
     * Builds cluster id to scopes. Within a cluster, features sharing feature name and resource
     * name merge into one scope whose value list holds each distinct value once. Example: (cluster
     * 1, read, orders, v1), (1, read, orders, v2), (1, read, orders, v1) and (2, write, orders,
     * v3) give {1: [read/orders [v1, v2]], 2: [write/orders [v3]]}. Null or empty input returns an
     * empty map.
     */
    private Map<Long, List<AuthorizationClientScope>> getClientFeatureByClusterId(List<AuthorizationClientFeatureMapping> authClientFeatureMapping) {
      Map<Long, List<AuthorizationClientScope>> clusterIdToFeatures = new ConcurrentHashMap<Long, List<AuthorizationClientScope>>();
      if(authClientFeatureMapping != null && !authClientFeatureMapping.isEmpty()){
        Long featureId;
        AuthorizationFeature authFeature;
        Long clusterId;
        for(AuthorizationClientFeatureMapping authClientFeature: authClientFeatureMapping){
            featureId = authClientFeature.getFeatureId();
            // A mapped feature id missing from featureIdToFeature is skipped.
            authFeature = featureIdToFeature.get(featureId);
            if(authFeature == null)
              continue;
            clusterId = authFeature.getClusterId();
            // The first feature of a cluster opens that cluster's list with a one-value scope; no
            // search for a matching scope is needed because the list is new.
            if(clusterIdToFeatures.get(clusterId) == null){
              List<AuthorizationClientScope> features = new ArrayList<AuthorizationClientScope>();
              AuthorizationClientScope authScope = new AuthorizationClientScope();
              List<String> featureValues = new ArrayList<String>();
              featureValues.add(authFeature.getFeatureValue());
              authScope.setFeatureValue(featureValues);
              authScope.setFeatureName(authFeature.getFeatureName());
              authScope.setResourceName(authFeature.getResourceName());
              authScope.setClusterId(clusterId);
              features.add(authScope);
              clusterIdToFeatures.put(clusterId, features);
              continue;
            }
            List<AuthorizationClientScope> features = clusterIdToFeatures.get(clusterId);
            // A scope with the same feature name and resource name already exists in this cluster,
            // so the value is added to it unless it is already present.
            AuthorizationClientScope authClientScope = getExistingFeatureResource(authFeature, features);
            if(authClientScope != null){
              List<String> featureValues = authClientScope.getFeatureValue();
              if(!featureValues.contains(authFeature.getFeatureValue()))
               featureValues.add(authFeature.getFeatureValue());
              continue;
            }
            // A new name or resource within an existing cluster gets its own scope, appended to
            // that cluster's list.
            AuthorizationClientScope newCLientScope = new AuthorizationClientScope();
            newCLientScope.setClusterId(clusterId);
            newCLientScope.setResourceName(authFeature.getResourceName());
            newCLientScope.setFeatureName(authFeature.getFeatureName());
            List<String> featureValues = new ArrayList<String>();
            featureValues.add(authFeature.getFeatureValue());
            newCLientScope.setFeatureValue(featureValues);
            features.add(newCLientScope);
        }
        return clusterIdToFeatures;
      }
      return clusterIdToFeatures;
    }

    /**
     * Returns the first scope in the list that matches both feature name and resource name, or
     * null. The feature's name and resource name must be non-null, because equals is called on
     * them.
     */
    private AuthorizationClientScope getExistingFeatureResource(AuthorizationFeature authFeature, List<AuthorizationClientScope> features) {
      for(AuthorizationClientScope authClientScope: features){
        if(authFeature.getFeatureName().equals(authClientScope.getFeatureName()) && authFeature.getResourceName().equals(authClientScope.getResourceName()))
          return authClientScope;
      }
      return null;
    }

    /**
     * Copies the keys of clientAppIdToclientIdMap, which are app ids and not the numeric client
     * ids, into a new list. Iteration over a ConcurrentHashMap key set is weakly consistent, so
     * keys added or removed during the copy may or may not appear.
     */
    @SMConsole(description = "Get the scopes of user ID")
    public List<String> getAllClientIds() {
      List<String> clientIds = new ArrayList<String>();
      if(clientAppIdToclientIdMap != null && !clientAppIdToclientIdMap.isEmpty()){
        for(Iterator<String> iterator = clientAppIdToclientIdMap.keySet().iterator();iterator.hasNext();){
          clientIds.add(iterator.next());
        }
      }
      return clientIds;
    }

}
