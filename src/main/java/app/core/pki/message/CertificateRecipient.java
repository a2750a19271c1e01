/*
 * Encrypts bytes for the holder of one certificate, so that only its private key can read them.
 * EnvelopeBuilder uses it to hide the CSR inside a request.
 */
package app.core.pki.message;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * Envelopes content for one certificate: CMS EnvelopedData, RSA key transport, AES-CBC.
 */
public class CertificateRecipient {
    private final X509Certificate certificate;

    /**
     * @param certificate the recipient's certificate.
     */
    public CertificateRecipient(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * Each call draws a fresh AES-128 content key, encrypts the content with it in CBC mode, and
     * wraps that key with the certificate's public key, returning the DER EnvelopedData. The
     * method is package-private, so only classes in this package call it.
     */
    byte[] envelope(byte[] content) throws CMSException, CertificateEncodingException, IOException {
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate));
        return generator.generate(new CMSProcessableByteArray(content),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
    }
}
