// Stand-in for the library's backend API, which can't be had: a small working server on 127.0.0.1
// (JDK HttpServer, a free port) that answers the five calls the tasks make. It makes its own RSA key
// and self-signed CA certificate, unwraps each request's AES key with that key, and issues real
// certificates through its own SCEP reading on BouncyCastle, independent of app.core.pki.
package host;

import android.content.Context;

import app.common.ApiConfig;
import app.common.SecureStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

public final class ApiServer {
    private static final String SCEP = "2.16.840.1.113733.1.9.";
    private static final ASN1ObjectIdentifier MESSAGE_TYPE = new ASN1ObjectIdentifier(SCEP + "2");
    private static final ASN1ObjectIdentifier PKI_STATUS = new ASN1ObjectIdentifier(SCEP + "3");
    private static final ASN1ObjectIdentifier SENDER_NONCE = new ASN1ObjectIdentifier(SCEP + "5");
    private static final ASN1ObjectIdentifier RECIPIENT_NONCE = new ASN1ObjectIdentifier(SCEP + "6");
    private static final ASN1ObjectIdentifier TRANSACTION_ID = new ASN1ObjectIdentifier(SCEP + "7");
    private static final long YEAR = 365L * 24 * 3600 * 1000;

    /** Error codes of the stand-in's "fail" replies. */
    public static final int BAD_REQUEST = 400;
    public static final int UNKNOWN_CHALLENGE = 401;
    public static final int UNKNOWN_SERIAL = 404;

    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKeys;
    private final X509Certificate caCertificate;
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** Issued serials and the status last reported for each. */
    private final Map<BigInteger, String> statuses = new ConcurrentHashMap<>();
    private final AtomicLong lastSerial = new AtomicLong(1000);
    private final HttpServer server;

