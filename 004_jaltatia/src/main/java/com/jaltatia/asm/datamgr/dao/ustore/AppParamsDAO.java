package com.jaltatia.asm.datamgr.dao.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.AppParamsPreparedStatementType;
import com.jaltatia.asm.datamgr.dao.cassandra.AppParamsPreparedStatements;
import com.jaltatia.asm.datamgr.dao.cassandra.NullUserStoreKeyspaceBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionBasedDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspaceBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreStatementBuilder;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.AppParams;
import com.jaltatia.ustore.objectapi.NetworkTopologyInfo;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.UDTValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * DAO for the App Params table.
 */
public class AppParamsDAO extends SessionBasedDAO {
	
	private final Logger log = AsmLogger.getLogger(AppParamsDAO.class);
	
	protected AppParamsPreparedStatements preparedStatements; 
	
	// UDT field name for unassigned replication factor
	protected final String UNASSIGNED_RF_COLNAME = "unassigned_rf";
	
	/**
	 * Every query in this class is prepared through this one builder for the "global_dc" keyspace,
	 * so all three lookups read from that keyspace.
	 */
	private UserStoreKeyspaceBuilder ksBuilder = 
			new NullUserStoreKeyspaceBuilder(new UserStoreKeyspace("global_dc"));
	
	/**
	 * Base for the per-query anonymous builders. Each subclass supplies only getStatement. The
	 * shared newSession drops every cached prepared statement, so after a session change the next
	 * lookup prepares its statement again instead of reusing one from the old session.
	 */
	private abstract class AppParamsStatementBuilder implements UserStoreStatementBuilder {
	
		@Override
		public abstract Statement getStatement() throws DMException;

		@Override
		public void newSession() {
			preparedStatements.clearMap();
		}
	}
	
	public AppParamsDAO(SessionDAO sessionDAO) {
		super(sessionDAO);
		preparedStatements = new AppParamsPreparedStatements(sessionDAO);
	}
	
	/**
	 * Get the App Params record for the specified application name.
	 * @param appName application name
	 * @return the app params, or null if the app name is not found
	 */
	public AppParams getAppParamsByAppName(final String appName) throws DMException {
		final String fcn_name = "getAppParamsByAppName";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();

		if (isFiner) {
			log.finer(fcn_name + ": enter, appName=" + appName);
		}

		long startTimeMS = 0;	
		long prepTimeMS = 0;
		long execTimeMS = 0;
		// Timestamps are read only when FINEST is enabled. Otherwise they stay 0 and are never
		// logged.
		if (isFinest) {
			startTimeMS = System.currentTimeMillis();
		}

		// Nothing runs between this read and startTimeMS, so prepareTimeMS is about 0. The
		// statement is prepared inside executeStatement, and that time lands in executeTimeMS.
		if (isFinest) {
			prepTimeMS = System.currentTimeMillis();
		}

		ResultSet rs = sessionDAO.executeStatement(new AppParamsStatementBuilder() {

			@Override
			public Statement getStatement() throws DMException {
				// Get the prepared statement for the App Params Table
				PreparedStatement ps = preparedStatements.getPreparedStatement(AppParamsPreparedStatementType.GET_ENTRY, ksBuilder);
				
				return ps.bind(appName);				
			}

		});
		
		if (isFinest) {
			execTimeMS = System.currentTimeMillis();
			long prepareTimeMS = prepTimeMS - startTimeMS;
			long executeTimeMS = execTimeMS - prepTimeMS;
			log.finest(fcn_name + ": prepareTimeMS=" + prepareTimeMS + ", executeTimeMS=" + executeTimeMS);
		}

		// An unknown app name gives null rather than an empty AppParams, so callers must check for
		// null.
		if (rs.isExhausted()) {
			if (isFiner) {
				log.finer(fcn_name + ": leave, no record found for appName=" + appName);
			}
			return null;
		}

		// Only the first row is used; any further rows are ignored.
		AppParams appParams = createAppParams(rs.one());
		
		if (isFiner) {
			log.finer(fcn_name + ": leave, appParams=" + appParams);
		}

		return appParams;
	}
	
	/**
	 * @return a list of all application names
	 */
	public List<String> getAllNames() throws DMException {
		final String fcn_name = "getAllNames";

		final List<String> names = new ArrayList<String>();
		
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

		ResultSet rs = sessionDAO.executeStatement(new AppParamsStatementBuilder() {

			@Override
			public Statement getStatement() throws DMException {
				PreparedStatement ps = preparedStatements.getPreparedStatement(AppParamsPreparedStatementType.GET_APP_NAMES, ksBuilder);
				
				return ps.bind();
			}
		});
		
		if (isFinest) {
			execTimeMS = System.currentTimeMillis();
			long prepareTimeMS = prepTimeMS - startTimeMS;
			long executeTimeMS = execTimeMS - prepTimeMS;
			log.finest(fcn_name + ": prepareTimeMS=" + prepareTimeMS + ", executeTimeMS=" + executeTimeMS);
		}

		// Convert all the names to String and add them to the list of names returned.
		for (Row row : rs) {
			// The value is read by position, so GET_APP_NAMES must select the name as its first
			// column. An empty table yields an empty list, never null.
			names.add(row.getString(0));
		}

		if (isFiner) {
			log.finer(fcn_name + ": leave, names=" + names);
		}

		return names;
	}

