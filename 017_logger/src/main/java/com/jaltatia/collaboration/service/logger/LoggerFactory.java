/*
 * Hands out loggers and markers through static methods that each forward to one shared
 * LoggerFactoryInterface implementation. The first call to getLoggerFactoryImpl loads that
 * implementation by class name through reflection and keeps it in a static field, which later
 * calls reuse.
 */
package com.jaltatia.collaboration.service.logger;

import java.lang.reflect.InvocationTargetException;
import java.security.ProviderException;

public final class LoggerFactory
{

	private static final String LOGGER_FACTORY_IMPL_NAME = "com.jaltatia.collaboration.service.logger.internal.LoggerFactoryImpl";

	private static LoggerFactoryInterface loggerFactoryImpl = null;

	private LoggerFactory()
	{
	}

	static synchronized LoggerFactoryInterface getLoggerFactoryImpl()
	{
		if (loggerFactoryImpl == null)
		{
			try
			{
			    Class<?> implClass = Class.forName(LOGGER_FACTORY_IMPL_NAME);
				// The class needs a public no-argument constructor. Any reflection failure becomes
				// an unchecked ProviderException, and nothing is cached, so the next call tries
				// again.
				loggerFactoryImpl = (LoggerFactoryInterface) implClass.getConstructor().newInstance();
			}
			catch (ClassNotFoundException | NoSuchMethodException  | SecurityException | InstantiationException | IllegalAccessException |  IllegalArgumentException | InvocationTargetException e) 
			{
				throw new ProviderException("Error creating LoggerFactoryImpl instance", e);
			}
		}
		return loggerFactoryImpl;
	}

	/**
	 * Replaces the cached factory for every later call; passing null makes the next lookup load
	 * the implementation again.
	 */
	static void setLoggerFactoryImpl(LoggerFactoryInterface loggerFactoryInterface)
	{
		loggerFactoryImpl = loggerFactoryInterface;
	}

	public static Logger getLogger()
	{
		return getLoggerFactoryImpl().getLogger();
	}

	public static Logger getLogger(Class<?> classInstance)
	{
		return getLoggerFactoryImpl().getLogger(classInstance);

	}

	public static Logger getLogger(String loggerName)
	{
		return getLoggerFactoryImpl().getLogger(loggerName);

	}

	public static Logger getServiceLogger(String serviceName)
	{
		return getLoggerFactoryImpl().getServiceLogger(serviceName);

	}

	public static Marker getMarker(String markerName, Object... markerValues)
	{
		return getLoggerFactoryImpl().getMarker(markerName, markerValues);

	}
}
