/*
 * Checks and reads a SCEP reply. The first signer must verify against the fixed signer
 * certificate, the messageType attribute must be CertRep, and pkiStatus picks the result. On
 * SUCCESS, the encapsulated content is decrypted through PrivateKeySigner and parsed as the
 * SignedData holding the issued certificates.
 */
package app.core.pki.message;

import java.security.cert.X509Certificate;

import app.core.pki.common.MessageTypes;
import app.core.pki.common.ResultCode;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * Reads SCEP replies signed by the server's signer certificate.
 */
public class CertificateSigner {
    private final PrivateKeySigner opener;
    private final X509Certificate signerCertificate;

    /**
     * @param opener opens the enveloped content.
     * @param signerCertificate the certificate the replies must be signed with.
     */
    public CertificateSigner(PrivateKeySigner opener, X509Certificate signerCertificate) {
        this.opener = opener;
        this.signerCertificate = signerCertificate;
    }

    /**
     * @param signedData the reply.
     * @return the CertRep it holds.
     * @throws ServiceException when the signature does not verify or the reply can't be read.
     */
    public ResponseMessage decode(CMSSignedData signedData) throws ServiceException {
        try {
            // Only the first signer is considered; a reply with no signers makes next throw, which
            // becomes a ServiceException below.
            SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
            // The verifying key comes from the configured certificate, not from certificates
            // inside the reply, so a reply signed with any other key is refused.
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCertificate))) {
                throw new ServiceException("the reply's signature does not verify");
            }
            int messageType = Integer.parseInt(text(signer, MessageTypes.ATTRIBUTE));
            if (messageType != MessageTypes.CERT_REP.getCode()) {
                throw new ServiceException("not a CertRep: " + messageType);
            }
            ResultCode result = ResultCode.of(Integer.parseInt(text(signer, ResultCode.ATTRIBUTE)));
            CMSSignedData payload = null;
            if (result == ResultCode.SUCCESS) {
                // The signed content is itself EnvelopedData addressed to this side; once opened,
                // it is parsed again as SignedData.
                payload = new CMSSignedData(opener.open((byte[]) signedData.getSignedContent().getContent()));
            }
            return new CertificateClient(result, payload);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Reads the first value of a signed attribute as text. A reply without signed attributes, or
     * without this one, fails with the attribute's OID in the message.
     */
    private static String text(SignerInformation signer, ASN1ObjectIdentifier oid) throws ServiceException {
        Attribute attribute = signer.getSignedAttributes() == null ? null : signer.getSignedAttributes().get(oid);
        if (attribute == null) {
            throw new ServiceException("missing attribute " + oid);
        }
        return ((ASN1String) attribute.getAttrValues().getObjectAt(0)).getString();
    }
}
