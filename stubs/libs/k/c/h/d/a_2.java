// Replacement for the library's bundled BouncyCastle JcaPKCS10CertificationRequestBuilder (renamed k.c.h.d.a_2).
package k.c.h.d;

import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import k.c.h.b_2;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class a_2 extends b_2 {
    public a_2(X500Principal subject, PublicKey publicKey) {
        super(X500Name.getInstance(subject.getEncoded()), SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
    }
}
