// Replacement for the library's bundled BouncyCastle JcaX509CertificateConverter (renamed k.c.b.g.d_2).
package k.c.b.g;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

public class d_2 extends JcaX509CertificateConverter {
    /** getCertificate(holder). */
    public X509Certificate a(X509CertificateHolder holder) throws CertificateException {
        return getCertificate(holder);
    }
}
