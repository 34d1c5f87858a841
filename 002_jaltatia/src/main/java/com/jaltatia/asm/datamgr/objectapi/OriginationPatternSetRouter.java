package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmLoggerUtil;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.util.TreeSet;

import org.apache.logging.log4j.Level;

/**
 * Implements digit routing for origination pattern sets. Patterns may be a single
 * fixed length or a range of lengths.
 *<p><br>
 * This class is a specialization of the DigitTree holding OriginationDigitPatternRow data.
 */

public class OriginationPatternSetRouter extends DigitTree<OriginationDigitPatternRow> implements Serializable {

    private static final long serialVersionUID = -389931225902680870L;

    // logger
    private static final Logger log = AsmLogger.getLogger(OriginationPatternSetRouter.class);

    //-------------------------------------------------------------------    

    public OriginationPatternSetRouter() {
    }

    /**
     * Insert a single digit pattern into the tree.
     *
     * @param digitPattern which may be a non-range or a range.
     * @param row with all its data, stored for the pattern.
     */
    public void insert( DigitPattern digitPattern, OriginationDigitPatternRow row ) {
        // The row goes into a matcher as well as the tree, so insert and delete name the same
        // entry.
        insert( digitPattern.getDigits(), digitPattern.getMin(), digitPattern.getMax(), row, new OriginationPatternSetRouterMatcher(row) );
    }

    //-------------------------------------------------------------------   

    /**
     * Delete the row stored for the digit pattern.
     *
     * @param digitPattern which may be a non-range or a range.
     * @param row identifies the data to remove.
     */
    public void delete( DigitPattern digitPattern, OriginationDigitPatternRow row )
    {
        // The pattern locates the node; the row in the matcher selects which stored entry to
        // remove.
        delete (digitPattern.getDigits(), digitPattern.getMin(), digitPattern.getMax(), new OriginationPatternSetRouterMatcher(row));
    }

    //-------------------------------------------------------------------

    /**
     * Returns the best matching row for the digits.
     * @param digits for lookup.
     * @return null if couldn't find any pattern for this number.
     */
    public OriginationDigitPatternRow findBestMatch( String digits)
    {
        // Lookups pass a matcher with no row, because there is no existing entry to compare
        // against.
        return super.findBestMatch( digits, new OriginationPatternSetRouterMatcher(null));
    }

    //-------------------------------------------------------------------

    /**
     * Convenience method.
     * @param digits for lookup.
     * @return null if couldn't find a route, otherwise the id of the best matching row.
     * @see #findBestMatch
     */
    public Long getRoute( String digits) {

        OriginationDigitPatternRow row = findBestMatch( digits );

        if (log.isFineEnabled()) log.fine("getRoute(\""+digits+"\") found "+row);

        // Returns the matched row's id, or null when no pattern matches.
        return ( row == null ) ? null : row.getId();
    }

    //-------------------------------------------------------------------

    /**
     * Collect all rows matching the digits.
     *
     * @param digits    a string of digits to match
     * @param collected set the matching rows are added to.
     * @return the collected set.
     */
    public TreeSet<OriginationDigitPatternRow> getAllMatches( String digits, TreeSet<OriginationDigitPatternRow> collected)
    {
        // Matches are added to the caller's set without clearing it. OriginationDigitPatternRow is
        // not Comparable, so the TreeSet needs its own comparator.
        super.getAllMatches( digits, new OriginationPatternSetRouterMatcher(null), collected);
        return collected;

    }

    //-------------------------------------------------------------------

    /**
     * Returns the tree.
     * @return The tree as a string.
     */
    @Override
    public String toString()
    {
        // Prints the whole tree, so the output grows with the number of patterns.
        return dumpTree();
    }

    //------------------------------------------------------------------------
    // Utility Methods for Testing
    //------------------------------------------------------------------------

    public static void setLogLevelForJUnit() {
        // Test helper: sets this class's logger to INFO.
        AsmLoggerUtil.setLogLevel( OriginationPatternSetRouter.class, Level.INFO );
    }
}
