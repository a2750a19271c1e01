// Replacement for the library's bundled BouncyCastle Base64 encoder (renamed k.c.i.g.a_2).
package k.c.i.g;

import org.bouncycastle.util.encoders.Base64;

public final class a_2 {
    private a_2() {
    }

    /** Base64.encode. */
    public static byte[] a(byte[] data) {
        return Base64.encode(data);
    }

    /** Base64.decode. */
    public static byte[] a(String data) {
        return Base64.decode(data);
    }
}
