/*
 * Names the two SCEP message types used here with their numbers. EnvelopeBuilder writes a
 * request's number as decimal text under ATTRIBUTE, and CertificateSigner accepts only replies
 * whose number equals CERT_REP's 3.
 */
package app.core.pki.common;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * SCEP message types (RFC 8894).
 */
public enum MessageTypes {
    CERT_REP(3),
    PKCS_REQ(19);

    /** The messageType signed attribute. */
    public static final ASN1ObjectIdentifier ATTRIBUTE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.2");

    private final int code;

    MessageTypes(int code) {
        this.code = code;
    }

    /**
     * @return the type of a certificate request, PKCSReq.
     */
    public static MessageTypes defaultType() {
        return PKCS_REQ;
    }

    /**
     * @return the type's number.
     */
    public int getCode() {
        return code;
    }
}
