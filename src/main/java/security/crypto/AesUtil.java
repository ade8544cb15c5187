/*
 * Encrypts and decrypts strings with AES under a key derived from a seed string, exchanging
 * ciphertext as hex. The seed is hashed with SHA-1 and cut to 16 bytes. encrypt turns text into
 * cipher bytes and then uppercase hex, and decrypt runs hex parsing, decryption and text decoding
 * in reverse, so both sides need the same seed.
 */
package security.crypto;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesUtil
{
    private static void appendHexByte(StringBuffer r, byte b) {

        final String HEXES = "0123456789ABCDEF";

        // Writes the high nibble, then the low one, in uppercase; the byte 0x3C appends "3" then
        // "C". The mask also strips sign extension, so 0xF0 (-16) still gives "F0".
        r.append(HEXES.charAt((b >> 4) & 0xF));
        r.append(HEXES.charAt((b & 0xF)));
    }

    public static String decrypt(String seed, String  txtCipher) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        byte[] rawKey = deriveKey(seed.getBytes());
        byte[] rawCipher = hexToBytes(txtCipher);
        byte[] result = decryptBytes(rawKey, rawCipher);
        // Decodes with the platform default charset, which matches encrypt's getBytes only when
        // both run with the same default.
        return new String(result);

    }
    private static byte[] decryptBytes(byte[] raw, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        SecretKeySpec secretKey = new SecretKeySpec(raw, "AES");
        // "AES" alone leaves the mode and padding to the provider's default; encryptBytes uses the
        // same string, so the two stay compatible.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;

    }
    public static String encrypt(String seed, String cleartext)  throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        byte[] rawKey = deriveKey(seed.getBytes());
        byte[] result = encryptBytes(rawKey, cleartext.getBytes());
        return bytesToHex(result);
    }
    private static byte[] encryptBytes(byte[] raw, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        SecretKeySpec secretKey = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException {

        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] result = sha1.digest(seed);
        // SHA-1 yields 20 bytes; keeping the first 16 gives a 128-bit AES key.
        byte[] rawKey = Arrays.copyOf(result, 16); // Use only first 128 bit
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        rawKey = skeySpec.getEncoded();

        return rawKey;
    }

    public static byte[] hexToBytes(String str) {
        // convert hex string to byte array
        int len = str.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            // Each pair of characters is parsed in base 16 and narrowed to a byte, so "ff" becomes
            // 255 and then -1. An odd trailing character is dropped, and a non-hex pair throws
            // NumberFormatException.
            bytes[i] = Integer.valueOf(str.substring(2 * i, 2 * i + 2), 16)
                    .byteValue();
        }
        return bytes;
    }
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return "";

        StringBuffer resp = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(resp, bytes[i]);
        }
        return resp.toString();
    }

}
