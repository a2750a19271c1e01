// Replacement for the library's bundled OkHttp 3 Call (the type of i.v.a's result); hands on to okhttp3.Call.
package i;

import java.io.IOException;

import okhttp3.Call;

public final class e {
    private final Call call;

    e(Call call) {
        this.call = call;
    }

    /** execute(). */
    public b0 c() throws IOException {
        return new b0(call.execute());
    }
}
