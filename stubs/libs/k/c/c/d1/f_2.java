// Replacement for the library's bundled BouncyCastle JcaSignerInfoGeneratorBuilder (renamed k.c.c.d1.f_2).
package k.c.c.d1;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;

public class f_2 extends JcaSignerInfoGeneratorBuilder {
    public f_2(DigestCalculatorProvider digestProvider) {
        super(digestProvider);
    }

    /** build(signer, certificate). */
    public SignerInfoGenerator a(ContentSigner signer, X509Certificate certificate)
            throws OperatorCreationException, CertificateEncodingException {
        return build(signer, certificate);
    }
}
