/*
 * Stores and reads per-instance SM information as one name/value string row per field in a
 * Cassandra table, using prepared statements resolved against the keyspace built by ksBuilder.
 * Writes turn each non-null SMInfo field into a string and add it to a single unlogged batch.
 * Reads run a get-one or get-all query and fold the returned rows back into SMInfo objects through
 * getRowSMInfo, which groups rows by asmInstId. Every statement goes through
 * sessionDAO.executeStatement, and all builders share the preparedStatements cache that newSession
 * clears.
 */
package com.jaltatia.asm.datamgr.dao.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.BatchStatementBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.NullUserStoreKeyspaceBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.SMInfoPreparedStatementType;
import com.jaltatia.asm.datamgr.dao.cassandra.SMInfoPreparedStatements;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionBasedDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspaceBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreStatementBuilder;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.SMInfo;
import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SMInfoDAO extends SessionBasedDAO {
	private final Logger log = AsmLogger.getLogger(SMInfoDAO.class);

	/**
	 * Created in the constructor from the same sessionDAO, then shared by every statement builder
	 * in this class, including the batch builder, so clearing it affects all of them.
	 */
	protected SMInfoPreparedStatements preparedStatements;

	/*
	 * Names of the entries stored in the SMInfo table
	 */
	static final String BOOT_TIME_NAME = "bootTime";
	/**
	 * Each constant is a value of the table's name column; createSetBatchStatementBuilder writes
	 * these strings and getRowSMInfo matches on them, so renaming one leaves existing rows falling
	 * into the read switch's default case, where they are ignored.
	 */
	static final String MGMT_PORT_HOSTNAME_NAME = "mgmtPortHostName";
	static final String NUM_CPUS_NAME = "numCPUs";
	static final String RAM_SIZE_NAME = "ramSize";
	static final String SM_PROFILE_NAME = "smProfile";
	static final String SW_VERSION_NAME = "swVersion";
	static final String CASSANDRA_HOSTID_NAME = "cassandraHostId";
	static final String AADS_VERSION = "aadsVersion";
	

	/**
	 * To use keyspace based on name we need to use "NullUserStoreKeyspaceBuilder"
	 */
	private UserStoreKeyspaceBuilder ksBuilder = new NullUserStoreKeyspaceBuilder(new UserStoreKeyspace("global"));

	/**
	 * The base class for building statements for SMInfoKeys.
	 */
	public abstract class SMInfoStatementBuilder implements UserStoreStatementBuilder {
		/**
		 * Each anonymous subclass in this class fetches a prepared statement by type and ksBuilder
		 * and binds its own parameters here.
		 */
		@Override
		public abstract Statement getStatement() throws DMException;

		/**
		 * Clear prepared statement cache. This method can be overridden in derived classes.
		 */
		@Override
		public void newSession() {
			// Clears the cache shared with SMInfoBatchStatementBuilder as well, since both hold
			// the same preparedStatements object.
			preparedStatements.clearMap();
		}
	}
	
	/**
	 * The class for building batch statements for SMInfos.
	 */
	public class SMInfoBatchStatementBuilder extends BatchStatementBuilder<SMInfoPreparedStatementType> {
		public SMInfoBatchStatementBuilder() {
			// With an unlogged batch Cassandra skips its batch log, so if the batch spans
			// partitions a failure can leave only some of the name/value rows applied.
			super(preparedStatements, ksBuilder, BatchStatement.Type.UNLOGGED);
		}
	}


	/*
	 * Constructors
	 */

	/**
	 * Constructor
	 *
	 * @param sessionDAO
	 */
	public SMInfoDAO(SessionDAO sessionDAO) {
		super(sessionDAO);
		// preparedStatements must be set here, after super, because both inner builder types read
		// this field when they are used.
		preparedStatements = new SMInfoPreparedStatements(sessionDAO);
	}



	/*
	 * Public Methods
	 */

	/**
	 * Set values of all non-null fields in smInfo. A null field in the object is not changed in the database.
	 *
	 * @param smInfo A SMInfo object with instId identifying the target record and possibly some non-null fields
	 *               to insert into the target record(s).
	 * @throws DMException
	 */
	public void setSMInfo(SMInfo smInfo) throws DMException {
		String fcn_name = "setSMInfo";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter, smInfo=" + smInfo);
		}

		// These stay 0 unless finest logging is on, so the computed durations are meaningful only
		// in finest output.
		long startTimeMS = 0;
		long prepTimeMS = 0;
		long execTimeMS = 0;

		if (isFinest) {
			startTimeMS = System.currentTimeMillis();
		}

		if (isFinest) {
			prepTimeMS = System.currentTimeMillis();
		}

		// All non-null fields are sent in a single batch statement.
		SMInfoBatchStatementBuilder batchStmtBldr = createSetBatchStatementBuilder(smInfo);
		// Nothing here checks whether the batch is empty, so an smInfo with every field null still
		// reaches executeStatement.
		sessionDAO.executeStatement(batchStmtBldr);

		if (isFinest) {
			execTimeMS = System.currentTimeMillis();
			log.finest(fcn_name + ": prepareTimeMS=" + (prepTimeMS - startTimeMS) + ", executeTimeMS=" + (execTimeMS - prepTimeMS));
		}
	}

	/**
	 * Creates and returns SMInfoBatchStatementBuilder for setting the fields in smInfo.
	 * 
	 * @param smInfo A SMInfo object with instId identifying the target record and possibly some non-null fields
	 *               to insert into the target record(s).
	 * 
	 * @return SMInfoBatchStatementBuilder object to use for sending changes out to the
	 *         Cassandra database.
	 */
	private SMInfoBatchStatementBuilder createSetBatchStatementBuilder(SMInfo smInfo)
	{
		String fcn_name = "SMInfoBatchStatementBuilder";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter, smInfo=" + smInfo);
		}

		SMInfoBatchStatementBuilder batchStmtBldr = new SMInfoBatchStatementBuilder();
		// Every statement in the batch is keyed by this same asmInstId, with one row per stored
		// field name.
		long asmInstId = smInfo.getAsmInstId();

		Date bootTime = smInfo.getBootTime();
		if (bootTime != null) {
			// Stored as whole seconds, so milliseconds are dropped; for example 1,700,000,123,456
			// ms becomes "1700000123". A date before 1970 gives a negative count, which the
			// unsigned form writes as a number above Long.MAX_VALUE that Long.parseLong rejects on
			// read.
			String value = Long.toUnsignedString(bootTime.getTime() / 1000);
			batchStmtBldr.addToBatch(SMInfoPreparedStatementType.SET_SMINFO, asmInstId, BOOT_TIME_NAME, value);
		} else if (isFinest) {
			log.finest(fcn_name + ": not storing " + BOOT_TIME_NAME + " because value is null");
		}

		String mgmtPortHostname = smInfo.getMgmtPortHostname();
		if (mgmtPortHostname != null) {
			batchStmtBldr.addToBatch(SMInfoPreparedStatementType.SET_SMINFO, asmInstId, MGMT_PORT_HOSTNAME_NAME, mgmtPortHostname);
		} else if (isFinest) {
			log.finest(fcn_name + ": not storing " + MGMT_PORT_HOSTNAME_NAME + " because value is null");
		}

		Integer numCPUs = smInfo.getNumCPUs();
		if (numCPUs != null) {
			// Written in plain decimal so Integer.parseInt in getRowSMInfo can read it back.
			String value = Integer.toString(numCPUs);
			batchStmtBldr.addToBatch(SMInfoPreparedStatementType.SET_SMINFO, asmInstId, NUM_CPUS_NAME, value);
		} else if (isFinest) {
			log.finest(fcn_name + ": not storing " + NUM_CPUS_NAME + " because value is null");
		}

		Long ramSize = smInfo.getRamSize();
		if (ramSize != null) {
			// A negative ramSize is written in unsigned form, which getRowSMInfo cannot parse
			// back; it logs the error and leaves ramSize unset.
			String value = Long.toUnsignedString(ramSize);
			batchStmtBldr.addToBatch(SMInfoPreparedStatementType.SET_SMINFO, asmInstId, RAM_SIZE_NAME, value);
		} else if (isFinest) {
			log.finest(fcn_name + ": not storing " + RAM_SIZE_NAME + " because value is null");
		}

		String smProfile = smInfo.getSmProfile();
		if (smProfile != null) {
			batchStmtBldr.addToBatch(SMInfoPreparedStatementType.SET_SMINFO, asmInstId, SM_PROFILE_NAME, smProfile);
		} else if (isFinest) {
			log.finest(fcn_name + ": not storing " + SM_PROFILE_NAME + " because value is null");
		}

		String swVersion = smInfo.getSwVersion();
		if (swVersion != null) {
			batchStmtBldr.addToBatch(SMInfoPreparedStatementType.SET_SMINFO, asmInstId, SW_VERSION_NAME, swVersion);
		} else if (isFinest) {
			log.finest(fcn_name + ": not storing " + SW_VERSION_NAME + " because value is null");
		}

		UUID cassHostId = smInfo.getCassandraHostId();
		if (cassHostId != null) {
			// UUID.toString gives the canonical hyphenated form that UUID.fromString parses when
			// the row is read.
			batchStmtBldr.addToBatch(SMInfoPreparedStatementType.SET_SMINFO, asmInstId, CASSANDRA_HOSTID_NAME, cassHostId.toString());
		} else if (isFinest) {
			log.finest(fcn_name + ": not storing " + CASSANDRA_HOSTID_NAME + " because value is null");
		}
		
		String aadsVersion = smInfo.getAadsVersion();
		if(aadsVersion != null){
			batchStmtBldr.addToBatch(SMInfoPreparedStatementType.SET_SMINFO, asmInstId, AADS_VERSION, aadsVersion);
		}else if (isFinest) {
			log.finest(fcn_name + ": not storing " + AADS_VERSION + " because value is null");
		}
		
		if (isFiner) {
			log.finer(fcn_name + ": leave");
		}

		return batchStmtBldr;
	}

	/**
	 * Get SMInfo
	 *
	 * @param asmInstId The unique AsmInstID
	 * @return An SMInfo object with the desired information, or null if not found.
	 * @throws DMException
	 */
	public SMInfo getSMInfo(long asmInstId) throws DMException {
		String fcn_name = "getSMInfo";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter, asmInstId=" + asmInstId);
		}

		long startTimeMS = 0;
		long prepTimeMS = 0;
		long execTimeMS = 0;

		if (isFinest) {
			startTimeMS = System.currentTimeMillis();
		}

		if (isFinest) {
			prepTimeMS = System.currentTimeMillis();
		}

		// The anonymous builder captures asmInstId and binds it as the only parameter of the
		// GET_SMINFO statement.
		ResultSet rs = sessionDAO.executeStatement(new SMInfoStatementBuilder() {
			@Override
			public Statement getStatement() throws DMException {
				PreparedStatement ps = preparedStatements.getPreparedStatement(SMInfoPreparedStatementType.GET_SMINFO, ksBuilder);
				return ps.bind(asmInstId);
			}
		});
		// An empty result returns null rather than an SMInfo holding only its id.
		if (rs.isExhausted()) {
			if (isFiner) {
				log.finer(fcn_name + ": leave, no record found for asmInstId=" + asmInstId);
			}
			return null;
		}

		SMInfo smInfo = null;
		// This list exists only to serve as getRowSMInfo's collection; the method returns just the
		// object set by the last row, so if the query returned rows for several ids, only the last
		// row's SMInfo would be returned.
		List<SMInfo> smInfoList = new ArrayList<>(1);
		for (Row r : rs) {
			smInfo = getRowSMInfo(smInfoList, smInfo, r);
		}

		if (isFinest) {
			execTimeMS = System.currentTimeMillis();
			log.finest(fcn_name + ": prepareTimeMS=" + (prepTimeMS - startTimeMS) + ", executeTimeMS=" + (execTimeMS - prepTimeMS));
		}

		return smInfo;
	}

	/**
	 * Gets all SMInfo records
	 *
	 * @param smInfoColl A collection of SMInfo objects with each record added on success
	 * @throws DMException
	 */
	public void getAllSMInfo(Collection<SMInfo> smInfoColl) throws DMException {
		String fcn_name = "getSMInfo";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter");
		}

		long startTimeMS = 0;
		long prepTimeMS = 0;
		long execTimeMS = 0;

		if (isFinest) {
			startTimeMS = System.currentTimeMillis();
		}

		if (isFinest) {
			prepTimeMS = System.currentTimeMillis();
		}

		ResultSet rs = sessionDAO.executeStatement(new SMInfoStatementBuilder() {
			@Override
			public Statement getStatement() throws DMException {
				PreparedStatement ps = preparedStatements.getPreparedStatement(SMInfoPreparedStatementType.GET_ALL_SMINFO, ksBuilder);
				// GET_ALL_SMINFO is bound with no parameters.
				return ps.bind();
			}
		});

		// The caller's collection is never cleared. New records are appended, and any entry
		// already present with a matching asmInstId has these rows merged into it.
		if (rs.isExhausted()) {
			if (isFiner) {
				log.finer(fcn_name + ": leave, no records found");
			}
			return;
		}

		// Passing back the previous result lets consecutive rows for the same instance skip the
		// linear search of smInfoColl.
		SMInfo curSmInfo = null;
		for (Row row : rs) {
			curSmInfo = getRowSMInfo(smInfoColl, curSmInfo, row);
		}

		if (isFinest) {
			execTimeMS = System.currentTimeMillis();
			log.finest(fcn_name + ": prepareTimeMS=" + (prepTimeMS - startTimeMS) + ", executeTimeMS=" + (execTimeMS - prepTimeMS));
		}
	}




	/**
	 * Delete SMInfo
	 *
	 * @param asmInstId The unique AsmInstID for SMInfo to be deleted
	 * @throws DMException
	 */
	public void deleteSMInfo(long asmInstId) throws DMException {
		String fcn_name = "deleteSMInfo";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter, asmInstId=" + asmInstId);
		}

		long startTimeMS = 0;
		long prepTimeMS = 0;
		long execTimeMS = 0;

		if (isFinest) {
			startTimeMS = System.currentTimeMillis();
		}

		if (isFinest) {
			prepTimeMS = System.currentTimeMillis();
		}

		// Only the DELETE_SMINFO statement bound to asmInstId is run; its result set is not
		// examined.
		sessionDAO.executeStatement(new SMInfoStatementBuilder() {
			@Override
			public Statement getStatement() throws DMException {
				PreparedStatement ps = preparedStatements.getPreparedStatement(SMInfoPreparedStatementType.DELETE_SMINFO, ksBuilder);
				return ps.bind(asmInstId);
			}
		});

		if (isFinest) {
			execTimeMS = System.currentTimeMillis();
			log.finest(fcn_name + ": prepareTimeMS=" + (prepTimeMS - startTimeMS) + ", executeTimeMS=" + (execTimeMS - prepTimeMS));
		}
	}


	/*
	 * Private methods
	 */

	private SMInfo getRowSMInfo(Collection<SMInfo> smInfoList, SMInfo prevSmInfo, Row row) {
		String fcn_name = "getRowSMInfo";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter, row=" + row);
		}

		long asmInstId = row.getLong("asmInstId");
		String name = row.getString("name");
		String value = row.getString("value");

		// Check if this row corresponds to same SMInfo as last record processed.
		SMInfo smInfo = null;
		// The shortcut only helps when rows for one asmInstId arrive together; otherwise each row
		// costs a scan of the collection.
		if ((prevSmInfo != null) && (prevSmInfo.getAsmInstId() == asmInstId)) {
			smInfo = prevSmInfo;
		} else {
			for (SMInfo itSmInfo : smInfoList) {
				if (itSmInfo.getAsmInstId() == asmInstId) {
					smInfo = itSmInfo;
					break;
				}
			}
			if (smInfo == null) {
				smInfo = new SMInfo(asmInstId);
				smInfoList.add(smInfo);
				if (isFinest) {
					log.finest(fcn_name + ": adding smInfo=" + smInfo);
				}
			}
		}

		// A null name would make this String switch throw NullPointerException.
		switch (name) {
			case SMInfoDAO.BOOT_TIME_NAME:
				try {
					// Reverses the write: "1700000123" becomes Date 1,700,000,123,000 ms. On a
					// parse failure the error is logged and bootTime is left as it was.
					long lVal = Long.parseLong(value);
					Date date = new Date(lVal * 1000);
					smInfo.setBootTime(date);
				} catch (NumberFormatException e) {
					log.error(fcn_name + ": NumberFormatException thrown for boottime: " + value, e);
				}
				break;

			case SMInfoDAO.RAM_SIZE_NAME:
				try {
					long lVal = Long.parseLong(value);
					smInfo.setRamSize(lVal);
				} catch (NumberFormatException e) {
					log.error(fcn_name + ": NumberFormatException thrown for " + SMInfoDAO.RAM_SIZE_NAME + ": " + value, e);
				}
				break;

			case SMInfoDAO.MGMT_PORT_HOSTNAME_NAME:
				smInfo.setMgmtPortHostname(value);
				break;

			case SMInfoDAO.NUM_CPUS_NAME:
				try {
					int iVal = Integer.parseInt(value);
					smInfo.setNumCPUs(iVal);
				} catch (NumberFormatException e) {
					log.error(fcn_name + ": NumberFormatException thrown for " + SMInfoDAO.NUM_CPUS_NAME + ": " + value, e);
				}
				break;

			case SMInfoDAO.SM_PROFILE_NAME:
				smInfo.setSmProfile(value);
				break;

			case SMInfoDAO.SW_VERSION_NAME:
				smInfo.setSwVersion(value);
				break;

			case SMInfoDAO.CASSANDRA_HOSTID_NAME:
				// Unlike the numeric cases, a bad UUID still calls the setter with null, which
				// clears any host id set earlier on this object.
				UUID uuid = null;
				try {
					uuid = UUID.fromString(value);
				} catch (IllegalArgumentException e) {
					log.error(fcn_name + ": " + e.getClass().getSimpleName() + " caught when converting to UUID value=" + value);
				}
				smInfo.setCassandraHostId(uuid);
				break;
				
			case SMInfoDAO.AADS_VERSION:
				smInfo.setAadsVersion(value);		
				break;

			// An unknown name is logged only at finest, but its row has already created or found
			// an SMInfo, so the record still appears in the results.
			default:
				if (isFinest) {
					log.finest(fcn_name + ": Unexpected name " + name + " from SMInfo table");
				}
				break;
		}

		if (isFiner) {
			log.finer(fcn_name + ": leave, smInfo=" + smInfo);
		}

		// Returned even when no field was set, so the caller can carry it as prevSmInfo for the
		// next row.
		return smInfo;
	}
}
