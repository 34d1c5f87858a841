/*
 * Keeps an in-memory copy of the asm_remote_client_address table in a map keyed by row id. init
 * loads the whole table and replaces the map, updateDAO applies single-row table events, and
 * objectChanged removes every address of a deleted address mapping group through cascadeDeleteDAO.
 * The lookup methods scan the map under the inherited read lock and match a caller's address
 * against each entry's pattern with FQDNOrIpAddr. Writers take the write lock, and a failed
 * incremental update falls back to reinit so the cache is rebuilt from the table.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmAddressMappingGroupParm;
import com.jaltatia.asm.datamgr.objectapi.AsmRemoteClientAddressParm;
import com.jaltatia.asm.datamgr.objectapi.FQDNOrIpAddr;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AsmRemoteClientAddressDAO extends DataAccessObject
{

	private static final Logger log = AsmLogger.getLogger(AsmRemoteClientAddressDAO.class);

	/**
	 * Replaced as a whole by init, changed in place by updateDAO and cascadeDeleteDAO, and read by
	 * the lookup methods.
	 */
	protected Map<Long, AsmRemoteClientAddressParm> asmRemoteClientAddressMap;

	public static final String queryAsmRemoteClientAddress =
		"SELECT id, pattern, address_mapping_group_id, proxy_type, securable " + "FROM asm_remote_client_address";
	public static final String getAsmRemoteClientAddressById =
		"SELECT id, pattern, address_mapping_group_id, proxy_type, securable " + "FROM asm_remote_client_address "
			+ "WHERE id = ?";

	/**
	 * Returned by isOrigAddressSBC when no cached pattern matches the given address.
	 */
	public static final long defaultGroupId = -99;

	private static final String myClassSimpleName = AsmRemoteClientAddressDAO.class.getSimpleName();

	/**
	 * The only name getDependentTables reports, so table events for any other table are ignored by
	 * updateDAO and cascadeDeleteDAO.
	 */
	protected final String REMOTE_CLIENT_ADDRESS_TABLE = "asm_remote_client_address";

	// ///////////////////////////////////////////////////////////////////////////
	// Constructors
	public AsmRemoteClientAddressDAO()
	{
		asmRemoteClientAddressMap = new HashMap<Long, AsmRemoteClientAddressParm>();
	}

	// ///////////////////////////////////////////////////////////////////////

	public static ResultSetMapper getAsmRemoteClientAddressesMapper()
	{
		return asmRemoteClientAddressesMapper;
	}

	public static ResultSetMapper getAsmRemoteClientAddressMapper()
	{
		return asmRemoteClientAddressMapper;
	}

	/**
	 * Builds a fresh id-to-parm map from every row. If two rows had the same id, the later one
	 * would replace the earlier one. Under JDBC, getLong returns 0 for a SQL NULL, so a row with
	 * no group id is cached with group id 0.
	 */
	private static final ResultSetMapper asmRemoteClientAddressesMapper = new ResultSetMapper() {
		@Override
		public Object mapResults(ResultSet rs) throws SQLException
		{
			Map<Long, AsmRemoteClientAddressParm> map = new HashMap<Long, AsmRemoteClientAddressParm>();

			while (rs.next())
			{

				Long id = rs.getLong("id");
				Long groupId = rs.getLong("address_mapping_group_id");
				String pattern = rs.getString("pattern");
				String proxy_type = rs.getString("proxy_type");

				AsmRemoteClientAddressParm asmRemoteClientAddrParms = new AsmRemoteClientAddressParm(id, pattern,
						groupId, proxy_type, rs.getBoolean("securable"));
				map.put(id, asmRemoteClientAddrParms);

			}
			return map;
		}
	};

	/**
	 * Reads at most the first row and returns null when the query finds none, which updateDAO
	 * treats as "row no longer exists".
	 */
	private static final ResultSetMapper asmRemoteClientAddressMapper = new ResultSetMapper() {
		@Override
		public Object mapResults(ResultSet rs) throws SQLException
		{
			if (rs.next())
			{
				Long id = rs.getLong("id");
				Long groupId = rs.getLong("address_mapping_group_id");
				String pattern = rs.getString("pattern");
				String proxy_type = rs.getString("proxy_type");

				return new AsmRemoteClientAddressParm(id, pattern, groupId, proxy_type, rs.getBoolean("securable"));
			}
			else
			{
				return null;
			}
		}
	};

	@Override
	public Object getMainCollection()
	{
		return null;
	}

	@Override
	public void init()
	{
		String fcn_name = myClassSimpleName + ".init: ";

		boolean isFine = log.isFineEnabled();

		if (isFine)
		{
			log.fine(fcn_name + "Enter");
		}

		// Called before the load; its return value is not kept here.
		getDataMgr(AsmAddressMappingGroupDAO.class);

		HashMap<Long, AsmRemoteClientAddressParm> asmRemoteClientAddressMapTMP;

		Object[] params = {};
		// Loads into a temporary map so the live map is left as it was if the query fails.
		try
		{
			//
			// Acquire the data
			//
			asmRemoteClientAddressMapTMP =
				(HashMap<Long, AsmRemoteClientAddressParm>) dataSource
					.executeQuery(queryAsmRemoteClientAddress, params, getAsmRemoteClientAddressesMapper());

			//
			// The init was successfull
			//
			setStatus(DataMgr.Status.OKAY);
		}
		catch (DMException e)
		{
			// On failure the status becomes FAIL, an alarm is raised, and the previous map stays
			// in place.
			setStatus(DataMgr.Status.FAIL);
			log.error("Error " + fcn_name, e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			return;
		}
		if (okay())
		{
			try
			{
				lock.acquireWriteLock();

				// Swapping the reference under the write lock means readers see either the whole
				// old map or the whole new one.
				asmRemoteClientAddressMap = asmRemoteClientAddressMapTMP;
			}
			finally
			{
				lock.releaseWriteLock();
				if (isFine)
				{
					log.fine(fcn_name + "completed");
				}
			}
		} //if
	}

	/**
	 * The event key here is an address mapping group id, not an address row id. Every cached entry
	 * whose group id equals the key is removed. Example: with entries {1 → group 7, 2 → group 3}
	 * and key 7, only entry 2 remains.
	 */
	private void cascadeDeleteDAO(DAOTableEvent tableEvent)
	{
		String fcn_name = myClassSimpleName + ".cascadeDeleteDAO: ";
		boolean isFine = log.isFineEnabled();

		OperationType operation = tableEvent.getOperation();
		String tableName = tableEvent.getTableName();
		long id = tableEvent.getKey();

		if (isFine)
		{
			log.fine(fcn_name + operation + " operation on table " + tableName + " with key " + id);
		}

		// ignore events for tables that don't have something in this cache
		if (!getDependentTables().contains(tableName) || operation == null)
		{
			return;
		}
		boolean lockHeld = false;
		try
		{

			if (asmRemoteClientAddressMap != null)
			{
				Set<Map.Entry<Long, AsmRemoteClientAddressParm>> set = asmRemoteClientAddressMap.entrySet();
				Iterator<Map.Entry<Long, AsmRemoteClientAddressParm>> it = set.iterator();

				lock.acquireWriteLock();
				lockHeld = true;

				while (it.hasNext())
				{
					Map.Entry<Long, AsmRemoteClientAddressParm> entry = it.next();
					if (entry.getValue().getAddressMappingGroupId() == id)
					{
						// Removing through the iterator keeps the scan valid while the map
						// shrinks.
						it.remove();
					}
				}
			}
			else
			{
				log.warn("Null value in map for " + fcn_name + operation + " operation on table " + tableName
						+ " with key " + id);
			} //if
		}
		catch (Exception e)
		{
			// release the lock before re-initializing:
			if (lockHeld)
			{
				lock.releaseWriteLock();
				// Cleared so the finally block does not release the lock a second time.
				lockHeld = false;
			}

			// if anything goes wrong -> re-initialize:
			log.error("Error updating " + fcn_name + operation + " operation on table " + tableName + " with key " + id
					+ "; re-initializing. e = ", e);
			reinit();
			if (okay())
			{
				// no need to do anything else
				return;
			}
			else
			{
				// not much we can do here
				log.error(fcn_name + operation + " operation on table " + tableName + " with key " + id
						+ ". Reinit NOT successful!");
			}
		} //exception
		finally
		{
			if (lockHeld)
			{
				lock.releaseWriteLock();
			}
			if (isFine)
			{
				log.fine(fcn_name + " Successful");
			}
		}
	} //cascadeDelete

	@Override
	public void updateDAO(DAOTableEvent tableEvent)
	{
		String fcn_name = myClassSimpleName + ".updateDAO: ";

		boolean isFine = log.isFineEnabled();
		boolean isFiner = log.isFinerEnabled();

		OperationType operation = tableEvent.getOperation();
		String tableName = tableEvent.getTableName();

		// ignore events for tables that don't have something in this cache
		if (!getDependentTables().contains(tableName) || operation == null)
		{
			return;
		} //if

		// For this method the key is the address row id.
		long id = tableEvent.getKey();

		if (isFine)
		{
			log.fine(logTag(operation, tableName, id));
		}

		AsmRemoteClientAddressParm addr = null;
		boolean lockHeld = false;
		try
		{

			// The row is read before the write lock is taken, so the database query runs without
			// blocking readers.
			if (operation != OperationType.DELETE)
			{
				Object[] params = { id };
				addr =
					(AsmRemoteClientAddressParm) dataSource
						.executeQuery(getAsmRemoteClientAddressById, params, getAsmRemoteClientAddressMapper());
			}

			lock.acquireWriteLock();
			lockHeld = true;

			// The old entry is always dropped first. An insert finds nothing to remove, but only a
			// DELETE of an unknown id is logged as out of sync.
			if (asmRemoteClientAddressMap.remove(id) == null && (operation == OperationType.DELETE))
			{
				log.warn(fcn_name + "asmRemoteClientAddrParms was null for " + tableEvent.getOperation()
						+ " operation; we are probably out of sync");
			} //if

			// An update whose row has vanished (addr null) leaves the id removed from the cache.
			if (operation != OperationType.DELETE && addr != null)
			{
				if (isFiner)
				{
					log.finer(fcn_name + addr.toString());
				}
				asmRemoteClientAddressMap.put(id, addr);
			}
		}
		catch (Exception e)
		{
			// release the lock before re-initializing:
			if (lockHeld)
			{
				lock.releaseWriteLock();
				// Cleared so the finally block does not release the lock again after the early
				// release.
				lockHeld = false;
			} //if

			// if anything goes wrong -> re-initialize:
			log.error("Error updating " + logTag(operation, tableName, id) + "; re-initializing, e = ", e);
			reinit();
			if (okay())
			{
				// no need to do anything else
				return;
			}
			else
			{
				// not much we can do here
				log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
			} //if
		} //catch
		finally
		{
			if (lockHeld)
			{
				lock.releaseWriteLock();
			} //if
			if (isFine)
			{
				log.fine(fcn_name + " Successful");
			}
		}
	} //updateDAO

	@Override
	public List<String> getDependentTables()
	{
		// A new list is built on each call and holds only this DAO's table name.
		ArrayList<String> list = new ArrayList<String>();
		list.add(REMOTE_CLIENT_ADDRESS_TABLE);
		return list;
	} //getDependentTables

	/**
	 * Scans the values and compares each parm's own id rather than looking up the key. It returns
	 * the map entry for the matching id, or null when none matches. With an empty map a null id
	 * returns null, because id.longValue() is never reached.
	 */
	public AsmRemoteClientAddressParm getAsmRemoteClientAddressMapById(Long id)
	{
		String fcn_name = myClassSimpleName + ".get: AsmRemoteClientAddressMap" + id;

		try
		{

			lock.acquireReadLock();

			for (AsmRemoteClientAddressParm asmRCAP : asmRemoteClientAddressMap.values())
			{

				if (asmRCAP.getId() == id.longValue())
				{
					if (log.isFinerEnabled())
					{
						log.finer(fcn_name + " : Found Remote Client Address : "
								+ asmRemoteClientAddressMap.get(asmRCAP.getId()));
					}
					return asmRemoteClientAddressMap.get(asmRCAP.getId());
				}
			}
		}
		finally
		{
			lock.releaseReadLock();
		}

		return null;

	}

	/**
	 * Returns the group id of the first entry whose pattern matches, in HashMap iteration order.
	 * If several patterns match, the result is not defined by any ordering. Otherwise it returns
	 * -99.
	 */
	public long isOrigAddressSBC(String originalAddress)
	{
		String fcn_name = myClassSimpleName + ": isOrigAddressSBC : " + originalAddress;

		try
		{

			lock.acquireReadLock();

			FQDNOrIpAddr origAddress = new FQDNOrIpAddr(originalAddress);

			for (AsmRemoteClientAddressParm asmRCAP : asmRemoteClientAddressMap.values())
			{

				if (origAddress.isEqualTo(asmRCAP.getPattern()))
				{
					if (log.isFinerEnabled())
					{
						log.finer(fcn_name + " : Found Original Address " + originalAddress + " in SBC list. ");
					}
					return asmRCAP.getAddressMappingGroupId();
				}
			}
		}
		finally
		{
			lock.releaseReadLock();
		}

		return defaultGroupId;
	}

	/**
	 * True only if some matching entry has proxy type exactly "Jaltatia_SBC". Matching entries of
	 * other types are skipped and the scan goes on.
	 */
	public boolean isJaltatiaSBC(String originalAddress)
	{
		String fcn_name = myClassSimpleName + ": isJaltatiaSBC : " + originalAddress;

		try
		{

			lock.acquireReadLock();

			FQDNOrIpAddr origAddress = new FQDNOrIpAddr(originalAddress);

			for (AsmRemoteClientAddressParm asmRCAP : asmRemoteClientAddressMap.values())
			{

				if (origAddress.isEqualTo(asmRCAP.getPattern()) && asmRCAP.getProxyType().equals("Jaltatia_SBC"))
				{
					if (log.isFinerEnabled())
					{
						log.finer(fcn_name + " : Found Original Address SBC type is Jaltatia_SBC");
					}
					return true;
				}
			}
		}
		finally
		{
			lock.releaseReadLock();
		}

		return false;
	}

	/**
	 * Has three outcomes: TRUE or FALSE from the securable flag of the first matching entry, or
	 * null when no pattern matches. Callers must check for null before unboxing.
	 */
	public Boolean isSecurable(String originalAddress)
	{
		String fcn_name = myClassSimpleName + ": isSecurable : " + originalAddress;

		try
		{

			lock.acquireReadLock();

			FQDNOrIpAddr origAddress = new FQDNOrIpAddr(originalAddress);

			for (AsmRemoteClientAddressParm asmRCAP : asmRemoteClientAddressMap.values())
			{

				// Only the first match decides; later matching entries are never examined.
				if (origAddress.isEqualTo(asmRCAP.getPattern()))
				{
					if (asmRCAP.isSecurable())
					{
						if (log.isFinerEnabled())
						{
							log.finer(fcn_name + " : Found Original Address is securable");
						}
						return true;
					}
					else
					{
						if (log.isFinerEnabled())
						{
							log.finer(fcn_name + " : Found Original Address is not securable");
						}
						return false;
					}
				}
			}
		}
		finally
		{
			lock.releaseReadLock();
		}

		// Reached only when no cached pattern matched the address.
		if (log.isFinerEnabled())
		{
			log.finer(fcn_name + " : Found Original Address is not an SBC");
		}
		return null;
	}

	@Override
	public void objectChanged(Object oldObject, Object newObject)
	{
		if (log.isFinerEnabled())
		{
			log.finer(myClassSimpleName + ".objectChanged: " + oldObject + " became " + newObject);
		} //if

		if ((oldObject instanceof AsmAddressMappingGroupParm) || (newObject instanceof AsmAddressMappingGroupParm))
		{
			AsmAddressMappingGroupParm oldAsmAddressMappingGroupParm = (AsmAddressMappingGroupParm) oldObject;
			AsmAddressMappingGroupParm newAsmAddressMappingGroupParm = (AsmAddressMappingGroupParm) newObject;

			if (oldAsmAddressMappingGroupParm != null && newAsmAddressMappingGroupParm != null
					&& oldAsmAddressMappingGroupParm.equals(newAsmAddressMappingGroupParm))
			{
				// not do anything
				if (log.isFinestEnabled())
				{
					log.finest(myClassSimpleName + ".objectChanged:  groupId CHANGED with same groupId - ignored");
				}
				return;
			}
			else if (oldObject != null && newObject == null)
			{
				// group deleted: drop all addresses that point to it
				if (log.isFinestEnabled())
				{
					log.finest(myClassSimpleName + ".objectChanged: group mapping with id "
							+ oldAsmAddressMappingGroupParm.getId() + " DELETED");
				}

				// The table name must match getDependentTables, otherwise cascadeDeleteDAO would
				// ignore the event. The group id is carried as the event key.
				DAOTableEvent event =
					new DAOTableEvent("asm_remote_client_address", OperationType.DELETE, oldAsmAddressMappingGroupParm
							.getId());

				cascadeDeleteDAO(event);
			}
			// Added or changed groups leave the cache unchanged; only a log line records them.
			if (newObject != null && log.isFinestEnabled())
			{
				log.finest(myClassSimpleName + ".objectChanged: receive event notify that a new group id "
						+ newAsmAddressMappingGroupParm.getId().intValue()
						+ " is added in asm_address_mapping_group table ");
			}
		}
	}

}
