/*
 * Orders version strings segment by segment. A segment runs up to the next dot and is made of a
 * leading decimal number and any text after it. Numbers compare numerically first; when they tie,
 * a segment without text sorts after one with text, and two texts compare lexicographically. When
 * one string runs out of segments, the other is greater only if one of its remaining segments has
 * a nonzero number or any text, so "1.2" equals "1.2.0".
 */
package com.alledex.uclassremoconlogin.service;

import java.util.Comparator;

public class VersionComparator implements Comparator {

    public boolean isEquivalent(Object o1, Object o2) {
        return compare(o1, o2) == 0;
    }


    @Override
    public int compare(Object o1, Object o2) {
        String version1, version2;

        // Both arguments must be Strings: anything else throws ClassCastException, and null throws
        // IllegalArgumentException from the tokenizer.
        version1 = (String)o1;
        version2 = (String)o2;

        VersionTokenizer tokenizer1 = new VersionTokenizer(version1);
        VersionTokenizer tokenizer2 = new VersionTokenizer(version2);

        int number1 = 0, number2 = 0;
        String suffix1 = "", suffix2 = "";

        while (tokenizer1.nextSegment()) {
            if (!tokenizer2.nextSegment()) {
                // Example: comparing "1.0.0" with "1.0" reaches this loop on the third segment,
                // where number 0 and empty text give 0; "1.0.1" would return 1 instead.
                do {
                    number1 = tokenizer1.getNumber();
                    suffix1 = tokenizer1.getSegment();
                    if (number1 != 0 || suffix1.length() != 0) {
                        return 1;
                    }
                } while (tokenizer1.nextSegment());

                return 0;
            }

            number1 = tokenizer1.getNumber();
            suffix1 = tokenizer1.getSegment();
            number2 = tokenizer2.getNumber();
            suffix2 = tokenizer2.getSegment();

            if (number1 < number2) {
                return -1;
            }
            if (number1 > number2) {
                return 1;
            }

            boolean empty1 = suffix1.length() == 0;
            boolean empty2 = suffix2.length() == 0;

            if (empty1 && empty2) continue;
            // A plain number ranks above the same number with a suffix: "1.0" is greater than
            // "1.0beta", whose second segment has number 0 and text "beta".
            if (empty1) return 1;
            if (empty2) return -1;

            // Suffixes compare by String.compareTo, so "rc" is greater than "beta", and "beta10"
            // is less than "beta9".
            int result = suffix1.compareTo(suffix2);
            if (result != 0) return result;
        }

        if (tokenizer2.nextSegment()) {
            do {
                number2 = tokenizer2.getNumber();
                suffix2 = tokenizer2.getSegment();
                if (number2 != 0 || suffix2.length() != 0) {
                    return -1;
                }
            } while (tokenizer2.nextSegment());

            return 0;
        }

        return 0;
    }

    public class VersionTokenizer {

        private final String version;

        private final int length;

        private int position;

        private int number;

        private String segment;


        public VersionTokenizer(String versionString) {
            if (versionString == null) {
                throw new IllegalArgumentException("versionString is null");
            }

            this.version = versionString;
            this.length = versionString.length();
        }

        private boolean started;

        public int getNumber() {
            return number;
        }

        public String getSegment() {
            return segment;
        }

        public boolean isStarted() {
            return started;
        }


        public boolean nextSegment() {
            // Resetting first means a call past the end leaves number 0 and an empty segment.
            number = 0;
            segment = "";

            started = false;
            if (position >= length) {
                return false;
            }
            started = true;

            // A segment with no leading digits, such as "beta", gets number 0.
            while (position < length) {
                char c = version.charAt(position);
                if (c < 48 || c > 57) {
                    break;
                }
                // Example: for "12rc" this loop builds 1, then 12, and the segment text becomes
                // "rc".
                number = (10 * number + (c - 48));
                position++;
            }


            int startPosition = position;
            while (position < length) {
                char c = version.charAt(position);
                if (c == '.') break;
                position++;
            }
            segment = version.substring(startPosition, position);

            // Skips the dot so the next call starts after it. A trailing dot yields no extra
            // segment: for "1." the position becomes 2, equal to the length.
            if (position < length) position++;

            return true;
        }

    }
}
