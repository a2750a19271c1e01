// Replacement for the library's bundled OkHttp 3 Request and its Builder (renamed i.y, i.y.a_2);
// hands on to okhttp3.Request.
package i;

import okhttp3.Request;

public final class y {
    final Request request;

    private y(Request request) {
        this.request = request;
    }

    /** Request.Builder. */
    public static final class a_2 {
        private final Request.Builder builder = new Request.Builder();

        /** url(String). */
        public a_2 b(String url) {
            builder.url(url);
            return this;
        }

        /** post(body). */
        public a_2 a(z body) {
            builder.post(body.body);
            return this;
        }

        /** put(body). */
        public a_2 b(z body) {
            builder.put(body.body);
            return this;
        }

        /** build(). */
        public y a() {
            return new y(builder.build());
        }
    }
}
