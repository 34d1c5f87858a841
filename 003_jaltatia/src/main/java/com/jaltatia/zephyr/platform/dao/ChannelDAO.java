/*
 * Builds two in-memory maps for the local cluster from the channel and service-version tables:
 * channel name to its service versions keyed by version id, and channel name to the single service
 * version chosen for it. Both init and updateDAO call rebuild. rebuild resolves the cluster id,
 * runs the channel join for that cluster, and fills in each row's preferred version string with
 * extra per-row queries. buildMap then assembles fresh maps and swaps them into the fields under
 * the inherited write lock, and the reader methods take the read lock and hand back the current
 * map references.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.collaboration.businessdata.api.NoAttributeFoundException;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ChannelSversion;
import com.jaltatia.zephyr.platform.dm.AusPlatformServiceDM;

import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * On startup, or when one of the dependent tables changes, retrieve channel data from 
 * the database and maintain a map of channel-to-service-version and another for preferred
 * service version for each channel.
 */
public class ChannelDAO extends DataAccessObject
{
   private final static Logger LOG = AsmLogger.getLogger(ChannelDAO.class);
   
   protected static final String CHANNEL = "zr_channel";
   protected static final String CHANNEL_SERVICE_MAPPING = "zr_map_ptops_sversion";
   protected static final String SERVICE_VERSION = "zr_service_version";
   protected static final String SERVICE = "zr_service";
   protected static final String SERVICE_CLUSTER_MAP = "zr_map_sversion_cluster";
   protected static final String FS_INSTANCE = "zr_fsinstance";
   protected static final String MAP_CATTRIBUTE_CLUSTER = "zr_map_cattribute_cluster";
   protected static final String ATTRIBUTE_METADATA = "zr_attribute_metadata";
   
  
   /**
    * Starts as an empty map, so lookups made before the first successful rebuild find nothing
    * instead of failing.
    */
   private  Map<String, Map<Long, ChannelSversion>> channelToSversionMap = new ConcurrentHashMap<String, Map<Long, ChannelSversion>>();
   /**
    * Stays null until the first successful buildMap, so getAllPreferredSversions can return null
    * and getPrefSversionForChannel checks for it.
    */
   private Map<String, ChannelSversion> channelToPreferredVersionMap;
   
   /**
    * Joins each channel to every service version mapped to it, then through v1 to every version of
    * the same service; the WHERE keeps only the v1 row marked latest, so preferred_version starts
    * as the latest version string. rebuild appends the cluster filters for c and c1, and without a
    * cluster id the rows are not limited to one cluster.
    */
   protected static final String getAllChannels = "SELECT ch.id, ch.name, ch.type, map.service_version_id, s.service_name, v.version_string, v1.version_string as preferred_version, v.service_id " +

   "FROM zr_channel ch " +
   "JOIN zr_map_ptops_sversion map ON ch.id = map.channel_id " +
   "JOIN zr_service_version v ON map.service_version_id = v.id " +
   "JOIN zr_service s ON v.service_id = s.id " +
   "JOIN zr_map_sversion_cluster c ON c.sversion_id = v.id " +
   "JOIN zr_service_version v1 ON v.service_id = v1.service_id " +
   "JOIN zr_map_sversion_cluster c1 ON c1.sversion_id = v1.id " +
   "WHERE c1.is_latest='t' ";
   
   /**
    * Finds, for the version bound to the first placeholder, the version of the same service marked
    * preferred in the cluster bound to the second; under SQL null comparison rules a null cluster
    * id matches no row.
    */
   protected static final String preferredVersionQuery = "SELECT v.id, s.service_name, v.version_string, v1.version_string AS preferred_version " +
   "FROM zr_service_version v " +
   "JOIN zr_service s ON v.service_id=s.id " +
   "JOIN zr_service_version v1 ON v.service_id=v1.service_id " +
   "JOIN zr_map_sversion_cluster c1 ON v1.id=c1.sversion_id " +
   "AND c1.is_preferred='t' " +
   "AND v.id= ? " +
   "AND c1.cluster_id= ?";
   
   /**
    * Same shape as preferredVersionQuery but selects the version marked latest;
    * getPreferredVersion uses it only when no preferred row is found.
    */
   protected static final String latestVersionQuery = "SELECT v.id, s.service_name, v.version_string, v1.version_string AS preferred_version " +
"FROM zr_service_version v " +
"JOIN zr_service s ON v.service_id=s.id " +
"JOIN zr_service_version v1 ON v.service_id=v1.service_id " +
"JOIN zr_map_sversion_cluster c1 ON v1.id=c1.sversion_id " +
"AND c1.is_latest='t' " +
"AND v.id= ? " +	
"AND c1.cluster_id= ?";
 
