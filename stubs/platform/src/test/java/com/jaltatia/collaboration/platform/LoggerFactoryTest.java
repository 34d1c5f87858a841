package com.jaltatia.collaboration.platform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.collaboration.service.logger.Logger;
import com.jaltatia.collaboration.service.logger.LoggerFactory;

import java.io.StringWriter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A service logs through the SDK's LoggerFactory. */
class LoggerFactoryTest {
    private static final StringWriter OUT = new StringWriter();

    @BeforeAll
    static void captureLog() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        WriterAppender appender = WriterAppender.newBuilder().setName("test").setTarget(OUT)
                .setLayout(PatternLayout.newBuilder().withPattern("%p %c %m%n").build()).build();
        appender.start();
        ctx.getConfiguration().getRootLogger().addAppender(appender, null, null);
        ctx.getConfiguration().getRootLogger().setLevel(Level.INFO);
        ctx.updateLoggers();
    }

    @Test
    void serviceLoggerWritesFormattedMessage() {
        Logger logger = LoggerFactory.getServiceLogger("lottery");
        logger.info("drawn {}", 42);
        logger.fine("not at INFO");
        assertTrue(OUT.toString().contains("INFO lottery drawn 42"), OUT.toString());
        assertFalse(OUT.toString().contains("not at INFO"));
    }

    @Test
    void eventsBelowLevelAreDroppedUnlessAlways() {
        Logger logger = LoggerFactory.getLogger();
        logger.logEvent("LOT_APP_00001", "dropped");
        logger.logEventAlways("LOT_APP_00002", "kept");
        assertFalse(OUT.toString().contains("LOT_APP_00001"));
        assertTrue(OUT.toString().contains("com.jaltatia.serviceEventing LOT_APP_00002 [kept]"), OUT.toString());
    }
}
