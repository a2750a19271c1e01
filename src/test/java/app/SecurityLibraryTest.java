/*
 * Tests the library against an in-process ApiServer under Robolectric, with a fresh server per
 * test holding one registered user and a fixed device id. The helpers wrap each asynchronous task
 * in a CompletableFuture whose value is the success result or, on failure, the error code, so
 * assertions compare either directly. enrol runs provisioning, lookup, key and CSR creation,
 * request, parsing and saving, and most tests start from it. The others check a request's SCEP
 * fields, signing, status reporting, renewal, client-side errors, and a reply that must be
 * rejected.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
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
import app.common.ErrorCode;
import app.common.SecureStore;
import app.identity.CertificateManager;
import app.identity.UserInfo;

import host.AndroidKeyStoreProvider;
import host.ApiServer;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityLibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CertificateManager manager = CertificateManager.getInstance();
    /**
     * Created anew before each test and stopped after it, so no server state carries from one test
     * to the next.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Installed before anything touches "AndroidKeyStore", which the helpers below also load
        // directly.
        AndroidKeyStoreProvider.install();
        server = new ApiServer();
        server.addUser("challenge-1", "u1", "Alice", "alice@example.com", "0771234567", "ACC1");
        // The device id the tests later expect in UserInfo and in the subject's OU.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The 60-second bound makes a silent listener fail the test with a TimeoutException.
     */
    private static Object await(CompletableFuture<Object> result) throws Exception {
        return result.get(60, TimeUnit.SECONDS);
    }

    private Object lookUp(String challenge) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        new IdentityTask().execute(challenge, context, new UserInfoListener() {
            public void onUserInfo(UserInfo userInfo) { result.complete(userInfo); }
            // Failure completes with the bare int code, so a wrong challenge can be compared with
            // ApiServer.UNKNOWN_CHALLENGE.
            public void onFailure(int code, String message) { result.complete(code); }
        });
        return await(result);
    }

    private Object request(String csr) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        new CertificateRequestTask().execute("challenge-1", csr, context, new ErrorListener() {
            public void onError(int code, String message) { result.complete(code); }
            public void onMessage(String message) { result.complete(message); }
        });
        return await(result);
    }

    private Object identityStatus(String serial) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        new IdentityStatusTask().execute(serial, context, new PaymentListener() {
            // Failure becomes "error " plus the code, so it cannot be mistaken for a successful
            // status number.
            public void onResult(int code, String message) { result.complete("error " + code); }
            public void onCode(int status) { result.complete(status); }
        });
        return await(result);
    }

    /** Creates the identity and has its certificate issued and saved. */
    private X509Certificate enrol() throws Exception {
        // Provisioning comes first; the lookup result then feeds key and CSR creation, the reply
        // is parsed, and the assert stops the test here if saving fails.
        server.provision(context);
        String csr = manager.buildEncryptedPayload((UserInfo) lookUp("challenge-1"), context);
        // The casts hold only when each step succeeds; a failed step makes them throw, failing the
        // test at this point.
        X509Certificate issued = manager.fetchCertificate((String) request(csr), context);
        assertTrue(manager.saveCertificate(issued, context));
        return issued;
    }

    /** The alias the identity is saved under. */
    private static String savedAlias() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Takes the first alias, treating the identity's entry as the only one in the store.
        return keyStore.aliases().nextElement();
    }

    private static X509Certificate savedCertificate() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return (X509Certificate) keyStore.getCertificate(savedAlias());
    }

    /** The value of SCEP signed attribute 2.16.840.1.113733.1.9.number. */
    private static ASN1Encodable scepAttribute(AttributeTable attributes, int number) {
        // Builds the OID from its last number: 2 is the message type, 5 the sender nonce and 7 the
        // transaction id, as EnvelopeBuilder writes them.
        return attributes.get(new ASN1ObjectIdentifier("2.16.840.1.113733.1.9." + number)).getAttrValues().getObjectAt(0);
    }

    @Test
    public void looksUpTheIdentity() throws Exception {
        server.provision(context);
        UserInfo user = (UserInfo) lookUp("challenge-1");
        assertEquals("u1", user.getUserId());
        assertEquals("Alice", user.getUserName());
        assertEquals("ACC1", user.getAccountCode());
        assertEquals("device-1", user.getDeviceId());
        // A wrong challenge comes back with the server's code, not one of ErrorCode's.
        assertEquals(ApiServer.UNKNOWN_CHALLENGE, lookUp("wrong"));
    }

    @Test
    public void createsTheIdentityAndItsRequest() throws Exception {
        server.provision(context);
        UserInfo user = (UserInfo) lookUp("challenge-1");
        // No identity exists before buildEncryptedPayload creates one.
        assertFalse(manager.hasIdentity());
        // The Base64 text decodes to the SignedData that EnvelopeBuilder produces.
        CMSSignedData request = new CMSSignedData(Base64.decode(manager.buildEncryptedPayload(user, context)));

        AttributeTable attributes = request.getSignerInfos().getSigners().iterator().next().getSignedAttributes();
        // "19" is PKCS_REQ's number, 16 bytes is RequestBuilder's nonce length, and 40 characters
        // is the hex text of a 20-byte digest.
        assertEquals("19", ((ASN1String) scepAttribute(attributes, 2)).getString());
        assertEquals(16, ((ASN1OctetString) scepAttribute(attributes, 5)).getOctets().length);
        assertEquals(40, ((ASN1String) scepAttribute(attributes, 7)).getString().length());

        // The key entry is saved with a certificate whose subject comes from the UserInfo: user id
        // and name in CN, account code in O, device id in OU.
        String subject = savedCertificate().getSubjectX500Principal().getName();
        assertTrue(subject, subject.contains("CN=u1-Alice") && subject.contains("O=ACC1")
                && subject.contains("OU=Android-device-1") && subject.contains("C=LK"));
        assertTrue(manager.hasIdentity());
        // A second call while an identity exists builds nothing and returns "".
        assertEquals("", manager.buildEncryptedPayload(user, context));

        // The stored key does not open the stored private key by itself: it is kept wrapped.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Cipher aes = Cipher.getInstance("AES");
        // Decrypting with the stored key alone must throw, whether at init or at doFinal.
        assertThrows(GeneralSecurityException.class, () -> {
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(preferences.getString("SecretKey", "")), "AES"));
            aes.doFinal(Base64.decode(preferences.getString("PrivateKey", "")));
        });
    }

    @Test
    public void requestsTakesInAndSignsWithTheCertificate() throws Exception {
        X509Certificate issued = enrol();
        // The issuer must equal the server CA's subject, and verify throws unless the CA's key
        // signed the certificate.
        assertEquals(server.getCaCertificate().getSubjectX500Principal(), issued.getIssuerX500Principal());
        issued.verify(server.getCaCertificate().getPublicKey());
        assertTrue(issued.getSubjectX500Principal().getName().contains("CN=u1-Alice"));
        // Equality shows that saving replaced the key entry's certificate with the issued one.
        assertEquals(issued, savedCertificate());

        // signData returns Base64 of an encapsulated SignedData. The checks are that its signer
        // verifies with the issued certificate, the content is the input text, and the issued
        // certificate is embedded.
        CMSSignedData signed = new CMSSignedData(Base64.decode(CertificateManager.signData("pay 100")));
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(issued)));
        assertEquals("pay 100", new String((byte[]) signed.getSignedContent().getContent()));
        assertEquals(new X509CertificateHolder(issued.getEncoded()), signed.getCertificates().getMatches(null).iterator().next());
    }

    @Test
    public void signsNothingWithoutAnIdentityAndDeletesIt() throws Exception {
        // Before enrol there is no identity, so signing yields "".
        assertEquals("", CertificateManager.signData("pay 100"));
        enrol();
        assertTrue(manager.hasIdentity());
        // Deleting by the saved alias removes the identity, after which signing yields "" again.
        manager.deleteKeyEntry(savedAlias());
        assertFalse(manager.hasIdentity());
        assertEquals("", CertificateManager.signData("pay 100"));
    }

    @Test
    public void reportsCertificateAndIdentityStatus() throws Exception {
        String serial = enrol().getSerialNumber().toString();
        CompletableFuture<Object> result = new CompletableFuture<>();
        // The status "2" sent here is what identityStatus later reads back as the int 2.
        new CertificateStatusUpdateTask().execute("challenge-1", serial, serial, "2026-12-16", "2027-12-16", "2", context,
                new StatusListener() {
                    public void onStatusChanged() { result.complete("changed"); }
                    public void onStatusError(int code, String message) { result.complete(code); }
                });
        assertEquals("changed", await(result));
        assertEquals(2, identityStatus(serial));
        // An unknown serial fails with the server's code, not a client-side one.
        assertEquals("error " + ApiServer.UNKNOWN_SERIAL, identityStatus("7"));
    }

    private Object renew(String serial, String csr) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        new CertificateRenewalTask().execute(serial, csr, context, new MessageListener() {
            public void onMessageReceived(String data) { result.complete(data); }
            public void onMessageError(int code, String message) { result.complete(code); }
        });
        return await(result);
    }

    @Test
    public void renewsTheCertificate() throws Exception {
        X509Certificate first = enrol();
        // The overload without a UserInfo builds a renewal request from the existing key and
        // subject.
        String csr = manager.buildEncryptedPayload(context);
        X509Certificate renewed = manager.fetchCertificate((String) renew(first.getSerialNumber().toString(), csr), context);
        // Renewal gives a new serial but keeps the subject and public key, so the same key pair
        // stays in use.
        assertNotEquals(first.getSerialNumber(), renewed.getSerialNumber());
        assertEquals(first.getSubjectX500Principal(), renewed.getSubjectX500Principal());
        assertEquals(first.getPublicKey(), renewed.getPublicKey());
    }

    @Test
    public void reportsItsOwnErrorWithoutAStoredCertificate() throws Exception {
        // Without enrol no certificate is stored, and both tasks report their own ErrorCode
        // numbers rather than a server code.
        assertEquals("error " + ErrorCode.ERROR_IDENTITY_STATUS_API.getCode(), identityStatus("1001"));
        assertEquals(ErrorCode.ERROR_CERTIFICATE_RENEWAL_API.getCode(), renew("1001", ""));
    }

    @Test
    public void readsNoCertificateFromAReplyNotSignedByTheSigner() throws Exception {
        X509Certificate issued = enrol();
        // Storing the issued certificate under key_signer makes it the certificate the reply must
        // verify against. The server's reply is not signed with it, so fetchCertificate returns
        // null.
        SecureStore.getInstance().put("key_signer", Base64.toBase64String(issued.getEncoded()), context);
        String csr = manager.buildEncryptedPayload(context);
        assertNull(manager.fetchCertificate((String) request(csr), context));
    }
}
