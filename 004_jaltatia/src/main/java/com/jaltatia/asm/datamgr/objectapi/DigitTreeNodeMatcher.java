package com.jaltatia.asm.datamgr.objectapi;

/**
 * Decides matching, match preference and insertion rules for a DigitTree.
 */
@SuppressWarnings("javadoc")
public class DigitTreeNodeMatcher<E> {
    /**
     * The default matcher accepts every object.
     */
    public boolean matches(final E object) {
        return true;
    }

    public DigitTreeObjectNodeMatch<E> pickBetterMatch(final DigitTreeObjectNodeMatch<E> match1, final DigitTreeObjectNodeMatch<E> match2) {
        // Null means no match on that side. At equal depth match1 wins, which is the exact-digit
        // result when called from DigitTreeDigitNode.findBestMatch.
        if (match2 == null) {
            return match1;
        } else if (match1 == null) {
            return match2;
        } else if (match1.getDepth() > match2.getDepth()) {
            return match1;
        } else if (match1.getDepth() < match2.getDepth()) {
            return match2;
        }

        return match1;
    }

    /**
     * Default duplicate check: refuses insertion when the min/max ranges overlap.
     */
    public boolean allowInsertion(final DigitTreeObjectNode<E> node, final String digits,
        final short min, final short max, final E object) {

        // Any shared length value refuses insertion. For example, an existing 4/6 with a new 6/8
        // overlaps at 6, while a new 7/8 is allowed. DigitMapRouterMatcher relaxes this when a
        // range is involved.
        short nodeMin = node.getMinimumDigits();
        short nodeMax = node.getMaximumDigits();

        /*
         * Does the new entry conflict with an existing entry?
         */
        if (min >= nodeMin && min <= nodeMax
            || max >= nodeMin && max <= nodeMax
            || nodeMin >= min && nodeMin <= max
            || nodeMax >= min && nodeMax <= max) {

            return false;
        } else {
            return true;
        }
    }
}
