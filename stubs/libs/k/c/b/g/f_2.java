// Replacement for the library's bundled BouncyCastle JcaX509v3CertificateBuilder (renamed k.c.b.g.f_2).
package k.c.b.g;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import k.c.b.d_2;
import k.c.g.c_2;

import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;

public class f_2 extends JcaX509v3CertificateBuilder {
    public f_2(X500Principal issuer, BigInteger serial, Date notBefore, Date notAfter,
               X500Principal subject, PublicKey publicKey) {
        super(issuer, serial, notBefore, notAfter, subject, publicKey);
    }

    /** build(signer). */
    public d_2 a(c_2 signer) {
        return new d_2(build(signer).toASN1Structure());
    }
}
