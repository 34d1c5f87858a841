/*
 * Stand-in for the service platform's logger implementation (LoggerFactoryInterface) over log4j2.
 * fine/finer/finest use the common logging levels (LogLevel); events go to the logger
 * "com.jaltatia.serviceEventing" as "event args", at DEBUG unless a level is given, marked ASM or
 * CLUSTER where asked; the logEventAlways forms bypass the level.
 */
package com.jaltatia.collaboration.service.logger.internal;

import com.jaltatia.collaboration.service.logger.Logger;
import com.jaltatia.collaboration.service.logger.LoggerFactoryInterface;
import com.jaltatia.collaboration.service.logger.Marker;
import com.jaltatia.common.logging.client.LogLevel;

import java.util.Arrays;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.message.ParameterizedMessage;

public class LoggerFactoryImpl implements LoggerFactoryInterface
{
	private static final String EVENT_LOGGER = "com.jaltatia.serviceEventing";
	/** Intlevel 0: enabled whatever the configured level (short of OFF). */
	private static final Level ALWAYS = Level.forName("ALWAYS", 0);

	/** The logger of the class that called LoggerFactory.getLogger(). */
	public Logger getLogger()
	{
		String caller = StackWalker.getInstance().walk(frames -> frames.map(StackWalker.StackFrame::getClassName)
				.filter(name -> !name.startsWith("com.jaltatia.collaboration.service.logger.")).findFirst().orElse(""));
		return getLogger(caller);
	}

	public Logger getLogger(Class<?> classInstance)
	{
		return getLogger(classInstance.getName());
	}

	public Logger getLogger(String loggerName)
	{
		return new Log4jLogger(LogManager.getLogger(loggerName));
	}

	public Logger getServiceLogger(String serviceName)
	{
		return getLogger(serviceName);
	}

	public Marker getMarker(String markerName, Object... markerValues)
	{
		return new MarkerImpl(markerName, markerValues);
	}

	private static final class MarkerImpl implements Marker
	{
		private final org.apache.logging.log4j.Marker log4jMarker;
		private final Object[] values;

		MarkerImpl(String name, Object[] values)
		{
			this.log4jMarker = MarkerManager.getMarker(name);
			this.values = values;
		}

		public String getMarkerName()
		{
			return log4jMarker.getName();
		}

		public Object[] getMarkerValues()
		{
			return values;
		}

		public Marker add(Marker marker)
		{
			((MarkerImpl) marker).log4jMarker.addParents(log4jMarker);
			return this;
		}
	}

	private static final class Log4jLogger implements Logger
	{
		private final org.apache.logging.log4j.Logger log;

		Log4jLogger(org.apache.logging.log4j.Logger log)
		{
			this.log = log;
		}

		private void log(Level level, Marker marker, String format, Throwable t, Object[] args)
		{
			if (log.isEnabled(level))
			{
				log.log(level, marker == null ? null : ((MarkerImpl) marker).log4jMarker,
						new ParameterizedMessage(format, args, t), t);
			}
		}

		private static void event(Level level, String marker, String event, Object[] args)
		{
			LogManager.getLogger(EVENT_LOGGER).log(level, marker == null ? null : MarkerManager.getMarker(marker),
					"{} {}", event, Arrays.toString(args));
		}

		public void trace(Object message) { log.trace(message); }
		public void trace(Object message, Throwable throwable) { log.trace(message, throwable); }
		public void trace(String format, Object... arguments) { log.trace(format, arguments); }
		public void trace(String message, Throwable throwable, Object... arguments) { log(Level.TRACE, null, message, throwable, arguments); }
		public void trace(Marker marker, String format, Object... arguments) { log(Level.TRACE, marker, format, null, arguments); }
		public void trace(Marker marker, String format, Throwable throwable, Object... arguments) { log(Level.TRACE, marker, format, throwable, arguments); }

		public void finest(Object message) { log.log(LogLevel.FINEST.getLo4jLevel(), message); }
		public void finest(Object message, Throwable throwable) { log.log(LogLevel.FINEST.getLo4jLevel(), message, throwable); }
		public void finer(Object message) { log.log(LogLevel.FINER.getLo4jLevel(), message); }
		public void finer(Object message, Throwable throwable) { log.log(LogLevel.FINER.getLo4jLevel(), message, throwable); }
		public void fine(Object message) { log.log(LogLevel.FINE.getLo4jLevel(), message); }
		public void fine(Object message, Throwable throwable) { log.log(LogLevel.FINE.getLo4jLevel(), message, throwable); }

