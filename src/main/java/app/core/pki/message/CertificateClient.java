/*
 * The CertRep built by CertificateSigner; its payload is null unless the status is SUCCESS.
 */
package app.core.pki.message;

import app.core.pki.common.ResultCode;

import org.bouncycastle.cms.CMSSignedData;

/**
 * A CertRep reply; on SUCCESS its payload is the SignedData that carries the issued certificate.
 */
public class CertificateClient extends ResponseMessage {
    CertificateClient(ResultCode result, CMSSignedData payload) {
        super(result, payload);
    }
}
