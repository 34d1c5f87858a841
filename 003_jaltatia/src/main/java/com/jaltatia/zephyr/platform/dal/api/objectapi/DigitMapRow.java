package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A single row from a DigitMap. Each row has either a list of digits to match or a from:to range. Digits may begin
 * with an optional + and may contain X as a wildcard digit. Digits input format is not validated and processing of
 * the data is undefined if it contains any other characters.
 *
 */
public class DigitMapRow {

    /**
     * Equality and hashing ignore id, description and templateId. Only digits, min and max take
     * part.
     */
    private final long id;

    private final short min;

    private final short max;

    /** The digits, including the colon of a range, if any */
    private final byte[] digits;

    /** Description of this digit map row */
    private final String description;

    /** The template id which is to be used for the digit map row */
    private final long templateId;

    /** Default Charset to use */
    public static final Charset CHARSET = Charset.forName("UTF-8");

    /** Width of this DigitMap row, calculated on demand. */
    private byte[] width = null;

    /** Is this a range? */
    private final boolean isRange;

    /**
     * Create a DigitMapRow. To specify a range instead of just a list of digits, put ":" between the low and high
     * values of equal length in the digits string, e.g. "4000:4999". For a range, min and max are set to the length
     * of each side and the given min and max are ignored.
     *
     * @param id ID for this row
     * @param min Min number of digits
     * @param max Max number of digits
     * @param digits List of digits, or a from:to range. May be null.
     * @param description Description of this row. May be null.
     * @param templateId The template id for this row.
     */
    public DigitMapRow(final long id, final short min, final short max, final String digits, final String description, final long templateId) {
        this.id = id;

        this.description = description;

        this.templateId = templateId;

        if (digits == null) {
            this.digits = null;
            this.min = 0;
            this.max = 0;
            this.isRange = false;
        } else {
            this.digits = digits.getBytes(CHARSET);
            // See if a range has been specified. If so, recalculate min and max.
            short length = (short) digits.indexOf(':');
            // A string counts as a range only when the colon splits it into two equal halves. For
            // "4000:4999", indexOf gives 4 and 2*4+1 = 9 equals the length, so min = max = 4. For
            // "4000:499" the test fails, and the whole string is kept as plain digits with the
            // given min and max.
            if (length != -1 && (2 * length + 1) == digits.length()) {
                // The digits string is entirely composed of the range spec consisting of fixed length digits:digits
                this.min = length;
                this.max = length;
                this.isRange = true;
            } else {
                // Trust min and max to be in ascending order (if not, will do weird things to the router!)
                this.min = min;
                this.max = max;
                this.isRange = false;
            }
        }
    }

    /**
     * Constructor. Used by expand.
     *
     * @param length Number of digits to use
     * @param digits Digits to use
     * @param row Use id, description and templateId from this row.
     */
    public DigitMapRow(final short length, final String digits, final DigitMapRow row) {
        this(row.id, length, length, digits, row.description, row.templateId);
    }

    /**
     * Return ID for this row
     *
     * @return ID
     */
    public long getId() {
        return this.id;
    }

    /**
     * Return target minimum length
     *
     * @return Minimum length, in digits.
     */
    public short getMin() {
        return this.min;
    }

    /**
     * Return target maximum length
     *
     * @return Maximum length, in digits.
     */
    public short getMax() {
        return this.max;
    }

    /**
     * Return digits in row. Returns null if the row was created without digits.
     *
     * @return Digits, or null
     */
    public String getDigits() {
        return this.digits == null ? null : new String(this.digits, CHARSET);
    }

    /**
     * Return true if this object is range object
     *
     * @return True if range
     */
    public boolean isRange() {
        return this.isRange;
    }

    /**
     * Get the description for this row
     *
     * @return Description (or null)
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Get the template id for which this digitmaprow is supposed to use
     *
     * @return TemplateId
     */
    public long getTemplateId() {
        return this.templateId;
    }

    /**
     * Get width of this row. Calculate if necessary.
     *
     * @param compute If true, compute if necessary. If false, and not computed yet, return null.
     * @return Copy of the width of row. Returns null if it is not computed and the compute flag is false.
     */
    public byte[] getWidth(final boolean compute) {
        byte[] returnWidth = null;
        if (compute) {
            computeWidth();
        }

        if (this.width != null) {
            returnWidth = Arrays.copyOf(this.width, this.width.length);
        }

        return returnWidth;
    }

    /**
     * Calculate the width of this row. For a range it is the number of values between from and to; otherwise it is
     * derived from the min/max lengths and the X wildcards in the digits.
     */
    public synchronized void computeWidth() {
        // The width is computed once and cached. The synchronized keyword keeps concurrent callers
        // from computing it twice.
        if (this.width == null) {
            if (!this.isRange) {
                // Example: digits "9X" with min 2 and max 4. The builder grows from "1" to "111"
                // for the two extra lengths, then to "1110" for the X, giving a width of 1110.
                StringBuilder widthDigits = new StringBuilder("1");

                // If max>min add extra user specified 1's
                for (int i = this.min; i < this.max; i++) {
                    widthDigits.append("1");
                }

                // If digits count<min, add 0's to brute match
                for (int i = this.digits.length; i < this.min; i++) {
                    widthDigits.append("0");
                }

                // Each X after the first digit multiplies the width by ten
                for (int i = 1; i < this.digits.length; i++) {
                    if (this.digits[i] == 'X') {
                        widthDigits.append("0");
                    }
                }
                BigInteger widthInt = new BigInteger(widthDigits.toString());
                // Example: "X1" with min = max = 2 gives 1 * 12 = 12.
                if (this.digits[0] == 'X') {
                    // A leading X multiplies the width by twelve
                    widthInt = widthInt.multiply(BigInteger.valueOf(12));
                }
                this.width = widthInt.toByteArray();
            } else {
                // The '+' counts in the string length, so it is skipped before each half is
                // parsed. For "+4000:+4999", length = (11-1)/2 - 1 = 4, from is "4000", to starts
                // at offset 7, and the width is 4999 - 4000 + 1 = 1000.
                int offset = (this.digits[0] == '+') ? 1 : 0;
                int length = (this.digits.length - 1) / 2 - offset;
                BigInteger fromInt = new BigInteger(new String(this.digits, offset, length, CHARSET));
                BigInteger widthInt = new BigInteger(new String(this.digits, 2 * offset + length + 1, length, CHARSET));
                widthInt = widthInt.subtract(fromInt);
                widthInt = widthInt.add(BigInteger.valueOf(1));
                this.width = widthInt.toByteArray();
            }
        }
    }

