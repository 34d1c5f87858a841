package com.jaltatia.zephyr.platform.dal.api.objectapi;

import com.jaltatia.common.logging.client.Logger;

/**
 * Trie over dial-pattern characters, one level per character position. A pattern's objects hang at
 * the slot of its last character, each with its own min/max range of dialed-digit counts.
 */
public class DigitTree<E> {
	
	private static final Logger log = Logger.getLogger(DigitTree.class);
	
	/**
	 * Order must agree with gdaIndex and the SRE_*_INDEX constants, because a character's position
	 * here is its child slot in every DigitTreeDigitNode.
	 */
	private final static char[] gdaChars =
	                    {'0','1','2','3','4','5','6','7','8','9','*','#','+','x'};
	public static final int SRE_STAR_INDEX = 10;
	public static final int SRE_POUND_INDEX = 11;
	public static final int SRE_PLUS_INDEX = 12;
	public static final int SRE_WILDCARD_INDEX = 13;
	
	/**
	 * This is 14. It sizes the child array of every DigitTreeDigitNode and the map in its
	 * dumpNode.
	 */
	public int getMaxDigits() {
		return gdaChars.length;
	}
	
	/**
	 * Inverse of gdaIndex, except that 'X' comes back as lowercase 'x'.
	 */
	public char getGDAChar(int i) {
		return gdaChars[i];
	}
	
	private final DigitTreeDigitNode<E> root = new DigitTreeDigitNode<E>(this);
	
	public boolean isEmpty() {
		return root.isEmpty();
	}
	
	public String dumpTree() {
		return root.dumpNode(this,"").toString();
	}
	
	/**
	 * A position past the end and an unmapped character both throw UnsupportedOperationException
	 * instead of returning -1.
	 */
	public int nodeIndex(String digits, int depth) {
		int index;
		try {
			index = gdaIndex(digits.charAt(depth));
		} catch (IndexOutOfBoundsException e) {
			index = -1;
		}
		if (index < 0) {
			log.error("Invalid digit at depth "+depth+" in "+digits);
			throw new UnsupportedOperationException("Invalid digit");
		}
		return index;
	}
	
	protected int gdaIndex(char digit) {
		if (digit >= '0' && digit <= '9') return (digit-'0');
		if (digit == '*') return SRE_STAR_INDEX;
		if (digit == '#') return SRE_POUND_INDEX;
		if (digit == '+') return SRE_PLUS_INDEX;
		if (digit == 'x' || digit == 'X') return SRE_WILDCARD_INDEX;
		return -1;
	}
	
	/** Currently used to validate routingdigits for call routing.
	 *	The first character must be a digit, '*', '#' or '+'.
	 *	Routing digits include comma (',')in additition to digits.
	 *	Routing digits include other special characters such as (!&$%).
	 */
	
	public boolean validRouteDigits(String digits) {
		// Never accepts 'x', so a dialed string holds no wildcards. ',' and the other specials may
		// appear only after the first character.
		if (digits == null || digits.length() == 0) return false;
		char digit = digits.charAt(0);
		if (!((digit >= '0' && digit <= '9') || digit == '*' || digit == '#' || digit == '+')) return false;
		for (int i=1; i<digits.length(); i++) {
			digit = digits.charAt(i);
			if (!((digit >= '0' && digit <= '9') || digit == '*' || digit == '#' || digit == '+'
					|| digit == ',' || digit == '!' || digit == '&' || digit == '$' || digit == '%')) return false;
		}
		return true;
	}
	
	// Validate digits for route patterns: digits and 'x'/'X' wildcards, with an optional
	// leading '+', '*', '#', 'x' or 'X'.
	
	public boolean validDigits(String digits) {
		if (digits == null || digits.length() == 0) return false;
		char digit = ' ';
		int i = 0;
		char startC = digits.charAt(i);
		if (startC == '+' || startC == '*' || startC == '#' || startC == 'x' || startC == 'X') { // '+', '*' and '#' only allowed at start
			i = 1; // Dont need to test it again.
		}
		// A single-character string such as "+" passes, since nothing is left to check.
		for (; i<digits.length(); i++) {
			digit = digits.charAt(i);
			if (!((digit >= '0' && digit <= '9')
					|| digit == 'x' || digit == 'X')) return false;
		}
		return true;
	}
	