		public void debug(Object message) { log.debug(message); }
		public void debug(Object message, Throwable throwable) { log.debug(message, throwable); }
		public void debug(String format, Object... arguments) { log.debug(format, arguments); }
		public void debug(String format, Throwable throwable, Object... arguments) { log(Level.DEBUG, null, format, throwable, arguments); }
		public void debug(Marker marker, String format, Object... arguments) { log(Level.DEBUG, marker, format, null, arguments); }
		public void debug(Marker marker, String format, Throwable throwable, Object... arguments) { log(Level.DEBUG, marker, format, throwable, arguments); }

		public void info(Object message) { log.info(message); }
		public void info(Object message, Throwable throwable) { log.info(message, throwable); }
		public void info(String format, Object... arguments) { log.info(format, arguments); }
		public void info(String format, Throwable throwable, Object... arguments) { log(Level.INFO, null, format, throwable, arguments); }
		public void info(Marker marker, String format, Object... arguments) { log(Level.INFO, marker, format, null, arguments); }
		public void info(Marker marker, String format, Throwable throwable, Object... arguments) { log(Level.INFO, marker, format, throwable, arguments); }

		public void warn(Object message) { log.warn(message); }
		public void warn(Object message, Throwable throwable) { log.warn(message, throwable); }
		public void warn(String format, Object... arguments) { log.warn(format, arguments); }
		public void warn(String format, Throwable throwable, Object... arguments) { log(Level.WARN, null, format, throwable, arguments); }
		public void warn(Marker marker, String format, Object... arguments) { log(Level.WARN, marker, format, null, arguments); }
		public void warn(Marker marker, String format, Throwable throwable, Object... arguments) { log(Level.WARN, marker, format, throwable, arguments); }

		public void error(Object message) { log.error(message); }
		public void error(Object message, Throwable throwable) { log.error(message, throwable); }
		public void error(String format, Object... arguments) { log.error(format, arguments); }
		public void error(String format, Throwable throwable, Object... arguments) { log(Level.ERROR, null, format, throwable, arguments); }
		public void error(Marker marker, String format, Object... arguments) { log(Level.ERROR, marker, format, null, arguments); }
		public void error(Marker marker, String format, Throwable throwable, Object... arguments) { log(Level.ERROR, marker, format, throwable, arguments); }

		public void fatal(Object message) { log.fatal(message); }
		public void fatal(Object message, Throwable throwable) { log.fatal(message, throwable); }
		public void fatal(String format, Object... arguments) { log.fatal(format, arguments); }
		public void fatal(String format, Throwable throwable, Object... arguments) { log(Level.FATAL, null, format, throwable, arguments); }
		public void fatal(Marker marker, String format, Object... arguments) { log(Level.FATAL, marker, format, null, arguments); }
		public void fatal(Marker marker, String format, Throwable throwable, Object... arguments) { log(Level.FATAL, marker, format, throwable, arguments); }

		public boolean isTraceEnabled() { return log.isTraceEnabled(); }
		public boolean isFinestEnabled() { return log.isEnabled(LogLevel.FINEST.getLo4jLevel()); }
		public boolean isFinerEnabled() { return log.isEnabled(LogLevel.FINER.getLo4jLevel()); }
		public boolean isFineEnabled() { return log.isEnabled(LogLevel.FINE.getLo4jLevel()); }
		public boolean isDebugEnabled() { return log.isDebugEnabled(); }
		public boolean isInfoEnabled() { return log.isInfoEnabled(); }
		public boolean isWarnEnabled() { return log.isWarnEnabled(); }
		public boolean isErrorEnabled() { return log.isErrorEnabled(); }

		public void logEvent(String event, Object... arguments) { event(Level.DEBUG, null, event, arguments); }
		/** logLevel is a LogLevel name: INFO, FINE, FINER or FINEST. */
		public void logEventWithLevel(String event, String logLevel, Object... messageParams) { event(LogLevel.valueOf(logLevel).getLo4jLevel(), null, event, messageParams); }
		public void logEventAsm(String event, Object... arguments) { event(Level.DEBUG, "ASM", event, arguments); }
		public void logClusterLevelEvent(String event, Object... messageParams) { event(Level.DEBUG, "CLUSTER", event, messageParams); }
		public void logClusterLevelEventAsm(String event, Object... messageParams) { event(Level.DEBUG, "CLUSTER_ASM", event, messageParams); }
		public void logEventAlways(String event, Object... messageParams) { event(ALWAYS, null, event, messageParams); }
		public void logEventAlwaysAsm(String event, Object... messageParams) { event(ALWAYS, "ASM", event, messageParams); }
	}
}
