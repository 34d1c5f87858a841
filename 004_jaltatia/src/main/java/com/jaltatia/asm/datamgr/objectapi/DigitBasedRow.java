package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmConstants;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The row object in a digit tree.
 *
 */
public class DigitBasedRow {
	private final long id;
	
	private final short min;
	
	private final short max;
	
	private final byte[] digits;
	
	private final Long sipDomainId;
	
	/**
	 * To compute width of the range
	 * ( e.g width of (1000-2000) = 1001 )
	 * Used compared of two range ( IN order to find the best match ) 
	 */
	private byte[] width = null;
	
	private final boolean isRange;
	
	/**
	 * A digits string of the form "from:to", with both sides the same length, is a range. For
	 * "1234:1238" the ':' is at 4 and the length is 9 = 2*4+1, so min and max both become 4 and
	 * the passed min and max are ignored. Any other string keeps the passed min and max. Null
	 * digits gives min = max = 0 and no range; computeWidth, equals and toString need non-null
	 * digits.
	 */
	public DigitBasedRow(long id, short min, short max, String digits, Long domainId) {
		this.id = id;
		this.sipDomainId = domainId;
		
		// Handle null digits
		if (digits == null) {
			this.digits = null;
			this.min = 0;
			this.max = 0;
			isRange = false;
			return;
		}
			
		this.digits = digits.getBytes(AsmConstants.CHARSET);
		
		short idx = (short) digits.indexOf(':');
		if ((idx != -1) && (2*idx + 1 == digits.length())) {
			// "1234:1238"
			this.min = idx;
			this.max = idx;
			isRange = true;
		}
		else {
			this.min = min;
			this.max = max;
			isRange = false;
		}

	}
	
	/**
	 * Called through reflection by expand, and sets both min and max to len. A subclass passed to
	 * getSubrows must declare a public constructor taking (short, String, that subclass).
	 * Otherwise getConstructor fails, the exception is swallowed, and no row is added for that
	 * pattern.
	 */
	public DigitBasedRow(short len, String pattern, DigitBasedRow origRow) {
		this(origRow.id, len, len, pattern, origRow.sipDomainId);
	}
	
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return the min
	 */
	public short getMin() {
		return min;
	}

	/**
	 * @return the max
	 */
	public short getMax() {
		return max;
	}

	/**
	 * @return the digits
	 */
	public String getDigits() {
		return digits == null ? null : new String(digits, AsmConstants.CHARSET);
	}

	/**
	 * @return the isRange
	 */
	public boolean isRange() {
		return isRange;
	}

	/**
	 * @return Returns the sipDomainId.
	 */
	public Long getSipDomainId() {
		return sipDomainId;
	}
	
	/**
	 * With expensive false this only returns the cached value, which is null until computeWidth
	 * has run.
	 */
	public byte[] getWidth(boolean expensive) {
		if (expensive) {
			computeWidth();
		}
		return width; 
	}
	
	/**
	 * The width is computed once and cached. The method is synchronized so that concurrent callers
	 * build it only once.
	 */
	public synchronized void computeWidth() {
		if (width != null) {
			return;
		}
	
		if (!isRange) {
			//If it is not a range ( e.g 12XX )
			//the width grows with the spread between min and max,
			//with missing digits up to min and with each wildcard
			StringBuilder s  = new StringBuilder();
			// "12XX" with min = max = 4 gives "1" plus one "0" per X after the first position, so
			// "100" and a width of 100. "12" with min 4 and max 6 gives "111", then "00" for the
			// two missing digits, so 11100.
			s.append("1");
			for (int ii = min; ii < max; ii++) {
				s.append("1");
			}
			for (int ii = digits.length; ii < min; ii++) {
				s.append("0");
			}
			// Make sure that each 'X' takes 10 times as much width
			for (int ii = 1; ii < digits.length; ii++) {
				if (digits[ii] == 'x' || digits[ii] == 'X') {
					s.append("0");
				}
			}
			BigInteger widthInt = new BigInteger(s.toString());
			// The loop above skips a leading X; instead, a leading X multiplies the width by 12.
			if (digits[0] == 'x' || digits[0] == 'X') {
				widthInt = widthInt.multiply(BigInteger.valueOf(12));
			}
			
			width = widthInt.toByteArray();
			return;
		}		
		
		int offset = 0 ;
		// A leading '+' appears on both sides ("+123:+456"), so it is skipped on each side before
		// parsing.
		if(digits[0] == '+') {
			offset = 1 ;
		}
	
		// 1234:1238
		int paddedLen  = (digits.length-1)/2-offset ;
		
		BigInteger fromInt = new BigInteger(new String(digits, offset , paddedLen , AsmConstants.CHARSET));
		BigInteger widthInt = new BigInteger(new String(digits, 2*offset + paddedLen + 1, paddedLen, AsmConstants.CHARSET));
		
		widthInt = widthInt.subtract(fromInt);
		widthInt = widthInt.add(BigInteger.valueOf(1));
		width = widthInt.toByteArray();
		
	}
	
