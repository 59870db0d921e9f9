/*
 * Parses a decimal string into a Long and returns null instead of throwing for empty input, a lone
 * sign, any non-digit or a value outside the long range.
 */
package unnamed;

public abstract class LongParser extends BaseParser {
    public static Long parseLong(String str) {
        long limit;
        long maxDivMulti;
        String input = str;
        // getClass() makes a null argument throw NullPointerException at once.
        input.getClass();
        SharedUtils.checkRadix(10);
        int length = str.length();
        if (length == 0) {
            return null;
        }
        char firstChar = input.charAt(0);
        int index = 0;
        boolean negative = false;
        // A first character at or above '0' is left for the digit loop to check; below it only '+'
        // or '-' is accepted. limit is the lowest allowed total: -Long.MAX_VALUE for positive
        // input, Long.MIN_VALUE for negative.
        if (firstChar >= '0') {
            limit = -9223372036854775807L;
        } else if (length == 1) {
            return null;
        } else {
            if (firstChar != '+') {
                if (firstChar != '-') {
                    return null;
                }
                limit = Long.MIN_VALUE;
                negative = true;
            } else {
                limit = -9223372036854775807L;
            }
            index = 1;
        }
        // Accumulates negatively so that Long.MIN_VALUE can be parsed without overflow
        long result = 0;
        // max starts as a marker value; the first time result falls below it, limit / 10 replaces
        // it and is checked, and any later fall below the bound is overflow.
        long max = -256204778801521550L;
        while (index < length) {
            int digit = Character.digit((int) input.charAt(index), 10);
            if (digit < 0) {
                return null;
            }
            long digitValue = digit;
            if (result < max) {
                if (max == -256204778801521550L) {
                    maxDivMulti = limit / 10;
                    max = maxDivMulti;
                    if (result < maxDivMulti) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            long multi = result * 10;
            // Rejects the digit if subtracting it would pass limit. For example "12" gives -1 and
            // then -12, which is negated to 12, while "-12" returns -12 as it is.
            if (multi < (digitValue + limit)) {
                return null;
            }
            result = multi - digitValue;
            index++;
        }
        if (negative) {
            return Long.valueOf(result);
        }
        return Long.valueOf(-result);
    }
}
