package com.jaltatia.collaboration.platform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.collaboration.util.logger.Logger;
import java.io.StringWriter;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;

/** J39: a service logs with its name-version prefix and logs an event code under its name. */
class ServiceLoggerTest {

    @Test
    void serviceLogsMessageAndEvent() {
        StringWriter out = new StringWriter();
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        WriterAppender appender = WriterAppender.newBuilder().setName("service").setTarget(out)
                .setLayout(PatternLayout.newBuilder().withPattern("%c %m%n").build()).build();
        appender.start();
        ctx.getConfiguration().getRootLogger().addAppender(appender, null, null);
        ctx.getConfiguration().getRootLogger().setLevel(Level.INFO);
        ctx.updateLoggers();
        Logger logger = Logger.getLogger(ServiceLoggerTest.class);
        logger.error("no route");
        logger.logEvent("CALL_0001", "alice");
        assertTrue(out.toString().contains("sampleservice-1.0 - no route"), out.toString());
        assertTrue(out.toString().contains("com.jaltatia.serviceEventing com.jaltatia.ceservices sampleservice_CALL_0001 [alice]"), out.toString());
    }
}