	/**
	 * @param other
	 * @return -ve number means "this" has smaller width then "other"
	 *         0 means both equal , +ve number means "this" has bigger
	 *         width than "other" 
	 */
	public int compareWidth(DigitBasedRow other) {
		if (width == null) {
			computeWidth();
		}
		
		if (other.width == null) {
			other.computeWidth();
		}
		
		// toByteArray gives the minimal big-endian two's-complement form. For non-negative widths
		// a longer array is the larger value, and equal-length arrays compare byte by byte as
		// unsigned. For example, 100 is [0x64] and 300 is [0x01, 0x2C].
		int len = width.length;
		int diff = len - other.width.length;
		if (diff != 0) {
			return diff;
		}

		for(int ii = 0; ii < len; ii++) {
			diff = (width[ii] & 0xff) - (other.width[ii] & 0xff);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}
	
	/**
	 * A range row is split into prefix rows that together cover exactly the range, starting from
	 * the common prefix of both ends. Any other row comes back as a one-element list holding this
	 * row.
	 */
	public List<? extends DigitBasedRow> getSubrows(Class<? extends DigitBasedRow> rowClass) {
		List<DigitBasedRow> rows = new ArrayList<DigitBasedRow>();
		
		// 1234:1238
		if (isRange) {
			int len = (digits.length-1)/2 ;
			String from = new String(digits, 0, len, AsmConstants.CHARSET);
			String to   = new String(digits, len+1, len, AsmConstants.CHARSET);
			int jj;
			for (jj=0; jj<len; jj++) {
				// Find the first position where from and to differ
				if (digits[jj] != digits[jj+len+1]) {
					break;
				}
			}
			String pattern = from.substring(0, jj);
			expand(rows, from, to, pattern, rowClass);
		}
		else {
			rows.add(this);
		}
	
		return rows;
	}
	
	
	/**
	 * The "to" and "from" might be like:
	 * "12345678 - 12456789" and 
	 * pattern can be like "1"
	 * 
	 * 
	 * @param rows The list of rows which entended from this segment range 
	 * @param from  The starting digits in the range. e.g 12345678 
	 * @param to    The ending digits in the range. e.g 12456789
	 * @param pattern Checking if from/to equal to pattern
	 * @param rowClass The class of the rows to create
	 */
	private void expand(List<DigitBasedRow> rows, String from, String to, String pattern, Class<? extends DigitBasedRow> rowClass) {
		short len = (short) from.length();
	
		// Recursion stops when the pattern is a full-length number, or when every number starting
		// with it lies inside the range. "1200:1299" yields one row "12" with length 4;
		// "1234:1238" yields five rows, "1234" to "1238".
		if ( (len == pattern.length()) || contains(from, to, pattern)) {
			// Create the new row
			try {
				Constructor<? extends DigitBasedRow> constructor = rowClass.getConstructor(new Class[] {short.class, String.class, rowClass});
				rows.add(constructor.newInstance(new Object[]{len, pattern, this}));
			}
			catch (Exception e) {
				// ignore
			}
			return;
		}
		
		// Range of digits to iterate over
		int start = 0, end = 9;
		if (from.startsWith(pattern)) {
			start = from.charAt(pattern.length()) - '0';
		}
		if (to.startsWith(pattern)) {
			end = to.charAt(pattern.length()) - '0';
		}
		
		for (int ii=start; ii<=end; ii++) {
			expand(rows, from, to, pattern+ii, rowClass);
		}
	}

	/**
	 * True when every same-length number beginning with pattern lies between from and to. Plain
	 * string comparison works as numeric comparison here because the strings compared are digit
	 * strings of equal length. pattern must be no longer than from and to, or substring throws.
	 */
	public boolean contains(String from, String to, String pattern) {
		int len = pattern.length();
		
		int compare = pattern.compareTo(from.substring(0, len));
		if (compare < 0) return false;
		if (compare == 0) {
			String fromR = from.substring(len);
			if (!fromR.matches("^0*$")) return false;
		}
		
		compare = pattern.compareTo(to.substring(0, len));
		if (compare > 0) return false;
		if (compare == 0) {
			String toR = to.substring(len);
			if (!toR.matches("^9*$")) return false;
		}
		
		return true;
	}
	
	/**
	 * Compares digits, min, max and sipDomainId but ignores id and width, so rows with different
	 * ids can be equal. Both rows need non-null digits.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		
		if ( !(object instanceof DigitBasedRow)) {
			return false;
		}
		
		DigitBasedRow rhs = (DigitBasedRow) object;
		
		if (this.digits.length != rhs.digits.length) {
			return false;
		}
		
		for (int ii = 0; ii < this.digits.length; ii++) {
			if (this.digits[ii] != rhs.digits[ii]) {
				return false;
			}
		}
		
		if (this.min != rhs.min || this.max != rhs.max) {
			return false;
		}
		
		if ((this.sipDomainId != null && !this.sipDomainId.equals(rhs.sipDomainId)) || 
			(this.sipDomainId == null && rhs.sipDomainId != null)) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode() {
		// Uses the same fields as equals, keeping the two consistent.
		int hash = 23;
		hash = hash * 37 + Arrays.hashCode(digits);
		hash = hash * 37 + min;
		hash = hash * 37 + max;
		hash = hash * 37 + (sipDomainId == null ? 0 : (int) (sipDomainId ^ (sipDomainId >>> 32)));
		return hash;
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("DigitBasedRow[id=" + id + ": " + new String(digits, AsmConstants.CHARSET) + "/" + min + "/" + max + " dom=" + sipDomainId);
		if (width != null) {
			buf.append(" width=" + new BigInteger(width));
		}
		buf.append("]");
		return buf.toString(); 
	}

}
