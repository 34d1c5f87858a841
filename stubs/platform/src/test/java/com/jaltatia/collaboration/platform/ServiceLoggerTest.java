package com.jaltatia.collaboration.platform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.collaboration.util.logger.Logger;
import com.jaltatia.zephyr.platform.dao.AusInstanceDAO;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A service logs with its name-version prefix and logs an event code under its name. */
class ServiceLoggerTest {

    @Test
    void serviceLogsMessageAndEvent() {
        StringWriter out = capture();
        Logger logger = Logger.getLogger(ServiceLoggerTest.class);
        logger.error("no route");
        logger.logEvent("CALL_0001", "alice");
        assertTrue(out.toString().contains("sampleservice-1.0 - no route"), out.toString());
        assertTrue(out.toString().contains("com.jaltatia.serviceEventing com.jaltatia.ceservices sampleservice_CALL_0001 [alice]"), out.toString());
    }

    /** While this node is administered to deny new services, a logger without a service name logs the event code. */
    @Test
    void loggerWithoutServiceLogsDeniedEvent() throws Exception {
        ThisAusNode.provision();
        ThisAusNode.row("zr_fsinstance", "id, sipentity_id, managementaccesspointhostname, cluster_id, admined_to_deny_new_service", 901L, 9010L, "127.0.0.1", 90L, true);
        DMFactory.getInstance().getDataMgr(AusInstanceDAO.class).reinit();
        try {
            StringWriter out = capture();
            new Logger("plain").logEvent("CALL_0002", "bob");
            assertTrue(out.toString().contains("Deny New Service State - CALL_0002"), out.toString());
        } finally {
            ThisAusNode.provision();
        }
    }

    /** The platform's log4j2.properties with its commented logger line in use gives the service its own prefix. */
    @Test
    void serviceWithOwnLoggerLineLogsWithItsName(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("log4j2.properties"),
                Files.readString(Path.of("conf/log4j2.properties")).replace("#logger.", "logger."));
        Field field = Logger.class.getDeclaredField("log4jPropertiesDir");
        field.setAccessible(true);
        Object fixed = field.get(null);
        field.set(null, dir.toString());
        try {
            StringWriter out = capture();
            Logger.getLogger("sampleservice").info("ready");
            assertTrue(out.toString().contains("sampleservice sampleservice - ready"), out.toString());
        } finally {
            field.set(null, fixed);
        }
    }

    private static StringWriter capture() {
        StringWriter out = new StringWriter();
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        WriterAppender appender = WriterAppender.newBuilder().setName("service").setTarget(out)
                .setLayout(PatternLayout.newBuilder().withPattern("%c %m%n").build()).build();
        appender.start();
        ctx.getConfiguration().getRootLogger().removeAppender("service");
        ctx.getConfiguration().getRootLogger().addAppender(appender, null, null);
        ctx.getConfiguration().getRootLogger().setLevel(Level.INFO);
        ctx.updateLoggers();
        return out;
    }
}
