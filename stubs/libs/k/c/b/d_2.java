// Replacement for the library's bundled BouncyCastle X509CertificateHolder (renamed k.c.b.d_2).
package k.c.b;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;

public class d_2 extends X509CertificateHolder {
    public d_2(Certificate certificate) {
        super(certificate);
    }
}
