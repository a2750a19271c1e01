// Replacement for the library's bundled BouncyCastle JcaCertStore (renamed k.c.b.g.c_2).
package k.c.b.g;

import java.security.cert.CertificateEncodingException;
import java.util.Collection;

import org.bouncycastle.cert.jcajce.JcaCertStore;

public class c_2 extends JcaCertStore {
    public c_2(Collection certificates) throws CertificateEncodingException {
        super(certificates);
    }
}
