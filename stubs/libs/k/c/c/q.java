// Replacement for the library's bundled BouncyCastle CMSSignedDataGenerator (renamed k.c.c.q).
package k.c.c;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.util.Store;

public class q extends CMSSignedDataGenerator {
    /** addSignerInfoGenerator. */
    public void a(SignerInfoGenerator generator) {
        addSignerInfoGenerator(generator);
    }

    /** addCertificates. */
    public void a(Store certificates) throws CMSException {
        addCertificates(certificates);
    }

    /** generate(content, encapsulate). */
    public p a(CMSTypedData content, boolean encapsulate) throws CMSException {
        return new p(generate(content, encapsulate).toASN1Structure());
    }
}
