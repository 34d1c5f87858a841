package com.jaltatia.zephyr.platform.dal.api.objectapi;

public class DigitTreeNodeMatcher<E> {

	/**
	 * Allows determining which objects match the digit pattern.
	 * 
	 * Default implementation is to match.
	 * 
	 * @param object
	 * @return if object matches pattern
	 */
	public boolean matches(E object) {
		return true;
	}

	/**
	 * Returns the better matching node match between match1 and match2 or null
	 * if no match.  Returns null if both match1 and match2 are null.
	 * 
	 * Default implementation prefers deeper digit path.
	 * 
	 * @param match1 first node match path and object match (or null if no match)
	 * @param match2 second node match path and object match (or null if no match)
	 * @return the better matching node (with path) or null if no match
	 */
	public DigitTreeObjectNodeMatch<E> pickBetterMatch(
			DigitTreeObjectNodeMatch<E> match1,
			DigitTreeObjectNodeMatch<E> match2) {
		// Ties keep match1, which callers pass as the literal-child or this-node match, so those
		// win over the wildcard or a later chain entry.
		if (match2 == null) return match1;
		if (match1 == null) return match2;
		if (match1.getDepth() > match2.getDepth()) return match1;
		if (match1.getDepth() < match2.getDepth()) return match2;
		return match1; // default
	}

	
	/**
	 * If a node is part of the insertion path, then this routine determines if the new
	 * object may be inserted there.
	 *
	 * Default implementation denies insertion when the min/max range overlaps the
	 * node's min/max range.
	 * 
	 * @param digitTreeObjectNode
	 * @param digits
	 * @param min
	 * @param max
	 * @param object
	 * @return if node and object compatible
	 */
	public boolean allowInsertion(DigitTreeObjectNode<E> digitTreeObjectNode, String digits, short min, short max, E object) {
		short dtnmin = digitTreeObjectNode.getMinimumDigits();
		short dtnmax = digitTreeObjectNode.getMaximumDigits();
		// True when the closed ranges share any count. Against an existing 4/6, a new 6/8 is
		// denied because 6 is shared, while 7/9 is allowed. Under this default at most one object
		// per pattern accepts a given length.
		if ((min >= dtnmin && min <= dtnmax)
				|| (max >= dtnmin && max <= dtnmax)
				|| (dtnmin >= min && dtnmin <= max)
				|| (dtnmax >= min && dtnmax <= max)) return false;
		return true;
	}

}
