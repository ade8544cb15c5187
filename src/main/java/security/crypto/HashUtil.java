/*
 * Hex-encodes SHA-1 and MD5 digests of a string. sha1 appends a static string from another class
 * before hashing, while md5 and sha1Unsalted hash the input as given.
 */
package security.crypto;

import com.torlevia.pay.TorleviaApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class HashUtil {
    public static String sha1(String input) throws NoSuchAlgorithmException {

        input = input +  TorleviaApp.encodedString;

        MessageDigest mDigest = MessageDigest.getInstance("SHA-1");

        // ISO-8859-1 maps each char to one byte, so input.length() equals the byte count;
        // characters outside that charset become '?' instead of being encoded.
        mDigest.update(input.getBytes(StandardCharsets.ISO_8859_1),0, input.length());

        byte[] result = mDigest.digest();
        return toHex(result);
    }
    public static String md5(String input) throws NoSuchAlgorithmException {

        MessageDigest mDigest = MessageDigest.getInstance("MD5");

        mDigest.update(input.getBytes(StandardCharsets.ISO_8859_1),0, input.length());

        byte[] result = mDigest.digest();
        return toHex(result);
    }
    public static String sha1Unsalted(String input) throws NoSuchAlgorithmException {

        MessageDigest mDigest = MessageDigest.getInstance("SHA-1");

        mDigest.update(input.getBytes(StandardCharsets.ISO_8859_1),0, input.length());

        byte[] result = mDigest.digest();
        return toHex(result);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        for (byte b : bytes) {
            for (int j = 1; j >= 0; j--) {
                // Takes the high nibble when j is 1 and the low one when j is 0, writing
                // lowercase, so the byte 0xAF gives "af". The mask drops the sign bits that the
                // int promotion carries.
                int c = (b >>> (j * 4)) & 0xF;
                buffer.append((char) ((c > 9) ? 'a' + c - 10 : '0' + c));
            }
        }
        return buffer.toString();
    }
}
