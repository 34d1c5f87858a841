package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.cassandra.DynAsmCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.TokenRangeIterator;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.objectapi.DynAsmCommProfile;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.TokenRange;
import com.datastax.driver.core.exceptions.TruncateException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Data Manger to handle, get, set, delete of DynCommProfileDetails
 */
public class DynAsmCommProfileDM implements DynAsmCommProfileAPI {
  /**
   * Logger shared by all methods. Each method reads the level flags once on entry, so a level
   * change during a call has no effect until the next call.
   */
  private final Logger log = AsmLogger.getLogger(DynAsmCommProfileDM.class);

  /**
   * The factory is per instance. Each call asks it for the DAO and never caches the result here.
   */
  private CassandraDAOFactory<DynAsmCommProfileDAO> dynAsmCommProfileDAOFactory = new CassandraDAOFactory<>();
  /**
   * Stays null when the no-argument constructor is used, and is passed to the factory as it is.
   */
  private CassandraConnectionInfo cConnInfo = null;

  /**
   * Passed as true to every DAO write in this class (setUserCommunityId and
   * compareAndSetUserCommunityId). Changing it changes the retry behaviour of all of them.
   */
  private static final boolean RETRY_DOWNGRADING_CONSISTENCY = true;

  /**
   * Constructor of DynAsmCommProfileDM
   * @param cConnInfo as input
   */
  public DynAsmCommProfileDM(CassandraConnectionInfo cConnInfo) {
    this.cConnInfo = cConnInfo;
  }

  /**
   * Constructor of DynAsmCommProfileDM
   */
  public DynAsmCommProfileDM() {
  }

  /**
   * Get DynAsmCommProfileDAO
   * @return Instance
   * @throws DMException
   */
  protected DynAsmCommProfileDAO getDynAsmCommProfileDAO() throws DMException {
    // The factory signals failure with null. That is turned into a DMException, so callers never
    // receive a null DAO.
    DynAsmCommProfileDAO dao = this.dynAsmCommProfileDAOFactory.getDAOInstance(this.cConnInfo, DynAsmCommProfileDAO.class);
    if (dao == null) {
      log.error("getDynAsmCommProfileDAO: getDAOInstance failed, cConnInfo=" + this.cConnInfo);
      throw new DMException("getDynAsmCommProfileDAO: getDAOInstance failed");
    }
    return dao;
  }

/**
   * Gets new TokenRange Iterator object
   * @param downNodes
   * @return the iterator, or null if it could not be created
   */
public TokenRangeIterator newTokenRangeIterator(List<InetAddress> downNodes) {
	// Returns null instead of throwing when the DAO cannot be obtained or a host cannot be
	// resolved. Callers must treat null as "no ranges".
	String fcn_name = "newTokenRangeIterator";
	TokenRangeIterator tokenRangeIterator = null;
	try {
		DynAsmCommProfileDAO dynAsmCommProfileDAO = getDynAsmCommProfileDAO();
		tokenRangeIterator =  dynAsmCommProfileDAO.newTokenRangeIterator(downNodes);
	} catch (DMException | UnknownHostException e) {
		// The error is printed and logged, then swallowed.
		e.printStackTrace();
		log.error("newTokenRangeIterator Error while creating BucketRangeIterator!");
	}
	return tokenRangeIterator;
}

  /*
     * (non-Javadoc)
     *
     * @see com.jaltatia.asm.datamgr.DynAsmCommProfileAPI#getDynAsmCommProfile(long)
       * Retrieves a dynamic community profile by its ID.
       * @param commProfileId ID of the community profile.
       * @return the DynAsmCommProfile read from the DAO.
       * @throws DMException
       */
      @Override
  public DynAsmCommProfile getDynAsmCommProfile(long commProfileId) throws DMException {
    String fcn_name = "getDynAsmCommProfile";
    boolean isFiner = log.isFinerEnabled();
    boolean isFinest = log.isFinestEnabled();
    long startTime = 0;
    // log
    if (isFiner) {
      log.finer(fcn_name + ": enter with commProfileId=" + commProfileId);
    }
    // check argument validity
    if (commProfileId < 0) {
      log.error(fcn_name + " Illegal argument passed commProfileId=" + commProfileId);
      throw new IllegalArgumentException(fcn_name + " commProfileId: " + commProfileId);
    }
    // get-dao
    DynAsmCommProfileDAO dynAsmCommProfileDAO = getDynAsmCommProfileDAO();
    // get-db
    if (isFiner) {
      startTime = System.currentTimeMillis();
    }
    DynAsmCommProfile dynAsmCommProfile = dynAsmCommProfileDAO.getDynAsmCommProfile(commProfileId);
    // log & leave
    if (isFiner) {
      long endTime = System.currentTimeMillis();
      log.fine(fcn_name + ": leave, dynAsmCommProfile=" + dynAsmCommProfile + ", queryTime=" + (endTime - startTime));
    }
    return dynAsmCommProfile;
  }

