package com.velnenor.home.customization;

import java.nio.charset.Charset;

/**
 * Helper class with convenience methods.
 */
public class StringUtil {

    private static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Determine whether a character is whitespace, also counting non-breaking
     * spaces and line/paragraph separators.
     * @param codePoint The code point to test
     * @return true if codePoint is whitespace, false otherwise
     */
    public static boolean isWhitespace(final int codePoint) {
        // Character.isWhitespace rejects the non-breaking spaces 0x00A0, 0x2007 and 0x202F, so the
        // extra code points are listed explicitly.
        if (codePoint == 0x2007 || codePoint == 0x2008 || codePoint == 0x2009
                || codePoint == 0x2007 || codePoint == 0x00A0 || codePoint == 0x202F
                || codePoint == 0x2028 || codePoint == 0x2029 || codePoint == 0x0085) {
            return true;
        }
        return Character.isWhitespace(codePoint);
    }

    /**
     * Parse a string value into an int.
     *
     * @param value the string value that can be parsed by {@link Integer#parseInt}.
     * @param defaultVal when parse fails, this value will be used.
     * @return value if <code>value</code> could be parsed, otherwise
     *         <code>defaultVal</code>.
     */
    public static int parseInt(String value, int defaultVal) {
        // Null, non-numeric text such as "12a", and values outside int range such as "3000000000"
        // all return defaultVal.
        int i = defaultVal;
        if (value != null) {
            try {
                i = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
            }
        }
        return i;
    }

    /**
     * Removes the whitespaces from the beginning and ending of the String. Mimics
     * {@link String#trim()} but also handles the characters accepted by
     * {@link #isWhitespace(int)}.
     * @param str The string to trim, may be null.
     * @return The trimmed string, or str itself if null or empty.
     */
    public static String trimWhiteSpaces(String str) {
        if (str == null) {
            return str;
        }
        int length = str.length();
        if (length == 0) {
            return str;
        }
        // For "  ab " the start stops at 2 and the end at 3, giving substring(2, 4) = "ab". An
        // all-whitespace string ends with startPos == length and returns "".
        int startPos = 0;
        int endPos = length - 1;
        // Trim start
        while (startPos != length && isWhitespace(str.codePointAt(startPos))) {
            startPos++;
        }
        // Trim end
        while (endPos > startPos && isWhitespace(str.codePointAt(endPos))) {
            endPos--;
        }
        // Substring if there is trimming to do
        if (startPos != 0 || endPos != length - 1) {
            // The original instance is returned when there is nothing to trim.
            str = str.substring(startPos, endPos + 1);
        }
        return str;
    }
}
