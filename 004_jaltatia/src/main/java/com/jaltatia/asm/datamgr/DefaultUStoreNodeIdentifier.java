/*
 * Resolves which Session Manager nodes hold a user's User Store data and reads or writes that data
 * through the User Store REST client. A user@domain is mapped to a comm profile set through the
 * domain and handle DAOs. That set is then mapped to a user community, the community's ASM
 * instances, and finally their SIP entity or management host addresses. init must run first: it
 * fills the static serviceDM set of DAO handles and sets this DataMgr's status from their health.
 * Users whose profile set has no community fall back to a shuffled list of non-branch SIP
 * entities.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.dao.AsmCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.CsDomainDAO;
import com.jaltatia.asm.datamgr.dao.CsHandleDAO;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.asm.datamgr.dao.SetCommunityDAO;
import com.jaltatia.asm.datamgr.dao.UserCommunityDAO;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.CsHandle;
import com.jaltatia.asm.datamgr.objectapi.Instance;
import com.jaltatia.asm.datamgr.objectapi.SIPEntity;
import com.jaltatia.asm.datamgr.objectapi.UserDomainAOR;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.client.UStoreNodeIdentifier;
import com.jaltatia.ustore.client.UserStoreClient;
import com.jaltatia.ustore.client.UserStoreFactory;
import com.jaltatia.ustore.client.objects.UserStoreException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * This class provides the default logic for determining over which nodes a User's data is divided in the User Store.
 * This logic assumes that SMs must be the nodes that are used to store user's within the User Store.
 */
public class DefaultUStoreNodeIdentifier extends BusinessLogicDM implements UStoreNodeIdentifier {

   private final Logger log = AsmLogger.getLogger(DefaultUStoreNodeIdentifier.class);

   protected static DMFactory factory;

   /**
    * Caches DMFactory.getInstance() in the static field on first call and returns the cached
    * factory afterwards.
    */
   public static DMFactory getFactory() {
      if (factory == null) {
         factory = DMFactory.getInstance();
      }
      return factory;
   }

   /**
    * Each constant binds one DAO class, and get() looks the DataMgr up through the factory on
    * every call instead of holding the instance.
    */
   public enum platDM implements BLDMEnumType {
      ASM_COMMPROFILE_DAO (AsmCommProfileDAO.class),
      CS_DOMAIN_DAO (CsDomainDAO.class),
      CS_HANDLE_DAO (CsHandleDAO.class),
      SET_COMMUNITY_DAO(SetCommunityDAO.class),
      SIP_ENTITY_DAO (SIPEntityDAO.class),
      USER_COMMUNITY_DAO(UserCommunityDAO.class),
      ASM_INSTANCE_DAO(AsmInstanceDAO.class);

      private Class<? extends DataMgr> subDM;

      private platDM(Class<? extends DataMgr> dm) {
         subDM = dm;
      }

      @Override
      public DataMgr get() {
         return getFactory().getDataMgr(subDM);
      }
   }


   /**
    * Stays null until init runs, so getDMUsages returns null before then.
    */
   public static EnumSet<platDM> serviceDM = null;


   public EnumSet<? extends BLDMEnumType> getDMUsages() {
      return serviceDM;
   }


   public void init() {
      // EnumSet.range is inclusive and follows declaration order, so it covers the first six
      // constants. ASM_INSTANCE_DAO is declared after USER_COMMUNITY_DAO and is added separately,
      // giving all seven.
      serviceDM = EnumSet.range(platDM.ASM_COMMPROFILE_DAO, platDM.USER_COMMUNITY_DAO);
      serviceDM.add(platDM.ASM_INSTANCE_DAO);

      // Status starts OKAY and drops to FAIL if any DAO is not exactly OKAY, so a PARTIAL DAO also
      // fails it. The loop does not stop early, which means every failing DAO gets logged.
      DataMgr.Status status = DataMgr.Status.OKAY;
      for (platDM dm: serviceDM ) {
         //Identifying if dm gets setup properly
         if (!dm.get().okay()) {
            status=Status.FAIL;
            log.error("Failed to init: "+dm);
         }
      }
      setStatus(status);   
   }


   protected CsDomainDAO getCsDomainDAO() {
      return (CsDomainDAO)platDM.CS_DOMAIN_DAO.get();
   }


   protected CsHandleDAO getCsHandleDAO() {
      return (CsHandleDAO)platDM.CS_HANDLE_DAO.get();
   }

   protected AsmCommProfileDAO getAsmCommProfileDAO() {
      return (AsmCommProfileDAO)platDM.ASM_COMMPROFILE_DAO.get();
   }

