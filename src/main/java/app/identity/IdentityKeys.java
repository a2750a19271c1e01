/*
 * Plain holder for one identity's key pair, certificate and certificate signing request.
 * CertificateManager fills it through setters and reads it back through getters, and nothing is
 * validated. Any field not set stays null, which is what callers get back when no identity was
 * found.
 */
package app.identity;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Encapsulates the key's information.
 */
public class IdentityKeys {
    /**
     * Comes either from a newly generated key pair or from the key decrypted out of shared
     * preferences.
     */
    private PrivateKey privateKey;
    private PublicKey publicKey;
    /**
     * Self-signed for a new identity, or read from the key store for an existing one.
     */
    private X509Certificate certificate;
    /**
     * Digested to make the transaction ID and then sent inside the enveloped payload.
     */
    private PKCS10CertificationRequest certificateRequest;

    /**
     * @return Certificate signing request.
     */
    public PKCS10CertificationRequest getCertificateRequest() {
        return certificateRequest;
    }

    /**
     * Set the identity private Key.
     * @param keyPrivate set the identity Private key.
     */
    public void setPrivateKey(PrivateKey keyPrivate) {
        this.privateKey = keyPrivate;
    }

    /**
     * Set the identity Public key.
     * @param keyPublic set the identity Public key.
     */
    public void setPublicKey(PublicKey keyPublic) {
        this.publicKey = keyPublic;
    }

    /**
     * @param certificate set the certificate.
     */
    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * @param certReq the certificate request.
     */
    public void setCertificateRequest(PKCS10CertificationRequest certReq) {
        this.certificateRequest = certReq;
    }

    /**
     * @return private Key of identity.
     */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * @return public Key of identity.
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * @return certificate.
     */
    public X509Certificate getCertificate() {
        return certificate;
    }
}
