package security.crypto;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaOaepCipher {
    /**
     * Encrypts the data with the given {@link java.security.PublicKey}.
     *
     * @param key   The RSA key to use in this encryption
     * @param input The data to encrypt
     * @return The cipher text
     */
    private byte[] encryptWithKey(PublicKey key, String input) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException
    {

        Cipher cipher = getCipher(key);
        final byte[] inputArray = input.getBytes();


        return cipher.doFinal(inputArray, 0, inputArray.length);
    }

    private Cipher getCipher(PublicKey key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA256AndMGF1Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        return cipher;
    }
    /**
     * Parses the public key.
     *
     * @param key The X.509-encoded public key bytes
     * @return The parsed key, or null if it cannot be parsed
     */
    private PublicKey parsePublicKey(byte[] key)   {
        PublicKey publicKey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(key);
            publicKey = keyFactory.generatePublic(x509KeySpec);
        }catch (Exception e){
            e.printStackTrace();
        }

        return publicKey;
    }

    /**
     * Main method that does the encryption.
     *
     * @param key The base64 encoded public key
     * @param data The data to encrypt
     * @return The encrypted data, base64 encoded
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public byte[] encrypt(byte[] key,  String data) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {

        return Base64.encode(encryptWithKey(parsePublicKey(Base64.decode(key, Base64.DEFAULT)), data), Base64.DEFAULT);
    }
}
