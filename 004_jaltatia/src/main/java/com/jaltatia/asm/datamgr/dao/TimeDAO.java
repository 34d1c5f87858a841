/*
 * Caches the timezone, timerange and timeofday tables in memory and uses them to order route
 * policies by which time range contains a given moment in each policy's own zone. init loads all
 * three tables into fresh maps and builds a reverse index from routing policy id to its
 * time-of-day entries. It swaps these maps in under the write lock only when every query
 * succeeded. updateDAO applies single-row replication events to the same maps under the write lock
 * and falls back to reinit when a re-read fails. rankRoutePolicies reads the maps under the read
 * lock, wraps each policy in a RoutePolicyRank and sorts the wrappers with RoutePolicyRanker.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.RoutePolicy;
import com.jaltatia.asm.datamgr.objectapi.TimeOfDay;
import com.jaltatia.asm.datamgr.objectapi.TimeRange;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class TimeDAO extends DataAccessObject {
	
	private static final Logger log = AsmLogger.getLogger(TimeDAO.class);
	/**
	 * One generator per DAO supplies the random tie-breakers for every RoutePolicyRank built by
	 * this instance.
	 */
	public TimeDAO() {
		generator = new Random();
	}
	
	/**
	 * Timezone id to zone name. init replaces the whole map, and updateDAO edits single entries.
	 */
	protected Map <Long,String> timeZoneMap = new HashMap<Long,String>();
	
	protected Map <Long,TimeRange> timeRangeMap = new HashMap<Long,TimeRange>();

	protected Map <Long,TimeOfDay> timeOfDayMap = new HashMap<Long,TimeOfDay>();
	
	/**
	 * Reverse index from routing policy id to its TimeOfDay entries. It must stay in step with
	 * timeOfDayMap, so updateDAO always edits both together.
	 */
	protected Map <Long,List<TimeOfDay>> policyTimeMap = new HashMap<Long, List<TimeOfDay>>();
	
	private final Random generator; 
	
	protected static final String getTimeZones = "SELECT id, name FROM timezone";
	protected static final String getTimeZone =
		"SELECT id, name FROM timezone " +
		"WHERE id=?";

	protected static final String getTimeRanges = "SELECT id, includessunday, includesmonday, includestuesday, includeswednesday, "
			+ "includesthursday, includesfriday, includessaturday, starttime, stoptime FROM timerange";
	protected static final String getTimeRange =
		"SELECT id, includessunday, includesmonday, includestuesday, includeswednesday, " +
		"includesthursday, includesfriday, includessaturday, starttime, stoptime " +
		"FROM timerange " +
		"WHERE id=?";

	protected static final String getTimesOfDay = "SELECT id, timerange_id, routingpolicy_id, rank FROM timeofday";
	protected static final String getTimeOfDay  =
		"SELECT id, timerange_id, routingpolicy_id, rank " +
		"FROM timeofday " +
		"WHERE id=?";

	/**
	 * Turns every row into an id-to-name entry. If an id appears twice, the last row read wins.
	 */
	protected final ResultSetMapper timeZoneMapper = new ResultSetMapper() {

		public Object mapResults(final ResultSet rs) throws SQLException, DMException {
			Map <Long,String> map = new HashMap<Long,String>();
			while (rs.next()) {
				long id = rs.getLong("id");
				map.put(id, rs.getString("name"));
			}
			return map;
		}
	};

	protected final ResultSetMapper timeRangeMapper = new ResultSetMapper() {

		public Object mapResults(final ResultSet rs) throws SQLException, DMException {
			final Map <Long,TimeRange> map = new HashMap<Long,TimeRange>();
			// Reading the times with a UTC calendar puts a stored 08:00 at 28,800,000 ms. That is
			// the same milliseconds-since-midnight scale that rankRoutePolicies compares against.
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			while (rs.next())
				map.put(rs.getLong("id"), new TimeRange(
							rs.getBoolean("includessunday"),
							rs.getBoolean("includesmonday"),
							rs.getBoolean("includestuesday"),
							rs.getBoolean("includeswednesday"),
							rs.getBoolean("includesthursday"),
							rs.getBoolean("includesfriday"),
							rs.getBoolean("includessaturday"),
							rs.getTime("starttime", utc),
							rs.getTime("stoptime", utc)
						));
			return map;
		}
	};

	protected final ResultSetMapper timeOfDayMapper = new ResultSetMapper() {

		public Object mapResults(final ResultSet rs) throws SQLException, DMException {
			final Map <Long,TimeOfDay> map = new HashMap<Long,TimeOfDay>();
			while (rs.next()) {
				// Both columns are read as objects so that SQL NULL stays null. Rows missing
				// either id are dropped and never reach the maps or the reverse index.
				Long timerangeId = (Long)rs.getObject("timerange_id");
				Long routingPolicyId = (Long)rs.getObject("routingpolicy_id");
				if(timerangeId != null && routingPolicyId != null) {
					map.put(rs.getLong("id"), new TimeOfDay(
									timerangeId, routingPolicyId, rs.getInt("rank")));
				}
			}
			return map;
		}
	};

	
	public Object getMainCollection() {
		return null;
	}

	@Override
	public synchronized void init() {
		if (log.isFineEnabled()) {
			log.fine("Initializing " + TimeDAO.class.getSimpleName());
		}

		// The results are held in locals first, so a query that fails part-way leaves the
		// previously loaded maps untouched.
		Map<Long,String> timeZoneMapTMP;
		Map<Long,TimeRange> timeRangeMapTMP;
		Map<Long,TimeOfDay> timeOfDayMapTMP;
		Map<Long,List<TimeOfDay>> policyTimeMapTMP;

		try {
			final Object[] params = {};
			// These casts rely on the mappers above returning HashMap instances.
			timeZoneMapTMP   = (HashMap<Long, String>)dataSource.executeQuery(getTimeZones,     params, timeZoneMapper);
			timeRangeMapTMP  = (HashMap<Long, TimeRange>)dataSource.executeQuery(getTimeRanges,  params, timeRangeMapper);
			timeOfDayMapTMP  = (HashMap<Long, TimeOfDay>)dataSource.executeQuery(getTimesOfDay,  params, timeOfDayMapper);
			
			//build a reverse lookup table
			policyTimeMapTMP = new HashMap<Long, List<TimeOfDay>>();
			// Groups time-of-day entries by routing policy. A policy appears as a key only if it
			// has at least one entry.
			for(TimeOfDay timeOfDay : timeOfDayMapTMP.values()) {
				if(!policyTimeMapTMP.containsKey(timeOfDay.getRoutingPolicyId())) policyTimeMapTMP.put(
								timeOfDay.getRoutingPolicyId(), new ArrayList<TimeOfDay>());
				policyTimeMapTMP.get(timeOfDay.getRoutingPolicyId()).add(timeOfDay);
			}
			setStatus(DataMgr.Status.OKAY);
		}
		catch (final DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + getClass().getSimpleName(), e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			return;
		}

		// All four references are swapped together under the write lock, so a reader never mixes
		// maps from two different loads.
		if (okay()) {
			try {
				lock.acquireWriteLock();
				timeZoneMap   = timeZoneMapTMP;
				timeRangeMap  = timeRangeMapTMP;
				timeOfDayMap  = timeOfDayMapTMP;
				policyTimeMap = policyTimeMapTMP;
			}
			finally {
				lock.releaseWriteLock();
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void updateDAO(final DAOTableEvent event) {
		final DAOReplicationEvent.OperationType operation = event.getOperation();
		boolean locked = false;
		final String tableName = event.getTableName();
		// Events for other tables, or events without an operation, are ignored.
		if (!getDependentTables().contains(tableName) || operation == null) {
			return;
		}

		final Long id = event.getKey();
		if (log.isFineEnabled()) {
			log.fine(TimeDAO.class.getSimpleName() + ".updateDAO: " + operation + " " + tableName + " " + id);
		}

		try {
			lock.acquireWriteLock();
			locked = true;
			if (tableName.equals("timezone")) {
				// The old entry is removed first, so a DELETE just drops it while UPDATE and
				// INSERT re-read the row. A missing entry is only unexpected when the operation is
				// not an INSERT.
				if (timeZoneMap.remove(id) == null) {
					if (operation != DAOReplicationEvent.OperationType.INSERT)
						log.warn("Timezone was null for " + operation + "; we are probably out of sync");
				}
				if ((DAOReplicationEvent.OperationType.UPDATE == operation) || (DAOReplicationEvent.OperationType.INSERT == operation)) {
					final Object[] params = { id };
					final Map<Long,String> zoneMap = (Map<Long,String>)dataSource.executeQuery(getTimeZone, params, timeZoneMapper);
	
					// Exactly one row is required. Zero rows, for example when the row was deleted
					// after the event, raise DMException and trigger a full reload.
					if (zoneMap.size() != 1) {
						throw new DMException("updateDAO: read " + zoneMap.size() + " TimeZone(" + id +
										") from database");
					}
					final String zone = zoneMap.get(id);
					if (log.isFinerEnabled()) {
						log.finer("Retrieved new TimeZone " + zone);
					}
					timeZoneMap.put(id, zone);
				}
			}
			else if (tableName.equals("timerange")) {
				if (timeRangeMap.remove(id) == null)
					if (operation != DAOReplicationEvent.OperationType.INSERT)
						log.warn("TimeRange was null for " + operation + "; we are probably out of sync");
				if ((DAOReplicationEvent.OperationType.UPDATE == operation) || (DAOReplicationEvent.OperationType.INSERT == operation)) {
					final Object[] params = { id };
					final Map<Long,TimeRange> rangeMap = (Map<Long,TimeRange>)dataSource.executeQuery(getTimeRange, params, timeRangeMapper);
	
					if (rangeMap.size() != 1) {
						throw new DMException("updateDAO: read " + rangeMap.size() + " TimeRange(" + id +
										") from database");
					}
					final TimeRange range = rangeMap.get(id);
					if (log.isFinerEnabled()) {
						log.finer("Retrieved new TimeRange " + range);
					}
					timeRangeMap.put(id, range);
				}
			}
			else if (tableName.equals("timeofday")) {
				// Removing a time-of-day also removes it from its policy's list. An emptied list
				// is dropped, so the policy's key disappears from the reverse index.
				TimeOfDay timeOfDay = timeOfDayMap.remove(id);
				if (timeOfDay != null) {
					List<TimeOfDay> list = policyTimeMap.get(timeOfDay.getRoutingPolicyId());
					if (list != null) {
						list.remove(timeOfDay);
						if (list.isEmpty()) policyTimeMap.remove(timeOfDay.getRoutingPolicyId());
					}
				}
				else if (operation != DAOReplicationEvent.OperationType.INSERT)
					log.warn("TimeOfDay was null for " + operation + "; we are probably out of sync");
				if ((DAOReplicationEvent.OperationType.UPDATE == operation) || (DAOReplicationEvent.OperationType.INSERT == operation)) {
					final Object[] params = { id };
					// If the re-read row now has a null timerange or policy id, the mapper drops
					// it. The size check then sees 0 and forces a reinit.
					final Map<Long,TimeOfDay> todMap = (Map<Long,TimeOfDay>)dataSource.executeQuery(getTimeOfDay, params, timeOfDayMapper);
	
					if (todMap.size() != 1) {
						throw new DMException("updateDAO: read " + todMap.size() + " TimeOfDay(" + id +
										") from database");
					}
					timeOfDay = todMap.get(id);
					if (log.isFinerEnabled()) {
						log.finer("Retrieved new TimeOfDay " + timeOfDay);
					}
					timeOfDayMap.put(id, timeOfDay);
					//also re-calculate reverse lookup table
					if(!policyTimeMap.containsKey(timeOfDay.getRoutingPolicyId())) policyTimeMap.put(
								timeOfDay.getRoutingPolicyId(), new ArrayList<TimeOfDay>());
					policyTimeMap.get(timeOfDay.getRoutingPolicyId()).add(timeOfDay);
				}
			}
		}
		catch (final DMException e) {
			// The write lock is released before reinit, so the reload does not run while this
			// method still holds it. Clearing locked stops the finally block from releasing the
			// lock a second time.
			if (locked) {
				lock.releaseWriteLock();
				locked = false;
			}
			log.error("Error updating " + TimeDAO.class.getSimpleName() + " object; re-initializing", e);
			reinit();

			// If reinit did not restore an okay status, the method returns early and skips the
			// success log.
			if (!okay()) {
				log.error(getClass().getSimpleName() + " Update NOT successful!");
				return;
			}
		}
		finally {
			if (locked) {
				lock.releaseWriteLock();
				locked = false;
			}
		}

		if (log.isFineEnabled()) {
			log.fine(TimeDAO.class.getSimpleName() + " update successful");
		}
	}

	/**
	 * A new list is built on each call. updateDAO matches event table names against it exactly.
	 */
	public List<String> getDependentTables() {
		final List<String> list = new ArrayList<String>();
		list.add("timezone");
		list.add("timerange");
		list.add("timeofday");
		return list;
	}
	
	/**
	 * Pads to two characters, so "5" becomes "05". Strings already two or more characters long are
	 * returned unchanged.
	 */
	private String padLeft(String s) {
		while (s.length() < 2) s = "0" + s;
		return s;
	}

	/**
	 * Builds a log-only label such as "Monday 9:05:07". The hour is not padded.
	 */
	private String customCalendarToString(Calendar calendar) {
		String day = "Sunday";
		switch(calendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY: day = "Sunday"; break;
		case Calendar.MONDAY: day = "Monday"; break;
		case Calendar.TUESDAY: day = "Tuesday"; break;
		case Calendar.WEDNESDAY: day = "Wednesday"; break;
		case Calendar.THURSDAY: day = "Thursday"; break;
		case Calendar.FRIDAY: day = "Friday"; break;
		case Calendar.SATURDAY: day = "Saturday"; break;
		default: day = "ERROR";
		}
		return "" + day + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + padLeft("" + calendar.get(Calendar.MINUTE)) +
						":" + padLeft("" + calendar.get(Calendar.SECOND));
	}
	
	/**
	 * Orders the route policies by the rank of their matching time range, from lowest to highest.
	 * Equal ranks are ordered by a random tie-breaker; policies without a rank go last.
	 * 
	 * @param routePolicyList
	 * @param tod - the time of day to calculate with; if null, the current time will be used
	 * @return ranked list with time information applied
	 * @throws DMException 
	 */
	public List<RoutePolicy> rankRoutePolicies(List<RoutePolicy> routePolicyList, Long tod) throws DMException {
		// The read lock is held for the whole ranking so init or updateDAO cannot swap or edit the
		// maps mid-loop. The early returns below still release it through finally.
		try {
			lock.acquireReadLock();
			//make sure there's something to rank
			if(routePolicyList == null) return new ArrayList<RoutePolicy>();
			if(routePolicyList.size() < 2) return routePolicyList;
			
			if(log.isFinestEnabled())log.finest("Ranking RoutePolicies " + routePolicyList);
			
			List<RoutePolicy> returnPolicyList = new ArrayList<RoutePolicy>();
			
			// tod is epoch milliseconds. When it is null, the calendar keeps the current time.
			Calendar currentUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));			
			if(tod != null) {
				currentUTC.setTimeInMillis(tod);
			}
			
			Calendar time = null;
			//pre-sort all routepolicies by ranking
			List<RoutePolicyRank> rankList = new ArrayList<RoutePolicyRank>();			
			
			for(RoutePolicy policy : routePolicyList) {
				long routePolicyId = policy.getId();
				long timeZoneId = policy.getTimeZoneId();
				RoutePolicyRank rpRank = new RoutePolicyRank(policy);
				rankList.add(rpRank);
				String timeZoneName = timeZoneMap.get(timeZoneId);
				// An unknown timezone id falls back to "GMT".
				TimeZone timeZone = TimeZone.getTimeZone(timeZoneName != null ? timeZoneName : "GMT");
				time = Calendar.getInstance(timeZone);
				//offset time by UTC current
				time.setTimeInMillis(currentUTC.getTimeInMillis());				
				// A policy with no time-of-day entries keeps a null rank, which makes it sort
				// after every ranked policy.
				if(!policyTimeMap.containsKey(routePolicyId)) {
					if(log.isFineEnabled()) log.fine("Setting rank to null for policy " + routePolicyId + ".  Time for timeZoneId " + 
									timeZoneId + " has hour " + time.get(Calendar.HOUR_OF_DAY));
					continue;
				}
				
				//length of time elapsed so far today
				long currentTimeOfDay = (time.get(Calendar.HOUR_OF_DAY) * 60*60*1000) + 
							(time.get(Calendar.MINUTE) * 60*1000);
				// Entries are tried in list order. The first one whose day and window contain the
				// moment supplies the rank, and the loop stops there.
				for(TimeOfDay timeOfDay : policyTimeMap.get(routePolicyId)) {
					if(!timeRangeMap.containsKey(timeOfDay.getTimeRangeId())) {
						// A time-of-day that points at an uncached time range aborts the whole
						// ranking with DMException.
						throw new DMException("TimeRange " + timeOfDay.getTimeRangeId() + " was not found");
					}
					TimeRange timeRange = timeRangeMap.get(timeOfDay.getTimeRangeId());
					
					// The day is checked with Calendar's DAY_OF_WEEK value, where 1 is Sunday and
					// 7 is Saturday. The start and stop bounds are both inclusive, because only
					// strictly earlier or later times are skipped.
					if(!timeRange.getIncludesDayOfWeek(time.get(Calendar.DAY_OF_WEEK))) {
						//not the right day; keep moving
					}
					else if(currentTimeOfDay < timeRange.getStartTime().getTime()) {
						//too early in the day; keep moving
					}
					else if(currentTimeOfDay > timeRange.getStopTime().getTime()) {
						//too late in the day; keep moving
					}
					else {
						rpRank.setRank(timeOfDay.getRank());
						if(log.isFineEnabled()) log.fine("Setting rank to " + timeOfDay.getRank() + " for policy " + routePolicyId + 
										", time range id " + timeOfDay.getTimeRangeId() +
										" because current time in " + timeZoneName + " is " + 
										customCalendarToString(time));
						if(log.isFinestEnabled()) log.finest("Used time range " + timeRange.toString());
						break;
					}
				}
				
				//if no time range matched this policy, the rank stays null
				if(rpRank.getRank() == null) log.error("Setting rank to null for RoutePolicy " + policy + " because no " +
								"TimeRange match was found at time " + time + " (ignore date information)" );
			}
			//sort our pre-sorted ranks
			Collections.sort(rankList, new RoutePolicyRanker());
			
			//now we have the rank list to return
			for(RoutePolicyRank rpRank : rankList) {
				returnPolicyList.add(rpRank.getRoutePolicy());
			}
			
			return returnPolicyList;
		}
		finally {
			lock.releaseReadLock();
		}
	}
	
	/**
	 * Temporary wrapper to hold a route policy and a randomly generated tie breaker for comparison.
	 */
	public class RoutePolicyRank {
		/**
		 * The wrapped policy is returned unchanged after sorting. Only the wrapper carries rank
		 * data.
		 */
		private final RoutePolicy rp;
		private Integer rank;
		private int randomTiebreaker;

		/**
		 * @param rp
		 */
		public RoutePolicyRank(RoutePolicy rp) {
			this.rp = rp;
			//rank stays null until a matching time range sets it
			this.rank = null;
			// A value from 0 to 999 is drawn once here, so it stays fixed for every comparison
			// within one sort.
			this.randomTiebreaker = generator.nextInt(1000);
		}
		
		
		
		/**
		 * @return the rp
		 */
		public RoutePolicy getRoutePolicy() {
			return rp;
		}

		/**
		 * Only the first rank is accepted. Later calls return false and leave it as it is.
		 */
		public boolean setRank(int rank) {
			if(this.rank != null) return false;
			this.rank = rank;
			return true;
		}
		
		/**
		 * @return the rank
		 */
		public Integer getRank() {
			return rank;
		}

		/**
		 * @return the randomTiebreaker
		 */
		public int getRandomTiebreaker() {
			return randomTiebreaker;
		}



		@Override
		public String toString() {
			return "[rank=" + rank + " random=" + randomTiebreaker + "]"; 
		}

	}
	/**
	 * Puts the RoutePolicies in order.  Policies without a rank are ranked lower
	 * than those with a rank.  Policies with the same rank are provided with an
	 * arbitrary (random) tie-breaker based on the {@code RoutePolicyRank.randomTiebreaker} field.
	 */
	public class RoutePolicyRanker implements Comparator<RoutePolicyRank> {

		/**
		 * Null wrappers and null ranks are treated alike and placed after ranked ones. For equal
		 * ranks, tie-breakers of 812 and 45 give 767, so the second wrapper sorts first. Equal
		 * tie-breakers return 0.
		 */
		public int compare(RoutePolicyRank r1, RoutePolicyRank r2) {
			int rank = 0;
			
			if((r1 == null || r1.getRank() == null) && (r2 == null || r2.getRank() == null)) {
				rank = 0;
			} else if(r1 == null || r1.getRank() == null) {
				rank = 1;
			} else if(r2 == null || r2.getRank() == null) {
				rank = -1;
			} else if(r1.getRank().equals(r2.getRank())) {
				rank = r1.getRandomTiebreaker() - r2.getRandomTiebreaker();
			} else {
				// A lower rank number sorts earlier. For example, ranks 2 and 5 give -3.
				rank = r1.getRank() - r2.getRank();
			}
			return rank;
		}		
	}
	
	/**
	 * Returns a new HashMap built under the read lock. Callers can change that map without
	 * touching the cache, but the TimeRange objects inside it are the same instances the cache
	 * holds.
	 */
	@SMConsole (description="Get all provisioned TimeRanges.")
	public Map <Long,TimeRange> getAllTimeRanges() {
		// Returns a copy of the map taken under the read lock.
		try {
			lock.acquireReadLock();
			return new HashMap<Long,TimeRange>(timeRangeMap);
		}
		finally {
			lock.releaseReadLock();
		}
	}
}