   /**
    * Protected factory, so a subclass can supply a different row mapper for the channel query.
    */
   protected ResultSetMapper getChannelServiceMapper() {
	   return new RSMgetChannelServiceMapper();
   }
   
   public Map<String, Map<Long, ChannelSversion>> getChannelToSversionMap() {
      return channelToSversionMap;
   }

   public Map<String, ChannelSversion> getChannelToPreferredVersionMap() {
      return channelToPreferredVersionMap;
   }

   public ChannelDAO() {
      super(true);
   }

   public void init() {
      rebuild();
   }

   /**
    * Rebuild map, called at init and at notification of database changes.
    */
   private void rebuild() {
	   
      LOG.info("ChannelDAO initializing");
      // Tries AusInstanceDAO first; any exception falls back to the host-name lookup in
      // getClusterId, and that can still leave the id null.
      Long clusterId = null;
      try{
    	  AusInstanceDAO ausInstDao = DMFactory.getInstance().getDataMgr(AusInstanceDAO.class);
    	   clusterId = ausInstDao.getMyClusterId();
      }catch(Exception e){
    	  LOG.error("Exception in getting clusterId. Continue with DAO initialization");
    	  LOG.fine("Error details",e);
    	  clusterId = getClusterId();
    	  LOG.info("ClusterId alternate attempt : "+clusterId);
      }
      String getAllClusterChannels = getAllChannels;
      if(clusterId != null){
    	  // The id is a Long and is inlined without quoting; for cluster 7 this appends " AND
    	  // c1.cluster_id=7 AND c.cluster_id=7", restricting both the mapped version and the
    	  // latest-version row to that cluster.
    	  getAllClusterChannels = getAllChannels + " AND c1.cluster_id="+clusterId+ " AND c.cluster_id="+clusterId;
      }
      // Empty because the cluster id is already part of the SQL text.
      Object[] params = new Object[0];
      List<ChannelSversion> tmpChannelSversionList;
      try {
         tmpChannelSversionList = (List<ChannelSversion>) dataSource.executeQuery(getAllClusterChannels, params, getChannelServiceMapper());
      } catch (DMException e) {
         // On failure the previous maps stay in place, the status is set to FAIL and an alarm is
         // raised.
         setStatus(DataMgr.Status.FAIL);
         LOG.error("Error initializing " + this.getClass().getSimpleName(), e);
         GenericAlarmHandler.handleFailureEvent(this, e);
         return;
      }
      // The status is set to OKAY before the per-row lookups, whose errors are only logged inside
      // getPreferredVersion.
      setStatus(DataMgr.Status.OKAY);
      if (tmpChannelSversionList != null) {
         ListIterator<ChannelSversion> iterator = tmpChannelSversionList.listIterator();
         while (iterator.hasNext()) {
            ChannelSversion csv = iterator.next();
            // Each row costs up to two more queries, and the latest version string from the join
            // is kept unless a lookup returns a value.
            String preferredVersion = getPreferredVersion(csv.getServiceVersionId(), clusterId);
            if (preferredVersion != null) {
               csv.setPreferredVersion(preferredVersion);
            }
         }
         buildMap(tmpChannelSversionList);
      }

   }

   /**
    * Returns the preferredVersion for service for channel, falling back to the latest version
    * @param sversionId
    * @param clusterId
    * @return the preferred or latest version string, or null if none is found
    */
   private String getPreferredVersion(Long sversionId, Long clusterId) {
      try {
         // The same array feeds both queries, so its order must match their placeholders: version
         // id first, cluster id second.
         Object[] params = { sversionId, clusterId };
         String version = (String) dataSource.executeQuery(preferredVersionQuery, params, getPreferredVersionMapper());
         if (version != null) {
            return version;
         }
         version = (String) dataSource.executeQuery(latestVersionQuery, params, getPreferredVersionMapper());
         if (version != null) {
            return version;
         }
         return null;
      } catch (DMException e) {
         // Returning null lets one failed row keep the latest version from the join instead of
         // aborting the rebuild; when the first query throws, the latest-version query is not
         // attempted.
         LOG.error("Error in getting preferred version, sversionId=" + sversionId + ", clusterId=" + clusterId, e);
         return null;
      }
   }
   
