/*
 * Collects what EnvelopeBuilder needs for one request, read through package-private fields: the
 * transaction id as hex text, the message type, the CSR and a nonce.
 */
package app.core.pki.message;

import java.security.SecureRandom;

import app.core.pki.common.KeyDigestFactory;
import app.core.pki.common.MessageTypes;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * The parts of a SCEP request, with a fresh sender nonce.
 */
public class RequestBuilder {
    final String transactionId;
    final MessageTypes messageType;
    final PKCS10CertificationRequest csr;
    final byte[] senderNonce = new byte[16];

    /**
     * @param transactionId transaction id.
     * @param messageType message type.
     * @param csr certificate request.
     */
    public RequestBuilder(KeyDigestFactory transactionId, MessageTypes messageType, PKCS10CertificationRequest csr) {
        this.transactionId = transactionId.toString();
        this.messageType = messageType;
        this.csr = csr;
        // Each instance draws 16 new random bytes at construction, so reusing one builder for two
        // messages repeats the nonce.
        new SecureRandom().nextBytes(senderNonce);
    }
}
