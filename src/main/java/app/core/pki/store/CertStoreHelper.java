/*
 * Puts every certificate carried in a SignedData, such as the payload of a successful CertRep,
 * into a JCA CertStore, so the certificates can be searched with a selector.
 */
package app.core.pki.store;

import java.security.GeneralSecurityException;
import java.security.cert.CertStore;

import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Certificate stores from SignedData.
 */
public final class CertStoreHelper {
    private CertStoreHelper() {
    }

    /**
     * @param signedData SignedData that carries certificates.
     * @return a "Collection" CertStore of its certificates.
     * @throws GeneralSecurityException
     */
    public static CertStore toCertStore(CMSSignedData signedData) throws GeneralSecurityException {
        return new JcaCertStoreBuilder().addCertificates(signedData.getCertificates()).build();
    }
}
