package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * This class is needed by the DigitTreeNode.insert method to allow/disallow adding a DigitMapRow with a certain set of
 * attributes to a DigitMapRow that already exists in the DigitTree.
 */
public class DigitMapRouterMatcher extends DigitTreeNodeMatcher<DigitMapRow> {

    /** Row to match. */
    private final DigitMapRow row;

    /**
     * Constructor.
     *
     * @param row Row to match. May be null!
     */
    public DigitMapRouterMatcher(DigitMapRow row) {
        this.row = row;
    }

    @Override
    public boolean matches(DigitMapRow dmr) {
        // A null row matches every stored row. Otherwise rows match only when their ids are equal.
        return row == null || row.getId() == dmr.getId();
    }

    @Override
    public boolean allowInsertion(DigitTreeObjectNode<DigitMapRow> node, String digits, short min, short max, DigitMapRow object) {

        // Inclusive digit-length bounds of the row already stored at this node.
        short nodeMin = node.getMinimumDigits();
        short nodeMax = node.getMaximumDigits();

        // Disallow if new pattern overlaps in length with an existing row and neither is a range
        if ((((min >= nodeMin && min <= nodeMax) || (max >= nodeMin && max <= nodeMax) || (nodeMin >= min && nodeMin <= max) || (nodeMax >= min && nodeMax <= max))
                && !object.isRange() && !node.getObject().isRange())) {

            // The two length intervals overlap and neither row is a range. For example, an
            // existing 4..6 and a new 6..8 share length 6, so the insert is refused. A range on
            // either side is always allowed.
            return false;
        }

        return true;
    }

    /**
     * Return the better match. We will prefer a match with a greater depth unless either the new or existing match is
     * a range. If so, we take the match with the narrowest range width.
     *
     * @param match1 Old/existing match (may be null)
     * @param match2 New match (may be null)
     * @return match1 or match2 whichever is a better match.
     */
    @Override
    public DigitTreeObjectNodeMatch<DigitMapRow> pickBetterMatch(final DigitTreeObjectNodeMatch<DigitMapRow> match1, final DigitTreeObjectNodeMatch<DigitMapRow> match2) {
        if (match2 == null) {
            return match1;
        } else if (match1 == null) {
            return match2;
        } else {
            DigitMapRow row1 = match1.getNode().getObject();
            DigitMapRow row2 = match2.getNode().getObject();

            if (!row1.isRange() && !row2.isRange()) {
                if (match1.getDepth() > match2.getDepth()) {
                    return match1;
                } else if (match1.getDepth() < match2.getDepth()) {
                    return match2;
                } else {
                    // Equal depth: keep the existing match.
                    return match1;
                }
            } else {
                // When either row is a range, the narrower width wins. On equal widths the
                // existing match1 is kept.
                return row1.compareWidth(row2) <= 0 ? match1 : match2;
            }
        }
    }
}
