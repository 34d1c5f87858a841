/*
 * Finds the SIP entity ID of the feature server serving this branch and publishes it for other
 * DAOs such as BranchEntityLinkTableDAO. init takes the branch's CM application ID and its own SIP
 * entity ID from the AsmInstanceDAO instance, runs one join over asmapplication and entitylink,
 * and stores the result in a volatile holder read through getFeatureServerId. A missing instance
 * clears the ID with status OKAY. A missing ID sets FAIL and raises an alarm, while an empty
 * result raises the no-entity-links alarm but still reports OKAY.
 */
package com.jaltatia.asm.datamgr.dao.branch;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.BSMNoEntityLinksAlarmException;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.FeatureServerDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 *
 * Implementation of {@link FeatureServerDAO} that understands the specific structure of the
 * BSM / Branch database.
 *
 */
public class BranchFeatureServerDAO
	extends FeatureServerDAO
{
	private final Logger log = AsmLogger.getLogger(BranchFeatureServerDAO.class);

	/**
	 * The ID of my feature server.  May be null.
	 */
	protected volatile AtomicLong featureServerId = null;

	/**
	 * SQL query for retrieving the feature server ID
	 */
	protected static final String getFeatureServers =
		"SELECT DISTINCT app.sipentity_id FROM asmapplication app JOIN entitylink link ON link.entity2_id = app.sipentity_id WHERE app.ipt_cm_id = ? AND link.entity1_id = ?";

	/**
	 * SQL result set mapper for reading a single column with the sipentity_id
	 */
	@SuppressWarnings("unchecked")
	protected static final ResultSetMapper featureServerMapper =
		new ResultSetMapper()
		{
			// Only the first row is read, so when several distinct entities match, the result is
			// whichever one the database returns first; no rows gives null.
			@Override
			public Object mapResults(ResultSet rs) throws SQLException
			{
				if (rs.next())
				{
					return rs.getLong("sipentity_id");
				}
				else
				{
					return null;
				}
			}
		};

	public BranchFeatureServerDAO()
	{
		super(true);
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized void init()
	{
		if (log.isFineEnabled())
		{
			log.fine("Initializing " + BranchFeatureServerDAO.class.getSimpleName());
		}

		// Without an instance there is nothing to query; the ID is cleared and the status stays
		// OKAY, so this case is not treated as a failure.
		AsmInstance myInstance = ((AsmInstanceDAO) getDataMgr(AsmInstanceDAO.class)).getMyAsmInstance();
		if (myInstance == null)
		{
			if (log.isFineEnabled())
			{
				log.fine("Don't know instance - giving up");
			}
			featureServerId = null;
			setStatus(DataMgr.Status.OKAY);
			return;
		}

		Long featureServerIdTMP;
		try
		{
			// A null ID throws into the catch below, which sets FAIL and returns before
			// featureServerId is touched, so the previously published value stays in place.
			Long cmAppId = myInstance.getCmAppId();
			if (cmAppId == null)
			{
				log.error("Don't know my CM app ID - failed to initialize!");
				throw new DMException("Failed to read CM app ID for branch");
			}

			Long myEntityId = myInstance.getSipEntityId();
			if (myEntityId == null)
			{
				log.error("Don't know my entity ID - failed to initialize!");
				throw new DMException("Failed to read instance entity for branch");
			}

			// cmAppId binds to app.ipt_cm_id and myEntityId to link.entity1_id, so only
			// applications whose entity is the entity2 end of a link from this branch match.
			Object[] params = {cmAppId, myEntityId};
			featureServerIdTMP = (Long) dataSource.executeQuery(getFeatureServers, params, featureServerMapper);
			if (log.isFineEnabled())
			{
				log.fine("Feature server is " + featureServerIdTMP);
			}
			
			// An empty result still ends with status OKAY; the alarm is the only signal, and
			// featureServerId becomes null below.
			if (featureServerIdTMP == null) {
				Exception e = new BSMNoEntityLinksAlarmException("No feature server entity assigned to branch users");
				handleFailureEvent(e);
			}
			setStatus(DataMgr.Status.OKAY);
		}
		catch (DMException e)
		{
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + getClass().getSimpleName(), e);
			handleFailureEvent(e);
			return;
		}

		// The field is replaced with a new AtomicLong, or with null, rather than updated in place,
		// so each publish is a single volatile write.
		if (featureServerIdTMP == null)
		{
			featureServerId = null;
		}
		else
		{
			
			featureServerId = new AtomicLong(featureServerIdTMP.longValue());
		}
	}

	@Override
	public void updateDAO(DAOTableEvent event)
	{
		log.fine("updateDAO: reinitialize");
		reinit();
	}

	@Override
	public void objectChanged(Object oldObject, Object newObject)
	{
		log.fine("objectChanged(" + oldObject + ", " + newObject + ")");
		reinit();
	}

	/**
	 * Return the tables this DAO depends on.
	 */
	@Override
	public List<String> getDependentTables()
	{
		// These are the two tables the feature server query reads.
		List<String> list = new ArrayList<String>();
		list.add("asmapplication");
		list.add("entitylink");
		return list;
	}

	@Override
	protected Object getMainCollection()
	{
		//
		// A single entry, which may be null.
		//
		List<AtomicLong> serverList = new ArrayList<AtomicLong>();
		// The list always has exactly one element, but that element is null while the feature
		// server is unknown.
		serverList.add(featureServerId);
		return serverList;
	}

	@SMConsole (description = "Get entity ID of the feature server.")
	public Long getFeatureServerId()
	{
		// The volatile field is read once into a local, so the null check and get() use the same
		// object even if init swaps it meanwhile.
		AtomicLong id = featureServerId;
		if (id == null)
		{
			return null;			
		}
		
		return id.get();
	}

	protected void handleFailureEvent(Exception e)
	{
		GenericAlarmHandler.handleFailureEvent(this, e);
	}
}
