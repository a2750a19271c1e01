/*
 * Fetches the user's identity details on an AsyncTask worker thread. A challenge and the package
 * are AES-encrypted with a fresh key, the key is RSA-wrapped with the stored certificate's public
 * key, and the pair is POSTed with device_id. On success the data field is decrypted with the same
 * session key and mapped to a UserInfo through fromJson. That UserInfo goes to the
 * UserInfoListener, while server errors and exceptions go to onFailure.
 */
package app.cert.task;

import android.content.Context;
import android.os.AsyncTask;

import app.callback.UserInfoListener;
import app.common.ApiConfig;
import app.common.ErrorCode;
import app.common.SecureStore;
import app.identity.CertificateManager;
import app.identity.UserInfo;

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
 * Identity 조회
 */
public class IdentityTask extends AsyncTask<Object, Void, Void> {

    /**
     * The key is used again after the response arrives: its encoded bytes decrypt the reply. So it
     * must be the same key that encrypted the request.
     */
    private SecretKey secretKey;
    private X509Certificate certificate;

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Object... params) {

        // The arguments are positional: challenge, Context, UserInfoListener. Cast or index errors
        // happen before the try and reach no listener.
        String challenge = (String) params[0];
        Context context = (Context) params[1];
        UserInfoListener listener = (UserInfoListener) params[2];

        SecureStore.getInstance().init(context);

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        // 인증서
        String certificateString = SecureStore.getInstance().get("justpay_cert", context);
        secretKey = CertificateManager.getInstance().generateAesKey(); // 대칭키

        try {
            certificate = CertificateManager.getInstance().parseCertificate(certificateString);
        } catch (CertificateException e) {
            // The error is only logged. With certificate null, the RSA step throws and onFailure
            // gets ERROR_IDENTITY_API.
            e.printStackTrace();
        }

        try {

            // body 생성
            String body = "{\"challenge\" : \"" + challenge + "\", \"package\" : \"" + context.getPackageName() + "\"}";  // 본인확인조회에 필요한 바디

            // 대칭키 암호화 (body)
            String encryptedBody = new String(CertificateManager.getInstance().aesEncrypt(secretKey,  body.getBytes()));
            // RSA 암호화
            String encryptedKey = new String(CertificateManager.getInstance().rsaEncrypt(certificate.getPublicKey(), secretKey.getEncoded()));

            // Unlike the certificate tasks, no CSR is sent; data and device_id are the only
            // fields.
            String jsonBody = "{\"data\" : \"" + encryptedBody + ":" + encryptedKey + "\", \"device_id\" : \""
                            + SecureStore.getInstance().getDeviceId(context) + "\"}";
            String url = ApiConfig.baseUrl + "api/v1/client/identity";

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

            // Only the JSON status field decides the branch; the HTTP code is not checked.
            if (jsonResponse.getString("status").equals("success")) {

                String encodedData = jsonResponse.getString("data");
                JSONObject responseJSON = CertificateManager.getInstance().decryptJson(encodedData, secretKey.getEncoded());

                // fromJson is called on the instance from UserInfo.getInstance(), and the listener
                // receives what it returns.
                UserInfo userInfo = UserInfo.getInstance().fromJson(responseJSON);
                listener.onUserInfo(userInfo);

            } else {
                listener.onFailure(jsonResponse.getJSONObject("error").getInt("code"), jsonResponse.getJSONObject("error").getString("message"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // This is also reached when decryption, the UserInfo mapping or onUserInfo throws.
            listener.onFailure(ErrorCode.ERROR_IDENTITY_API.getCode(), ErrorCode.ERROR_IDENTITY_API.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
    }
}
