package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.LogLevel;
import com.jaltatia.common.logging.client.Logger;

import java.util.TreeSet;

/**
 * In-memory digit tree for call routing.
 *
 * A DigitTree is a trie that indexes arbitrary objects by a sequence of
 * digits (phone number, extension, pattern, etc.) with minimum and maximum
 * digit counts.
 */
public class DigitTree<E> {
    /**
     * The position of each symbol here is its child slot index: '0'-'9' at 0-9, then '*', '#', '+'
     * and the wildcard 'x' at 10-13, matching the SRE_*_INDEX constants. The array length fixes
     * the slot count of every digit node.
     */
    protected static final char[] gdaChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', '+', 'x' };
    private static final Logger log = AsmLogger.getLogger(DigitTree.class);

    public static final int SRE_STAR_INDEX = 10;
    public static final int SRE_POUND_INDEX = 11;
    public static final int SRE_PLUS_INDEX = 12;
    public static final int SRE_WILDCARD_INDEX = 13;

    protected final DigitTreeDigitNode<E> root = new DigitTreeDigitNode<E>(this);

    /**
     * Simple getters.
     */
    public int getMaxDigits() {
        // This is the number of distinct symbols (14), i.e. slots per node, not a limit on the
        // length of a digit string.
        return gdaChars.length;
    }

    public char getGDAChar(final int i) {
        return gdaChars[i];
    }

    public boolean isEmpty() {
        return root.isEmpty();
    }

    public String dumpTree() {
        return root.dumpNode(this, "").toString();
    }

    /**
     * Convert the digit at the given depth to its symbol table index. Throws
     * <b>UnsupportedOperationException</b> if the digit is illegal or the
     * String digits is too short.
     */
    public int nodeIndex(final String digits, final int depth) {
        int index;
        try {
            // A depth past the end of digits throws IndexOutOfBoundsException. It is folded into
            // the same -1 as an illegal character, so both surface as
            // UnsupportedOperationException.
            index = gdaIndex(digits.charAt(depth));
        } catch (IndexOutOfBoundsException e) {
            index = -1;
        }

        if (index < 0) {
            log.error("Invalid digit at depth " + depth + " in " + digits);
            throw new UnsupportedOperationException("Invalid digit");
        }

        return index;
    }

    protected int gdaIndex(final char digit) {
        if (digit >= '0' && digit <= '9') {
            return digit - '0';
        } else if (digit == '*') {
            return SRE_STAR_INDEX;
        } else if (digit == '#') {
            return SRE_POUND_INDEX;
        } else if (digit == '+') {
            return SRE_PLUS_INDEX;
        } else if (digit == 'x' || digit == 'X') {
            return SRE_WILDCARD_INDEX;
        } else {
            return -1;
        }
    }

    /**
     * Test whether a string is a legal string of route digits.
     */
    public boolean validRouteDigits(final String s) {
        if (s == null || s.length() == 0) {
            return false;
        }

        // The first character must be a digit, '*', '#' or '+'. Later characters may also be the
        // separators , ! & $ %, which nonDigitDelimiter cuts off before lookup. 'x' is never
        // accepted here, so dialed input cannot name the wildcard slot itself.
        char c = s.charAt(0);
        if ((c < '0' || c > '9') && c != '*' && c != '#' && c != '+') {
            return false;
        }

        for (int i = 1; i < s.length(); i++) {
            c = s.charAt(i);
            if ((c < '0' || c > '9') && c != '*' &&
                c != '#' && c != '+' &&
                c != ',' && c != '!' &&
                c != '&' && c != '$' && c != '%') {

                return false;
            }
        }

        return true;
    }

    /**
     * Verifies an entry is a valid digit string, so that insert() and
     * delete() fail before touching the tree.
     */
    public boolean validDigits(final String s) {
        if (s == null) {
            return false;
        }

        int len = s.length();
        if (len == 0) {
            return false;
        }

        // Accepted shapes are a leading run of '*'/'#', or a single leading '+', followed by
        // digits or x/X. For example, "*#", "+" and "+1xx" pass, but "1*", "*+1" and "++1" fail
        // because these symbols are only allowed as a prefix.
        int i = 0;
        char c = s.charAt(0);

        if (c != '+') {
            while (c == '*' || c == '#') {
                if (++i == len) {
                    return true;
                }
                c = s.charAt(i);
            }
        } else {
            // If it just a plus sign, short-circuit:
            if (len == 1) {
                return true;
            }
            i = 1;
            c = s.charAt(1);
        }

        while (c >= '0' && c <= '9' || c == 'x' || c == 'X') {
            if (++i == len) {
                return true;
            }
            c = s.charAt(i);
        }

        return false;
    }

