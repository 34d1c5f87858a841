package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.DynAsmCommProfileDAO;
import com.jaltatia.asm.datamgr.objectapi.DynAsmCommProfile;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;

/**
 * API Interface to handle DynAsmCommProfile data. It defines the consistency scope enum and the abstract APIs.
 */
public interface DynAsmCommProfileAPI {
	/**
	 * Enum to define the consistency of various operations in DNAsmCommProfile
	 * DATACENTER_LEVEL define the DATACENTER level consistency for read/writes of DNAsmCommProfile
	 * CLUSTER_LEVEL define the CLUSTER level consistency for read/writes of DNAsmCommProfile
	 */
	public enum ConsistencyScope {
	    /**
	     * DynAsmCommProfileDM passes this value unchanged to the DAO. The single-argument
	     * getDynAsmCommProfile takes no scope, so the DAO picks the level for that call.
	     */
	    DATACENTER_LEVEL,
	    /**
	     * The DM passes a null scope through without checking it. Writes always go to the DAO with
	     * the DM's RETRY_DOWNGRADING_CONSISTENCY flag set to true, so the requested scope comes
	     * together with that retry setting.
	     */
	    CLUSTER_LEVEL
	}
	
	/**
	 * Get the dynACPC details from its communityProfileID.
	 * @param commProfileId
	 * @return DynAsmCommProfile defines class have all the column information of high density table for dynamic CPC data. 
	 * @throws DMException
	 */
	DynAsmCommProfile getDynAsmCommProfile(long commProfileId) throws DMException ;
	/**
	 * Get the dynACPC details from its communityProfileID and particular consistency of DNAsmCommProfile.
	 * @param commProfileId
	 * @param cscope
	 * @return DynAsmCommProfile defines class have all the column information of high density table for dynamic CPC data.
	 * @throws DMException
	 */
	DynAsmCommProfile getDynAsmCommProfile(long commProfileId, ConsistencyScope cscope) throws DMException ;
	/**
	 * Get the dynACPC details from its list of profile Id.
	 * @param commProfileIds the list of profile Id.
	 * @return list of dynACPC details.
	 * @throws DMException
	 */
	List<DynAsmCommProfile> getAllDynAsmCommProfiles(List<Long> commProfileIds)  throws DMException ;
	/**
	 * Set the commMemberShipID for the user profile in user keyspace
	 * @param commProfileId
	 * @param updateUserCommunityId
	 * @param cScope
	 * @throws DMException
	 */
	void setUserCommunityId(long commProfileId, Long updateUserCommunityId, ConsistencyScope cScope) throws DMException;
	/**
	 * Compare and Set the commMemberShipID for the user profile in user keyspace.
	 * @param commProfileId
	 * @param expectedUserCommunityId
	 * @param updateUserCommunityId
	 * @param cScope
	 * @return commMemberShipId communityMembership Id i.e commUnityProfile ID.
	 * @throws DMException
	 */
	Long compareAndSetUserCommunityId(long commProfileId, Long expectedUserCommunityId, Long updateUserCommunityId, ConsistencyScope cScope) throws DMException;
	/**
	 * Compare and Set the commMemberShipID for the user profile in user keyspace.
	 * @param commProfileId
	 * @param expectedUserCommunityId
	 * @param updateUserCommunityId
	 * @param cScope
	 * @param stats CompareAndSetStats
	 * @return commMemberShipId communityMembership Id i.e commUnityProfile ID.
	 * @throws DMException
	 */
	Long compareAndSetUserCommunityId(long commProfileId, Long expectedUserCommunityId, Long updateUserCommunityId, ConsistencyScope cScope, DynAsmCommProfileDAO.CompareAndSetStats stats) throws DMException;
	/**
	 * Delete the entire communityprofileID from the dynamic user profile table of user keyspace.
	 * @param commProfileId
	 * @throws DMException
	 */
	void deleteDynAsmCommProfile(long commProfileId) throws DMException;
	/**
	 * Collect the commProfileIds of the local token ranges into the given collection.
	 * @param downNodes
	 * @param commProfileIds
	 * @throws DMException
	 */
	void getCommProfileIdsByLocalTokenRanges(List<InetAddress> downNodes, Collection<Long> commProfileIds) throws DMException;
	/**
	 * Delete all the entries for the table DynamicCommProfile. 
	 * @throws DMException
	 */
	void deleteAllDynAsmCommProfile() throws DMException;
}
