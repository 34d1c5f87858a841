/*
 * Digit tree keyed by DigitMapRow entries: insert and delete unpack a DigitPattern into its digits
 * and min and max lengths and pass a matcher built around the row, while lookups pass a matcher
 * holding no row. getRoute then turns the best-matching row into its id.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmLoggerUtil;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;

import org.apache.logging.log4j.Level;

/**
 * Digit tree used to find the routing destination. The best matching row's id
 * identifies the route.
 */
public class DigitMapRouter extends DigitTree<DigitMapRow> implements
                                                          Serializable {
    private static final Logger log = AsmLogger
            .getLogger(DigitMapRouter.class);
    private static final long serialVersionUID = 4172685182703741357L;

    public void insert(DigitPattern pattern, DigitMapRow row) {
        insert(pattern.getDigits(), pattern.getMin(), pattern.getMax(), row,
               new DigitMapRouterMatcher(row));
    }

    public void delete(DigitPattern pattern, DigitMapRow row) {
        delete(pattern.getDigits(), pattern.getMin(), pattern.getMax(),
               new DigitMapRouterMatcher(row));
    }

    public DigitMapRow findBestMatch(String digits) {
        return super.findBestMatch(digits, new DigitMapRouterMatcher(null));
    }

    public Long getRoute(String digits) {
        DigitMapRow row = findBestMatch(digits);
        // The guard keeps the message string from being built when fine logging is off.
        if (log.isFineEnabled()) {
            log.fine("getRoute(\"" + digits + "\") found " + row);
        }
        // No match yields null rather than an id.
        return (row == null) ? null : row.getId();
    }

    public String toString() {
        return dumpTree();
    }

    /**
     * Sets the log level used by the junit tests.
     */
    public static void setLogLevelForJUnit() {
        AsmLoggerUtil.setLogLevel(DigitMapRouter.class, Level.INFO);
    }
}
