/*
 * Reports a certificate status change to the server on an AsyncTask worker thread. The new and old
 * serial numbers are turned from decimal into uppercase hex. They go into one JSON body with the
 * challenge, package, status and validity dates. That body is AES-encrypted with a fresh key, the
 * key is RSA-wrapped with the stored certificate's public key, and both are POSTed with device_id.
 * The StatusListener gets onStatusChanged on success, or onStatusError with the server's code or a
 * fixed one.
 */
package app.cert.task;

import android.content.Context;
import android.os.AsyncTask;

import app.callback.StatusListener;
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
 * Certificate 상태 업데이트
 */
public class CertificateStatusUpdateTask extends AsyncTask<Object, Void, Void> {

    private SecretKey secretKey;
    private X509Certificate certificate;

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Object... params) {

        // There are eight positional arguments: challenge, new serial, old serial, start date, end
        // date, status, Context, StatusListener. A non-numeric serial throws NumberFormatException
        // before any try, so the listener is not called.
        String challenge = (String) params[0];
        String serialNumber = (String) params[1];
        String oldSerialNumber = (String) params[2];
        String startDate = (String) params[3];
        String endDate = (String) params[4];
        String status = (String) params[5];
        Context context = (Context) params[6];
        StatusListener listener = (StatusListener) params[7];

        // 10진수 시리얼 번호 -> 대문자 16진수
        String newSerialNumber = new BigDecimal(serialNumber).toBigInteger().toString(16).toUpperCase();

        // This is the same conversion as for the new serial: "4096" becomes "1000" and "3054"
        // becomes "BEE".
        String oldSerial= new BigDecimal(oldSerialNumber).toBigInteger().toString(16).toUpperCase();

        SecureStore.getInstance().init(context);

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        // 인증서
        String certificateString = SecureStore.getInstance().get("justpay_cert", context);
        secretKey = CertificateManager.getInstance().generateAesKey(); // 대칭키

        try {
            certificate = CertificateManager.getInstance().parseCertificate(certificateString);
        } catch (CertificateException e) {
            // The error is only logged. The RSA step in the try then throws on the null
            // certificate and reports ERROR_CERTIFICATE_STATUS_UPDATE_API.
            e.printStackTrace();
        }

        // body
        String body = "{\"challenge\" : \"" + challenge + "\", \"package\" : \"" + context.getPackageName() +
                      "\", \"serial_number\" : \"" + newSerialNumber + "\", \"status\" : \"" + status + "\", \"old_serial_number\" : \"" + oldSerial+
                      "\", \"start_date\" : \"" + startDate + "\", \"end_date\" : \"" + endDate + "\"}";

        // The body above is built outside this try, with the dates and status put in as given.
        // Only the encryption and request steps are guarded.
        try {

            // 대칭키 암호화 (body)
            String encryptedBody = new String(CertificateManager.getInstance().aesEncrypt(secretKey,  body.getBytes()));
            // RSA 암호화
            String encryptedKey = new String(CertificateManager.getInstance().rsaEncrypt(certificate.getPublicKey(), secretKey.getEncoded()));

            // The outer status field is always the literal "Success". The caller's status value is
            // sent only inside the encrypted body.
            String jsonBody = "{\"data\" : \"" + encryptedBody + ":" + encryptedKey + "\", \"device_id\" : \"" + SecureStore.getInstance().getDeviceId(context) + "\", \"status\" : \"" + "Success" + "\"}";
            // This is a separate status endpoint, and no CSR is sent.
            String url = ApiConfig.baseUrl + "api/v1/client/certificate/status";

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

            // Only the JSON status field decides the branch. A non-JSON reply throws into the
            // catch.
            if (jsonResponse.getString("status").equals("success")) {
                // Nothing from the reply is passed on; success is only signalled.
                listener.onStatusChanged();
            } else {
                listener.onStatusError(jsonResponse.getJSONObject("error").getInt("code"), jsonResponse.getJSONObject("error").getString("message"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // This also covers network and parsing failures, and an exception thrown by
            // onStatusChanged.
            listener.onStatusError(ErrorCode.ERROR_CERTIFICATE_STATUS_UPDATE_API.getCode(), ErrorCode.ERROR_CERTIFICATE_STATUS_UPDATE_API.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
    }
}