  /* (non-Javadoc)
   * @see com.jaltatia.asm.datamgr.DynAsmCommProfileAPI#getDynAsmCommProfile(long, com.jaltatia.asm.datamgr.DynAsmCommProfileAPI.ConsistencyScope)
   * Retrieves a dynamic community profile by its ID with the given consistency scope.
   * @param commProfileId ID of the community profile.
   *  @param cscope -consistency scope.
   *  @return DynAsmCommProfile
   * @throws DMException
   */
  @Override
  public DynAsmCommProfile getDynAsmCommProfile(long commProfileId, ConsistencyScope cscope) throws DMException {
    String fcn_name = "getDynAsmCommProfile";
    boolean isFiner = log.isFinerEnabled();
    long startTime = 0;
    // log
    if (isFiner) {
      log.finer(fcn_name + ": enter with commProfileId=" + commProfileId);
    }
    // check argument validity
    if (commProfileId < 0) {
      log.error(fcn_name + " Illegal argument passed commProfileId=" + commProfileId);
      throw new IllegalArgumentException(fcn_name + " commProfileId: " + commProfileId);
    }
    // get-dao
    DynAsmCommProfileDAO dynAsmCommProfileDAO = getDynAsmCommProfileDAO();
    // get-db
    if (isFiner) {
      startTime = System.currentTimeMillis();
    }
    // cScope is not validated here, so null reaches the DAO unchanged.
    DynAsmCommProfile dynAsmCommProfile = dynAsmCommProfileDAO.getDynAsmCommProfile(commProfileId, cscope);
    // log & leave
    if (isFiner) {
      long endTime = System.currentTimeMillis();
      log.finer(fcn_name + ": leave, dynAsmCommProfile=" + dynAsmCommProfile + ", queryTime=" + (endTime - startTime));
    }
    return dynAsmCommProfile;
  }

  /* (non-Javadoc)
   * @see com.jaltatia.asm.datamgr.DynAsmCommProfileAPI#getAllDynAsmCommProfiles(java.util.List)
   * Retrieves the dynamic community profiles for a list of IDs.
   * @param commProfileIds IDs of the community profiles.
   * @return List of DynAsmCommProfile
   * @throws DMException
   */
  @Override
  public List<DynAsmCommProfile> getAllDynAsmCommProfiles(List<Long> commProfileIds)  throws DMException {

    String fcn_name = "getAllDynAsmCommProfile";
    boolean isFiner = log.isFinerEnabled();
    boolean isFinest = log.isFinestEnabled();
    long startTime = 0;
    //log
    if (isFiner) {
      log.finer(fcn_name + ": enter with commProfileIds=" + commProfileIds);
    }

    // check argument validity
    if (commProfileIds.isEmpty()) {
      log.info(fcn_name + " No commProfileId to search as commProfileIds is empty");
      throw new IllegalArgumentException(fcn_name + " commProfileId: " + commProfileIds);
    }

    // get-dao
    DynAsmCommProfileDAO dynAsmCommProfileDAO = getDynAsmCommProfileDAO();
    // get-db
    if (isFiner) {
      startTime = System.currentTimeMillis();
    }
    List<DynAsmCommProfile> dynAsmCommProfileList = dynAsmCommProfileDAO.getAllDynAsmCommProfiles(commProfileIds);

    // log & leave
    if (isFiner) {
      long endTime = System.currentTimeMillis();
      log.finer(fcn_name + ": leave, dynAsmCommProfileList=" + dynAsmCommProfileList + ", queryTime=" + (endTime - startTime));
    }
    return dynAsmCommProfileList;
  }

