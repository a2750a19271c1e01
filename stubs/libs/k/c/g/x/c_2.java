// Replacement for the library's bundled BouncyCastle JcaDigestCalculatorProviderBuilder (renamed k.c.g.x.c_2).
package k.c.g.x;

import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class c_2 extends JcaDigestCalculatorProviderBuilder {
    /** build(). */
    public DigestCalculatorProvider a() throws OperatorCreationException {
        return build();
    }
}
