/*
 * Specializes DigitTree for DigitMapRow entries. Each insert, delete, update or lookup wraps the
 * given row in a new DigitMapRouterMatcher before handing it to the tree, and a found best match
 * is turned into a route id.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.LogLevel;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;

public class DigitMapRouter extends DigitTree<DigitMapRow> implements Serializable {
    private final static Logger log = AsmLogger.getLogger(DigitMapRouter.class);
    private static final long serialVersionUID = 4172685182703741357L;
    
    public void insert(String init, short len, short maxlen, DigitMapRow row) {
        insert(init, len, maxlen, row, new DigitMapRouterMatcher(row));
    }

    public void delete(String init, short len, short maxlen, DigitMapRow row) {
        delete(init, len, maxlen, new DigitMapRouterMatcher(row));
    }

    public void update(String init, short len, short maxlen, DigitMapRow row) {
        update(init, len, maxlen, row, new DigitMapRouterMatcher(row));
    }
    
    public DigitMapRow findBestMatch(String seq) {
        // Lookups build the matcher with no row, so only the digit sequence drives the search.
        return super.findBestMatch(seq, new DigitMapRouterMatcher(null));
    }
    
    public Long getRoute(String aSeq) {
        DigitMapRow adst = findBestMatch(aSeq);
        // The fine-level check skips building the log message when that level is off.
        if (log.isFineEnabled()) log.fine("getRoute(\""+aSeq+"\") found " + adst);
        // Returns null when no row matches, otherwise the matching row's id boxed as a Long.
        return ((adst == null) ? null : Long.valueOf(adst.getId()));
    }

    @Override
    public String toString() {
        return dumpTree();
    }
    
    
    /**
     * JUnit-specific method.
     */
    public static void setLogLevelForJUnit() {
        // The logger is static, so this level applies to every DigitMapRouter in the process.
        log.setLevel(LogLevel.INFO);
    }
}
