/*
 * Feeds GenericAlarmHandler a database failure and watches the event texts its EventLogger writes
 * through log4j2. A root-logger appender copies them into an in-memory list. The recovery object's
 * answers follow a flag that the test flips to let the poll succeed. stop resets the handler,
 * GenericAlarm's test settings, the environment flag and the appender after each test, so no state
 * carries over.
 */
package com.jaltatia.asm.alarming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.exceptions.DMException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A database connection failure raises a polling alarm whose warning, alarm and clear events
 * go out through EventLogger and the common-logging replacement (log4j2), here caught in memory.
 */
class GenericAlarmHandlerTest {
    /**
     * Filled by logging on the handler's threads and read by the test thread, hence a
     * copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * volatile so the polling thread sees the test thread's switch to true.
     */
    private volatile boolean databaseUp;

    /** The failed object the alarm polls. */
    private final GenericAlarmRecoveryIntf connection = new GenericAlarmRecoveryIntf() {
        // Both recovery hooks return false until databaseUp is set, so the failure persists and
        // the alarm is raised.
        public boolean preAlarmAttemptRecovery(GenericAlarm alarm) {
            return databaseUp;
        }

        public boolean postAlarmAttemptRecovery(GenericAlarm alarm) {
            return databaseUp;
        }
    };

    @AfterEach
    void stop() {
        // The handler is shut down before the alarm settings are reset, so no poll runs with the
        // reset values.
        GenericAlarmHandler.shutdown();
        GenericAlarm.setForJunit(null, -1, -1L);
        AsmCommon.jUnitEnvironment = false;
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        // Detaching the appender by its name "events" stops later tests from collecting into this
        // instance's list.
        ctx.getConfiguration().getRootLogger().removeAppender("events");
        ctx.updateLoggers();
    }

    @Test
    void connectionAlarmIsRaisedAndClearedWhenThePollSucceeds() throws Exception {
        AsmCommon.jUnitEnvironment = true; // settings without the database: ALARM_IMMEDIATELY=false
        captureEvents();
        GenericAlarm.setForJunit(null, 2, 50); // 2 retries before alarming, polled every 50 ms
        GenericAlarmHandler.create();

        GenericAlarmHandler.handleFailureEvent(connection,
                new DMException("connect", new SQLException("refused", "08001")));
        // The alarm follows only after the retries, so the test polls for it instead of asserting
        // at once.
        waitFor("OP_CDAO50001");
        databaseUp = true;
        waitFor("OP_CDAO50005");
        assertTrue(events.get(0).contains("OP_CDAO50004"), events.toString()); // warning first

        // An alarm key that was never raised cannot be cleared and yields false.
        assertFalse(GenericAlarmHandler.manuallyClearEvent("NoSuchAlarm_key"));
    }

    @Test
    void applicationCleanupAfterShutdown() {
        GenericAlarmHandler.create();
        GenericAlarmHandler.shutdown();
        // Calling the application cleanup after shutdown must not throw, and nothing is left to
        // print.
        GenericAlarmHandler.shutdownByApp(); // what DMFactory.unRegister calls
        assertEquals("", GenericAlarmHandler.printDetails());
    }

    /**
     * Polls up to 100 times at 20 ms, about two seconds, then asserts, showing all collected
     * events if the code never came.
     */
    private void waitFor(String code) throws InterruptedException {
        for (int i = 0; i < 100 && events.stream().noneMatch(e -> e.contains(code)); i++) {
            Thread.sleep(20);
        }
        assertTrue(events.stream().anyMatch(e -> e.contains(code)), code + " not in " + events);
    }

    private void captureEvents() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration cfg = ctx.getConfiguration();
        AbstractAppender appender = new AbstractAppender("events", null, null, true, Property.EMPTY_ARRAY) {
            public void append(LogEvent e) {
                // Only loggers whose name ends in EventLogger count; any other log output is
                // ignored.
                if (e.getLoggerName().endsWith("EventLogger")) {
                    events.add(e.getMessage().getFormattedMessage());
                }
            }
        };
        appender.start();
        cfg.getRootLogger().addAppender(appender, Level.ALL, null);
        // The appender accepts every level, but the root level INFO still drops finer events
        // before they reach it.
        cfg.getRootLogger().setLevel(Level.INFO);
        ctx.updateLoggers();
    }
}