   protected ResultSetMapper getPreferredVersionMapper() {
	
		// Reads only the first row; with several preferred versions and no ORDER BY, which one
		// wins is up to the database.
		return new ResultSetMapper() {
			@Override
			public String mapResults(ResultSet results) throws SQLException, DMException {
				if (results.next()) {
					return results.getString("preferred_version");
				}
				return null;
			}
		};
   }  

  
   private Long getClusterId(){
	   try{
		   // The IP is compared as given and the host name lowercased, while the stored column is
		   // lowercased, so host name matching ignores case; limit 1 keeps the first match.
		   String ip = InetAddress.getLocalHost().getHostAddress();
		   String hostName = InetAddress.getLocalHost().getHostName();
		   String query = "SELECT cluster_id FROM zr_fsinstance where lower(managementaccesspointhostname) IN (?, lower(?)) limit 1";
		   Object[] params = { ip, hostName };
		   return (Long) dataSource.executeQuery(query, params, getClusterIdMapper());
		   
	   }catch(Exception e){
		   LOG.error("error in getting clusterId");
		   LOG.fine("error details",e);
		   return null;
	   }
   }
   

	protected ResultSetMapper getClusterIdMapper() {
		return new ResultSetMapper() {
			@Override
			public Long mapResults(ResultSet results) throws SQLException, DMException {
				if (results.next()) {
					// JDBC getLong returns 0 for a SQL NULL, so a matching row with no cluster_id
					// yields 0, not null.
					return results.getLong("cluster_id");
				}
				return null;
			}
		};
	}   

   /**
    * Fills local maps first so readers never see a half-built map, then publishes both together.
    */
   private void buildMap(List<ChannelSversion> channelServiceList){
	   // create temporary maps
	   Map<String, Map<Long, ChannelSversion>> tmpchannelToSversionMap = new ConcurrentHashMap<String, Map<Long, ChannelSversion>>();
	   Map<String, ChannelSversion> tmpchannelToPreferredVersionMap = new ConcurrentHashMap<String, ChannelSversion>();
	   
      for (ChannelSversion channelService : channelServiceList) {
         String channel = channelService.getChannelName();
         // Rows without a channel name or a version id are logged and skipped, so they appear in
         // neither map.
         if (channel == null) {
            LOG.warn("buildMap: Channel has no channel name " + channelService);
            continue;
         }
         if (channelService.getServiceVersionId() == null) {
            LOG.warn("buildMap: channel has no service version associated with it:" + channelService);
            continue;
         }               
         // One inner map per channel, keyed by service version id; a later row with the same id
         // replaces the earlier one.
         Map<Long, ChannelSversion> servicesPerChannelMap = tmpchannelToSversionMap.get(channel);
         if (servicesPerChannelMap == null) {
        	 servicesPerChannelMap = new ConcurrentHashMap<Long, ChannelSversion>();
        	 tmpchannelToSversionMap.put(channel, servicesPerChannelMap);
         }
         servicesPerChannelMap.put(channelService.getServiceVersionId(), channelService);
         
         // update preferred map
         ChannelSversion prefSversion = tmpchannelToPreferredVersionMap.get(channel);
         // The first row for a channel becomes its preferred entry; rows of the same service never
         // replace it.
         if (prefSversion == null) {
            tmpchannelToPreferredVersionMap.put(channel, channelService);
         } else {
            // A row from another service wins only if its name equals the admin preference.
            // Example: channel "sms" with serviceA then serviceB and preference "serviceB" picks
            // serviceB; with preference "serviceC" serviceA stays. The preference is looked up
            // again for each such row.
            if (!prefSversion.getServiceName().equals(channelService.getServiceName())) {
               // new service, use the cluster/global properties to determine if we should override
               String adminPreference = getClusterOrGlobalDefault(channel);
               if (channelService.getServiceName().equals(adminPreference)) {
                  tmpchannelToPreferredVersionMap.put(channel, channelService);
               }
            }
         }
      }
      // set the global collections
      lock.acquireWriteLock();
      try {
    	  channelToSversionMap = tmpchannelToSversionMap;
    	  channelToPreferredVersionMap = tmpchannelToPreferredVersionMap;
      } finally {
         lock.releaseWriteLock();
      }

   }