   protected AsmInstanceDAO getAsmInstanceDAO() {
      return (AsmInstanceDAO)platDM.ASM_INSTANCE_DAO.get();
   }


   protected SetCommunityDAO getSetCommunityDAO() {
      return (SetCommunityDAO)platDM.SET_COMMUNITY_DAO.get();
   }
   
   protected SIPEntityDAO getSIPEntityDAO() {
      return (SIPEntityDAO)platDM.SIP_ENTITY_DAO.get();
   }

   protected UserCommunityDAO getUserCommunityDAO() {
      return (UserCommunityDAO)platDM.USER_COMMUNITY_DAO.get();
   }


   protected UserStoreClient getUStoreClient() {
      return UserStoreFactory.getUserStoreRESTClient();
   }


   @SMConsole(description = "Get the primary and secondary SM based on the user and domain and the resulting SIP Comm Profile",
         parameterNames = {"user", "domain"}
   )
   public List<String> getUserHomeSMInstanceIPs(String user, String domain) {
      // Follows user@domain to comm profile set, then to community, ASM instance ids and
      // management host names. It returns an empty list when no comm profile set is found and
      // skips instance ids with no AsmInstance.
      List<String> homeInstanceIPs = new ArrayList<String>();

      // Get the communityId
      Long commProfSetId = getCommProfileSetId(user, domain);
      if ( commProfSetId == null ) {
         return homeInstanceIPs;
      }

      Long communityId = getSetCommunityDAO().getUserCommunityId(commProfSetId);
      List<Long> asmInstanceIdList = getUserCommunityDAO().getUserCommAsmInstanceIds(communityId);
      for ( Long asmInstanceId : asmInstanceIdList ) {
         AsmInstance instance = getAsmInstanceDAO().getAsmInstance(asmInstanceId);
         if ( instance != null ) {
            homeInstanceIPs.add(instance.getManagementAccessPointHostName());
         }
      }
      return homeInstanceIPs;
   }
   

   @SMConsole(description = "Get the primary and secondary SM based on the user and domain and the resulting SIP Comm Profile",
         parameterNames = {"user", "domain"}
   )
   public List<String> getUserHomeASMSipEntityIPs(String user, String domain) {
      List<String> homeInstanceIPs = new ArrayList<String>();

      // Resolves SIP entity ids through getHomeASMSipEntityIds and collects each entity's FQDN or
      // IP in that order, skipping ids with no SIPEntity.
      List<Long> entityIds = getHomeASMSipEntityIds(user, domain);

      for ( Long id : entityIds ) {
         SIPEntity se = getSIPEntityDAO().getSIPEntity(id);
         if ( se != null ) {
            homeInstanceIPs.add(se.getFqdnoripaddr());
         }
      }
      return homeInstanceIPs;
   }

   /**
    * 
    * @param user
    * @param domain
    * @return the commprofsetid of the requested use & domain, or null if none can be found
    */
   public Long getCommProfileSetId(String user, String domain) {
      //Lookup the CS Domain ID for this domain
      Long csDomainId = getCsDomainDAO().getCsDomainId(domain);
      // A null domain id means the domain is unknown; a found domain with no handle also ends in
      // null.
      if ( csDomainId != null ) {

         //Get the User CS Handle for the user
         CsHandle csHandle = getCsHandleDAO().getHandle(user, csDomainId);

         if ( csHandle != null ) {
            return csHandle.getCsCommProfileSetId();
         }
      } else {
         if ( log.isFinestEnabled() ) {
            log.finest("Queried domain '"+domain+"' for user '"+user+"' is not provisioned!");
         }
      }

      return null;
   }
   
   public List<Long> getHomeASMSipEntityIds(Long commProfileSetId) {
      List<Long> sipEntityIdList= new ArrayList <Long>();
      // A null community id yields an empty list. Otherwise the instance map is fetched once, and
      // community instance ids missing from it are skipped.
      Long userCommunityId = getSetCommunityDAO().getUserCommunityId(commProfileSetId);
      
      if ( userCommunityId != null ) {
         List<Long> asmInstanceIdList = getUserCommunityDAO().getUserCommAsmInstanceIds(userCommunityId);
         Map<Long,Instance> instanceMap = getAsmInstanceDAO().getAllAsmInstances();
         for ( Long instanceId : asmInstanceIdList ) {
            Instance instance = instanceMap.get(instanceId);
            if ( instance != null ) {
               sipEntityIdList.add(instance.getSipEntityId());
            }
         }
      }

      return sipEntityIdList;
   }