  /* (non-Javadoc)
   * @see com.jaltatia.asm.datamgr.DynAsmCommProfileAPI#setUserCommunityId(long, java.lang.Long, com.jaltatia.asm.datamgr.DynAsmCommProfileAPI.ConsistencyScope)
   * Set the user community ID with the given consistency scope.
   * @param commProfileId
   * @param updateUserCommunityId
   * @param cScope
   * @throws DMException
   */
  @Override
  public void setUserCommunityId(long commProfileId, Long updateUserCommunityId, ConsistencyScope cScope) throws DMException {
    String fcn_name = "setUserCommunityId";
    boolean isFiner = log.isFinerEnabled();
    boolean isFinest = log.isFinestEnabled();
    long startTime = 0;
    // log
    if (isFiner) {
      log.finer(fcn_name + ": enter with commProfileId=" + commProfileId
                + ",updateUserCommunityId=" + updateUserCommunityId + ",cScope=" + cScope);
    }
    // check argument validity
    if (commProfileId < 0 || updateUserCommunityId == null) {
      log.error(fcn_name + " Illegal argument passed commProfileId=" + commProfileId
                + ",updateUserCommunityId=" + updateUserCommunityId);
      throw new IllegalArgumentException(fcn_name + " commProfileId: " + commProfileId
                                         + ",updateUserCommunityId=" + updateUserCommunityId);
    }
    // get-dao
    DynAsmCommProfileDAO dynAsmCommProfileDAO = getDynAsmCommProfileDAO();
    // get-db
    if (isFiner) {
      startTime = System.currentTimeMillis();
    }
    dynAsmCommProfileDAO.setUserCommunityId(commProfileId, updateUserCommunityId, cScope, RETRY_DOWNGRADING_CONSISTENCY);
    // log & leave
    if (isFiner) {
      long endTime = System.currentTimeMillis();
      log.finer(fcn_name + ": leave, queryTime=" + (endTime - startTime));
    }
  }

  /* (non-Javadoc)
  * @see com.jaltatia.asm.datamgr.DynAsmCommProfileAPI#compareAndSetUserCommunityId(long, java.lang.Long, java.lang.Long, com.jaltatia.asm.datamgr.DynAsmCommProfileAPI.ConsistencyScope)
  * Compare the user community ID against the expected value and set it with the given consistency scope.
  * @param commProfileId
  * @param expectedUserCommunityId
  * @param updateUserCommunityId
  * @param cScope
  * @return Long.
  * @throws DMException
  */
  @Override
  public Long compareAndSetUserCommunityId(long commProfileId, Long expectedUserCommunityId, Long updateUserCommunityId, ConsistencyScope cScope) throws DMException {
    // Delegates with stats set to null. The five-argument form forwards it to the DAO unchanged.
    return this.compareAndSetUserCommunityId(commProfileId, expectedUserCommunityId, updateUserCommunityId, cScope, null);
  }

