package com.jaltatia.asm.core;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.dao.LocalParamDAO;
import com.jaltatia.common.logging.client.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the Limits of each public field of AsmConstants.LOCAL_PARAMETERS by field name, and reads
 * and stores the values through LocalParamDAO.
 */
public class LocalSettings {

	private static final Logger log = AsmLogger.getLogger(LocalSettings.class);

	protected static Map<String, Limits> limitMap = null;
	protected static List<Field> loadedFields = null;
	protected static DMFactory dmFactory = null;
	
	// Scaled default values are divided by this number and multiplied by the
	// actual number of CPUs in the system.
	protected static final int MAX_PROFILE_CPUS = 20;

	static {
		// Runs once, when the class is first used, so limitMap is filled before any lookup.
		loadLocalSettings(AsmConstants.LOCAL_PARAMETERS.class);
	}

	public static void setJUnitDMFactory(DMFactory dmFactory) {
		LocalSettings.dmFactory = dmFactory;
	}

	protected static DMFactory getDMFactory() {
		if ( AsmCommon.jUnitEnvironment ) {
			return dmFactory;
		} else {
			return DMFactory.getInstance();
		}
	}

	/**
	 * May be called again with further classes. A field name already known replaces its earlier
	 * Limits, and loadedFields gains each field only once.
	 */
	protected static synchronized void loadLocalSettings(
			Class<?> localParameters) {
		if (limitMap == null) {
			limitMap = new ConcurrentHashMap<String, Limits>();
			loadedFields = new ArrayList<Field>();
		}
		for (Field field : localParameters.getFields()) {

			Limits limits = (Limits) field.getAnnotation(Limits.class);
			limitMap.put(field.getName(), limits);

			// Check if a field has been loaded before, if not add it to the
			// loadedFields list
			if (!loadedFields.contains(field)) {
				loadedFields.add(field);
			}
		}
	}

	/**
	 * Verify the ranges of a Local Parameter field value and return the name
	 * of that field (case ignored when matching).
	 * 
	 * @param settingName
	 *            Possible name of field that is being checked
	 * @param value
	 *            Value to verify limit
	 * @return Name of the field, or null if no field matches
	 * @throws IllegalArgumentException
	 *             if the value is out of range or of an unsupported type
	 */
	public static String verifyLimits(String settingName, String value)
			throws IllegalArgumentException {

		// Names match case-insensitively and the declared spelling is returned. With no match,
		// null is returned and no check is made.
		String foundField = null;

		for (Map.Entry<String, Limits> field : limitMap.entrySet()) {

			String name = field.getKey();

			if (name.equalsIgnoreCase( settingName ) ) {
				Limits limits = field.getValue();

				if (limits == null) {
					log
							.error("SMConsole unable to set local setting \""
									+ settingName
									+ "\" due to lack of Limits annotation");
					throw new IllegalArgumentException(
							"Setting is broken. No Limits annotation was provided for it.");
				}

				// Check range of the value
				if (limits.type().equals(Long.class)
						|| limits.type().equals(Integer.class)) {
					// A malformed number throws NumberFormatException, which is itself an
					// IllegalArgumentException.
					long parsedValue = Long.parseLong(value);

					if (limits.minimum() != Long.MIN_VALUE
							&& parsedValue < limits.minimum()) {
						throw new IllegalArgumentException(
								"minimum value " + limits.minimum()
										+ " exceeded!");
					}

					if (limits.maximum() != Long.MAX_VALUE
							&& parsedValue > limits.maximum()) {
						throw new IllegalArgumentException(
								"maximum value " + limits.maximum()
										+ " exceeded!");
					}

				} else if (limits.type().equals(Float.class)
						|| limits.type().equals(Double.class)) {
					// The bounds are still long values here, so a limit cannot be fractional.
					double parsedValue = Double.parseDouble(value);

					if (limits.minimum() != Long.MIN_VALUE
							&& parsedValue < limits.minimum()) {
						throw new IllegalArgumentException(
								"minimum value " + limits.minimum()
										+ " exceeded!");
					}

					if (limits.maximum() != Long.MAX_VALUE
							&& parsedValue > limits.maximum()) {
						throw new IllegalArgumentException(
								"maximum value " + limits.maximum()
										+ " exceeded!");
					}

				} else if (limits.type().equals(Boolean.class)) {
					if (value.equalsIgnoreCase("false")
							|| value.equalsIgnoreCase("true")) {
						// Don't do anything
					} else {
						throw new IllegalArgumentException(
								"incorrect boolean value: " + value);
					}
				} else if (!limits.type().equals(String.class)) {
					// Any type other than those above and String is refused. String values are
					// accepted without checks.
					log.error("SMConsole unable to set local setting \""
							+ settingName + "\" of type "
							+ limits.type().toString());
					throw new IllegalArgumentException("type "
							+ limits.type().toString() + " not supported!");
				}

				if (log.isFinestEnabled()) {
					log.finest("verifyLimits: Found " + name + " and verified.");
				}

				foundField = name;
			}
		}

		return foundField;
	}