    /**
     * Compare widths. Returns 0 if equal, a negative value if narrower, a positive value if wider.
     *
     * @param otherRow Other row to compare. The width of each row is calculated and then widths compared.
     * @return Negative, zero, or positive
     */
    public int compareWidth(final DigitMapRow otherRow) {
        // Each row's width is computed and cached on first comparison.
        if (this.width == null) {
            computeWidth();
        }

        if (otherRow.width == null) {
            otherRow.computeWidth();
        }

        // The width is a BigInteger byte array. A shorter array counts as narrower, and arrays of
        // equal length are compared byte by byte.
        int len = this.width.length;
        int diff = len - otherRow.width.length;
        if (diff != 0) {
            return diff;
        }

        for (int i = 0; i < len; i++) {
            diff = (i == 0) ? this.width[i] - otherRow.width[i] : (this.width[i] & 0xFF) - (otherRow.width[i] & 0xFF);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * Expand a range into rows of fixed digit prefixes covering it. A row that is not a range returns only itself.
     *
     * @return List of rows.
     */
    public List<DigitMapRow> getSubrows() {
        ArrayList<DigitMapRow> rows = new ArrayList<DigitMapRow>();
        if (!this.isRange) {
            rows.add(this);
        } else {
            // This finds the common leading prefix of both halves. Expansion then starts from that
            // prefix.
            int length = (this.digits.length - 1) / 2;
            String from = new String(this.digits, 0, length, CHARSET);
            String to = new String(this.digits, length + 1, length, CHARSET);
            int diffIndex;
            for (diffIndex = 0; diffIndex < length && this.digits[diffIndex] == this.digits[diffIndex + length + 1]; diffIndex++) {
                // Null body
            }
            // Example: "4000:4999" yields a single row "4" with min = max = 4. "4050:4149" yields
            // the prefix rows 405 through 414, each with length 4.
            expand(rows, from, to, from.substring(0, diffIndex));
        }

        return rows;
    }

    /**
     * Expand the range. Expands the digit range into component digits recursively.
     *
     * @param rows List to return subrows into
     * @param from Left side digits
     * @param to Right side digits
     * @param pattern Digits fixed so far
     */
    private void expand(final List<DigitMapRow> rows, final String from, final String to, final String pattern) {
        final short length = (short) from.length();

        // A pattern is emitted whole once it reaches the full length or once the range covers
        // every number that starts with it. Otherwise one more digit is added and the expansion
        // recurses.
        if (length == pattern.length() || contains(from, to, pattern)) {
            rows.add(new DigitMapRow(length, pattern, this));
        } else {
            // The next digit is bounded by from and to only while the pattern still follows that
            // side's prefix. Otherwise it runs over the full 0..9.
            int lowDigit = from.startsWith(pattern) ? (from.charAt(pattern.length()) - '0') : 0;
            int hiDigit = to.startsWith(pattern) ? (to.charAt(pattern.length()) - '0') : 9;
            for (int digit = lowDigit; digit <= hiDigit; digit++) {
                expand(rows, from, to, pattern + digit);
            }
        }
    }

    /**
     * Return true if the range contains the current pattern
     *
     * @param from From digits
     * @param to To digits
     * @param pattern Pattern to match
     * @return True if range contains this pattern
     */
    public boolean contains(String from, String to, String pattern) {
        int patternLength = pattern.length();
        // The pattern is inside the range when it is at or above from's prefix and at or below
        // to's prefix. If it equals from's prefix, the rest of from must be all zeros. If it
        // equals to's prefix, the rest of to must be all nines.
        int compare = pattern.compareTo(from.substring(0, patternLength));
        if (compare < 0) {
            return false;
        } else if (compare == 0 && !from.substring(patternLength).matches("^0*$")) {
            return false;
        }
        compare = pattern.compareTo(to.substring(0, patternLength));
        if (compare > 0) {
            return false;
        } else if (compare == 0 && !to.substring(patternLength).matches("^9*$")) {
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object instanceof DigitMapRow == false) {
            return false;
        }

        DigitMapRow other = (DigitMapRow) object;

        // Equal rows need byte-identical digits, including any '+' and any colon, plus the same
        // min and max.
        if (!Arrays.equals(this.digits, other.digits)) {
            return false;
        }

        if ((this.min == other.min) && (this.max == other.max)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // This hashes exactly the fields equals compares, which are digits, min and max.
        int hash = 23;
        hash = hash * 37 + Arrays.hashCode(this.digits);
        hash = hash * 37 + this.min;
        hash = hash * 37 + this.max;
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("DigitMapRow[id=" + this.id + ": " + getDigits() + "/"
                + this.min + "/" + this.max);
        if (this.width != null) {
            buf.append(" width=" + new BigInteger(this.width));
        }
        buf.append("]");
        return buf.toString();
    }
}