   /**
    * @param channel
    * @return cluster Attribute or Global Attribute
    */
   private String getClusterOrGlobalDefault(String channel) {
      // The cluster key uppercases the channel and the global key does not: for "sms" they are
      // "DefaultChannelProviderSMS" and "Service for Channel-sms". A null result means no override
      // in buildMap.
      String prefServiceName = null;
      try {
         ClusterAttributeDAO attributeDao = DMFactory.getInstance().getDataMgr(ClusterAttributeDAO.class);
         prefServiceName = attributeDao.getClusterAttribute("DefaultChannelProvider" + channel.toUpperCase());
      } catch (NoAttributeFoundException e) {
         LOG.finest("getClusterOrGlobalDefault() no cluster attribute found for channel " + channel);
      }
      if (prefServiceName == null) {
         // no defined preference for cluster, get the default preference from global attributes
         AusPlatformServiceDM dm = DMFactory.getInstance().getDataMgr(AusPlatformServiceDM.class);
         prefServiceName = dm.getGlobalAttribute("Service for Channel-"+channel);
      }
      return prefServiceName;
   }

   @SMConsole(description = "Get all Channel Services")
   public  Map<String, Map<Long, ChannelSversion>> getAllChannelServices(){
      try {
         // The lock only guards reading the field; callers get the live map, and a later rebuild
         // replaces it rather than changing it.
         lock.acquireReadLock();
         return channelToSversionMap;
      } finally {
         lock.releaseReadLock();
      }
   }

   @SMConsole(description = "Get a Channel Services", parameterNames = "channel")
   public Map<Long, ChannelSversion> getAllServicesPerChannel(String channel){
      try {
         lock.acquireReadLock();
         // ConcurrentHashMap.get throws on a null key, so null is answered here; an unknown
         // channel also yields null.
         if (channel == null) {
            return null;
         }
         return channelToSversionMap.get(channel);
      } finally {
         lock.releaseReadLock();
      }
   }
   
   @SMConsole(description = "Get preferred service version for a channel", parameterNames = "channel")
   public ChannelSversion getPrefSversionForChannel(String channel){
      try {
         lock.acquireReadLock();
         if (channel == null) {
            return null;
         }
         // Copies the reference and checks it, because the field is null until the first
         // successful rebuild.
         Map<String, ChannelSversion> prefMap = channelToPreferredVersionMap;
         return prefMap == null ? null : prefMap.get(channel);
      } finally {
         lock.releaseReadLock();
      }
   }

   @SMConsole(description = "Get preferred service versions for all channels")
   public Map<String, ChannelSversion> getAllPreferredSversions(){
      try {
         lock.acquireReadLock();
         // May return null before the first successful rebuild.
         return channelToPreferredVersionMap;
      } finally {
         lock.releaseReadLock();
      }
   }

   @Override
   public List<String> getDependentTables() {
      // These are the same tables that updateDAO accepts, so any change to one of them triggers a
      // rebuild.
      return Arrays.asList(new String[] { CHANNEL, CHANNEL_SERVICE_MAPPING, SERVICE_VERSION, ATTRIBUTE_METADATA, SERVICE, SERVICE_CLUSTER_MAP, FS_INSTANCE, MAP_CATTRIBUTE_CLUSTER });
   }

   @SuppressWarnings("rawtypes")
   @Override
   protected Object getMainCollection() {
      // Exposes only the channel-to-versions map, not the preferred map.
      return channelToSversionMap;
   }

   @Override
   public void updateDAO(DAOTableEvent tableEvent) {
      String tableName = tableEvent.getTableName();
      // Any listed table causes a full rebuild on the calling thread; events for other tables are
      // only logged.
      if (CHANNEL.equals(tableName) || CHANNEL_SERVICE_MAPPING.equals(tableName) || SERVICE_VERSION.equals(tableName) || ATTRIBUTE_METADATA.equals(tableName)
            || SERVICE.equals(tableName) || SERVICE_CLUSTER_MAP.equals(tableName) || FS_INSTANCE.equals(tableName) || MAP_CATTRIBUTE_CLUSTER.equals(tableName)) {
         rebuild();
      } else {
         LOG.warn("updateDAO: received tableEvent for table " + tableName);
      }
   }

	public static class RSMgetChannelServiceMapper implements ResultSetMapper {
		@Override
		public List<ChannelSversion> mapResults(ResultSet results) throws SQLException, DMException {
			List<ChannelSversion> tmpList = new ArrayList<ChannelSversion>();
			while (results.next()) {
				// The id columns are read with getObject and cast to Long, so a SQL NULL stays
				// null and buildMap can skip such rows; getLong would give 0 instead.
				ChannelSversion channelSversion = new ChannelSversion((Long) results.getObject("id"), results.getString("name"), results.getString("type"), (Long) results.getObject("service_version_id"), results.getString("service_name"),
						results.getString("version_string"), results.getString("preferred_version"), (Long) results.getObject("service_id"));
				tmpList.add(channelSversion);
			}
			return tmpList;
		}
	}
}