	/**
	 * Length of the leading run of digits, always keeping the first character whatever it is.
	 * "+1234,56" gives 5, "*67#" gives 3 and "" gives 0.
	 */
	public int nonDigitDelimiter(String digits) {
		int len = digits.length();
		if (len <= 1) return len;
		int i;
		for (i=1; i<digits.length(); i++) {
			char digit = digits.charAt(i);
			if (!(digit >= '0' && digit <= '9')) break;
		}
		return i;
	}
	
	public static void setLogLevelForJUnit() {
	}
	
	public int getWildCardIndex() {
		return SRE_WILDCARD_INDEX;
	}
	
	/**
	 * Null digits are ignored, while blank or invalid ones throw. min and max count dialed digits
	 * and must be at least the pattern length, e.g. "12xx" needs min >= 4, as in 4/6.
	 */
	public void insert(String digits,
			short min, short max,
			E object,
			DigitTreeNodeMatcher<E> matcher) {
		if (digits != null) digits = digits.trim();
		if (digits == null) return;
		if (!validDigits(digits)) {
			log.error("Insert invalid digit string "+digits);
			throw new IllegalArgumentException("Invalid digit string");
		}
		if (min < digits.length() || max < digits.length() || max < min) {
			log.error("Insert "+digits+" invalid min/max "+min+"/"+max);
			throw new IllegalArgumentException("Invalid min/max");
		}
		root.insert(this, 0, digits, min, max, object, matcher);
		if (log.isFineEnabled()) log.fine("insert("+digits+"/"+min+"/"+max+") inserted "+object);
	}
	
	/* Doesn't check object; node is located by digits, min, max and matcher */
	
	public void delete(String digits, short min, short max,
			DigitTreeNodeMatcher<E> matcher) {
		// Unlike insert, null digits throw here and min/max are not range-checked. They must equal
		// a stored node's values, or the call throws. The root is kept even when this empties it.
		if (digits != null) digits = digits.trim();
		if (!validDigits(digits)) {
			log.error("Delete invalid digits "+digits);
			throw new IllegalArgumentException("Invalid digit string");
		}
		root.delete(this, 0, digits, min, max, matcher);
		if (log.isFinestEnabled()) log.finest("delete("+digits+"/"+min+"/"+max+") succeeded");
	}
	
	/**
	 * Updates the object of an existing node. Uses matcher and digits/min/max to locate
	 * the node to be updated. Throws if no matching node is found.
	 * matcher is used here matching object.  pickBetterMatch is not used since there is only
	 * one update path.
	 * 
	 * @param digits valid digits to match pattern (dialed digit string pattern).
	 * @param min mininum pattern digits
	 * @param max maxinum pattern digits
	 * @param object value to be set.
	 * @param matcher used to determine if match for update.
	 */
	public void update(String digits, short min, short max,
			E object,
			DigitTreeNodeMatcher<E> matcher) {
		// Same checks as insert. The matcher is tested against the object currently stored, not
		// the new one.
		if (digits != null) digits = digits.trim();
		if (digits == null) return;
		if (!validDigits(digits)) {
			log.error("Update invalid digits "+digits);
			throw new IllegalArgumentException("Invalid digit string");
		}
		if (min < digits.length() || max < digits.length() || max < min) {
			log.error("Update "+digits+" invalid min/max "+min+"/"+max);
			throw new IllegalArgumentException("Invalid min/max");
		}
		root.update(this, 0, digits, min, max, object, matcher);
		if (log.isFinestEnabled()) log.finest("update("+digits+"/"+min+"/"+max+") updated to "+object);
	}
	
	/**
	 * Find the longest matching object for digits.
	 * If multiple objects match at same path depth, then
	 * the DigitTreeNodeMatcher is used pick the
	 * object (with the same path depth).
	 * 
	 * A return value of null indicates no match was found, or 
	 * not matching object was found, or the digits are not valid
	 * for routing digits.
	 * 
	 * @param digits the digits to be matched on
	 * @param matcher the DigitTreeNodeMatcher (not null).
	 * @return the best (longest) matching value; can return null
	 */
	public E findBestMatch(String digits,
			DigitTreeNodeMatcher<E> matcher) {
		if (!validRouteDigits(digits)) return null; // note validRouteDigits checks for null
		// Only the leading part up to the first non-digit is matched.
		int dlm = nonDigitDelimiter(digits);
		// Of "+1234,56" only "+1234" is searched, and stored min/max are compared with its length,
		// 5.
		DigitTreeObjectNodeMatch<E> match = root.findBestMatch(this, 0, digits.substring(0,dlm), matcher);
		return match==null? null : match.getNode().getObject();
	}

}
