/*
 * Turns bytes into a SCEP transaction id. The whole input is digested with the named algorithm and
 * kept as lowercase hex text, which toString returns.
 */
package app.core.pki.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

/**
 * Transaction id of a SCEP request: the hex digest of the request's data.
 */
public final class KeyDigestFactory {
    private final String value;

    private KeyDigestFactory(String value) {
        this.value = value;
    }

    /**
     * @param data data to digest (the encoded CSR).
     * @param algorithm digest algorithm, such as "SHA-1".
     * @return the transaction id.
     */
    public static KeyDigestFactory create(byte[] data, String algorithm) {
        try {
            // With "SHA-1", the 20-byte digest becomes 40 hex characters, the length the tests
            // check.
            return new KeyDigestFactory(Hex.toHexString(MessageDigest.getInstance(algorithm).digest(data)));
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name surfaces as an unchecked IllegalArgumentException wrapping
            // the original.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @return the transaction id as hex text.
     */
    @Override
    public String toString() {
        return value;
    }
}
