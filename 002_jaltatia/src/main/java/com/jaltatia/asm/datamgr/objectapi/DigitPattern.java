package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmConstants;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class for pattern matching in the routing rules.
 * The pattern is either a single digit string or a range of
 * two equal-length strings joined by a colon, e.g. "241111" or "200000:400000".
 * The pattern length is set by the calling function.
 */
public class DigitPattern {
    // Shortest pattern used. Defaults to 0. Sourced from min param or derived from length of digits.
    private final short min;
    // Longest pattern used. Defaults to 0. Sourced from max param or derived from length of digits.
    private final short max;
    // Digit string of the pattern.
    private final byte[] digits;
    // True if digits hold two equal-length strings joined by a colon.
    private final boolean isRange;
    // This byte array represents a BigInteger by using the two's-complement binary representation.
    private byte[] width = null;

    public DigitPattern(short min, short max, String digits) {
        // A null digit string leaves min and max at 0 and the pattern not a range, and getDigits
        // then returns null.
        if (digits == null) {
            this.digits = null;
            this.min = 0;
            this.max = 0;
            isRange = false;
        } else {
            this.digits = digits.getBytes(AsmConstants.CHARSET);
            // indexOf gives -1 when there is no colon. "200:400" has 7 characters with the colon
            // at index 3, and 2*3+1 = 7, so it is a range of length 3 and the min and max
            // arguments are ignored.
            short length = (short) digits.indexOf(':');
            // Equal-length halves around the colon form a range
            if (length != -1 && (2 * length) + 1 == digits.length()) {
                this.min = length;
                this.max = length;
                isRange = true;
            } else {
                // Just set supplied ranges directly.
                this.min = min;
                this.max = max;
                isRange = false;
            }
        }
    }

    public DigitPattern(short length, String digits) {
        this(length, length, digits);
    }

    public short getMin() {
        return min;
    }

    public short getMax() {
        return max;
    }

    public String getDigits() {
        return digits == null ? null : new String(digits, AsmConstants.CHARSET);
    }

    public boolean isRange() {
        return isRange;
    }

    /**
     * Calculate the width of the pattern, i.e. a measure of how many numbers it matches.
     * An x or X character counts as a wildcard digit.
     * @return Width of pattern in multi-byte format.
     */
    public byte[] getWidth() {
        // Calculate the width if it hasn't been done yet.
        if (width == null) {
            // All other fields are final, so the cached width never goes stale. Here the width is
            // a decimal string, not a count. It starts as one 1, then gets a 1 for each length
            // from min up to max, a 0 for each digit short of min, and a 0 for each x after the
            // first character. For example, "35x" with min 5 and max 6 gives 11000.
            if (!isRange) {
                // Width grows with the length spread, missing digits and wildcard characters.
                StringBuilder s = new StringBuilder("1");
                for (int i = min; i < max; ++i) {
                    s.append("1");
                }

                for (int i = digits.length; i < min; ++i) {
                    s.append("0");
                }

                for (int i = 1; i < digits.length; ++i) {
                    if (digits[i] == 'x' || digits[i] == 'X') {
                        s.append("0");
                    }
                }
                BigInteger widthInt = new BigInteger(s.toString());
                // A leading x multiplies the result by 12 instead of adding a 0, so "x1" with min
                // = max = 2 gives 12. digits must not be empty here.
                if (digits[0] == 'x' || digits[0] == 'X') {
                    widthInt = widthInt.multiply(BigInteger.valueOf(12));
                }
                width = widthInt.toByteArray();
            } else {
                // Skip a leading plus and get the length of each bound.
                int offset = (digits[0] == '+') ? 1 : 0;
                // A leading plus is expected on both bounds. "+200:+400" gives offset 1, length 3,
                // and bounds 200 and 400.
                int length = ((digits.length - 1) / 2) - (offset);

                // Parse the lower and upper bounds of the range.
                BigInteger fromInt = new BigInteger(new String(digits, offset, length, AsmConstants.CHARSET));
                BigInteger widthInt = new BigInteger(new String(digits, (offset * 2) + length + 1, length, AsmConstants.CHARSET));

                // Number of values in the inclusive range.
                widthInt = widthInt.subtract(fromInt);
                // Inclusive count, so 200 to 400 gives 201.
                widthInt = widthInt.add(BigInteger.valueOf(1));
                width = widthInt.toByteArray();
            }
        }
        return width;
    }

    /**
     * Determine if the width of the pattern is less than or greater than another pattern.
     * @param otherPattern Another pattern of DigitPattern type.
     * @return Negative: This pattern is narrower than otherPattern.
     * Positive: This pattern is wider than otherPattern.
     * Zero: This pattern is equal in width to otherPattern.
     */
    public int compareWidth(DigitPattern otherPattern) {
        // Fills the cache on either side before reading the width field directly.
        if (this.width == null) {
            getWidth();
        }
        if (otherPattern.width == null) {
            otherPattern.getWidth();
        }
        int len = this.width.length;
        // For non-negative widths toByteArray is minimal, so a longer array is a larger number.
        // 128 is [0x00, 0x80] and outranks 127, which is [0x7F]. The result is a byte-count
        // difference, not just -1 or 1.
        int diff = len - otherPattern.width.length;

        // Return the difference between the two widths if they aren't the same byte length.
        if (0 != diff) {
            return diff;
        }

        // Return the difference at the first differing byte.
        for (int i = 0; i < len; ++i) {
            // Bytes are compared unsigned, most significant first.
            diff = (width[i] & (short) 0xFF) - (otherPattern.width[i] & (short) 0xFF);
            if (0 != diff) {
                return diff;
            }
        }
        // All bytes are equal so they are the same width.
        return 0;
    }

