// Replacement for the library's bundled BouncyCastle DERPrintableString (renamed k.c.a.g1).
package k.c.a;

import org.bouncycastle.asn1.DERPrintableString;

public class g1 extends DERPrintableString {
    public g1(String value) {
        super(value);
    }
}