  /* (non-Javadoc)
   * @see com.jaltatia.asm.datamgr.DynAsmCommProfileAPI#compareAndSetUserCommunityId(long, java.lang.Long, java.lang.Long, com.jaltatia.asm.datamgr.DynAsmCommProfileAPI.ConsistencyScope, DynAsmCommProfileDAO.CompareAndSetStats)
   * Compare the user community ID against the expected value and set it with the given consistency scope.
   * @param commProfileId
   * @param expectedUserCommunityId
   * @param updateUserCommunityId
   * @param cScope
   * @param stats
   * @return Long.
   * @throws DMException
   */
  @Override
  public Long compareAndSetUserCommunityId(long commProfileId, Long expectedUserCommunityId, Long updateUserCommunityId, ConsistencyScope cScope, DynAsmCommProfileDAO.CompareAndSetStats stats) throws DMException {

    String fcn_name = "compareAndSetUserCommunityId";
    boolean isFiner = log.isFinerEnabled();
    boolean isFinest = log.isFinestEnabled();
    long startTime = 0;
    //log
    if (isFiner) {
      log.finer(fcn_name + ": enter with commProfileId=" + commProfileId
                + ",expectedUserCommunityId=" + expectedUserCommunityId
                + ",updateUserCommunityId=" + updateUserCommunityId
                + ",cScope=" + cScope);
    }

    // check argument validity
    if ((commProfileId < 0) || (expectedUserCommunityId == null && updateUserCommunityId == null)) {
      log.error(fcn_name + " Illegal argument passed commProfileId=" + commProfileId
                + ",expectedUserCommunityId=" + expectedUserCommunityId
                + ",updateUserCommunityId=" + updateUserCommunityId);
      throw new IllegalArgumentException(fcn_name + " commProfileId: " + commProfileId
                                         + ",expectedUserCommunityId=" + expectedUserCommunityId
                                         + ",updateUserCommunityId=" + updateUserCommunityId);
    }

    // get-dao
    DynAsmCommProfileDAO dynAsmCommProfileDAO = getDynAsmCommProfileDAO();

    // get-db
    if (isFiner) {
      startTime = System.currentTimeMillis();
    }
    // The DAO result is returned as it is, without comparing it to expectedUserCommunityId here.
    Long userCommunity = dynAsmCommProfileDAO.compareAndSetUserCommunityId(commProfileId, expectedUserCommunityId, updateUserCommunityId, cScope, RETRY_DOWNGRADING_CONSISTENCY, stats);

    // log & leave
    if (isFiner) {
      long endTime = System.currentTimeMillis();
      log.finer(fcn_name + ": leave, userCommunity=" + userCommunity + ", queryTime=" + (endTime - startTime));
    }
    return userCommunity;
  }

  /* (non-Javadoc)
  * @see com.jaltatia.asm.datamgr.DynAsmCommProfileAPI#deleteDynAsmCommProfile(long)
  * Delete the dynamic CommunityProfile.
  * @param commProfileId ID of the community profile.
  * @throws DMException
  */
  @Override
  public void deleteDynAsmCommProfile(long commProfileId) throws DMException {
    String fcn_name = "deleteDynAsmCommProfile";
    boolean isFiner = log.isFinerEnabled();
    boolean isFinest = log.isFinestEnabled();
    long startTime = 0;

    if (isFiner) {
      log.finer(fcn_name + ": enter with commProfileId=" + commProfileId);
    }
    // Here timing is taken only at finest level, whereas the getters time at finer level.
    if (isFinest) {
      startTime = System.currentTimeMillis();
    }
    //Get-DAO
    DynAsmCommProfileDAO dynAsmCommProfileDAO = getDynAsmCommProfileDAO();
    //check argument validity
    if (commProfileId < 0) {
      // This check runs after the DAO was obtained. A DAO failure is therefore reported as
      // DMException even when the id is negative.
      log.error(fcn_name + " Illegal argument passed commProfileId=" + commProfileId);
      throw new IllegalArgumentException(fcn_name + " commProfileId: " + commProfileId);
    }
    dynAsmCommProfileDAO.deleteDynAsmCommProfile(commProfileId);

    //log & leave
    if (isFinest) {
      long endTime = System.currentTimeMillis();
      // The name and the elapsed millis are joined with no separator, e.g. a 12 ms delete logs
      // "deleteDynAsmCommProfile12".
      log.finest(fcn_name + (endTime - startTime));
    }
    if (isFiner) {
      log.finer(fcn_name + ": Leave ");
    }

  }

