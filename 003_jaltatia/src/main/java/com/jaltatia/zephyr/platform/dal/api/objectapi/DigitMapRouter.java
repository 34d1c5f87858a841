package com.jaltatia.zephyr.platform.dal.api.objectapi;

import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;

/**
 * Digit tree of digit map rows, used to find the row that best matches dialed digits.
 */
public class DigitMapRouter extends DigitTree<DigitMapRow> implements Serializable {

    /**
     * A DigitTree of DigitMapRow objects in which each row is stored under its digit string and
     * its min/max length.
     */
    private static final Logger log = Logger.getLogger(DigitMapRouter.class);

    private static final long serialVersionUID = 4172685182703741357L;

    /**
     * The matcher is built from this row, so only a stored row with the same id matches when the
     * tree looks one up.
     */
    public void insert(String digits, short min, short max, DigitMapRow row) {
        insert(digits, min, max, row, new DigitMapRouterMatcher(row));
    }

    public void delete(String digits, short min, short max, DigitMapRow row) {
        delete(digits, min, max, new DigitMapRouterMatcher(row));
    }

    public void update(String digits, short min, short max, DigitMapRow row) {
        update(digits, min, max, row, new DigitMapRouterMatcher(row));
    }

    /**
     * Find the row that best matches the dialed digits.
     *
     * @param digits The dialed digits parameter passed by the client
     * @return The best matching row, or null
     */
    public DigitMapRow findBestMatch(String digits) {
        // A matcher built from null matches any row, so every stored row is a candidate.
        return super.findBestMatch(digits, new DigitMapRouterMatcher(null));
    }

    /**
     * Find the best matching row for dialed digits and return its id.
     *
     * @param digits The dialed digits parameter passed by the client
     * @return The row id, or null if no row matches
     */
    public Long getRoute(String digits) {
        DigitMapRow row = findBestMatch(digits);
        // The guard avoids building the message string when fine logging is off.
        if (log.isFineEnabled()) {
            log.fine("getRoute(\"" + digits + "\") found " + row);
        }
        // Returns null when no row matches. Otherwise it returns the id of the best row.
        return row == null ? null : Long.valueOf(row.getId());
    }

    @Override
    public String toString() {
        return dumpTree();
    }

    /**
     * JUnit helper
     */
    public static void setLogLevelForJUnit() {
        // Nothing to do here. Used for testing only.
    }
}
