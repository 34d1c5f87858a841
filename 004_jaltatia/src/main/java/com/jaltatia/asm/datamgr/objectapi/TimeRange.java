/*
 * Immutable weekly window made of seven day-of-week flags plus a start and a stop time. Callers
 * ask whether a Calendar day constant is covered through getIncludesDayOfWeek and read the two
 * times directly; nothing here tests a time against the window. Equality and hashing cover all
 * nine fields. The string form shows each time shifted by the default zone's offset at that time.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.sql.Time;
import java.util.Calendar;

public class TimeRange {
	private final boolean includesSunday;
	private final boolean includesMonday;
	private final boolean includesTuesday;
	private final boolean includesWednesday;
	private final boolean includesThursday;
	private final boolean includesFriday;
	private final boolean includesSaturday;
	/**
	 * Start and stop are stored as given. No order between them is enforced here, and either one
	 * may be null.
	 */
	private final Time startTime;
	private final Time stopTime;

	public TimeRange( boolean includesSunday, boolean includesMonday, boolean includesTuesday, boolean includesWednesday,
					  boolean includesThursday, boolean includesFriday, boolean includesSaturday, Time startTime, Time stopTime ) {
		this.includesSunday = includesSunday;
		this.includesMonday = includesMonday;
		this.includesTuesday = includesTuesday;
		this.includesWednesday = includesWednesday;
		this.includesThursday = includesThursday;
		this.includesFriday = includesFriday;
		this.includesSaturday = includesSaturday;
		this.startTime = startTime;
		this.stopTime = stopTime;
	}
	
	/**
	 * Maps a Calendar day constant, SUNDAY being 1 through SATURDAY being 7, to its flag. Any
	 * other int, such as 0 or 8, gives false rather than throwing. The result is boxed but never
	 * null.
	 */
	public Boolean getIncludesDayOfWeek(int day){
		switch (day) {
			case Calendar.SUNDAY: return(includesSunday);
			case Calendar.MONDAY: return(includesMonday);
			case Calendar.TUESDAY: return(includesTuesday);
			case Calendar.WEDNESDAY: return(includesWednesday);
			case Calendar.THURSDAY: return(includesThursday);
			case Calendar.FRIDAY: return(includesFriday);
			case Calendar.SATURDAY: return(includesSaturday);
			default: return(false);
		}
	}

	public Time getStartTime() {
		return startTime;
	}

	public Time getStopTime() {
		return stopTime;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Booleans contribute 1231 or 1237, the values Boolean.hashCode uses. Null times
		// contribute 0, which agrees with equals treating two null times as equal.
		result = prime * result + (includesFriday ? 1231 : 1237);
		result = prime * result + (includesMonday ? 1231 : 1237);
		result = prime * result + (includesSaturday ? 1231 : 1237);
		result = prime * result + (includesSunday ? 1231 : 1237);
		result = prime * result + (includesThursday ? 1231 : 1237);
		result = prime * result + (includesTuesday ? 1231 : 1237);
		result = prime * result + (includesWednesday ? 1231 : 1237);
		result = prime * result + ((startTime == null) ? 0 : startTime.hashCode());
		result = prime * result + ((stopTime == null) ? 0 : stopTime.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimeRange other = (TimeRange) obj;
		if (includesFriday != other.includesFriday)
			return false;
		if (includesMonday != other.includesMonday)
			return false;
		if (includesSaturday != other.includesSaturday)
			return false;
		if (includesSunday != other.includesSunday)
			return false;
		if (includesThursday != other.includesThursday)
			return false;
		if (includesTuesday != other.includesTuesday)
			return false;
		if (includesWednesday != other.includesWednesday)
			return false;
		// Times are compared with Time.equals, so two times are equal only when they hold the same
		// millisecond value, not merely the same clock reading.
		if (startTime == null) {
			if (other.startTime != null)
				return false;
		} else if (!startTime.equals(other.startTime))
			return false;
		if (stopTime == null) {
			if (other.stopTime != null)
				return false;
		} else if (!stopTime.equals(other.stopTime))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Shift the times by the time zone offset and DST offset at each stored time for display:
		Calendar utc = Calendar.getInstance();
		// Uses the zone and DST offset in force at each stored time. With a 3,600,000 ms
		// zone offset and a 3,600,000 ms DST offset, 7,200,000 ms is subtracted, so a value that
		// renders locally as 12:00 prints 10:00. A null start or stop throws here, even though
		// equals and hashCode accept null.
		Time newStartTime = new Time( startTime.getTime() - utc.getTimeZone().getOffset( startTime.getTime() ) );
		Time newStopTime = new Time( stopTime.getTime() - utc.getTimeZone().getOffset( stopTime.getTime() ) );
		
		// Each flag prints as true or false inside quotes, and the shifted times print through
		// Time.toString as hh:mm:ss.
		return "TimeRange[" + 
				"includesSunday: '" + includesSunday + "', " +
				"includesMonday: '" + includesMonday + "', " +
				"includesTuesday: '" + includesTuesday + "', " +
				"includesWednesday: '" + includesWednesday + "', " +
				"includesThursday: '" + includesThursday + "', " +
				"includesFriday: '" + includesFriday + "', " +
				"includesSaturday: '" + includesSaturday + "', " +
				"startTime: '" +
				newStartTime + "', " +
				"stopTime: '" +
				newStopTime + "']";
	}
}
