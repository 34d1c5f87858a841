package com.jaltatia.asm.datamgr.objectapi;

@SuppressWarnings("javadoc")
public class DigitMapRouterMatcher extends DigitTreeNodeMatcher<DigitMapRow> {
    private final DigitMapRow row;

    public DigitMapRouterMatcher(final DigitMapRow row) {
        this.row = row;
    }

    /**
     * Matches every row when no row was given, otherwise only the row with the same id.
     */
    @Override
    public boolean matches(final DigitMapRow treeRow) {
        // A null row makes this matcher accept every tree row; otherwise only the id is compared,
        // not digits or min/max.
        return row == null || row.getId() == treeRow.getId();
    }

    /**
     * Checks for duplicate insertion conditions: overlapping min/max ranges are
     * refused unless either the new entry or the existing entry is a range.
     */
    @Override
    public boolean allowInsertion(final DigitTreeObjectNode<DigitMapRow> node, final String digits,
        final short min, final short max, final DigitMapRow object) {
        // The four tests are true whenever the closed ranges [min,max] and [nodeMin,nodeMax] share
        // a value. For example, 5/7 against an existing 7/10 overlaps at 7, while 5/6 against 7/10
        // does not.
        short nodeMin = node.getMinimumDigits();
        short nodeMax = node.getMaximumDigits();

        /*
         * Does the new entry conflict with an existing entry?
         */
        if (min >= nodeMin && min <= nodeMax
            || max >= nodeMin && max <= nodeMax
            || nodeMin >= min && nodeMin <= max
            || nodeMax >= min && nodeMax <= max) {

            /*
             * Overlaps are only allowed when a range is involved.
             */
            if (object.isRange() || node.getObject().isRange()) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Choose the narrower of two ranges, otherwise the deeper match.
     */
    @Override
    public DigitTreeObjectNodeMatch<DigitMapRow> pickBetterMatch(
        final DigitTreeObjectNodeMatch<DigitMapRow> match1, final DigitTreeObjectNodeMatch<DigitMapRow> match2) {

        if (match2 == null) {
            return match1;
        } else if (match1 == null) {
            return match2;
        }

        DigitMapRow row1 = match1.getNode().getObject();
        DigitMapRow row2 = match2.getNode().getObject();

        // If either row is a range, width alone decides, even when the other match is deeper. On a
        // tie (compareWidth 0) match1 is kept.
        if (row1.isRange() || row2.isRange()) {
            return (row1.compareWidth(row2) <= 0) ? match1 : match2;
        } else if (match1.getDepth() > match2.getDepth()) {
            return match1;
        } else if (match1.getDepth() < match2.getDepth()) {
            return match2;
        }
        // At equal depth match1 wins, which is the exact-digit result when called from
        // DigitTreeDigitNode.findBestMatch.
        return match1;

    }
}
