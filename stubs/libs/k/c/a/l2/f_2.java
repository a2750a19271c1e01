// Replacement for the library's bundled BouncyCastle PKCSObjectIdentifiers (renamed k.c.a.l2.f_2).
package k.c.a.l2;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class f_2 {
    /** PKCS#9 challengePassword. */
    public static final ASN1ObjectIdentifier O = PKCSObjectIdentifiers.pkcs_9_at_challengePassword;

    private f_2() {
    }
}
