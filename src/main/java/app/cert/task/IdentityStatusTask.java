/*
 * Looks up the identity status of a certificate serial number on an AsyncTask worker thread. A
 * one-field JSON body is AES-encrypted with a fresh key, the key is RSA-wrapped with the stored
 * certificate's public key, and the pair is POSTed. On success the response data is decrypted with
 * that same session key, and its identity_status is given as an int to PaymentListener.onCode.
 * Failures go to onResult with a code and message.
 */
package app.cert.task;

import android.content.Context;
import android.os.AsyncTask;

import app.callback.PaymentListener;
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
 * 신원 상태 조회
 */
public class IdentityStatusTask extends AsyncTask<Object, Void, Void> {

    /**
     * The key is kept after the request is sent, because decryptJson below needs the same raw
     * bytes to open the reply.
     */
    private SecretKey secretKey;
    private X509Certificate certificate;

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Object... params) {

        // Unlike the renewal and status tasks, this serial is sent as given, with no
        // decimal-to-hex conversion.
        String serialNumber = (String) params[0];
        Context context = (Context) params[1];
        PaymentListener listener = (PaymentListener) params[2];

        SecureStore.getInstance().init(context);

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        // 인증서
        String certificateString = SecureStore.getInstance().get("justpay_cert", context);
        secretKey = CertificateManager.getInstance().generateAesKey(); // 대칭키

        try {
            certificate = CertificateManager.getInstance().parseCertificate(certificateString);
        } catch (CertificateException e) {
            // The error is only logged. With certificate null, the RSA step throws and onResult
            // gets ERROR_IDENTITY_STATUS_API.
            e.printStackTrace();
        }

        try {

            // body
            String body = "{\"serial_number\" : \"" + serialNumber + "\"}";  // 신원 상태 조회에 필요한 바디

            // 대칭키 암호화 (body)
            String encryptedBody = new String(CertificateManager.getInstance().aesEncrypt(secretKey,  body.getBytes()));
            // RSA 암호화
            String encryptedKey = new String(CertificateManager.getInstance().rsaEncrypt(certificate.getPublicKey(), secretKey.getEncoded()));

            String url = ApiConfig.baseUrl + "api/v1/client/identity/status";
            // The envelope holds only data, with no device_id or CSR.
            String jsonBody = "{\"data\" : \"" + encryptedBody + ":" + encryptedKey + "\"}";

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.connectTimeout(30L, TimeUnit.SECONDS);
            builder.readTimeout(30L, TimeUnit.SECONDS);
            builder.writeTimeout(30L, TimeUnit.SECONDS);
            builder.retryOnConnectionFailure(true);

            RequestBody requestBody = RequestBody.create(JSON, jsonBody);
            OkHttpClient client = builder.build();

            Request.Builder request = new Request.Builder()
                    .url(url)
                    .post(requestBody);

            // 응답
            String data = client.newCall(request.build()).execute().body().string();

            JSONObject jsonResponse = new JSONObject(data);

            if (jsonResponse.getString("status").equals("success")) {

                String encodedData = jsonResponse.getString("data");
                // Decryption uses the raw bytes of the key made for this request. Any failure in
                // decryptJson ends in the catch.
                JSONObject responseJSON = CertificateManager.getInstance().decryptJson(encodedData, secretKey.getEncoded());

                // identity_status is read with getString, which also accepts a JSON number, and
                // then parsed, so "3" gives 3. A non-numeric value throws into the catch.
                int statusCode = Integer.parseInt(responseJSON.getString("identity_status"));
                listener.onCode(statusCode);

            } else {
                listener.onResult(jsonResponse.getJSONObject("error").getInt("code"), jsonResponse.getJSONObject("error").getString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This catches network, JSON, decryption and parse errors alike, and also any
            // exception thrown by onCode.
            listener.onResult(ErrorCode.ERROR_IDENTITY_STATUS_API.getCode(), ErrorCode.ERROR_IDENTITY_STATUS_API.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
    }
}