    /**
     * Returns the length of the leading digit part, before the first non-digit delimiter.
     */
    public int nonDigitDelimiter(final String digits) {
        // This follows the same prefix rules as validDigits but stops at the first character that
        // is not 0-9 and returns its index. For example, "+1555,22" gives 5, "12*3" gives 2 and
        // "*#" gives 2. A null argument throws, so callers validate first.
        int len = digits.length();
        if (len == 0) {
            return 0;
        }

        int i = 0;
        char c = digits.charAt(0);

        if (c != '+') {
            while (c == '*' || c == '#') {
                if (++i == len) {
                    return len;
                }
                c = digits.charAt(i);
            }
        } else {
            // If it just a plus sign, short-circuit:
            if (len == 1) {
                return 1;
            }
            i = 1;
            c = digits.charAt(1);
        }

        while (c >= '0' && c <= '9') {
            if (++i == len) {
                return len;
            }
            c = digits.charAt(i);
        }

        return i;
    }

    /**
     * Index of the wildcard subtree.
     */
    public int getWildCardIndex() {
        return SRE_WILDCARD_INDEX;
    }

    /**
     * Insert an object.
     */
    public void insert(String digits, final short min, final short max, final E object, final DigitTreeNodeMatcher<E> matcher) {
        if (digits != null) {
            // Surrounding whitespace is dropped before validation, so " 55 " is stored as "55".
            digits = digits.trim();
        }
        if (!validDigits(digits)) {
            log.error("Insert invalid digit string " + digits);
            throw new IllegalArgumentException("Invalid digit string");
        }

        // The range must satisfy min <= max, and both must be at least the pattern length. For
        // example, "55" with 2/4 is accepted, but with 1/4 or 3/2 it is rejected.
        if (min < digits.length() || max < digits.length() || max < min) {
            log.error("Insert " + digits + " invalid min/max " + min + "/" + max);
            throw new IllegalArgumentException("Invalid min/max");
        }

        root.insert(this, 0, digits, min, max, object, matcher);

        if (log.isFineEnabled()) {
            log.fine("insert(" + digits + "/" + min + "/" + max + ") inserted " + object);
        }
    }

    /**
     * Delete the object stored for the digits and min/max.
     */
    public void delete(String digits, final short min, final short max, final DigitTreeNodeMatcher<E> matcher) {
        if (digits != null) {
            digits = digits.trim();
        }
        if (!validDigits(digits)) {
            log.error("Delete invalid digits " + digits);
            throw new IllegalArgumentException("Invalid digit string");
        }

        // min and max are passed through here without the range checks done by insert and update.
        root.delete(this, 0, digits, min, max, matcher);

        if (log.isFineEnabled()) {
            log.fine("delete(" + digits + "/" + min + "/" + max + ") succeeded");
        }
    }

    /**
     * Update an object - not re-insert it into the tree!
     */
    public void update(String digits, final short min, final short max, final E object,
        final DigitTreeNodeMatcher<E> matcher) {
        if (digits != null) {
            digits = digits.trim();
        }
        if (!validDigits(digits)) {
            log.error("Update invalid digits " + digits);
            throw new IllegalArgumentException("Invalid digit string");
        }

        if (min < digits.length() || max < digits.length() || max < min) {
            log.error("Update " + digits + " invalid min/max " + min + "/" + max);
            throw new IllegalArgumentException("Invalid min/max");
        }

        root.update(this, 0, digits, min, max, object, matcher);

        if (log.isFineEnabled()) {
            log.fine("update(" + digits + "/" + min + "/" + max + ") updated to " + object);
        }
    }

    /**
     * Returns the best match with the specified route digits.
     */
    public E findBestMatch(String digits, final DigitTreeNodeMatcher<E> matcher) {
        if (!validRouteDigits(digits)) {
            return null;
        }

        // Only the leading plain-digit part is searched, e.g. "5551234,99" looks up "5551234".
        // After validRouteDigits this prefix always has at least one character.
        int i = nonDigitDelimiter(digits);

        DigitTreeObjectNodeMatch<E> match = root.findBestMatch(this, 0, digits.substring(0, i), matcher);

        // A null result means no node matched the digits under this matcher.
        return (match == null) ? null : match.getNode().getObject();
    }

    /**
     * Collects all matches with the specified route digits into the set.
     */
    public void getAllMatches(String digits, final DigitTreeNodeMatcher<E> matcher, final TreeSet<E> set) {
        if (!validRouteDigits(digits)) {
            return;
        }

        int i = nonDigitDelimiter(digits);
        root.getAllMatches(this, 0, digits.substring(0, i), matcher, set);
    }

    public static void setLogLevelForJUnit() {
        log.setLevel(LogLevel.INFO);
    }
}