  /* (non-Javadoc)
  * @see com.jaltatia.asm.datamgr.DynAsmCommProfileAPI#getCommProfileIdsByLocalTokenRanges(java.util.List, java.util.Collection)
  * Collect the commProfileIds of every local token range into commProfileIds.
  * @param downNodes list of INetAddress.
  * @param @commProfileIds
  * @throws DMException
  */
  @Override
  public void getCommProfileIdsByLocalTokenRanges(List<InetAddress> downNodes, Collection<Long> commProfileIds) throws DMException {
	  
    String fcn_name = "getCommProfileIdsByLocalBucket";
    boolean isFiner = log.isFinerEnabled();
    boolean isFinest = log.isFinestEnabled();
    long startTime = 0;
    TokenRange next = null;
    
    if (isFiner) {
      log.finer(fcn_name + ": enter" + " with downNodes=" + downNodes + ",commProfileIds=" + commProfileIds);
    }

    //get-DAO
    DynAsmCommProfileDAO dynAsmCommProfileDAO = getDynAsmCommProfileDAO();
    if (isFinest) {
      startTime = System.currentTimeMillis();
    }
    
    // If the DAO returns no iterator, no ranges are read and the method returns normally with
    // commProfileIds untouched. A host that cannot be resolved is reported as DMException.
    TokenRangeIterator tokenRangeIterator;
    try {
      tokenRangeIterator = dynAsmCommProfileDAO.newTokenRangeIterator(downNodes);
    } catch (UnknownHostException e) {
      log.error(fcn_name + ": Error while creating TokenRangeIterator, exception=" + e);
      throw new DMException(fcn_name + ": Error while creating TokenRangeIterator, exception=" + e);
    }
    if (tokenRangeIterator != null) {
    	next = tokenRangeIterator.getNext();
    }
       
    while (next != null)
    {
    	// Ids from each range are appended to the caller's collection. Existing entries are kept,
    	// and whether duplicates collapse depends on the collection type passed in.
    	dynAsmCommProfileDAO.getCommProfileIdsByTokenRange(next, commProfileIds);
    	next = tokenRangeIterator.getNext();
    }
  
    //log & leave
    if (isFinest) {
      long endTime = System.currentTimeMillis();
      log.finest(fcn_name + (endTime - startTime));
    }
    if (isFiner) {
      // The logged count includes any entries the collection held before the call.
      log.finer(fcn_name + " Leave" + " with List commProfileSetids=" + commProfileIds.size());
    }
  }

  @Override
  public void deleteAllDynAsmCommProfile() throws DMException {
    //log
    String fcn_name = "deleteAllDynAsmCommProfile";
    boolean isFiner = log.isFinerEnabled();
    long startTime = 0;
    if (isFiner) {
      log.finer(fcn_name + ": enter");
    }
    DynAsmCommProfileDAO dynAsmCommProfileDAO = getDynAsmCommProfileDAO();
    if (isFiner) {
      startTime = System.currentTimeMillis();
    }
    try {
      dynAsmCommProfileDAO.truncateDynAsmCommProfile();
    }catch(DMException dme) {
        // Only a TruncateException nested inside the DMException triggers the per-record fallback.
        // Any other DMException is rethrown unchanged.
        Throwable thr = dme.getNestedException();
        // truncate failed: fall back to deleting each record
        if (thr instanceof TruncateException) {
          log.info(fcn_name + ": " + "TruncateException trying to truncate the table, will now delete each record, exception=" + thr);
          // The fallback works through the same DAO instance that failed to truncate.
          getAndDeleteAllDynAsmCommProfiles(dynAsmCommProfileDAO);
        }
        else {
          throw dme;
        }
    }
    // log & leave
    if (isFiner) {
      long endTime = System.currentTimeMillis();
      log.finer(fcn_name + ": leave"
                + ", queryTime=" + (endTime - startTime));
    }
  }

  private void getAndDeleteAllDynAsmCommProfiles(DynAsmCommProfileDAO dynAsmCommProfileDAO) throws DMException {

      //log
      String fcn_name = "getAndDeleteAllDynAsmCommProfiles";
      boolean isFiner = log.isFinerEnabled();
      boolean isFinest = log.isFinestEnabled();
      long startTime = 0;
      if (isFiner) {
        log.finer(fcn_name + ": enter");
      }
      if (isFiner) {
        startTime = System.currentTimeMillis();
      }
      List<Long> commProfileIds = new ArrayList<>();
      // Called with a null range, unlike the per-range loop in
      // getCommProfileIdsByLocalTokenRanges. All ids are held in one in-memory list before
      // anything is deleted.
      dynAsmCommProfileDAO.getCommProfileIdsByTokenRange(null, commProfileIds);
      if (isFinest) {
        log.finest(fcn_name + ": getAllDynAsmCommProfiles() returned" +
                   " commProfileIds.size=" + commProfileIds.size());
      }
      // Runs only after the whole id list has been read. It is called even when the list is empty.
      dynAsmCommProfileDAO.deleteDynAsmCommProfiles(commProfileIds);
      if (isFiner) {
        long endTime = System.currentTimeMillis();
        log.finer(fcn_name + ": leave"
                  + ", queryTime=" + (endTime - startTime));
      }

  }
}
