// Replacement for the library's bundled BouncyCastle ContentSigner (renamed k.c.g.c_2); wraps one.
package k.c.g;

import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;

public class c_2 implements ContentSigner {
    private final ContentSigner signer;

    public c_2(ContentSigner signer) {
        this.signer = signer;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return signer.getAlgorithmIdentifier();
    }

    @Override
    public OutputStream getOutputStream() {
        return signer.getOutputStream();
    }

    @Override
    public byte[] getSignature() {
        return signer.getSignature();
    }
}
