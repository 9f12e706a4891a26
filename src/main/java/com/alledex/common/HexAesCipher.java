/*
 * Encrypts and decrypts text with AES/ECB/PKCS5Padding and carries the ciphertext as uppercase
 * hex. encryptAes turns plaintext into bytes with the platform default charset, encrypts them and
 * renders them through bytesToHex and appendHexByte. decryptAes runs the reverse path through
 * hexToBytes. The OrEmpty wrappers sit on top and give callers "" instead of an exception. No
 * state is kept apart from the digit table, so every call builds its own key spec and cipher.
 */
package com.alledex.common;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cryptographic utilities for encrypting/decrypting data using
 * the AES/ECB/PKCS5Padding algorithm with a String key.
 *
 * The public methods (decryptOrEmpty / encryptOrEmpty) wrap exceptions
 * and return "" on failure, so callers don't need to handle checked
 * exceptions. The underlying lower-level methods (decryptAes / encryptAes)
 * declare Exception.
 *
 * Also provides hex string <-> byte array conversion utilities
 * used by the AES encryption pipeline.
 */
public class HexAesCipher {
    /**
     * Decrypts a hex-encoded AES ciphertext using the provided key.
     * Catches all exceptions and returns an empty string on failure.
     *
     * @param key  AES encryption key (ASCII string)
     * @param hex  Hex-encoded ciphertext (two chars per byte)
     * @return Decrypted plaintext string, or "" if decryption fails.
     */
    public static String decryptOrEmpty(String key, String hex) {
        // Any exception escaping decryptAes ends here, is printed and becomes "", so callers
        // cannot tell a failure from an empty plaintext.
        try {
            return decryptAes(key, hex);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Encrypts a plaintext string using AES with the provided key.
     * Catches all exceptions and returns an empty string on failure.
     *
     * @param key      AES encryption key (ASCII string)
     * @param plaintext Plain text string to encrypt
     * @return Hex-encoded ciphertext string, or "" if encryption fails.
     */
    public static String encryptOrEmpty(String key, String plaintext) {
        // An empty result can come from this catch or from encryptAes itself, whose inner catch
        // already turns cipher failures into "".
        try {
            return encryptAes(key, plaintext);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Helper: appends a single byte's two hex digits to the StringBuffer.
     * High nibble first, then low nibble. Uses uppercase hex characters.
     *
     * @param sb StringBuffer to append to.
     * @param b  Byte value.
     */
    private static void appendHexByte(StringBuffer sb, byte b) {
        // HEX_CHARS 문자열에서 상위 4비트에 해당하는 문자 찾기

        sb.append(HEX_CHARS.charAt((b >> 4) & 0x0f));
        // HEX_CHARS 문자열에서 하위 4비트에 해당하는 문자 찾기

        sb.append(HEX_CHARS.charAt(b & 0x0f));
    }

    /**
     * Decrypts a hex-encoded AES-encrypted string.
     *
     * Creates SecretKeySpec (AES) and initializes Cipher for decryption
     * (Cipher.DECRYPT_MODE, "AES/ECB/PKCS5Padding"). Converts the hex
     * input to bytes, decrypts, and returns the plaintext string.
     * On a cryptographic failure the stack trace is printed and
     * building the result string throws.
     *
     * @param cipherKey  AES encryption key (ASCII string)
     * @param text       Hex-encoded encrypted string (two chars per byte)
     * @return Decrypted plaintext string.
     * @throws Exception if the ciphertext is invalid or the key is wrong.
     */
    public static String decryptAes(String cipherKey, String text)
            throws Exception {
        byte[] decrypted = null;

        try {
            // SecretKeySpec accepts any length, but Cipher.init rejects keys whose byte length is
            // not 16, 24 or 32. getBytes uses the platform default charset, so a non-ASCII key can
            // change length with it.
            SecretKeySpec keySpec = new SecretKeySpec(cipherKey.getBytes(), "AES");
            // ECB needs no IV, so init takes only the key, and equal key and plaintext always give
            // equal ciphertext.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            // hexToBytes runs first and throws NumberFormatException on a non-hex pair. doFinal
            // throws on ciphertext that is not a multiple of 16 bytes or whose padding does not
            // check out after decryption.
            decrypted = cipher.doFinal(hexToBytes(text));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Plaintext bytes are decoded with the platform default charset, which must match the one
        // used when encrypting.
        return new String(decrypted);
    }

    /**
     * Encrypts a plaintext string using AES.
     *
     * Creates SecretKeySpec (AES) and initializes Cipher for encryption
     * (Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding"). Converts the input
     * string to bytes, encrypts, and returns the result as a hex string.
     * On failure the stack trace is printed and "" is returned.
     *
     * @param cipherKey AES encryption key (ASCII string)
     * @param text      Plain text string to encrypt
     * @return Hex-encoded encrypted string (uppercase, two chars per byte)
     * @throws Exception declared for callers.
     */
    public static String encryptAes(String cipherKey, String text)
            throws Exception {
        byte[] encrypted = null;

        try {
            // 암호화/복호화를 위한 키 생성
            SecretKeySpec keySpec = new SecretKeySpec(cipherKey.getBytes(), "AES");

            // 알고리즘/모드/패딩
            // 만들기
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");


            // Cipher 를 암호화 모드로 초기화, 앞에서 생성한 key설정
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);

            // 암호화
            // getBytes() -> byte배열로 바꾸는 메소드
            encrypted = cipher.doFinal(text.getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // encrypted stays null if any step above threw, and bytesToHex turns that into "".
        // Otherwise PKCS5 always adds 1 to 16 bytes, so a 5-byte plaintext gives 16 bytes (32 hex
        // chars) and a 16-byte one gives 32 bytes (64 chars).
        return bytesToHex(encrypted);
    }

    /**
     * Converts a two-character-per-byte hex string back
     * to a byte array. Then converts that array into a String.
     *
     * @param s Hex-encoded string (must have even length).
     * @return The original string that was hex-encoded.
     */
    public static String hexToString(String s) {
        // Decodes with the platform default charset, so it inverts stringToHex only when both run
        // with the same charset.
        return new String(hexToBytes(s));
    }

    /**
     * Converts a two-character-per-byte hex string into
     * a byte array.
     *
     * Example: "AABBCC" → byte[]{0xAA, 0xBB, 0xCC} (i.e., {-86, -69, -52})
     *
     * Note: The byte values are signed (-128 to 127) as per Java convention.
     *
     * @param s Hex string (must have even length).
     * @return Corresponding byte array.
     */
    public static byte[] hexToBytes(String s) {
        // Integer division drops a trailing odd character: "ABC" gives a one-byte array built from
        // "AB" only.
        byte[] buf = new byte[s.length() / 2];
        int j = 0;
        // j advances two characters per output byte. Each pair parses as 0–255, e.g. "FF" is 255,
        // which byteValue wraps to -1.
        for (int i = 0; i < buf.length; i++) {
            // substring(int beginIndex, int endIndex)
            buf[i] = Integer.valueOf(
                    s.substring(j, j + 2), 16).byteValue();

            j += 2;
        }

        return buf;
    }

    /**
     * Converts a string (platform default charset) to a hex string
     * (two chars per byte, uppercase) via bytesToHex().
     *
     * @param s Plain text string.
     * @return Hex-encoded string.
     */
    public static String stringToHex(String s) {
        // Uses the platform default charset: "Hi" becomes bytes 0x48 0x69, then "4869".
        return bytesToHex(s.getBytes());
    }

    /**
     * Indexed by a nibble 0–15 in appendHexByte. The & 0x0f there keeps the index in range even
     * though >> sign-extends negative bytes, so -1 (0xFF) maps to 'F','F'.
     */
    private final static String HEX_CHARS = "0123456789ABCDEF";

    /**
     * Converts a byte array to a hex string (two characters per byte,
     * uppercase). Example: byte 0x1F becomes "1F".
     *
     * Delegates each byte to appendHexByte() for the conversion.
     * Returns an empty string if the input is null.
     *
     * @param bytes Raw byte array.
     * @return Hex-encoded string with uppercase letters (ABCDEF).
     */
    public static String bytesToHex(byte[] bytes) {
        // A null array, as left by a failed encryptAes, gives "" rather than an exception.
        if (bytes == null) {
            return "";
        } else {
            StringBuffer sb = new StringBuffer(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                appendHexByte(sb, bytes[i]);
            }
            return sb.toString();
        }
    }
}
