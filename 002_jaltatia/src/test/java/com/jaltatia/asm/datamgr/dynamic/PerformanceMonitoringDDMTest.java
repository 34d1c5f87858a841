package com.jaltatia.asm.datamgr.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.objectapi.PerformanceMonitoringEvent;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Performance counters kept per second by the data manager the factory loads (it follows
 * LocationDAO, so the asm PostgreSQL database must be up).
 */
class PerformanceMonitoringDDMTest {

    @Test
    void countsAddUpPerKeyAndOldWindowsAreRefused() {
        DMFactory.setTryJndi(false);
        PerformanceMonitoringDDM pm = DMFactory.getInstance().getDataMgr(PerformanceMonitoringDDM.class);
        long since = System.currentTimeMillis() / 1000 - 1;
        pm.logLocationEvent(7L, "CALLS", 2);
        pm.logLocationEvent(7L, "CALLS", 3);
        pm.logSMEvent(1L, "CALLS", 1);

        assertEquals(5, pm.getCountForLocation(7L, "CALLS", since));
        List<PerformanceMonitoringEvent> all = pm.getAllPerformanceMonitoringData(60);
        assertEquals(2, all.size());
        assertThrows(IllegalArgumentException.class, () -> pm.getCountForLocation(7L, "CALLS", since - 600));
    }
}
