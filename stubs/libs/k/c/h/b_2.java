// Replacement for the library's bundled BouncyCastle PKCS10CertificationRequestBuilder (renamed k.c.h.b_2).
package k.c.h;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

public class b_2 extends PKCS10CertificationRequestBuilder {
    public b_2(X500Name subject, SubjectPublicKeyInfo publicKeyInfo) {
        super(subject, publicKeyInfo);
    }

    /** addAttribute(oid, value). */
    public b_2 a(ASN1ObjectIdentifier oid, ASN1Encodable value) {
        addAttribute(oid, value);
        return this;
    }

    /** build(signer). */
    public a_2 a(ContentSigner signer) {
        return new a_2(build(signer).toASN1Structure());
    }
}
