// Replacement for the library's bundled OkHttp 3 Response (the type of i.e.c's result); hands on to okhttp3.Response.
package i;

import okhttp3.Response;

public final class b0 {
    private final Response response;

    b0(Response response) {
        this.response = response;
    }

    /** body(). */
    public c0 k() {
        return new c0(response.body());
    }
}
