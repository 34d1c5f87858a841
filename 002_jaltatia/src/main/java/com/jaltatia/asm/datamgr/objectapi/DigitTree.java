package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmLoggerUtil;
import com.jaltatia.common.logging.client.Logger;

import java.util.TreeSet;

import org.apache.logging.log4j.Level;

/**
 * Trie of dial patterns, one level per character position. Each level is a DigitTreeDigitNode with
 * one slot per gdaChars entry. Objects stored for a pattern hang in the slot of its last
 * character, so a pattern of n characters sits under the node at depth n-1.
 */
public class DigitTree<E> {
    /**
     * Special value used when processing * in route number translation
     */
    public static final int SRE_STAR_INDEX   = 10;

    /**
     * Special value used when processing # in route number translation
     */
    public static final int SRE_POUND_INDEX  = 11;

    /**
     * Special value used when processing + in route number translation
     */
    public static final int SRE_PLUS_INDEX   = 12;

    /**
     * Special value used when processing x in route number translation
     */
    public static final int SRE_WILDCARD_INDEX   = 13;
    
    /**
     * The position in this array is the slot index. It must stay in step with the SRE_*_INDEX
     * constants and gdaIndex, and its length sizes every digit node's slot array.
     */
    protected static final char [] gdaChars = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', // index 0-9
        '*', '#', '+', 'x' // index 10-13
    };

    private static final Logger log =
        AsmLogger.getLogger(DigitTree.class);

    /**
     * Final, so this node stays as an empty root when deletes empty the whole tree; root.delete
     * then returns null, which is ignored.
     */
    protected final DigitTreeDigitNode<E> root;

    /**
     * Constructs empty digit tree.
     */
    public DigitTree() {
        root = new DigitTreeDigitNode<E>(this);
    }

    /**
     * Returns the maximum number of sub-trees.
     */
    public int getMaxDigits() {
        return gdaChars.length;
    }

    /**
     * Returns the character that corresponds to the specified index.
     * Allows reverse mapping of digit index to character.
     *
     * @param digitIndex the digit index
     * @return the character corresponding to the index
     */
    public char getGDAChar(int digitIndex) {
        // Indices outside 0-13 throw ArrayIndexOutOfBoundsException. Index 13 maps back to
        // lowercase 'x' even when the pattern was inserted with 'X'.
        return gdaChars[digitIndex];
    }

    /**
     * Returns <tt>true</tt> if this tree contains no elements.
     * @return  <tt>true</tt> if this tree contains no elements
     */
    public boolean isEmpty() {
        return root.isEmpty();
    }

    /**
     * Dumps entire tree as one multi-line string, with the root node first.
     *
     * @return the entire tree as a string
     */
    public String dumpTree() {
        return root.dumpNode(this, "").toString();
    }

    /**
     * Returns node index for specified digit string and depth.
     *
     * @param digits the digit string
     * @param depth the depth
     * @return the node index
     */
    public int nodeIndex(String digits, int depth) {
        int dgtIndex;
        // A depth at or past the end of the string is treated like an unknown character: both
        // become -1 and end in UnsupportedOperationException. A null string is not caught here.
        try {
            char digit = digits.charAt(depth);
            dgtIndex = gdaIndex(digit);
        } catch (IndexOutOfBoundsException e) {
            dgtIndex = -1;
        }
        if (dgtIndex < 0) {
            log.error("Invalid digit at depth " + depth + " in " + digits);
            throw new UnsupportedOperationException("Invalid digit");
        }
        return dgtIndex;
    }

    /**
     * Returns global digit character as a digit index.  Node index is used to
     * index into the tree sub-trees array.  This interface allows derived
     * classes to handle special digit indices in non-standard ways.
     *
     * @param digit the global digit strings
     * @return the digit index
     */
    protected int gdaIndex(char digit) {
        // Example: '7' gives 7, '#' gives 11, and both 'x' and 'X' give 13.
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
     * Returns true if the string starts with a global digit ('0'-'9', '*', '#'
     * or '+') and the rest consists only of global digits or post-digit
     * delimiters.
     *
     * @param digits the digit string
     * @return whether the string is a valid route digit string
     */
    public boolean validRouteDigits(String digits) {
        // Route digits are dialed input, not patterns. The wildcard 'x' is rejected anywhere, and
        // the delimiters ',', '!', '&', '$' and '%' are allowed only after the first character.
        // "+1555,12" passes; "x12" and ",12" fail.
        if (digits == null || digits.length() == 0) {
            return false;
        }

        char c = digits.charAt(0);
        if (!((c >= '0' && c <= '9') || c == '*' || c == '#' || c == '+')) {
            return false;
        }

        for (int i = 1; i < digits.length(); i++) {
            c = digits.charAt(i);
            if (!((c >= '0' && c <= '9') || c == '*' || c == '#' || c == '+' ||
                c == ',' || c == '!' || c == '&' || c == '$' || c == '%')) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true if the digit string consists only of global characters.
     * Null string is not considered valid.
     *
     * @param digits the global digits string
     * @return whether the string consists only of global characters
     */
    public boolean validDigits(String digits) {
        if (digits == null) {
            return false;
        }
        int i;
        int len = digits.length();
        if (len == 0) {
            return false; // empty string is not valid
        }
        // A pattern is either a lone leading '+' or a run of leading '*'/'#', followed only by 0-9
        // and x/X. "+", "**" and "*#12x" are valid; "+*1" and "1*" are not.
        char c = digits.charAt(0);
        if (c == '+') {
            if (len == 1) {
                return true;
            } else {
                i = 1;
                c = digits.charAt(i);
            }
        } else { // skip optional * and #
            for (i = 0;;) {
                if (c != '*' && c != '#') {
                    break;
                }
                // A string made only of '*' and '#' is valid.
                if (++i == len) {
                    return true;
                }
                c = digits.charAt(i);
            }
        }
        for (;;) {
            if (!((c >= '0' && c <= '9') || c == 'x' || c == 'X')) {
                return false;   // invalid char
            }
            if (++i == len) { break; }
            c = digits.charAt(i);
        }
        return true;
    }

    /**
     * Returns the string length of numeric global digit characters at the
     * beginning of the string.  The beginning characters may contain '*', '#',
     * or '+' characters.
     *
     * @param digits the string to parse
     * @return the length of numeric global digit characters at beginning of string
     */
    public int nonDigitDelimiter(String digits) {
        // Same prefix rules as validDigits, but counting stops at the first character that is not
        // 0-9, so 'x' and delimiters end it. "+1555,12" gives 5, "*#" gives 2 and "12x3" gives 2.
        // A null string throws NullPointerException.
        int i;
        int len = digits.length();
        if (len == 0)
            return 0;
        char c = digits.charAt(0);
        if (c == '+') {
            if (len == 1) {
                return 1;
            } else {
                i = 1;
                c = digits.charAt(i);
            }
        } else { // skip optional * and #
            for (i = 0;;) {
                if (c != '*' && c != '#') {
                    break;
                }
                if (++i == len)
                    return len;
                c = digits.charAt(i);
            }
        }
        for (;;) {
            if (!(c >= '0' && c <= '9')) {
                return i;
            }
            if (++i == len) {
                break;
            }
            c = digits.charAt(i);
        }
        return i;
    }

    /**
     * Returns the index to the wild card digit ('x')
     * @return the wild card digit index
     */
    public int getWildCardIndex() { return SRE_WILDCARD_INDEX; }

    /**
     * Inserts object into digit tree with specified digits string, minimum
     * digits, and maximum digits.
     *
     * @param digits digits string
     * @param min     minimum digits
     * @param max     maximum digits
     * @param object  the object to insert
     * @param matcher the matcher used
     */
    public void insert(String digits, short min, short max, E object,
        DigitTreeNodeMatcher<E> matcher) {

        // Trimming comes before validation, so " 555 " is stored as "555"; null stays null and
        // validDigits rejects it.
        if (digits != null) {
            digits = digits.trim();
        }
        if (!validDigits(digits)) {
            log.error("Insert invalid digit string " + digits);
            throw new IllegalArgumentException("Invalid digit string");
        }
        // Both bounds must cover the pattern's own length, and max may not be below min. "555"
        // with min 7 and max 10 is accepted; min 2 is not.
        if (min < digits.length() || max < digits.length() || max < min) {
            log.error("Insert " + digits + " invalid min/max " + min + "/" +
                max);
            throw new IllegalArgumentException("Invalid min/max");
        }
        root.insert(this, 0, digits, min, max, object, matcher);
        if (log.isFineEnabled()) {
            log.fine("insert(" + digits + "/" + min + "/" + max + ") inserted "
                + object);
        }
    }

    /**
     * Removes a digit string/min/max combination.  Results in an exception if
     * the digits string/min/max combination is not found.
     *
     * @param digits digits string to delete
     * @param min    minimum digits for delete
     * @param max    maximum digits for delete
     * @param matcher the matcher used
     */
    public void delete(String digits, short min, short max,
        DigitTreeNodeMatcher<E> matcher) {
        if (digits != null) {
            digits = digits.trim();
        }
        if (!validDigits(digits)) {
            log.error("Delete invalid digits " + digits);
            throw new IllegalArgumentException("Invalid digit string");
        }
        // min and max are not range-checked here. A pair that was never inserted fails during the
        // descent with UnsupportedOperationException.
        root.delete(this, 0, digits, min, max, matcher);
        if (log.isFineEnabled()) {
            log.fine("delete(" + digits + "/" + min + "/" + max +
                ") succeeded");
        }
    }

    /**
     * Replaces an existing digit string/min/max combination with an updated
     * object.
     *
     * @param digits     digits string to update
     * @param min        minimum digits for update
     * @param max        maximum digits for update
     * @param newObject  replacement object
     * @param matcher the matcher used
     */
    public void update(String digits, short min, short max, E newObject,
        DigitTreeNodeMatcher<E> matcher) {

        if (digits != null) {
            digits = digits.trim();
        }

        if (!validDigits(digits)) {
            log.error("Update invalid digits " + digits);
            throw new IllegalArgumentException("Invalid digit string");
        }
        if (min < digits.length() || max < digits.length() || max < min) {
            log.error("Update " + digits + " invalid min/max " + min + "/" +
                max);
            throw new IllegalArgumentException("Invalid min/max");
        }
        // A missing entry here ends in IllegalArgumentException from a digit node or
        // UnsupportedOperationException from an object node.
        root.update(this, 0, digits, min, max, newObject, matcher);
        if (log.isFineEnabled()) {
            log.fine("update(" + digits + "/" + min + "/" + max +
                ") updated to " + newObject);
        }
    }

    /**
     * Finds object in digits node with longest matching digit string.  Matching
     * rules are: full digit string matches are always better than wild card
     * matches, and longest full digit string matches are better than shorter
     * full digit string matches.  Longest matches without an object matcher are
     * always better than longest matches with an object matcher.
     *
     * @param digits string of digits to match (it need only be a prefix of the
     * rule being matched in the route table)
     * @param matcher matcher to apply on each object found that resides along
     * the digits path
     * @return an object with the longest match or null if none.
     */
    public E findBestMatch(String digits, DigitTreeNodeMatcher<E> matcher) {
        // Invalid input, including null and any string containing 'x', returns null rather than
        // throwing.
        if (!validRouteDigits(digits)) {
            return null;
        }

        // only the leading global digits are matched against the tree
        int digitLimit = nonDigitDelimiter(digits);

        // Delimiters and everything after them are cut off. "5551234,9" is matched as "5551234",
        // so an entry is eligible only when 7 lies between its min and max.
        DigitTreeObjectNodeMatch<E> bestMatch =
            root.findBestMatch(this, 0, digits.substring(0, digitLimit),
                matcher);

        return bestMatch == null ? null :
            bestMatch.getNode().getObject();
    }

    /**
     * Find all matches for the passed up digit string.
     *
     * @param digits the string we are matching
     * @param matcher the node matcher
     * @param result the results of the match set
     */
    public void getAllMatches(String digits, DigitTreeNodeMatcher<E> matcher,
        TreeSet<E> result) {

        // Results are added to the caller's set, which is not cleared first. The set's ordering
        // decides which elements count as duplicates.
        if (!validRouteDigits(digits)) {
            return;
        }

        // only the leading global digits are matched against the tree
        int digitLimit = nonDigitDelimiter(digits);

        root.getAllMatches(this, 0, digits.substring(0, digitLimit), matcher,
            result);
    }


    /**
     * JUnit can set log level to info.
     */
    public static void setLogLevelForJUnit() {
        AsmLoggerUtil.setLogLevel(DigitTree.class, Level.INFO);
    }
}