    /** Starts the server and points ApiConfig.baseUrl at it. */
    public ApiServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        X500Name ca = new X500Name("CN=Stand-in CA");
        caCertificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(ca,
                BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + YEAR), ca, caKeys.getPublic())
                .build(caSigner()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        ApiConfig.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public X509Certificate getCaCertificate() {
        return caCertificate;
    }

    /** A user the server knows by its challenge. */
    public void addUser(String challenge, String userId, String userName, String email, String mobile,
                        String accountCode) throws Exception {
        users.put(challenge, new JSONObject().put("user_id", userId).put("user_name", userName)
                .put("user_email", email).put("user_mobile", mobile).put("justpay_code", accountCode)
                .put("platform", "android"));
    }

    /** What the app does with the server's certificate: stores it under the keys that the library reads. */
    public void provision(Context context) throws Exception {
        String encoded = Base64.toBase64String(caCertificate.getEncoded());
        for (String key : new String[] {"justpay_cert", "key_encipher", "key_signer"}) {
            SecureStore.getInstance().put(key, encoded, context);
        }
    }

    private static final class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            reply = new JSONObject().put("status", "success");
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            JSONObject outer = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] data = outer.getString("data").split(":");
            byte[] key = cipher("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, caKeys.getPrivate(), Base64.decode(data[1]));
            SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
            JSONObject inner = new JSONObject(new String(cipher("AES/ECB/PKCS5Padding", Cipher.DECRYPT_MODE, aesKey,
                    Base64.decode(data[0])), StandardCharsets.UTF_8));
            switch (route) {
                case "POST /api/v1/client/identity":
                    JSONObject user = new JSONObject(user(inner).toString()).put("device_id", outer.getString("device_id"));
                    reply.put("data", encrypt(user, aesKey));
                    break;
                case "POST /api/v1/client/certificate":
                    user(inner);
                    reply.put("data", issue(outer.getString("csr")));
                    break;
                case "PUT /api/v1/client/certificate":
                    issued(new BigInteger(inner.getString("serial_number"), 16));
                    reply.put("data", issue(outer.getString("csr")));
                    break;
                case "POST /api/v1/client/certificate/status":
                    user(inner);
                    statuses.put(issued(new BigInteger(inner.getString("serial_number"), 16)), inner.getString("status"));
                    break;
                case "POST /api/v1/client/identity/status":
                    String status = statuses.get(issued(new BigInteger(inner.getString("serial_number"))));
                    reply.put("data", encrypt(new JSONObject().put("identity_status", status), aesKey));
                    break;
                default:
                    throw new Fail(BAD_REQUEST, "no such call: " + route);
            }
        } catch (Exception e) {
            int code = e instanceof Fail ? ((Fail) e).code : BAD_REQUEST;
            reply = new JSONObject(Map.of("status", "fail", "error", Map.of("code", code, "message", String.valueOf(e.getMessage()))));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject user(JSONObject inner) throws Exception {
        JSONObject user = users.get(inner.getString("challenge"));
        if (user == null) {
            throw new Fail(UNKNOWN_CHALLENGE, "unknown challenge");
        }
        return user;
    }

    private BigInteger issued(BigInteger serial) throws Fail {
        if (!statuses.containsKey(serial)) {
            throw new Fail(UNKNOWN_SERIAL, "unknown serial number");
        }
        return serial;
    }

    private static byte[] cipher(String transformation, int mode, java.security.Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    private static String encrypt(JSONObject json, SecretKeySpec aesKey) throws Exception {
        return Base64.toBase64String(cipher("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, aesKey,
                json.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private ContentSigner caSigner() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
    }

    private static ASN1Encodable attribute(AttributeTable attributes, ASN1ObjectIdentifier oid) throws Fail {
        Attribute attribute = attributes.get(oid);
        if (attribute == null) {
            throw new Fail(BAD_REQUEST, "missing attribute " + oid);
        }
        return attribute.getAttrValues().getObjectAt(0);
    }

    /** Reads a PKCSReq and answers with a CertRep carrying a new certificate, as Base64. */
    private String issue(String pkcsReq) throws Exception {
        CMSSignedData request = new CMSSignedData(Base64.decode(pkcsReq));
        SignerInformation signer = request.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder requester = (X509CertificateHolder) request.getCertificates()
                .getMatches(signer.getSID()).iterator().next();
        if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(requester))) {
            throw new Fail(BAD_REQUEST, "the request's signature does not verify");
        }
        AttributeTable attributes = signer.getSignedAttributes();
        // Only messageType 19, PKCSReq, is read. SCEP also defines RenewalReq (17) and CertPoll
        // (20), and this stub answers those with a BAD_REQUEST fail.
        if (!"19".equals(((ASN1String) attribute(attributes, MESSAGE_TYPE)).getString())) {
            throw new Fail(BAD_REQUEST, "not a PKCSReq");
        }
        RecipientInformation recipient = new CMSEnvelopedData((byte[]) request.getSignedContent().getContent())
                .getRecipientInfos().getRecipients().iterator().next();
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
                recipient.getContent(new JceKeyTransEnvelopedRecipient(caKeys.getPrivate())));
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            throw new Fail(BAD_REQUEST, "the CSR's signature does not verify");
        }

        BigInteger serial = BigInteger.valueOf(lastSerial.incrementAndGet());
        X509CertificateHolder certificate = new X509v3CertificateBuilder(new JcaX509CertificateHolder(caCertificate).getSubject(),
                serial, new Date(), new Date(System.currentTimeMillis() + YEAR), csr.getSubject(),
                csr.getSubjectPublicKeyInfo()).build(caSigner());
        statuses.put(serial, "0");

        CMSSignedDataGenerator degenerate = new CMSSignedDataGenerator();
        degenerate.addCertificate(certificate);
        CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
        envelope.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
                new JcaX509CertificateConverter().getCertificate(requester)));
        byte[] enveloped = envelope.generate(new CMSProcessableByteArray(degenerate.generate(new CMSAbsentContent()).getEncoded()),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();

        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        ASN1EncodableVector reply = new ASN1EncodableVector();
        reply.add(new Attribute(MESSAGE_TYPE, new DERSet(new DERPrintableString("3"))));
        // pkiStatus is always 0, SUCCESS. A SCEP server may also answer PENDING (3) or FAILURE (2)
        // with a failInfo, but this stub issues a certificate for every request whose signatures
        // verify.
        reply.add(new Attribute(PKI_STATUS, new DERSet(new DERPrintableString("0"))));
        reply.add(new Attribute(TRANSACTION_ID, new DERSet(attribute(attributes, TRANSACTION_ID))));
        reply.add(new Attribute(RECIPIENT_NONCE, new DERSet(attribute(attributes, SENDER_NONCE))));
        reply.add(new Attribute(SENDER_NONCE, new DERSet(new DEROctetString(nonce))));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(reply)))
                .build(caSigner(), caCertificate));
        generator.addCertificate(new JcaX509CertificateHolder(caCertificate));
        return Base64.toBase64String(generator.generate(new CMSProcessableByteArray(enveloped), true).getEncoded());
    }
}
