package com.jaltatia.collaboration.service.logger;

/**
 * Offers major levels of logging, it is the service developers responsibility to handle autocommit behavior.
 *
 */
public interface Logger 
{

    /**
     * Log a message object with the TRACE level.
     * 
     * @param message
     */
    public void trace(Object message);

    /**
     * Java binds a call with just a message and a Throwable here, not to the format forms, because
     * fixed-arity overloads are resolved before varargs ones.
     */
    public void trace(Object message, Throwable throwable);

    /**
     * Log a message with the TRACE level.
     * 
     * @param format the format string
     * @param arguments the arguments
     */
    public void trace(String format, Object... arguments);

    /**
     * Log an exception (throwable) at the TRACE LEVEL with an accompanying message
     * 
     * @param message
     * @param throwable
     * @param arguments
     */
    public void trace(String message, Throwable throwable, Object... arguments);

    /**
     * These Marker forms cannot clash with the String format forms: String is final, so no
     * argument is both.
     */
    public void trace(Marker marker, String format, Object... arguments);

    /**
     * The Throwable must come right after the format; one passed last is taken as a plain element
     * of arguments.
     */
    public void trace(Marker marker, String format, Throwable throwable, Object... arguments);

    /**
     * finest, finer and fine accept only a prebuilt message object, so building costly text should
     * be guarded by the matching enabled check.
     */
    public void finest(Object message);

    public void finest(Object message, Throwable throwable);

    public void finer(Object message);

    public void finer(Object message, Throwable throwable);

    public void fine(Object message);

    public void fine(Object message, Throwable throwable);

    public void debug(Object message);

    public void debug(Object message, Throwable throwable);

    /**
     * A null message binds to debug(Object), not this form, since fixed-arity candidates are tried
     * first.
     */
    public void debug(String format, Object... arguments);

    /**
     * A call with a format, a Throwable and further arguments binds here as the most specific
     * varargs form; with no further arguments it binds to debug(Object, Throwable).
     */
    public void debug(String format, Throwable throwable, Object... arguments);

    public void debug(Marker marker, String format, Object... arguments);

    public void debug(Marker marker, String format, Throwable throwable, Object... arguments);

    public void info(Object message);

    public void info(Object message, Throwable throwable);

    public void info(String format, Object... arguments);

    public void info(String format, Throwable throwable, Object... arguments);

    public void info(Marker marker, String format, Object... arguments);

    public void info(Marker marker, String format, Throwable throwable, Object... arguments);

    public void warn(Object message);

    public void warn(Object message, Throwable throwable);

    public void warn(String format, Object... arguments);

    public void warn(String format, Throwable throwable, Object... arguments);

    public void warn(Marker marker, String format, Object... arguments);

    public void warn(Marker marker, String format, Throwable throwable, Object... arguments);

    public void error(Object message);

    public void error(Object message, Throwable throwable);

    public void error(String format, Object... arguments);

    public void error(String format, Throwable throwable, Object... arguments);

    public void error(Marker marker, String format, Object... arguments);

    public void error(Marker marker, String format, Throwable throwable, Object... arguments);

    public void fatal(Object message);

    public void fatal(Object message, Throwable throwable);

    public void fatal(String format, Object... arguments);

    public void fatal(String format, Throwable throwable, Object... arguments);

    public void fatal(Marker marker, String format, Object... arguments);

    public void fatal(Marker marker, String format, Throwable throwable, Object... arguments);

    /**
     * Each enabled check lets callers skip building arguments when the level is off.
     */
    public boolean isTraceEnabled();

    public boolean isFinestEnabled();

    public boolean isFinerEnabled();

    public boolean isFineEnabled();

    public boolean isDebugEnabled();

    public boolean isInfoEnabled();

    public boolean isWarnEnabled();

    public boolean isErrorEnabled();

    /**
     * Appends message to the log file with DEBUG level </BR> Note: service developers responsibility to handle autocommit
     * behavior
     * 
     * @param event
     *            - unique event givent to each logged message in the form <PRODUCTID>_<COMPONENTID>_<NUMBERID>
     *            example: BSMGW_SIP_01234
     * @param arguments
     */
    public void logEvent(String event, Object... arguments);

    /**
     * Appends event to the log file with a given LOG level
     * <p>
     * Note: service developers responsibility to handle autocommit behavior
     * </p>
     * 
     * @param event
     *            - unique event givent to each logged message in the form <PRODUCTID>_<COMPONENTID>_<NUMBERID>
     *            example: BSMGW_SIP_01234
     * @param logLevel
     *            - Logging level should be 'INFO', 'FINE', 'FINER', 'FINEST'
     * @param messageParams
     * 
     */
    public void logEventWithLevel(String event, String logLevel, Object... messageParams);

    /**
     * Logs/Appends event to the log file as an ASM event.
     * 
     * @param event
     * @param arguments
     */
    public void logEventAsm(String event, Object... arguments);

    /**
     * Logs/Appends event/message to the log file
     * <p>
     * Note: service developers responsibility to handle autocommit behavior
     * </p>
     * 
     * @param event
     *            - unique event givent to each logged message in the form <PRODUCTID>_<COMPONENTID>_<NUMBERID> example:
     *            BSMGW_SIP_01234
     * @param messageParams
     * 
     */
    public void logClusterLevelEvent(String event, Object... messageParams);

    /**
     * Logs/Appends event/message to the log file
     * <p>
     * Note: service developers responsibility to handle autocommit behavior
     * </p>
     * 
     * @param event
     *            - unique event given to each logged message in the form <PRODUCTID>_<COMPONENTID>_<NUMBERID> example:
     *            BSMGW_SIP_01234
     * @param messageParams
     * 
     */
    public void logClusterLevelEventAsm(String event, Object... messageParams);

    /**
     * Logs/Appends event to the log file
     * <p>
     * Note: service developers responsibility to handle autocommit behavior
     * </p>
     * 
     * @param event
     *            - unique event givent to each logged message in the form <PRODUCTID>_<COMPONENTID>_<NUMBERID> example:
     *            BSMGW_SIP_01234
     * @param messageParams
     * 
     */
    
    public void logEventAlways(String event, Object... messageParams);

    /**
     * Logs/Appends event to the log file.
     * <p>
     * Note: service developers responsibility to handle autocommit behavior
     * </p>
     * 
     * @param event
     *            - unique event givent to each logged message in the form <PRODUCTID>_<COMPONENTID>_<NUMBERID> example:
     *            BSMGW_SIP_01234
     * @param messageParams
     * 
     */
    public void logEventAlwaysAsm(String event, Object... messageParams);

}
