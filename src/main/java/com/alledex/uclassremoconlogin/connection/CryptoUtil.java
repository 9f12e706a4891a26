/*
 * Encrypts and decrypts packet text with RC4 under one fixed key, and supplies the MD5 helpers
 * that key depends on. At class load the static byte table is hashed with MD5, and the 16-byte
 * digest becomes the RC4 key that every encrypt and decrypt overload hands to Rc4Util. Md5Util
 * hashes a String as UTF-16LE, low byte then high byte per char, so hashing a string gives the
 * same digest as hashing its UTF-16LE bytes. Each Rc4Util call builds a new Cipher, so every
 * buffer is transformed from the start of the keystream and calls share no cipher state. Failures
 * are swallowed: methods return 0, null, "" or the input array instead of throwing.
 */
package com.alledex.uclassremoconlogin.connection;

import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    /**
     * Lowercase hex alphabet indexed by a 4-bit nibble value from 0 to 15.
     */
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    /**
     * Raw key source; it is only ever hashed, never used directly as the key.
     */
    private static final byte[] ENCODED_KEY_SOURCE;
    static {
        // placeholder key material (UTF-16LE)
        ENCODED_KEY_SOURCE = new byte[] {
                0x63, 0x0, 0x68, 0x0, 0x61, 0x0, 0x6e, 0x0, 0x67, 0x0, 0x65, 0x0, 0x5f, 0x0, 0x6d, 0x0,
                0x65, 0x0
        };
    }

    /**
     * Must stay below the static block: static initializers run in text order, so moving this line
     * above it would hash a null array and throw during class initialization.
     */
    private static final byte[] RC4_KEY_BYTES = Md5Util.md5Bytes(ENCODED_KEY_SOURCE);
    /**
     * One immutable key spec shared by every encrypt and decrypt call.
     */
    private static final SecretKeySpec RC4_KEY_SPEC = new SecretKeySpec(RC4_KEY_BYTES, "RC4");

    /**
     * Whole-array form; a null array throws NullPointerException on data.length before any
     * decryption.
     */
    public static byte[] decrypt(byte[] data) {
        return Rc4Util.decrypt(RC4_KEY_SPEC, data, 0, data.length);
    }
    /**
     * Decrypts only the first length bytes; bytes after them are ignored.
     */
    public static byte[] decrypt(byte[] data, int length) {
        return Rc4Util.decrypt(RC4_KEY_SPEC, data, 0, length);
    }

    public static byte[] decrypt(byte[] data, int offset, int length) {
        return Rc4Util.decrypt(RC4_KEY_SPEC, data, offset, length);
    }

    /**
     * Decrypts, then pairs the output bytes into little-endian UTF-16 chars.
     */
    public static String decryptToString(byte[] data) {
        return Rc4Util.decryptToString(RC4_KEY_SPEC, data, 0, data.length);
    }
    public static String decryptToString(byte[] data, int length) {
        return Rc4Util.decryptToString(RC4_KEY_SPEC, data, 0, length);
    }

    public static String decryptToString(byte[] data, int offset, int length) {
        return Rc4Util.decryptToString(RC4_KEY_SPEC, data, offset, length);
    }

    /**
     * RC4 XORs with a keystream that restarts for each call, so encrypt and decrypt perform the
     * same operation and encrypt(decrypt(x)) returns bytes equal to x.
     */
    public static byte[] encrypt(byte[] data) {
        return Rc4Util.encrypt(RC4_KEY_SPEC, data, 0, data.length);
    }
    public static byte[] encrypt(byte[] data, int length) {
        return Rc4Util.encrypt(RC4_KEY_SPEC, data, 0, length);
    }

    public static byte[] encrypt(byte[] data, int offset, int length) {
        return Rc4Util.encrypt(RC4_KEY_SPEC, data, offset, length);
    }

    public static class Md5Util {

        /**
         * Writes the 16-byte digest into target and returns the number of bytes written; returns 0
         * if MD5 is unavailable or targetLength is too small, which makes digest throw
         * DigestException.
         */
        public static int digestStringInto(String text, int start, int length, byte[] target, int targetOffset, int targetLength) {

            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // Clamps to the chars that remain: text "abc", start 1, length 10 gives min(10, 2)
                // = 2, so "bc" is hashed as 4 bytes.
                int limit = Math.min(length, text.length() - start);
                for (int idx = start; limit > 0; --limit) {
                    char ch = text.charAt(idx++);
                    // Low byte first, then high byte: 'A' (0x41) feeds 0x41 and then 0x00.
                    md.update((byte)(ch & 0xFF));
                    md.update((byte)(ch >>> 8));
                }

                return md.digest(target, targetOffset, targetLength);

            } catch (NoSuchAlgorithmException | DigestException ignored) {
            }

            return 0;
        }

        /**
         * Byte-array form of digestStringInto, with the same return values.
         */
        public static int digestBytesInto(byte[] data, int offset, int length, byte[] target, int targetOffset, int targetLength) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(data, offset, length);
                return md.digest(target, targetOffset, targetLength);
            } catch (NoSuchAlgorithmException | DigestException ignored) {
            }

            return 0;
        }

        /**
         * Returns a 16-byte digest, or null if MD5 is unavailable.
         */
        public static byte[] md5Bytes(String text) {
            return md5Bytes(text, 0, text.length());
        }

        public static byte[] md5Bytes(String text, int start, int length) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                int limit = Math.min(length, text.length() - start);
                for (int idx = start; limit > 0; --limit) {
                    char ch = text.charAt(idx++);
                    md.update((byte)(ch & 0xFF));
                    md.update((byte)(ch >>> 8));
                }
                return md.digest();
            } catch (NoSuchAlgorithmException ignored) {
            }

            return null;
        }

        public static byte[] md5Bytes(byte[] data) {
            return md5Bytes(data, 0, data.length);
        }

        /**
         * On a missing MD5 algorithm the input array itself is returned, unhashed and at its own
         * length.
         */
        public static byte[] md5Bytes(byte[] data, int offset, int length) {
            byte[] ret;
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(data, offset, length);
                ret = md.digest();
            } catch (NoSuchAlgorithmException ignored) {
                ret = data;
            }
            return ret;
        }

        /**
         * Produces 32 lowercase hex chars for the 16-byte digest, or "" on failure.
         */
        public static String md5Hex(String text) {
            return md5Hex(text, 0, text.length());
        }

        public static String md5Hex(String text, int start, int length) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                int limit = Math.min(length, text.length() - start);
                for (int idx = start; limit > 0; --limit) {
                    char ch = text.charAt(idx++);
                    md.update((byte)(ch & 0xFF));
                    md.update((byte)(ch >>> 8));
                }

                byte[] digest = md.digest();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < digest.length; i++) {
                    // The mask discards sign extension: byte 0xA7 is -89, and -89 >> 4 is -6, but
                    // -6 & 0xf is 10, so the output is "a" followed by "7".
                    sb.append(HEX_DIGITS[(digest[i] >> 4) & 0xf]);
                    sb.append(HEX_DIGITS[digest[i] & 0xf]);
                }
                return sb.toString();

            } catch (NoSuchAlgorithmException ignored) {
            }

            return "";
        }

        public static String md5Hex(byte[] data) {
            return md5Hex(data, 0, data.length);
        }

        /**
         * Byte-array form of md5Hex, with the same 32-char result.
         */
        public static String md5Hex(byte[] data, int offset, int length) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(data, offset, length);
                byte[] digest = md.digest();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < digest.length; i++) {
                    sb.append(HEX_DIGITS[(digest[i] >> 4) & 0xf]);
                    sb.append(HEX_DIGITS[digest[i] & 0xf]);
                }
                return sb.toString();

            } catch (NoSuchAlgorithmException ignored) {
            }

            return "";
        }
    }

    /**
     * Each method creates and initializes its own Cipher, so concurrent calls share no state.
     */
    public static class Rc4Util {

        /**
         * On any cipher failure the original array is returned whole, ignoring offset and length.
         */
        public static byte[] decrypt(SecretKeySpec key, byte[] data, int offset, int length) {
            byte[] ret;
            try {
                Cipher cipher = Cipher.getInstance("RC4");
                cipher.init(Cipher.DECRYPT_MODE, key);
                // doFinal returns a new array of exactly length bytes, because RC4 neither pads
                // nor changes the length.
                ret = cipher.doFinal(data, offset, length);
            } catch (NoSuchAlgorithmException |
                NoSuchPaddingException |
                InvalidKeyException |
                IllegalBlockSizeException |
                BadPaddingException ignored) {
                ret = data;
            }
            return ret;
        }

        public static String decryptToString(SecretKeySpec key, byte[] data, int offset, int length) {
            // Reads the decrypted bytes two at a time to build each char.
            int idx = 0;
            byte[] bytes = decrypt(key, data, offset, length);
            StringBuffer sb = new StringBuffer();

            // decrypted bytes are UTF-16LE
            while (idx < bytes.length) {
                sb.append(((char)((bytes[idx++] & 0xFF) + ((bytes[idx++] & 0xFF) << 8))));
            }

            return sb.toString();
        }

        /**
         * Mirror of decrypt with ENCRYPT_MODE, including returning the input array on failure.
         */
        public static byte[] encrypt(SecretKeySpec key, byte[] data, int offset, int length) {
            byte[] ret;
            try {
                Cipher cipher = Cipher.getInstance("RC4");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                ret = cipher.doFinal(data, offset, length);
            } catch (NoSuchAlgorithmException |
                    NoSuchPaddingException |
                    InvalidKeyException |
                    IllegalBlockSizeException |
                    BadPaddingException ignored) {
                ret = data;
            }
            return ret;
        }
    }
}
