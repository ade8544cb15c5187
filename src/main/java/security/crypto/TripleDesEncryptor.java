/*
 * Encrypts a UTF-8 string with Triple DES in CBC mode under a key taken from the bytes of a
 * string. It returns Base64 text, or null after printing any exception.
 */
package security.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public abstract class TripleDesEncryptor
 {

     private static Cipher cipher;
     private static SecretKey key;

    public static String  encrypt(String SECRETKEY,String m){
        String encryptedString=null;
        try {

            // DESedeKeySpec needs at least 24 key bytes and uses the first 24.
            DESedeKeySpec keySpec = new DESedeKeySpec(SECRETKEY.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            key = keyFactory.generateSecret(keySpec);
            cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] plainTextBytes = m.getBytes("UTF8");
            // PKCS5 padding fills the input to a multiple of 8 bytes: a 5-byte message gives 8
            // bytes, then 12 Base64 characters plus a newline.
            byte[] buf = cipher.doFinal(plainTextBytes);
            byte [] base64Bytes = Base64.encode(buf,Base64.DEFAULT);
            encryptedString = new String(base64Bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedString;
    }
}
