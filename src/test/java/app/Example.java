/*
 * Walks the library end to end under Robolectric against an in-process ApiServer. After two users
 * are registered and the device id is set, one identity is looked up, a key and CSR are created,
 * and the certificate is requested, parsed and saved. Its status is then reported and queried,
 * data is signed, the certificate is renewed, and the key entry is deleted. Each asynchronous task
 * reports through a listener that completes a CompletableFuture, which the test thread blocks on.
 * Results are printed, not asserted.
 */
package app;

import android.content.Context;
import android.provider.Settings;

import app.callback.ErrorListener;
import app.callback.MessageListener;
import app.callback.PaymentListener;
import app.callback.StatusListener;
import app.callback.UserInfoListener;
import app.cert.task.CertificateRenewalTask;
import app.cert.task.CertificateRequestTask;
import app.cert.task.CertificateStatusUpdateTask;
import app.cert.task.IdentityStatusTask;
import app.cert.task.IdentityTask;
import app.identity.CertificateManager;
import app.identity.UserInfo;

import host.AndroidKeyStoreProvider;
import host.ApiServer;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app's use of the library, under Robolectric, against the stand-in API.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CertificateManager manager = CertificateManager.getInstance();

    /**
     * Waits at most 60 seconds, so a listener that never fires ends the run with a
     * TimeoutException instead of hanging it.
     */
    private static Object await(CompletableFuture<Object> result) throws Exception {
        return result.get(60, TimeUnit.SECONDS);
    }

    /**
     * Returns a UserInfo on success, or an "error code: message" string on failure, so a wrong
     * challenge prints instead of throwing.
     */
    private Object lookUp(String challenge) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        new IdentityTask().execute(challenge, context, new UserInfoListener() {
            public void onUserInfo(UserInfo userInfo) { result.complete(userInfo); }
            public void onFailure(int code, String message) { result.complete("error " + code + ": " + message); }
        });
        return await(result);
    }

    private static void show(X509Certificate certificate) {
        System.out.println("  subject: " + certificate.getSubjectX500Principal());
        System.out.println("  issuer:  " + certificate.getIssuerX500Principal());
        System.out.println("  serial:  " + certificate.getSerialNumber());
    }

    @Test
    public void run() throws Exception {
        // What a device and the backend give.
        AndroidKeyStoreProvider.install();
        ApiServer server = new ApiServer();
        server.addUser("challenge-alice", "u1", "Alice", "alice@example.com", "0771234567", "ACC1");
        server.addUser("challenge-bob", "u2", "Bob", "bob@example.com", "0777654321", "ACC2");
        // The identity lookup reports this value as the device id, and the tests find it in the
        // new certificate's subject.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        // Provisioning happens before any task runs; every successful scenario in the tests calls
        // it first.
        server.provision(context);

        try {
            UserInfo alice = (UserInfo) lookUp("challenge-alice");
            System.out.println("identity: " + alice.getUserId() + " " + alice.getUserName() + " <" + alice.getUserEmail()
                    + "> " + alice.getUserMobile() + ", account " + alice.getAccountCode() + ", device " + alice.getDeviceId());
            System.out.println("identity with a wrong challenge: " + lookUp("challenge-eve"));

            // Creates the key pair and returns the request as Base64 text. Once an identity
            // exists, a second call returns "", as the tests show.
            String csr = manager.buildEncryptedPayload(alice, context);
            System.out.println("new identity: " + manager.hasIdentity() + ", request of " + csr.length() + " Base64 characters");

            CompletableFuture<Object> reply = new CompletableFuture<>();
            new CertificateRequestTask().execute("challenge-alice", csr, context, new ErrorListener() {
                public void onError(int code, String message) { reply.complete("error " + code + ": " + message); }
                public void onMessage(String message) { reply.complete(message); }
            });
            // Success and failure both complete this future with a String, so the cast holds
            // either way.
            String data = (String) await(reply);
            System.out.println("certificate request answered with " + data.length() + " characters");

            // The certificate is read from the reply text. It has to be saved before the status
            // and renewal steps, which the tests show failing with no stored certificate.
            X509Certificate certificate = manager.fetchCertificate(data, context);
            System.out.println("issued certificate, saved: " + manager.saveCertificate(certificate, context));
            show(certificate);
            // The serial in decimal is what the status, identity-status and renewal calls identify
            // the certificate by.
            String serial = certificate.getSerialNumber().toString();

            CompletableFuture<Object> status = new CompletableFuture<>();
            // The last text argument is the status number; in the tests, the value sent is the one
            // IdentityStatusTask later returns.
            new CertificateStatusUpdateTask().execute("challenge-alice", serial, serial, "2026-12-16", "2027-12-16", "1",
                    context, new StatusListener() {
                        public void onStatusChanged() { status.complete("status changed"); }
                        public void onStatusError(int code, String message) { status.complete("error " + code + ": " + message); }
                    });
            System.out.println("status report: " + await(status));

            CompletableFuture<Object> identityStatus = new CompletableFuture<>();
            // onCode delivers the status as an int, so the future holds an Integer on success and
            // a String on failure.
            new IdentityStatusTask().execute(serial, context, new PaymentListener() {
                public void onResult(int code, String message) { identityStatus.complete("error " + code + ": " + message); }
                public void onCode(int code) { identityStatus.complete(code); }
            });
            System.out.println("identity status: " + await(identityStatus));

            // signData is static and works from the saved identity; with none, it returns "".
            System.out.println("signed data: " + CertificateManager.signData("pay 100 to Bob").length() + " Base64 characters");

            CompletableFuture<Object> renewal = new CompletableFuture<>();
            // The overload without a UserInfo builds the request from the existing key, so the
            // renewed certificate keeps the same subject and public key, as the tests check.
            new CertificateRenewalTask().execute(serial, manager.buildEncryptedPayload(context), context, new MessageListener() {
                public void onMessageReceived(String message) { renewal.complete(message); }
                public void onMessageError(int code, String message) { renewal.complete("error " + code + ": " + message); }
            });
            X509Certificate renewed = manager.fetchCertificate((String) await(renewal), context);
            System.out.println("renewed certificate, saved: " + manager.saveCertificate(renewed, context));
            show(renewed);

            // Reads the platform key store directly and takes its first alias as the identity's
            // entry.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            manager.deleteKeyEntry(keyStore.aliases().nextElement());
            System.out.println("identity deleted, has identity: " + manager.hasIdentity());
        } finally {
            // Stopping in finally shuts the server down even when a step throws.
            server.stop();
        }
    }
}