	/**
	 * Provides the local parameter's value. If value could not be found in the
	 * database, then the default value will be returned AND will be written to
	 * the database.
	 * 
	 * @param paramName
	 *            Name of the local parameter
	 * @return value of the local parameter. Returns NULL if field was not found
	 *         or was incorrectly setup.
	 */
	public static String getLocalParameter(String paramName) {
		// The exact name is looked up first. The loop below retries with the declared spelling of
		// a case-insensitive match.
		String dbValue = getDBValue(paramName);
		if (dbValue != null) {
			return dbValue;
		}

		for (Map.Entry<String, Limits> field : limitMap.entrySet()) {
			String name = field.getKey();

			if (name.equalsIgnoreCase(paramName)) {
				dbValue = null;
				try {
					dbValue = getDBValue(name);
				} catch (Exception e) {
					log.warn("Error getting " + name + " value from database.");
				}

				if (dbValue != null) {
					return dbValue;
				}

				Limits limits = field.getValue();

				if (limits != null) {
					// The default is stored so that later reads find it in the database.
					String defaultValue = getDefaultValue( limits );

					try {
						setDBValue(name, defaultValue);
					} catch (Exception e) {
						// Failure to store the default value is ignored
					}
					return defaultValue;
				}
				break;
			}
		}

		if (log.isFinestEnabled()) {
			log.finest("getLocalParameter: paramName not found: " + paramName);
		}
		// Still null here for an unknown name or a field without Limits.
		return dbValue;
	}

	public static String getDefaultValue(final String settingName) {
		for (Map.Entry<String, Limits> field : limitMap.entrySet()) {
			if( field.getKey().equalsIgnoreCase( settingName ) ) {
				return getDefaultValue( field.getValue() );
			}
		}
		return null;
	}
	
	public static String getDefaultValue( final Limits limits ) {
		return limits.scaleToProfile() ? 
			scaleToProfile(limits.defaultValue()) : limits.defaultValue();
	}
	
	/**
	 * Rounds to the nearest integer: a default of 25 on 6 CPUs gives (150 + 10) / 20 = 8. A
	 * non-numeric default is returned unscaled.
	 */
	private static String scaleToProfile(String defaultValue) {
	    if (defaultValue == null) {
	        return null;
	    }

		try {
			long longValue = Long.parseLong(defaultValue);
			// Adding half of the divisor for rounding to the nearest integer
			defaultValue = Long.toString(
					(longValue*Runtime.getRuntime().availableProcessors() + (MAX_PROFILE_CPUS / 2)) / MAX_PROFILE_CPUS);

		} catch (NumberFormatException e) {
			log.warn("Cannot scale local setting, bad defaultValue number format: "
							+ defaultValue);
		}
		return defaultValue;
	}

	public static String getDBValue(String name) {
		// With no test factory set, reads return null, so callers use their defaults.
		if (AsmCommon.jUnitEnvironment && dmFactory == null) {
			return null;
		} else {
			return ((LocalParamDAO) getDMFactory().getDataMgr(
					LocalParamDAO.class)).getParameter(name);
		}
	}

	public static void setDBValue(String name, String value) {
		if (AsmCommon.jUnitEnvironment && dmFactory == null) {
			return;
		} else {
			((LocalParamDAO) getDMFactory()
					.getDataMgr(LocalParamDAO.class)).setParameter(name, value);
		}
	}

	public static List<Field> getLoadedSettings() {
		// Returns a sorted copy, so callers cannot reorder or change loadedFields.
		List<Field> rtnList = new ArrayList<Field>(loadedFields);
		Collections.sort(rtnList, new Comparator<Field>() {

			@Override
			public int compare(Field o1, Field o2) {
				return o1.getName().compareTo(o2.getName());
			}

		});
		return rtnList;
	}

	/**
	 * A missing or non-numeric value falls back to 2, because parseInt throws
	 * NumberFormatException on null.
	 */
	public static Integer getDatabaseRetries() {
		try {
			return Integer.parseInt(getLocalParameter("DATABASE_RETRIES"));
		} catch (NumberFormatException e) {
			return 2;
		}
	}

	public static Integer getDatabaseTimeout() {
		try {
			return Integer.parseInt(getLocalParameter("DATABASE_TIMEOUT"));
		} catch (NumberFormatException e) {
			return 10000;
		}
	}

	public static Long getJGroupTypeRetryInterval() {
		try {
			// The stored value is multiplied by 1000. The fallback 10000 is already in the
			// multiplied unit.
			return 1000 * Long.parseLong(getLocalParameter("JGROUP_TYPE_RETRY_INTERVAL"));
		} catch (NumberFormatException e) {
			return 10000L;
		}
	}

	public static int getMinContiguousEventsForReinit() {
		try {
			return Integer.parseInt(getLocalParameter("MIN_CONTIG_EVENTS_REINIT"));
		} catch (NumberFormatException e) {
			return 50;
		}
	}

	public static double getMinThresholdContiguousEventsForReinit() {
		try {
			return Double.parseDouble(getLocalParameter("MIN_CONTIG_EVENTS_REINIT_THRESHOLD"));
		} catch (NumberFormatException e) {
			return 0.10;
		}
	}

	public static int getAssetMonitoringInterval() {
		try {
			return Integer.parseInt(getLocalParameter("ASSET_MONITORING_INTERVAL"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
