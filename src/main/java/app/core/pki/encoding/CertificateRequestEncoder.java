/*
 * Gives the DER bytes of a PKCS#10 request, which EnvelopeBuilder encrypts for the recipient
 * before signing.
 */
package app.core.pki.encoding;

import java.io.IOException;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Encodes certificate requests.
 */
public final class CertificateRequestEncoder {
    private CertificateRequestEncoder() {
    }

    /**
     * @param csr certificate request.
     * @return its DER bytes.
     * @throws IOException
     */
    public static byte[] encode(PKCS10CertificationRequest csr) throws IOException {
        return csr.getEncoded();
    }
}
