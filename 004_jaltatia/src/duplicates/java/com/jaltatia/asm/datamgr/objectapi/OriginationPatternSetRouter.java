/*
 * Routes digit strings to origination pattern rows stored in the inherited digit tree. Every
 * operation creates an OriginationPatternSetRouterMatcher. Insert, delete and update bind it to
 * the given row, so they act only on nodes with that row's id. Lookups pass null, so any node
 * matches and the matcher alone picks among candidates: the deeper of two non-range rows,
 * otherwise the narrower range.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.LogLevel;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.util.TreeSet;

public class OriginationPatternSetRouter extends DigitTree<OriginationDigitPatternRow> implements Serializable {
	private static final long serialVersionUID = -389931225902680870L;
    
    private static final Logger log = AsmLogger.getLogger(OriginationPatternSetRouter.class);
    
    public void insert(String digits, short min, short max, OriginationDigitPatternRow row) {
        insert(digits, min, max, row, new OriginationPatternSetRouterMatcher(row));
    }   

    public void delete(String digits, short min, short max, OriginationDigitPatternRow row) {
        delete(digits, min, max, new OriginationPatternSetRouterMatcher(row));
    }
    
    public void update(String digits, short min, short max, OriginationDigitPatternRow row) {
        update(digits, min, max, row, new OriginationPatternSetRouterMatcher(row));
    }

    public OriginationDigitPatternRow findBestMatch(String digits) {
        // With a null row the matcher accepts every node, so the choice rests only on
        // pickBetterMatch.
        return super.findBestMatch(digits, new OriginationPatternSetRouterMatcher(null));
    }
    
    public Long getRoute(String digits) {
        OriginationDigitPatternRow row = findBestMatch(digits);
        
        if (log.isFineEnabled()) {
            log.fine("getRoute(\"" + digits + "\") found " + row);
        }
        
        // Gives the matched row's own id rather than its pattern set id, or null when no row
        // matches.
        return row == null ? null : row.getId();
    }
    
    public TreeSet<OriginationDigitPatternRow> getAllMatches(String digits, TreeSet<OriginationDigitPatternRow> set) {
        // The caller's set is filled in place and then returned.
        super.getAllMatches(digits, new OriginationPatternSetRouterMatcher(null), set);
        
        return set;
    }
    
    @Override
    public String toString() {
        return dumpTree();
    }

    public static void setLogLevelForJUnit() {
        log.setLevel(LogLevel.INFO);
    }
}