	/**
	 * Return the network topology for the given app name.
	 * @param appName application name
	 * @return A set of NetworkTopologyInfo records, or null if appName not found in db.
	 */
	public Set<NetworkTopologyInfo> getAllNetworkTopologyByAppName(final String appName) throws DMException {
		final String fcn_name = "getAllNetworkTopologyByAppName";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		
		if (isFiner) {
			log.finer(fcn_name + ": enter, appName=" + appName);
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
		
		ResultSet rs = sessionDAO.executeStatement(new AppParamsStatementBuilder() {

			@Override
			public Statement getStatement() throws DMException {
				PreparedStatement ps = preparedStatements.getPreparedStatement(AppParamsPreparedStatementType.GET_NETWORK_TOPOLOGY_KS, ksBuilder);
				
				return ps.bind(appName);
			}
		});			
		
		if (isFinest) {
			execTimeMS = System.currentTimeMillis();
			long prepareTimeMS = prepTimeMS - startTimeMS;
			long executeTimeMS = execTimeMS - prepTimeMS;
			log.finest(fcn_name + ": prepareTimeMS=" + prepareTimeMS + ", executeTimeMS=" + executeTimeMS);
		}

		// Null here means no row was found. A row whose networktopology_ks column is null also
		// returns null below, so callers cannot tell the two cases apart.
		if (rs.isExhausted()) {
			if (isFiner) {
				log.finer(fcn_name + ": leave, no record found for appName=" + appName);
			}
			return null;
		}
		
		Set<NetworkTopologyInfo> networktopology_ks = getRowNetworkTopologyInfo(rs.one(), "networktopology_ks");
		
		if (isFiner) {
			log.finer(fcn_name + ": leave, networktopology_ks=" + networktopology_ks);
		}
		
		return networktopology_ks;
	}
	
	/**
	 * Create an app params object out of a Row returned from the database.
	 * @param row  row returned from the database
	 * @return the app params object
	 */
	private AppParams createAppParams(Row row) {
	    String name = row.getString("name");
		Set<String> backup_ks = getRowStringSet(row, "backup_ks");
		Set<String> ks_cfs = getRowStringSet(row, "ks_cfs");
		Set<NetworkTopologyInfo> networktopology_ks = getRowNetworkTopologyInfo(row, "networktopology_ks");
		// AppParams takes ks_cfs before backup_ks, the reverse of the order they are read above.
		// Keep this argument order when editing. Null columns are passed on as null sets.
		return new AppParams(name, ks_cfs, backup_ks, networktopology_ks);
	}
	
	/**
	 * Calls row.getSet() for a set of UDTs, but transforms the each
	 * UDT value into a network topology info object.
	 * @param row  row to get set from
	 * @param column  column name to get
	 * @return the set of network topology info objects, or null if the column is null
	 */
	@SuppressWarnings("deprecation")
	private Set<NetworkTopologyInfo> getRowNetworkTopologyInfo(Row row, String column) {
		// A null column gives null rather than an empty set.
		if (row.isNull(column)) {
			return null;
		} else {
			Set<UDTValue> udtValueSet = 
					row.getSet(column, UDTValue.class);
			Set<NetworkTopologyInfo> ntInfoSet = new HashSet<NetworkTopologyInfo>();
			// Each UDT is read by the field names ks_name, rep_factor and unassigned_rf. Only
			// unassigned_rf is checked for null.
			for (UDTValue udtValue : udtValueSet) {
				// If the unassigned replication factor object is null will be 0.
				int unassigned_rf = udtValue.isNull(UNASSIGNED_RF_COLNAME) ? 0 : udtValue.getInt(UNASSIGNED_RF_COLNAME);
				NetworkTopologyInfo ntInfo = 
						new NetworkTopologyInfo(udtValue.getString("ks_name"),
								                udtValue.getInt("rep_factor"),
								                unassigned_rf);
				ntInfoSet.add(ntInfo);
			}
			return ntInfoSet;
		}
	}
	
	/**
	 * Convenience method to get a set of strings from a row.  It
	 * will return a null if the column equals null.
	 * @param row  row to get set from
	 * @param column  column name to get
	 * @return the set of strings, or null
	 */
	private static Set<String> getRowStringSet(Row row, String column) {
		// The null rule matches getRowNetworkTopologyInfo: a null column returns null, and
		// otherwise the driver's set is returned as is.
		if (row.isNull(column)) {
			return null;
		} else {
			return row.getSet(column, String.class);
		}
	}
}
