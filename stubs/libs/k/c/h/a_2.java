// Replacement for the library's bundled BouncyCastle PKCS10CertificationRequest (renamed k.c.h.a_2).
package k.c.h;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class a_2 extends PKCS10CertificationRequest {
    public a_2(CertificationRequest request) {
        super(request);
    }
}
