/*
 * Static helpers that convert between strings and UTF-16LE byte arrays, render bytes as lowercase
 * hex, and scan a string for a single character. toBytesLE and fromBytesLE are inverses when given
 * the same char count.
 */
package com.alledex.uclassremoconlogin.connection;

public class StringBytes {

    private static final boolean ENABLED = true;

    public static byte[] toBytesLE(final String str, int startpos, int maxlen) {
        // Returns null rather than an empty array when no chars remain, e.g. for an empty string
        // or when startpos is at the end.
        maxlen = Math.min(maxlen, str.length() - startpos);
        if (maxlen <= 0) {
            return null;
        }
        final byte[] array = new byte[maxlen * 2];
        int offset = 0;
        while (maxlen-- > 0) {
            final char value = str.charAt(startpos++);
            array[offset++] = (byte)((value & 0xFF));
            array[offset++] = (byte)((value >> 8));
        }
        return array;
    }

    public static String substringUntil(
            final String str,
            int startpos,
            final int matchChar)
    {
        // The result excludes the match char, and with no match it runs to the end of the string;
        // ("key=val", 0, '=') gives "key".
        final StringBuilder sb = new StringBuilder();
        while (startpos < str.length()) {
            final char value = str.charAt(startpos++);
            if (value == matchChar) {
                break;
            }
            sb.append(value);
        }
        return sb.toString();
    }

    public static String toHex(final byte[] bytes, int offset, int len) {
        final StringBuilder sb = new StringBuilder();
        while (len-- > 0) {
            int hex;

            // high nibble
            hex = (bytes[offset] & 0xFF) >>> 4;
            if (hex >= 10) {
                hex = (hex - 10) + 'a';
            } else {
                hex = hex + '0';
            }
            sb.append((char)hex);

            // low nibble
            hex = bytes[offset] & 0xF;
            if (hex >= 10) {
                hex = (hex - 10) + 'a';
            } else {
                hex = hex + '0';
            }
            sb.append((char)hex);

            offset++;
        }
        return sb.toString();
    }

    /**
     * len counts chars, so 2 × len bytes are read starting at startpos, low byte first.
     */
    public static String fromBytesLE(final byte[] bytes, int startpos, int len) {
        final StringBuffer sb = new StringBuffer();
        while (len-- > 0) {
            char value = (char) (bytes[startpos++] & 0xFF);
            value += ((bytes[startpos++] & 0xFF) << 8);
            sb.append(value);
        }
        return sb.toString();
    }

    public static int indexOf(
            final String        str,
            int                 startpos,
            final int           matchChar)
    {
        while (startpos < str.length()) {
            final char value = str.charAt(startpos++);
            if (value == matchChar) {
                // Returns the index just past the match, not the match itself; ("a=b", 0, '=')
                // gives 2.
                return startpos;
            }
        }
        // With no match this is str.length(), or the unchanged startpos if it was already past the
        // end; it is never -1.
        return startpos;
    }
}
