// Replacement for the library's bundled BouncyCastle CMSProcessableByteArray (renamed k.c.c.k_2).
package k.c.c;

import org.bouncycastle.cms.CMSProcessableByteArray;

public class k_2 extends CMSProcessableByteArray {
    public k_2(byte[] bytes) {
        super(bytes);
    }
}
