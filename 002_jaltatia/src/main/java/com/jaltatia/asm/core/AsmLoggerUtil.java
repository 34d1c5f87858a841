package com.jaltatia.asm.core;

import com.jaltatia.common.logging.client.LogLevel;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class AsmLoggerUtil {
	/**
	 * Utility method to set the log level for the LOGGER instance associated with the specified java class.
	 * 
	 * @param associatedClass The call which java instance should be associated with the Logger instance the log level should be
	 *     changed. The LOGGER instance is derived from this class name by log4j.
	 * @param level The log level to be set.
	 */
	static public void setLogLevel(Class<?> associatedClass, LogLevel level) {
		setLogLevel(associatedClass, level.getLo4jLevel());
	}
	
	/**
	 * Utility method to set the log level for the LOGGER instance associated with the specified java class (represented by its full
	 * qualified name).
	 * 
	 * @param className The call which fully qualified name should be associated with the Logger instance the log level should be
	 *     changed.
	 * @param level The log level to be set.
	 */
	static public void setLogLevel(String className, LogLevel level) {
		Logger logger = LogManager.getLogger(className);
		Configurator.setLevel(logger, level.getLo4jLevel());
	}

	/**
	 * Utility method to set the log level for the LOGGER instance associated with the specified java class.
	 * 
	 * @param associatedClass The call which java instance should be associated with the Logger instance the log level should be
	 *     changed. The LOGGER instance is derived from this class name by log4j.
	 * @param level The log level to be set.
	 */
	static public void setLogLevel(Class<?> associatedClass, Level level) {
		Logger logger = LogManager.getLogger(associatedClass);
		Configurator.setLevel(logger.getName(), level);
	}
}
