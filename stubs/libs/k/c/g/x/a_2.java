// Replacement for the library's bundled BouncyCastle JcaContentSignerBuilder (renamed k.c.g.x.a_2).
package k.c.g.x;

import java.security.PrivateKey;

import k.c.g.c_2;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class a_2 extends JcaContentSignerBuilder {
    public a_2(String signatureAlgorithm) {
        super(signatureAlgorithm);
    }

    /** build(privateKey). */
    public c_2 a(PrivateKey privateKey) throws OperatorCreationException {
        return new c_2(build(privateKey));
    }
}
