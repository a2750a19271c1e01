// Replacement for the library's bundled OkHttp 3 RequestBody (renamed i.z); hands on to okhttp3.RequestBody.
package i;

import okhttp3.RequestBody;

public final class z {
    final RequestBody body;

    private z(RequestBody body) {
        this.body = body;
    }

    /** RequestBody.create(mediaType, content). */
    public static z a(u mediaType, String content) {
        return new z(RequestBody.create(mediaType.type, content));
    }
}