   @SMConsole(parameterNames = {"user", "domain"},
         description = "Get IDs of SIPEntities for Session Managers in the User Community for the given user@domain.")
   public List<Long> getHomeASMSipEntityIds(String user, String domain) {
      return getHomeASMSipEntityIds(getCommProfileSetId(user, domain));
   }
   

   @SMConsole(description = "Get data from the User Store basing the query on the user's UStore instances (primary and secondary SMs).  " +
         "Optionally, the hosts may be inputted to identify which nodes to query.",
         parameterNames = {"user", "domain", "path", "hosts"}
   )
   public String getUserStoreData(String user, String domain, String path, String... hosts) throws UserStoreException {
      return getUserStoreData(new UserDomainAOR(user, domain), path, hosts);
   }

   public String getUserStoreData(UserDomainAOR aor, String path, String... hosts) throws UserStoreException {
      String attribute = null;
      if ( log.isFinestEnabled() ) {
         log.finest("getUserStoreData: Retrieving data from UStore instances for " + aor + " on path " + path);
      }

      //Lookup the attribute for this path
      UserStoreClient client = getUStoreClient();
      // Without a client the read returns null and nothing is queried.
      if ( client == null ) {
         return null;
      }

      attribute = client.getData(String.class, aor.getUri(), path, hosts);
      return attribute;
   }

   
   @SMConsole(description = "Store some data into the User Store",
         parameterNames = {"user", "domain", "path", "data", "hosts"}
   )
   public void setUserStoreData(String user, String domain, String path, String data, String... hosts) throws UserStoreException {
      // Builds the AOR by plain concatenation, so user "u1" and domain "d1" give "u1@d1"; the read
      // path uses UserDomainAOR.getUri instead.
      String aorStr = createAOR(user, domain);
      UserStoreClient client = getUStoreClient();
      if ( client == null ) {
         return;
      }

      client.storeData(aorStr, path, data, hosts);
   }
   

   protected String createAOR(String user, String domain) {
      return user + "@" + domain;
   }
   
   
   /**
    * Gathers FQDN or IP addresses of SIP entities for non-branch instances only, then shuffles
    * them. With five entries and maxNonSIPEntries 2, it returns the first two of the shuffled list
    * as a subList view. A null limit keeps every entry.
    */
   protected List<String> getRandomizedASMSipEntityList(Integer maxNonSIPEntries) {
      List <String> seList = new ArrayList <String> ();
      for (Instance instance: getAsmInstanceDAO().getAllAsmInstances().values()) {
         if (!instance.isBranch()) {
            SIPEntity se = getSIPEntityDAO().getSIPEntity(instance.getSipEntityId());
               if (se != null) {
                  seList.add(se.getFqdnoripaddr());
               }
         }
      }
      Collections.shuffle(seList);
      if (maxNonSIPEntries != null && seList.size() > maxNonSIPEntries) {
         return (seList.subList(0,maxNonSIPEntries));
      }
      return seList;
   }
   
   /**
    * Three outcomes: null when no comm profile set is found, true when the set maps to no user
    * community, and false when it does.
    */
   public Boolean isNonSIPUser(String aorURI) {
         UserDomainAOR aor= new UserDomainAOR(aorURI);
         Long cpSetId = getCommProfileSetId(aor.getUser(), aor.getDomain());
         if (cpSetId!=null) {
            return getSetCommunityDAO().getUserCommunityId(cpSetId)==null;
         }
         return null;
   }

   @SMConsole(description = "Get the ordered User Store IP addresses for which the AOR is assigned - SIP Entity.  The aor is of the form 'user@domain'. " +
         "If the user is a non-SIP user, maxNonSIPEntries is applied.",
         parameterNames = {"aor", "maxNonSIPEntries "}
   )   
   public String[] getOrderedUStoreIPs(String aorURI, Integer maxNonSIPEntries) {
      // Home SIP entity addresses come first. Only when that list is empty and isNonSIPUser is
      // TRUE does it switch to the random list. Boolean.TRUE.equals treats a null answer as not
      // non-SIP, so an unprovisioned user gets an empty array.
      UserDomainAOR aor = new UserDomainAOR(aorURI);
      List<String> hostList = getUserHomeASMSipEntityIPs(aor.getUser(), aor.getDomain());
      
      if (hostList.size()==0 && Boolean.TRUE.equals(isNonSIPUser(aorURI))) {
         hostList = getRandomizedASMSipEntityList(maxNonSIPEntries); //Resets to random configuration of nodes if if not SIP user.
      } 
      if ( log.isFinestEnabled() ) {
         log.finest("getOrderedUStoreIPs: For aorURI=" + aorURI + ", the authoritative SMs are " + hostList);
      }
      
      return hostList.toArray(new String[] {} );
   }

}
