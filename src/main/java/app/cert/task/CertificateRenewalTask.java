/*
 * Renews the device certificate on an AsyncTask worker thread. doInBackground turns the stored
 * serial number into hex and builds a small JSON body with the app package. It encrypts that body
 * with a fresh AES key, wraps the key with the public key of the stored certificate, and PUTs both
 * with device_id and the CSR. The MessageListener gets the reply's data string on success.
 * Otherwise it gets the server's error code and message, or ERROR_CERTIFICATE_RENEWAL_API for any
 * exception in the request block.
 */
package app.cert.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import app.callback.MessageListener;
import app.common.ApiConfig;
import app.common.ErrorCode;
import app.common.SecureStore;
import app.identity.CertificateManager;

import java.math.BigDecimal;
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
 * Certificate 갱신하기
 */
public class CertificateRenewalTask extends AsyncTask<Object, Void, Void> {

    /**
     * A new AES session key is made on each run. It encrypts the body, and its raw bytes are
     * RSA-wrapped and sent with the body.
     */
    private SecretKey secretKey;
    /**
     * Only this certificate's public key is used, to wrap the session key. It stays null if
     * parsing fails.
     */
    private X509Certificate certificate;

    @Override
    protected void onPreExecute() {
    }

    @SuppressLint("LongLogTag")
    @Override
    protected Void doInBackground(Object... params) {

        // The arguments are positional: decimal serial, CSR, Context, MessageListener. A wrong
        // type or a short array throws here, before any try, so the listener is never called.
        String serialNumber = (String) params[0];
        String csr = (String) params[1];
        Context context = (Context) params[2];
        // The serial becomes uppercase hex below: "255" gives "FF", and "255.9" is truncated to
        // 255 first. A non-numeric serial throws NumberFormatException outside the try.
        MessageListener listener = (MessageListener) params[3];

        // 10진수 시리얼 번호 -> 대문자 16진수
        final String serial = new BigDecimal(serialNumber).toBigInteger().toString(16).toUpperCase();

        SecureStore.getInstance().init(context);

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        // 인증서
        String certificateString = SecureStore.getInstance().get("justpay_cert", context);
        secretKey = CertificateManager.getInstance().generateAesKey(); // 대칭키

        try {
            certificate = CertificateManager.getInstance().parseCertificate(certificateString);
        } catch (CertificateException e) {
            // A parse failure is only logged. certificate stays null, so the rsaEncrypt line
            // throws and the outer catch reports ERROR_CERTIFICATE_RENEWAL_API.
            e.printStackTrace();
        }

        // Any exception from here on ends in the single error callback below.
        try {

            // body 생성
            String body = "{\"serial_number\" : \"" + serial + "\", \"package\" : \"" + context.getPackageName() + "\"}";  // Certificate 갱신에 필요한 바디

            // 대칭키 암호화 (body)
            String encryptedBody = new String(CertificateManager.getInstance().aesEncrypt(secretKey,  body.getBytes()));
            // RSA 암호화
            String encryptedKey = new String(CertificateManager.getInstance().rsaEncrypt(certificate.getPublicKey(), secretKey.getEncoded()));

            // data joins the AES-encrypted body and the RSA-wrapped key with a colon. device_id
            // and the CSR are sent beside it without that encryption.
            String jsonBody = "{\"data\" : \"" + encryptedBody + ":" + encryptedKey + "\", \"device_id\" : \""
                              + SecureStore.getInstance().getDeviceId(context) + "\", \"csr\" : \"" + csr + "\"}";

            // This is the same endpoint as CertificateRequestTask, but this task uses PUT where
            // that one uses POST.
            String url = ApiConfig.baseUrl + "api/v1/client/certificate";

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.connectTimeout(30L, TimeUnit.SECONDS);
            builder.readTimeout(30L, TimeUnit.SECONDS);
            builder.writeTimeout(30L, TimeUnit.SECONDS);
            builder.retryOnConnectionFailure(true);

            RequestBody requestBody = RequestBody.create(JSON, jsonBody);
            OkHttpClient client = builder.build();

            Request.Builder request = new Request.Builder()
                    .url(url)
                    .put(requestBody);

            // 응답
            String data = client.newCall(request.build()).execute().body().string();
            // The outcome comes only from the JSON status field, not the HTTP code. A reply that
            // is not JSON falls into the catch.
            JSONObject jsonResponse = new JSONObject(data);

            if (jsonResponse.getString("status").equals("success")) {

                String certData = jsonResponse.getString("data");

                // certData is passed on undecrypted, from the worker thread.
                listener.onMessageReceived(certData);

            } else {
                listener.onMessageError(jsonResponse.getJSONObject("error").getInt("code"), jsonResponse.getJSONObject("error").getString("message"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // This is also reached if a listener call above throws.
            listener.onMessageError(ErrorCode.ERROR_CERTIFICATE_RENEWAL_API.getCode(), ErrorCode.ERROR_CERTIFICATE_RENEWAL_API.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
    }
}
