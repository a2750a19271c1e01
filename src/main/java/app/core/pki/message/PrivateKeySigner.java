/*
 * Decrypts EnvelopedData meant for one certificate. It finds the recipient entry matching that
 * certificate, then the private key unwraps the content key and yields the plain bytes.
 * CertificateSigner uses it on the content of a successful reply.
 */
package app.core.pki.message;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

/**
 * Opens enveloped messages addressed to a certificate, with its private key.
 */
public class PrivateKeySigner {
    private final X509Certificate certificate;
    private final PrivateKey privateKey;

    /**
     * @param certificate the certificate the messages are addressed to.
     * @param privateKey its private key.
     */
    public PrivateKeySigner(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    byte[] open(byte[] enveloped) throws ServiceException {
        try {
            // The lookup matches this certificate's identifiers, so data encrypted for a different
            // certificate has no entry here and is refused with its own message.
            RecipientInformation info = new CMSEnvelopedData(enveloped).getRecipientInfos()
                    .get(new JceKeyTransRecipientId(certificate));
            if (info == null) {
                throw new ServiceException("message is not addressed to this certificate");
            }
            return info.getContent(new JceKeyTransEnvelopedRecipient(privateKey));
        } catch (CMSException e) {
            throw new ServiceException(e);
        }
    }
}
