/*
 * Pins down which algorithm, key derivation, mode, padding and output encoding each encryption and
 * hashing helper uses. Each test redoes the other half of the work with standard Cipher and
 * MessageDigest calls and compares the plaintexts or digests. BouncyCastle is registered once for
 * the class, before any test, so lookups by the "BC" provider name resolve.
 */
package security.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.torlevia.pay.TorleviaApp;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each function against the JVM's own ciphers and digests. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    private static final String MESSAGE = "4111111111111111 and more text";

    @BeforeClass
    public static void registerBouncyCastleAsAndroidHas() {
        // Adding the provider only when it is absent leaves the provider list unchanged if BC is
        // already registered in this JVM.
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Decrypts using the transformation's default parameters; the mode that needs an IV is
     * decrypted inline instead.
     */
    private static byte[] decrypt(String transformation, java.security.Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * The MIME decoder ignores line breaks in its input, which the basic decoder would reject.
     */
    private static byte[] mime(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    @Test
    public void aesIsEcbUnderTheFirst128BitsOfTheSeedsSha1AsHex() throws Exception {
        // AesUtil's key is the first 16 bytes of the seed's SHA-1 (SHA-1 gives 20 bytes, so 4 are
        // dropped), and its output is hex, not Base64.
        String hex = AesUtil.encrypt("seed", MESSAGE);
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest("seed".getBytes()), 16);
        byte[] plain = decrypt("AES/ECB/PKCS5Padding", new SecretKeySpec(key, "AES"), HexFormat.of().parseHex(hex));
        assertEquals(MESSAGE, new String(plain, StandardCharsets.UTF_8));
        assertEquals(MESSAGE, AesUtil.decrypt("seed", hex));
    }

    @Test
    public void desAndTripleDes() throws Exception {
        // A DES key is 8 bytes, so the eight-character ASCII key is used as it stands.
        byte[] des = mime(DesEncryptor.encrypt("8bytekey", MESSAGE));
        assertEquals(MESSAGE, new String(decrypt("DES/ECB/PKCS5Padding", new SecretKeySpec("8bytekey".getBytes(), "DES"), des)));

        // The 24 characters give the 24-byte key that three-key DESede needs.
        String key = "0123456789abcdefghijklmn";
        byte[] tripleDes = mime(TripleDesEncryptor.encrypt(key, MESSAGE));
        // CBC under a fresh IV: every block after the first decrypts whatever IV is used
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // Only the first 8-byte block comes out wrong, so the comparison starts at offset 8 in
        // both the plaintext and MESSAGE; the offsets line up because the message is single-byte
        // ASCII.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "DESede"), new IvParameterSpec(new byte[8]));
        byte[] plain = cipher.doFinal(tripleDes);
        assertEquals(MESSAGE.substring(8), new String(plain, 8, plain.length - 8));
    }

    @Test
    public void rsaPkcs1AndOaepDecryptWithThePrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());

        // RsaEncryptor puts the third argument in front of the text before encrypting, giving
        // "guid-1234", and returns standard Base64.
        byte[] pkcs1 = Base64.getDecoder().decode(RsaEncryptor.encrypt("1234", publicKey, "guid-"));
        assertEquals("guid-1234", new String(decrypt("RSA/ECB/PKCS1Padding", pair.getPrivate(), pkcs1)));

        // RsaOaepCipher takes the Base64 key as bytes and returns Base64 text as bytes; the MIME
        // decoder is used so that any line breaks in that text would not fail the decode.
        byte[] oaep = mime(new String(new RsaOaepCipher().encrypt(publicKey.getBytes(), "1234"), StandardCharsets.UTF_8));
        // SunJCE is named and the parameters spelled out, SHA-256 with MGF1 over SHA-256, because
        // providers differ in their default MGF1 digest; this fixes both digests that the helper
        // must use.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate(),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        assertEquals("1234", new String(cipher.doFinal(oaep)));
    }

    @Test
    public void sha1IsSaltedWithTheAppConfigAndMd5IsPlain() throws Exception {
        // The salt is the app's encodedString appended after the password, the bytes are taken as
        // ISO-8859-1, and the expected output is lowercase hex.
        byte[] salted = MessageDigest.getInstance("SHA-1").digest(("pw" + TorleviaApp.encodedString).getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(HexFormat.of().formatHex(salted), HashUtil.sha1("pw"));
        // MD5 gets no salt.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest("pw".getBytes())), HashUtil.md5("pw"));
        // The unsalted SHA-1 is compared by parsing its hex, so either letter case passes.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("pw".getBytes()), HexFormat.of().parseHex(HashUtil.sha1Unsalted("pw")));
    }
}
