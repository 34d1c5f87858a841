package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.ustore.UpdatedContactsHistoryDAO;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.UpdatedUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * All API to Update Contacts Data 
 *
 */
public class UpdatedContactsDM implements UpdatedContactsAPI {

	private final Logger log = AsmLogger.getLogger(UpdatedContactsDM.class);
	private UpdatedContactsHistoryDAO updatedContactsHistoryDAO = null;
	
	
	/** 
	 * Number of days to hold records for 
	 */
	private static final int HISTORY_IN_DAYS = 5;
	
	/**
	 * Max number of rows
	 */
	private static final int NUM_ROWS = HISTORY_IN_DAYS + 2;
	
	private static final long DAY_IN_MILLIS = 24*60*60*1000L;
	
	private CassandraDAOFactory<UpdatedContactsHistoryDAO> contactDAOFactory = new CassandraDAOFactory<UpdatedContactsHistoryDAO> ();
	
	public UpdatedContactsDM(CassandraConnectionInfo cConnInfo) {
		// The DAO is fetched once here and used by every method of this instance.
		updatedContactsHistoryDAO = contactDAOFactory.<UpdatedContactsHistoryDAO>getDAOInstance(cConnInfo, UpdatedContactsHistoryDAO.class);
	}
	
	/**
	 * Get all users which Updated, starting from time beginningAtTimeMillis 
	 * 
	 */
	@Override
	public List<UpdatedUser> getUsersWithUpdatedContacts(long beginningAtTimeMillis) throws DMException {
		
		final String fcn_name="getUsersWithUpdatedContacts";
		
		final boolean isFiner = log.isFinerEnabled();
		final boolean isFinest = log.isFinerEnabled();
		
		if (isFiner) {
			log.finer(fcn_name+": enter with beginningAtTimeMillis = "+beginningAtTimeMillis);
		}
		
		// One instant is used both for the row range and for the per-entry filter, so the two
		// agree.
		long currentTimeInMillis = new Date().getTime();
		
		// The day during which the updates take place most recently
		int newestDay = getDayFromGivenTime(currentTimeInMillis);
		if(isFinest) {
			log.finest(fcn_name+": newestDay = "+newestDay);
		}
		
		// The oldest day to read: the oldest recorded day if the given time is
		// beyond the history, otherwise the day of the given time
		
		int oldestDay	= (isGivenTimeHistoric(beginningAtTimeMillis, currentTimeInMillis)) ? 
							getOldestDayFromCurrentTime(currentTimeInMillis) : 
								getDayFromGivenTime(beginningAtTimeMillis);	
		if(isFinest) {
			log.finest(fcn_name+": oldestDay = "+oldestDay);
		}
		
		// When the start time is historic, the range covers all 7 rows, from the row after today's
		// back around to today's row.
		Collection<UpdatedUser> updatedusers = getUsersBetweenDays(oldestDay,newestDay,currentTimeInMillis);
		
		if (isFiner) {
			log.finer(fcn_name+": leave,  updatedusers="+updatedusers);
		}
		// The list's order follows the set, not day or update time.
		return new ArrayList<UpdatedUser> (updatedusers);
	}
	
	/**
	 * Insert CSUSER_ID to the "updated contacts" database, with 
	 * update time set by the method to current system time
	 * @param csuserId
	 * @throws DMException
	 */
	@Override
	public void insertUpdatedContact (long csuserId) throws DMException { 
		insertUpdatedContact(csuserId, new Date().getTime());
	}
	
	/**
	 * Insert CSUSER_ID to the "updated contacts" database, with 
	 * given update time set by the caller
	 * @param csuserId
	 * @param updateTimeMillis
	 * @throws DMException
	 */
	@Override
	public void insertUpdatedContact (long csuserId, long updateTimeMillis) throws DMException { 
		final String fcn_name = "insertUpdatedContact";
		final boolean isFiner = log.isFinerEnabled();
		
		if (isFiner) {
			log.finer(fcn_name+": enter csuerId = "+csuserId+", updateTime="+updateTimeMillis);
		}
		int day = getDayFromGivenTime(updateTimeMillis);
		// The row comes from the given update time, not the current time, so an older time lands
		// in that older day's row.
		updatedContactsHistoryDAO.addUser(day, csuserId, updateTimeMillis);
		
		if (isFiner) {
			log.finer(fcn_name+": leave ");
		}
	}
	
	/**
	 * Delete the db rows of the oldest day in the history 
	 */
	@Override
	public void cleanupOldRecords() throws DMException { 
		
		final String fcn_name = "cleanupOldRecords";
		final boolean isFiner = log.isFinerEnabled();
		
		if (isFiner) {
			log.finer(fcn_name+": enter ");
		}
		// This clears the row after today's, the one the next day maps to, so that row starts
		// empty when it is reused.
		int oldestDay = getOldestDayFromCurrentTime(new Date().getTime());
		// remove all records of the oldest day
		updatedContactsHistoryDAO.deleteUsers(oldestDay);
		
		if (isFiner) {
			log.finer(fcn_name+": leave ,cleaned up records of day = "+oldestDay);
		}
	}
	
