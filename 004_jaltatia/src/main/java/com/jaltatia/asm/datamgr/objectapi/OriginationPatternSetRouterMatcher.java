package com.jaltatia.asm.datamgr.objectapi;

/**
 * Matcher used by OriginationPatternSetRouter for OriginationDigitPatternRow objects.
 */
public class OriginationPatternSetRouterMatcher extends DigitTreeNodeMatcher<OriginationDigitPatternRow> {

    private final OriginationDigitPatternRow row;
    
    public OriginationPatternSetRouterMatcher(OriginationDigitPatternRow row){
        this.row=row;
    }
	
	@Override
	public boolean matches(OriginationDigitPatternRow node) {
		// A matcher built with a null row matches every node. Otherwise only the node whose id
		// equals this row's id matches.
		return (row == null || row.getId() == node.getId());
	}
    
    @Override
    public boolean allowInsertion(DigitTreeObjectNode<OriginationDigitPatternRow> node,
            String digits,
            short min,
            short max,
            OriginationDigitPatternRow object) {
        
        short nodeMin, nodeMax;

        nodeMin = node.getMinimumDigits();
        nodeMax = node.getMaximumDigits();
        
        // we don't allow any intersection between node -> min and max, unless one of the intersecting rows is a range
        if (((min >= nodeMin && min <= nodeMax) || (max >= nodeMin && max <= nodeMax) || (nodeMin >= min && nodeMin <= max) 
                || (nodeMax >= min && nodeMax <= max))
                && (!object.isRange() && !node.getObject().isRange())) {
                return false;
        }
        
        return true;
    }

	@Override
	public DigitTreeObjectNodeMatch<OriginationDigitPatternRow> pickBetterMatch(
			DigitTreeObjectNodeMatch<OriginationDigitPatternRow> match1,
			DigitTreeObjectNodeMatch<OriginationDigitPatternRow> match2) {
		
		// If either is null, use the other.
		if (match2 == null) {
			return match1;
		} else if (match1 == null) {
			return match2;
		}
		
		OriginationDigitPatternRow row1, row2;
		
		row1 = match1.getNode().getObject();
        row2 = match2.getNode().getObject();

         // When neither row is a range, the deeper match wins, and on equal depth match1 is kept.
         if (!row1.isRange() && !row2.isRange()) {
             // If neither is a range, select the deeper
             if (match1.getDepth() > match2.getDepth()) {
                 return match1;
             } else if (match1.getDepth() < match2.getDepth()) {
                 return match2;
             } else {
                 // If they match to the same depth, keep the first
                 return match1;
             }
         } else {
		// We choose the narrower range over the wider
             return match1.getNode().getObject().compareWidth(match2.getNode().getObject()) <= 0 ? match1 : match2;
         }
	}
}
