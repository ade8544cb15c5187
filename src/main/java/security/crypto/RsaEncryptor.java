/*
 * Encrypts a prefixed string with an RSA public key supplied as Base64 X.509 bytes, using PKCS#1
 * v1.5 padding. It returns single-line Base64, or null on failure.
 */
package security.crypto;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public abstract class RsaEncryptor {

    public static String encrypt(String plainText, String publicKey, String prefix) {

        plainText =  prefix + plainText;
        byte[] publicBytes = Base64.decode(publicKey, Base64.NO_WRAP);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
        PublicKey pubKey = null;
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            pubKey = keyFactory.generatePublic(keySpec);
        } catch (InvalidKeySpecException e) {
            // If the key bytes do not parse, pubKey stays null and cipher.init fails in the next
            // block, which prints the exception and returns null.
            e.printStackTrace();
        }
        // Encrypt plain text with this public key
       try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);

            // PKCS#1 v1.5 allows at most the key length minus 11 bytes, which is 245 bytes for a
            // 2048-bit key; longer input fails and returns null.
            return new String(Base64.encode(cipher.doFinal(plainText.getBytes()), Base64.NO_WRAP));

        }catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