	/**
	 * Set Data OK flag for given user 
	 * @param csuserId
	 * @param dataok
	 * @throws DMException 
	 */
	@Override
	public void setUserInfoDataOkFlag(long csuserId, boolean dataok) throws DMException {
		
		final String fcn_name = "setUserInfoDataOkFlag";
		final boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finer(fcn_name+": enter csuserId="+csuserId+", dataok="+dataok);
		}
		updatedContactsHistoryDAO.setUserInfoDataOkFlag(csuserId, dataok);
		if (isFiner) {
			log.finer(fcn_name+": leave ");
		}
	}
	
	/**
	 * Get "data ok" flag of user info 
	 * @param csuserId
	 * @throws DMException  
	 */
	@Override
	public boolean getUserInfoDataOkFlag(long csuserId) throws DMException {
		
		final String fcn_name = "getUserInfoDataOkFlag";
		final boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finer(fcn_name+": enter csuserId="+csuserId);
		}
		boolean dataok = updatedContactsHistoryDAO.getUserInfoDataOkFlag(csuserId);
		if (isFiner) {
			log.finer(fcn_name+": leave, dataok="+dataok);
		}
		
		return dataok;
	}
	
	/**
	 * Get timestamp of user info 
	 * @param csuserId
	 * @return timestamp of user info 
	 * @throws DMException  
	 */
	@Override
	public Long getUserInfoTimestamp(long csuserId) throws DMException {
		
		final String fcn_name = "getUserInfoTimestamp";
		final boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finer(fcn_name+": enter csuserId="+csuserId);
		}
		Long lastTimeContactListUpdated = updatedContactsHistoryDAO.getUserInfoTimestamp(csuserId);
		
		if (isFiner) {
			log.finer(fcn_name+": leave, lastTimeContactListUpdated = "+lastTimeContactListUpdated);
		}
		return lastTimeContactListUpdated;
	}
		
	/**
	 * Return list of updated users from every day starting by some old day 
	 * and ending in some later or same day
	 * 
	 * @param oldestDay number of oldest day (out of the possible ones) to get rows of
	 * @param newestDay number of newest day (out of the possible ones) to get rows of
	 * @param currentTimeInMillis current time (will be used to disregard history beyond the limit) 
	 * @return Collection<UpdatedUser> collection of all updated users during the history period
	 * @throws DMException 
	 */
	public Collection<UpdatedUser> getUsersBetweenDays(int oldestDay, int newestDay, long currentTimeInMillis) throws DMException {
		
		final String fcn_name = "getUsersBetweenDays";
		final boolean isFiner = log.isFinerEnabled();
		
		if (isFiner) {
			log.finer(fcn_name+": enter oldestDay = "+oldestDay+", newestDay="+newestDay+", currentTimeInMillis = "+currentTimeInMillis);
		}
		
		// This is a set, so a user read from several rows is returned once, as far as
		// UpdatedUser's equality allows.
		Collection<UpdatedUser> updatedusers = new HashSet<UpdatedUser>();
		
		int currentDay;
		// walk backwards from the newest day, wrapping around the day rows
		for(currentDay=newestDay;currentDay!=oldestDay;) {
			updateUsersCollection(updatedusers, currentDay, currentTimeInMillis);
			// 6 is the last row index, NUM_ROWS - 1, so stepping back from row 0 wraps to the top.
			if(--currentDay == -1) {
				currentDay = 6;
			}
		}
		// make sure we get also the last one
		if(currentDay == oldestDay) {
			// This reads oldestDay, which the loop never reaches, so every row from newestDay back
			// to oldestDay is read exactly once. In the example above, this reads row 4.
			updateUsersCollection(updatedusers, currentDay, currentTimeInMillis);
		}
		
		if (isFiner) {
			log.finer(fcn_name+": leave,  updatedusers="+updatedusers);
		}
		return updatedusers;
	}
	
	@Override
	public void truncateUserInfo() throws DMException {
		final String fcn_name = "truncateUserInfo";
		final boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finer(fcn_name+": enter");
		}
		updatedContactsHistoryDAO.truncateUserInfo();
		if (isFiner) {
			log.finer(fcn_name+": leave");
		}
	}
	
	@Override
	public void truncateUpdatedContacts() throws DMException {
		final String fcn_name = "truncateUpdatedContacts";
		final boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finer(fcn_name+": enter");
		}
		updatedContactsHistoryDAO.truncateUpdatedContacts();
		if (isFiner) {
			log.finer(fcn_name+": leave");
		}
	}
	
	@Override
	public boolean isUserInfoEmpty() throws DMException {
		final String fcn_name = "isUpdatedContactsEmpty";
		final boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finer(fcn_name+": enter");
		}
		boolean rc = false;
		
		rc = updatedContactsHistoryDAO.isEmptyUserInfo();
		
		if (isFiner) {
			log.finer(fcn_name+": leave, rc="+rc);
		}
		return rc;
	}
	
	@Override
	public boolean isUpdatedContactsEmpty() throws DMException {
		final String fcn_name = "isUpdatedContactsEmpty";
		final boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finer(fcn_name+": enter");
		}
		boolean rc = false;
		
		rc = updatedContactsHistoryDAO.isEmptyUpdatedContacts();
		
		if (isFiner) {
			log.finer(fcn_name+": leave, rc="+rc);
		}
		return rc;
	}
	
	/**
	 * Add the users of the given day row that are not beyond the history limit
	 * @param updatedUsers
	 * @param currentDay
	 * @param currentTimeInMillis
	 * @throws DMException
	 */
	private void updateUsersCollection(Collection<UpdatedUser> updatedUsers,int currentDay, long currentTimeInMillis) throws DMException {
		
		final String fcn_name="updateUsersCollection";
		final boolean isFiner = log.isFinerEnabled();


		if(isFiner) {
			log.finer(fcn_name+": enter , currentDay = "+currentDay+",  Total updatedUsers = "+updatedUsers.size());
		}
		
		List<UpdatedUser> updatesUsersDbList = updatedContactsHistoryDAO.getUsers(currentDay);
		for(UpdatedUser user: updatesUsersDbList) {
			long updateTimeMillis = user.getUpdateTimeMillis();
			// A row is reused every 7 days, so it can still hold entries from an earlier cycle if
			// it was not cleared. Filtering by each entry's own update time keeps those out.
			if(isGivenTimeHistoric(updateTimeMillis, currentTimeInMillis)) {
				continue;
			}
			updatedUsers.add(user);
		}
		if(isFiner) {
			log.finer(fcn_name+": leave , currentDay = "+currentDay+",  Total updatedUsers = "+updatedUsers.size());
		}
		
	}
	
	/**
	 * 
	 * @param timeInMillis
	 * @return the day row index of the given time
	 */
	private int getDayFromGivenTime(long timeInMillis) {
		
		final String fcn_name="getDayFromGivenTime";
		final boolean isFiner = log.isFinerEnabled();
		
		if (isFiner) {
			log.finer(fcn_name+": enter , timeInMillis="+timeInMillis);
		}
		
		// Rows are reused in a cycle of NUM_ROWS (7). The row is the number of days since the
		// epoch modulo 7, so it is 0..6 for non-negative times. For example, 10 days and 5 ms
		// after the epoch gives day 10 and row 3, the same row as days 3 and 17.
		int daysSinceEpoch= (int) (timeInMillis/(DAY_IN_MILLIS));
		int day = daysSinceEpoch % (NUM_ROWS);
		
		if (isFiner) {
			log.finer(fcn_name+": leave day="+day);
		}
		
		return day;
	}
	
	/**
	 * 
	 * @param currentTimeInMillis
	 * @return the day row index following the current one
	 */
	private int getOldestDayFromCurrentTime(long currentTimeInMillis) {
		
		final String fcn_name="getOldestDayFromCurrentTime";
		final boolean isFiner = log.isFinerEnabled();
		
		if (isFiner) {
			log.finer(fcn_name+": enter ");
		}
		int newestDay = getDayFromGivenTime(currentTimeInMillis);
		// The row after today's is the one the next day will map to, so it holds the oldest data
		// still kept. For example, today in row 6 gives 7, which wraps to row 0.
		int oldestDay = newestDay +1;
		if(oldestDay == NUM_ROWS) {
			oldestDay = 0;
		}
		
		if (isFiner) {
			log.finer(fcn_name+": leave oldest day="+oldestDay);
		}
		
		return oldestDay;
	}
	
	/**
	 * 
	 * @param beginningAtTimeMillis
	 * @param currentTimeMillis
	 * @return true if the given time lies NUM_ROWS or more whole days before the current time
	 */
	private boolean isGivenTimeHistoric(long beginningAtTimeMillis, long currentTimeMillis) {
		
		final String fcn_name="isGivenTimeHistoric";
		final boolean isFiner = log.isFinerEnabled();
		
		if (isFiner) {
			log.finer(fcn_name+": enter ,  beginningAtTimeMillis = "+beginningAtTimeMillis);
		}
		
		// Only whole days count, since the division truncates. 6.9 days counts as 6 and is not
		// historic; only 7 or more full days are. A time later than now gives a negative count and
		// is never historic.
		int days  =(int) ((currentTimeMillis - beginningAtTimeMillis)/(DAY_IN_MILLIS));
		boolean isHistoric = days>=(NUM_ROWS); 
		
		if (isFiner) {
			log.finer(fcn_name+": leave isHistoric = "+isHistoric);
		}
		
		return isHistoric;
	}
	
	
}
