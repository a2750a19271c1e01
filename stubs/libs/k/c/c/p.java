// Replacement for the library's bundled BouncyCastle CMSSignedData (renamed k.c.c.p).
package k.c.c;

import java.io.IOException;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

public class p extends CMSSignedData {
    public p(byte[] encoded) throws CMSException {
        super(encoded);
    }

    public p(ContentInfo contentInfo) throws CMSException {
        super(contentInfo);
    }

    /** getEncoded(). */
    public byte[] c() throws IOException {
        return getEncoded();
    }
}
