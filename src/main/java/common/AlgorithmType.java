package common;

/** The server's codes for how a field's value is hashed or encrypted before it is sent ("Algorithm"). */
public final class AlgorithmType {
    public static final String SHA1_HASH = "SHA1_HASH";
    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA1";
    public static final String RSA = "RSA";
    public static final String RSA_OAEP = "RSA_OAEP";
    public static final String AES = "AES";
    public static final String DES = "DES";
    public static final String TRIPLE_DES = "TRIPLE_DES";

    private AlgorithmType() {
    }
}
