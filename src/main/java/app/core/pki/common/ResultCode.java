/*
 * Maps the pkiStatus numbers read from a reply's ATTRIBUTE to constants.
 */
package app.core.pki.common;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * SCEP pkiStatus values (RFC 8894).
 */
public enum ResultCode {
    SUCCESS(0),
    FAILURE(2),
    PENDING(3);

    /** The pkiStatus signed attribute. */
    public static final ASN1ObjectIdentifier ATTRIBUTE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.3");

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    /**
     * @param code pkiStatus number.
     * @return its ResultCode.
     */
    public static ResultCode of(int code) {
        // Linear search over the constants. of(3) returns PENDING, while a number with no
        // constant, such as 1, throws IllegalArgumentException instead of returning null.
        for (ResultCode result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        throw new IllegalArgumentException("unknown pkiStatus " + code);
    }
}
