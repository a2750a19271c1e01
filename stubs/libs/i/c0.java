// Replacement for the library's bundled OkHttp 3 ResponseBody (the type of i.b0.k's result); hands on to okhttp3.ResponseBody.
package i;

import java.io.IOException;

import okhttp3.ResponseBody;

public final class c0 {
    private final ResponseBody body;

    c0(ResponseBody body) {
        this.body = body;
    }

    /** string(): the body's text, closing it. */
    public String n() throws IOException {
        return body.string();
    }
}
