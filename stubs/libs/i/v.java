// Replacement for the library's bundled OkHttp 3 OkHttpClient and its Builder (renamed i.v, i.v.b_2);
// hands on to okhttp3.OkHttpClient.
package i;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class v {
    private final OkHttpClient client;

    public v() {
        this(new OkHttpClient());
    }

    private v(OkHttpClient client) {
        this.client = client;
    }

    /** newCall(request). */
    public e a(y request) {
        return new e(client.newCall(request.request));
    }

    /** OkHttpClient.Builder. */
    public static final class b_2 {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        /** connectTimeout. */
        public b_2 a(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        /** readTimeout. */
        public b_2 b(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        /** writeTimeout. */
        public b_2 c(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        /** retryOnConnectionFailure. */
        public b_2 a(boolean retry) {
            builder.retryOnConnectionFailure(retry);
            return this;
        }

        /** build(). */
        public v a() {
            return new v(builder.build());
        }
    }
}