    /**
     * Splits a range into prefix patterns that together cover it; a non-range yields a list
     * holding this same object. For example, "200:349" gives "2", "30", "31", "32", "33" and "34",
     * each with length 3.
     */
    public List<DigitPattern> getSubPatterns() {
        ArrayList<DigitPattern> patterns = new ArrayList<>();
        if (!isRange) {
            // If not a range, only need to add this pattern.
            patterns.add(this);
        } else {
            // Length of each half of the range.
            int length = (digits.length - 1) / 2;
            // Pull the from and to from the existing pattern.
            String from = new String(digits, 0, length, AsmConstants.CHARSET);
            String to = new String(digits, length + 1, length, AsmConstants.CHARSET);

            // Loop through the pattern strings to find where they start to become distinct.
            int diffIndex;
            // Starting from the common prefix skips the levels where from and to agree. If from
            // and to are identical, the prefix is the whole string and one pattern results.
            for (diffIndex = 0; diffIndex < length; ++diffIndex) {
                // Loop again when patterns match, otherwise just stop.
                if (digits[diffIndex] != digits[diffIndex + length + 1]) {
                    break;
                }
            }
            // Begin recursive building of the subpatterns using the from, to, and matching pattern.
            expand(patterns, from, to, from.substring(0, diffIndex));
        }
        return patterns;
    }

    /**
     * Recursive function to build a digit pattern list where:
     * everything between from and to is considered valid
     * @param patterns Current list of patterns working with.
     * @param from The initial pattern's starting pattern.
     * @param to The initial pattern's ending pattern.
     * @param pattern The current pattern being built.
     */
    private void expand(List<DigitPattern> patterns, String from, String to, String pattern) {
        short length = (short) from.length();

        // If we're at the full length of the range or every number with this prefix lies within the range.
        if (length == pattern.length() || contains(from, to, pattern)) {
            // A prefix stops here once it is full length or every number under it lies within
            // from..to. It keeps the full length as its min and max.
            DigitPattern subpattern = new DigitPattern(length, pattern);
            patterns.add(subpattern);
        } else {
            // Digits are bounded by from and to only while the prefix still follows them;
            // everywhere else all of 0-9 are tried.
            int lowDigit = 0;
            int highDigit = 9;
            // If the pattern is a prefix of from, start at from's next digit.
            if (from.startsWith(pattern)) {
                lowDigit = from.charAt(pattern.length()) - '0';
            }
            // If the pattern is a prefix of to, stop at to's next digit.
            if (to.startsWith(pattern)) {
                highDigit = to.charAt(pattern.length()) - '0';
            }
            // Recursively call the expand function, adding one digit at a time until the pattern is
            // within from/to or a complete match.
            for (int digit = lowDigit; digit <= highDigit; ++digit) {
                expand(patterns, from, to, pattern + digit);
            }
        }
    }

    /**
     * Determines if every number starting with pattern lies between from and to.
     *
     * @param from The initial pattern's starting pattern.
     * @param to The initial pattern's ending pattern.
     * @param pattern The current pattern being built.
     * @return True if the whole prefix lies within from and to, False otherwise
     */
    public boolean contains(String from, String to, String pattern) {
        // String comparison works as numeric comparison here because the prefix and the slices of
        // from and to have equal length. pattern must be no longer than from and to. For example,
        // "35" with from "3500" and to "3599" returns true.
        int patternLength = pattern.length();
        int compare = pattern.compareTo(from.substring(0, patternLength));
        // If from exceeds pattern, return false.
        if (compare < 0) {
            return false;
        }
        // If pattern equals the start of from but from has non-zero digits after it.
        // Example: pattern: 351, from: 3511234
        if (compare == 0 && !from.substring(patternLength).matches("^0*$")) {
            return false;
        }
        compare = pattern.compareTo(to.substring(0, patternLength));
        // If pattern exceeds to, return false.
        if (compare > 0) {
            return false;
        }
        // If pattern equals the start of to but to has non-nine digits after it.
        // Example: pattern: 351, to: 3511234
        if (compare == 0 && !to.substring(patternLength).matches("^9*$")) {
            return false;
        }
        return true;
    }

    /**
     * Compares the digit bytes plus min and max. isRange follows from the digits and the width
     * cache is left out, so hashCode covers the same fields.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof DigitPattern)) {
            return false;
        }
        DigitPattern other = (DigitPattern) object;
        if (this.digits == null || other.digits == null) {
            return this.digits == other.digits && min == other.min && max == other.max;
        }
        if (this.digits.length != other.digits.length) {
            return false;
        }
        for (int i = 0; i < this.digits.length; ++i) {
            if (digits[i] != other.digits[i]) {
                return false;
            }
        }
        if (min != other.min || max != other.max) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int hash = 0x17;
        hash *= 0x25;
        hash += Arrays.hashCode(digits);
        hash *= 0x25;
        hash += min;
        hash *= 0x25;
        hash += max;
        hash *= 0x25;
        return hash;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\"");
        builder.append(new String(digits, AsmConstants.CHARSET));
        builder.append("\"");
        // Lengths are printed only when they add something, and ranges show digits only. "35" with
        // min = max = 5 prints "35" (5 digits), and with min 3 and max 5 prints "35" (3-5 digits).
        if (!isRange()) {
            if (min == max) {
                if (min > digits.length) {
                    builder.append(" (");
                    builder.append(min);
                    builder.append(" digits)");
                }
            } else {
                builder.append(" (");
                builder.append(min);
                builder.append("-");
                builder.append(max);
                builder.append(" digits)");
            }
        }
        return builder.toString();
    }
}
