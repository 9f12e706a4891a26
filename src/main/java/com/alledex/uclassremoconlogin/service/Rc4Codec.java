/*
 * Encrypts and decrypts byte buffers with RC4 under one fixed key built when the class loads, and
 * provides MD5 helpers. The key is the MD5 digest of the embedded byte array, wrapped in a
 * SecretKeySpec that every static overload passes to Rc4Cipher. Rc4Cipher creates a new Cipher on
 * each call, so the keystream restarts from the key for every buffer, and encrypt and decrypt
 * apply the same transform. decryptToString reads the plaintext as little-endian 16-bit
 * characters.
 */
package com.alledex.uclassremoconlogin.service;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Rc4Codec 
{
    private static final String     logTag = "Rc4Codec";

    /**
     * Lower-case digits indexed by nibble value, used by hexDigest.
     */
    private static final char[]     HEX_DIGITS = {
                                        '0', '1', '2', '3', '4', '5', '6', '7',
                                        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
                                        };
    // placeholder key material (UTF-16LE)
    private static final byte[]     encodedKeyMaterial = {
                                        67, 0, 72, 0, 65, 0, 78, 0,
                                        71, 0, 69, 0, 95, 0, 77, 0,
                                        69, 0
                                        };
    /**
     * MD5 always yields 16 bytes, which makes a 128-bit RC4 key; if MD5 is unavailable, digest
     * returns the input array itself as the key.
     */
    private static final byte[]     keyBytes = Md5Hash.digest(encodedKeyMaterial);
    private static final SecretKeySpec  rc4Key = new SecretKeySpec(keyBytes, "RC4");

    public static byte[] decrypt(byte[] input) {
        return Rc4Cipher.decrypt(rc4Key, input, input.length);
    }

    public static byte[] decrypt(byte[] input, int length) {
        return Rc4Cipher.decrypt(rc4Key, input, length);
    }

    public static String decryptToString(byte[] input) {
        return Rc4Cipher.decryptToString(rc4Key, input, input.length);
    }

    public static String decryptToString(byte[] input, int length) {
        return Rc4Cipher.decryptToString(rc4Key, input, length);
    }

    public static byte[] encrypt(byte[] input) {
        return Rc4Cipher.encrypt(rc4Key, input, input.length);
    }

    public static byte[] encrypt(byte[] input, int length) {
        return Rc4Cipher.encrypt(rc4Key, input, length);
    }

    public static class Rc4Cipher
    {
        public static byte[] decrypt(SecretKeySpec key, byte[] input) {
            return decrypt(key, input, input.length);
        }

        public static byte[] decrypt(SecretKeySpec key, byte[] input, int length) {
            byte retval[] = input;

            try {
                // Any listed exception is swallowed and retval keeps the input array, so the
                // caller gets its own bytes back with no sign that nothing was decrypted.
                Cipher inCipher = Cipher.getInstance("RC4");
                inCipher.init(Cipher.DECRYPT_MODE, key);
                // Only the first length bytes are processed, and the result is a new array of that
                // length.
                retval = inCipher.doFinal(input, 0, length);
            } catch (NoSuchAlgorithmException e) {
            } catch (NoSuchPaddingException e) {
            } catch (InvalidKeyException e) {
            } catch (IllegalBlockSizeException e) {
            } catch (BadPaddingException e) {
            }

            return retval;
        }

        public static String decryptToString(SecretKeySpec key, byte[] input) {
            return decryptToString(key, input, input.length);
        }

        public static String decryptToString(SecretKeySpec key, byte[] input, int length) {
            byte inputBytes[] = decrypt(key, input, length);
            StringBuffer retval = new StringBuffer();
            // Takes two bytes per char with the low byte first, so bytes 0x41, 0x00 become 'A'
            // (0x0041); the decrypted length must be even.
            for(int i = 0; i < inputBytes.length; )
                retval.append((char)((inputBytes[i++] & 0xff) + ((inputBytes[i++] & 0xff) << 8)));

            return retval.toString();
        }

        public static byte[] encrypt(SecretKeySpec key, byte[] input) {
            return encrypt(key, input, input.length);
        }

        public static byte[] encrypt(SecretKeySpec key, byte[] input, int length) {
            byte retval[] = input;

            try {
                // Each call starts a fresh RC4 keystream from the same key, so decrypting the
                // result of encrypt(x) returns x.
                Cipher outCipher = Cipher.getInstance("RC4");
                outCipher.init(Cipher.ENCRYPT_MODE, key);
                retval = outCipher.doFinal(input, 0, length);
            } catch (NoSuchAlgorithmException e) {
            } catch (NoSuchPaddingException e) {
            } catch (InvalidKeyException e) {
            } catch (IllegalBlockSizeException e) {
            } catch (BadPaddingException e) {
            }

            return retval;
        }
    }

    public static class Md5Hash
    {
        public static byte[] digest(byte[] input) {
            return digest(input, input.length);
        }

        public static byte[] digest(byte[] input, int length) {
            // If MD5 is unavailable, the caller's input array is returned as the result.
            byte retval[] = input;

            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(input, 0, length);
                retval = md.digest();
            } catch (NoSuchAlgorithmException e) {
            }

            return retval;
        }

        public static String hexDigest(byte[] input) {
            return hexDigest(input, input.length);
        }

        public static String hexDigest(byte[] input, int length) {
            StringBuffer retval = new StringBuffer();

            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(input, 0, length);
                byte[] bytes = md.digest();
                for(int i = 0; i < bytes.length; i++) {
                    // The high nibble comes first: byte 0x3F gives "3f", and the 16 digest bytes
                    // give a 32-character string; the result is empty if MD5 is unavailable.
                    retval.append(Rc4Codec.HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
                    retval.append(Rc4Codec.HEX_DIGITS[bytes[i] & 0x0f]);
                }
            } catch (NoSuchAlgorithmException e) {
            }

            return retval.toString();
        }
    }
}
