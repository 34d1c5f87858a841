package com.jaltatia.asm.ppm.mega.common;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MegaPPMUtils {
	
	private static final Logger log = AsmLogger.getLogger(MegaPPMUtils.class);

	/**
	 * Converts provide epoch timestamp (milliseconds) to POSIX (ISO 8601) time. 
 	 */
	public static String epochTimestampToPosix(long timestampMS) 
	{
		// ISO_INSTANT always prints UTC with a trailing Z. For example, 0 becomes
		// 1970-01-01T00:00:00Z.
		return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(timestampMS));
	}
	
	/**
	 * Parse a posix timestamp of the form ISO-8601 (used by CCS REST APIs) and return epoch milliseconds as a Long
	 * Step 1:  Parse the ISO 8601 timestamp using <code>Instant.parse()</code>
     * Step 2:  Convert to milliseconds, return as Long (null if it cannot be parsed)
	 */
	public static Long posixTimeToEpochMS (final String posixTime)
	{
		final String fcn_name = "posixTimeToEpochMS";
		Long timestampAsEpochMS = null;
		
		// Null, empty and unparsable input all return null after logging, so callers must check
		// for null.
		if (posixTime == null)
		{
			log.error(fcn_name + ": called with invalid posixTime (null)");
			return (null);
		}
		
		if (posixTime.isEmpty())
		{
			log.error(fcn_name + ": called with invalid posixTime (Empty())");
			return (null);
		}
		
		try
		{
			Date date = Date.from(Instant.parse(posixTime));
			timestampAsEpochMS = date.getTime();
		}
		catch(DateTimeParseException dtpe)
		{
			log.error(fcn_name + ": caught exception " + dtpe);
			// Return null for epoch milliseconds.
		}
		
		return (timestampAsEpochMS);
	}
	
	/**
	 * Returns current time or past point in time
	 *  - 'n' is now, 'y' is 1 day back (current time - 1 Day)
	 *  - explicit timestamp - epoch timestamp in seconds
	 *  - explicit time interval (relative to now) of the form +i[n] or -i[n], where n is one of
     *    s, m, h, or d for seconds, minutes, hours, or days and where i is an int follows +-;
     *     - number of time intervals is not checked and assumed to be reasonable
     *  
	 *  @param offsetOption custom start time if desired
	 *  @return epoch time in milliseconds
	 */
	public static long getAndAdjustTimestamp(String offsetOption)
	{
		long adjustedUnixTime = 0;
		final long unixTime = System.currentTimeMillis();
		final String fcn_name = "getAndAdjustTimestamp";
		
		// A null offsetOption throws NullPointerException, and an empty one throws
		// StringIndexOutOfBoundsException.
		switch (offsetOption.charAt(0))
		{
			
		   //
		   // --------
		   // Handle the increment or decrement case here
		   // --------
		   //
		   case '+':
		   case '-':
		   {
			   // For example, "-10h" yields now minus 36000000 ms.
			   adjustedUnixTime = unixTime + handleAdjustment(offsetOption);
			   break;
		   }
			// ---------
		   // If the value of y is used, set the current (now) time - 1 day
		   // ---------
		   case 'y':
		   case 'Y':
		   {
			   adjustedUnixTime = unixTime - TimeUnit.DAYS.toMillis(1L);
			   break;
		   }
		   // -------
		   // If the value of n is used, set the time to now 
		   // -----
		   case 'n':
		   case 'N':
		   {
			   adjustedUnixTime = unixTime;
			   break;
		   }
		   default:
		   {
		      //
		   	// --------
		   	// This presumes the only option left is a timestamp; if timestamp cannot be parsed from a Long, throw
		   	// an exception
		   	// --------
		      //
			   try
			   {
			      // Any other leading character is taken as epoch seconds. For example, "60" gives
			      // 60000. A leading sign never reaches here because '+' and '-' are handled
			      // above.
			      adjustedUnixTime = TimeUnit.SECONDS.toMillis(Long.parseLong(offsetOption));
			   }
			   catch(NumberFormatException nfe)
			   {
			     throw new IllegalArgumentException(fcn_name + ": exception parsing " + offsetOption + " as Long; unable to continue.", nfe);
			   }
		   }
		}
		      
	   return adjustedUnixTime;
	}
	
	private static long handleAdjustment(String howFar)
	{
	   final String fcn_name = "handleAdjustment";
	   final boolean isFiner = log.isFinerEnabled();

	   long delta = 0;
	   long adjustment = 1;

	   // --------
	   // Grab the TimeUnit value from the last character; anything other than s, m, h or d is rejected
	   // --------
	   final int choiceSize = howFar.length() - 1;
	   // The unit is always the last character. Anything other than s, m, h or d (in either case)
	   // throws IllegalArgumentException.
	   final char tuChar = howFar.charAt( choiceSize );
	   TimeUnit tu;
	   switch (tuChar) {
	   case 's':
	   case 'S':
	   {
	      tu = TimeUnit.SECONDS;
	      break;
	   }
	   case 'm':
	   case 'M':
	   {
	      tu = TimeUnit.MINUTES;
	      break;
	   }
	   case 'h':
	   case 'H':
	   {
	      tu = TimeUnit.HOURS;
	      break;
	   }
	   case 'd':
	   case 'D':
	   {
	      tu = TimeUnit.DAYS;
	      break;
	   }
	   default:
	   {
	      throw new IllegalArgumentException(fcn_name + ": invalid time decrement (or increment) value; use s for seconds,"
	      						             + " m for minutes, h hours, or d for days in the past (-10h) or future (+10h).");
	   }
	   }
		
	   // Use the value to convert to msec.
	   final long howFarInterval = Long.parseLong( howFar.substring(1, choiceSize) );
	   // The count lies between the sign and the unit. For example, "+15m" gives 15, which is
	   // 900000 ms. A missing count, as in "+m", makes Long.parseLong throw NumberFormatException.
	   adjustment = tu.toMillis(howFarInterval);
	
	   String direction;
	   
	   // ------
	   // Figure out the delta
	   // -----
	   if ( howFar.charAt(0) == '+') {
		  delta = adjustment;  // (is already > 0 - just for clarity)
		  direction = "increment";
	   } else {
		  delta = adjustment * -1L;  // decrementing in msec
		  direction = "decrement";
	   }
	   
	   if ( isFiner )
		  log.finer( fcn_name + ": using howFar arg " + howFar + " seconds; returning " + delta + " msec " + direction + "."); 
	   
	   return delta;
	}
}
