/*
 * Requests a certificate for a CSR on an AsyncTask worker thread, using the same envelope as the
 * renewal task. A challenge and the app package are AES-encrypted with a fresh key. That key is
 * RSA-wrapped with the stored certificate's public key, and the colon-joined pair is POSTed with
 * device_id and the CSR. The ErrorListener gets the reply's data string on success, or an error
 * code and message otherwise.
 */
package app.cert.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import app.callback.ErrorListener;
import app.common.ApiConfig;
import app.common.ErrorCode;
import app.common.SecureStore;
import app.identity.CertificateManager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Certificate 요청하기
 */
public class CertificateRequestTask extends AsyncTask<Object, Void, Void> {

    private SecretKey secretKey;
    private X509Certificate certificate;

    @Override
    protected void onPreExecute() {
    }

    @SuppressLint("LongLogTag")
    @Override
    protected Void doInBackground(Object... params) {

        // The arguments are positional: challenge, CSR, Context, ErrorListener. Cast or index
        // errors happen before the try and reach no listener.
        String challenge = (String) params[0];
        String csr = (String) params[1];
        Context context = (Context) params[2];
        ErrorListener listener = (ErrorListener) params[3];

        SecureStore.getInstance().init(context);

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        // 인증서
        String certificateString = SecureStore.getInstance().get("justpay_cert", context);
        secretKey = CertificateManager.getInstance().generateAesKey(); // 대칭키

        try {
            certificate = CertificateManager.getInstance().parseCertificate(certificateString);
        } catch (CertificateException e) {
            // The error is only logged. The null certificate then fails at the RSA step inside the
            // try, which reports ERROR_CERTIFICATE_API.
            e.printStackTrace();
        }

        try {

            // body
            String body = "{\"challenge\" : \"" + challenge + "\", \"package\" : \"" + context.getPackageName() + "\"}";  // Certificate 요청에 필요한 바디

            // 대칭키 암호화 (body)
            String encryptedBody = new String(CertificateManager.getInstance().aesEncrypt(secretKey,  body.getBytes()));
            // RSA 암호화
            String encryptedKey = new String(CertificateManager.getInstance().rsaEncrypt(certificate.getPublicKey(), secretKey.getEncoded()));

            String jsonBody = "{\"data\" : \"" + encryptedBody + ":" + encryptedKey + "\", \"device_id\" : \""
                              + SecureStore.getInstance().getDeviceId(context)  + "\", \"csr\" : \"" + csr + "\"}";
            String url = ApiConfig.baseUrl + "api/v1/client/certificate";

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // Each timeout here is 100 seconds, against 30 in the other tasks. This gives connect,
            // read and write more time for this call.
            builder.connectTimeout(100L, TimeUnit.SECONDS);
            builder.readTimeout(100L, TimeUnit.SECONDS);
            builder.writeTimeout(100L, TimeUnit.SECONDS);
            builder.retryOnConnectionFailure(true);

            RequestBody requestBody = RequestBody.create(JSON, jsonBody);
            OkHttpClient client = builder.build();

            // This is a POST to the endpoint that the renewal task reaches with PUT.
            Request.Builder request = new Request.Builder()
                    .url(url)
                    .post(requestBody);

            // 응답
            String data = client.newCall(request.build()).execute().body().string();
            JSONObject jsonResponse = new JSONObject(data);

            // Success is judged only by the JSON status field. A non-JSON reply or a missing field
            // throws into the catch.
            if (jsonResponse.getString("status").equals("success")) {
                // The data is forwarded undecrypted, on the worker thread.
                listener.onMessage(jsonResponse.getString("data"));
            } else {
                listener.onError(jsonResponse.getJSONObject("error").getInt("code"), jsonResponse.getJSONObject("error").getString("message"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // This catches every exception in the block, including one thrown by onMessage, so the
            // listener may see both calls.
            listener.onError(ErrorCode.ERROR_CERTIFICATE_API.getCode(), ErrorCode.ERROR_CERTIFICATE_API.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
    }
}
