/*
 * Hashes the UTF-8 bytes of a string with MD5 and writes each byte as two hex digits.
 */
package com.alledex.common;

import java.security.MessageDigest;

/**
 * MD5 digest of a string as 32 upper-case hex characters. Callers compare it in lower case.
 */
public class Digest {

    public static String digest(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff keeps a negative byte from printing as a sign-extended value.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a null text, returns an empty string instead of throwing.
            return "";
        }
    }
}
