// Replacement for the library's bundled OkHttp 3 MediaType (renamed i.u); hands on to okhttp3.MediaType.
package i;

import okhttp3.MediaType;

public final class u {
    final MediaType type;

    private u(MediaType type) {
        this.type = type;
    }

    /** MediaType.parse. */
    public static u a(String value) {
        return new u(MediaType.parse(value));
    }
}
