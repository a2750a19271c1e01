/*
 * Builds and keeps this device's RSA identity and uses it to obtain an issued certificate.
 * createIdentity makes a 2048-bit key pair, a PKCS#10 request and a self-signed certificate.
 * saveIdentity puts the public key and an AES-wrapped private key in default shared preferences,
 * and the key and certificate in the Android key store under one fixed alias. A
 * buildEncryptedPayload overload wraps the request in a signed envelope for the encipher
 * certificate, fetchCertificate reads the issued certificate from the reply, and saveCertificate
 * stores it under the alias. fetchCertificate reads the identity and signerCertificate fields,
 * which only buildEncryptedPayload sets, so a payload must be built first on the same shared
 * instance.
 */
package app.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.common.ApiConfig;
import app.common.SecureStore;
import app.core.pki.common.KeyDigestFactory;
import app.core.pki.common.MessageTypes;
import app.core.pki.common.ResultCode;
import app.core.pki.encoding.CertificateRequestEncoder;
import app.core.pki.message.CertificateRecipient;
import app.core.pki.message.CertificateSigner;
import app.core.pki.message.EnvelopeBuilder;
import app.core.pki.message.PrivateKeySigner;
import app.core.pki.message.RequestBuilder;
import app.core.pki.message.ResponseMessage;
import app.core.pki.message.ServiceException;
import app.core.pki.store.CertStoreHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

/**
 * Manage Certificate related stuffs.
 */
public class CertificateManager {
    /**
     * Lazily created by getInstance and then returned to every caller.
     */
    private static CertificateManager instance;
    /**
     * Parsed again from the "key_encipher" SecureStore entry on each buildEncryptedPayload call;
     * its key is the envelope's recipient.
     */
    private X509Certificate encipherCertificate;
    /**
     * Reassigned to the context's default shared preferences by saveIdentity, loadPrivateKey and
     * loadPublicKey before each use.
     */
    private SharedPreferences preferences;
    /**
     * Opened in saveIdentity to write the three key strings in one commit.
     */
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Identity from the latest buildEncryptedPayload call, loaded or newly created;
     * fetchCertificate takes its certificate to decode the reply.
     */
    private IdentityKeys identity;
    /**
     * The identity's certificate, which EnvelopeBuilder uses to identify the sender of the
     * envelope.
     */
    private X509Certificate certificate;
    /**
     * Made per payload by KeyDigestFactory.create from the DER-encoded certificate request with
     * "SHA-1", then handed to RequestBuilder.
     */
    private KeyDigestFactory transactionId = null;
    /**
     * Parsed from the "key_signer" SecureStore entry; fetchCertificate passes it to createSigner
     * to decode the server reply.
     */
    private X509Certificate signerCertificate;

    /**
     * Builds the decoder that fetchCertificate needs for a reply: the identity certificate and its
     * private key form a PrivateKeySigner, which is then paired with the signer certificate.
     */
    private CertificateSigner createSigner(X509Certificate identityCertificate,
                                           PrivateKey privateKey, X509Certificate signer) {
        PrivateKeySigner sig = new PrivateKeySigner(identityCertificate, privateKey);
        return new CertificateSigner(sig, signer);
    }

    /**
     * Create self signed certificate, valid for one year.
     * @param issuer issuer's X500Principal.
     * @param subject subject's X500Principal.
     * @param privateKey private key.
     * @param publicKey public key.
     * @return the certificate, or null on failure.
     */
    private X509Certificate createSelfSignedCertificate(X500Principal issuer, X500Principal subject, PrivateKey privateKey, PublicKey publicKey) {

        // Any failure while building or signing returns null, and callers then store that null as
        // the identity's certificate.
        try {
            // 365 days × 86,400,000 ms per day = 31,536,000,000 ms, added to the current time to
            // get notAfter; the L suffix is needed because the value exceeds int range.
            long validity = 31536000000L;
            // The serial number is always 1, and createIdentity passes the same principal as
            // issuer and subject, so each certificate issues itself.
            JcaX509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(issuer,
                    BigInteger.valueOf(1),
                    new Date(System.currentTimeMillis()), //must not be null
                    new Date(System.currentTimeMillis()+validity),  //must not be null
                    subject,
                    publicKey);

            // SHA256withRSA needs an RSA private key, which matches the pair made in
            // createIdentity.
            JcaContentSignerBuilder sigGen = new JcaContentSignerBuilder("SHA256withRSA");

            ContentSigner contentSigner = sigGen.build(privateKey);
            X509CertificateHolder certHolder = certGen.build(contentSigner);
            // Converts the BouncyCastle holder into a JCA X509Certificate, the type the key store
            // and IdentityKeys take.
            return new JcaX509CertificateConverter().getCertificate(certHolder);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Created certificate request.
     * @param subject subject's X500Principal.
     * @param privateKey private key.
     * @param publicKey public key.
     * @return the request, or null on failure.
     */
    private PKCS10CertificationRequest createCertificateRequest(X500Principal subject,
                                                 PrivateKey privateKey, PublicKey publicKey,String transactionId) {
        // Any failure returns null instead of throwing.
        try {
            PKCS10CertificationRequestBuilder csrGen = new JcaPKCS10CertificationRequestBuilder(subject, publicKey);
            JcaContentSignerBuilder sigGen = new JcaContentSignerBuilder("SHA256withRSA");

            // The transactionId argument is stored as a PrintableString value for the PKCS#9
            // challenge-password attribute of the request.
            DERPrintableString attributeValue =new DERPrintableString(transactionId);

            csrGen.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, attributeValue);

            // Signing with the private key proves possession of the key whose public half the
            // request carries.
            return csrGen.build(sigGen.build(privateKey));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Store identity to key store.
     * @param alias alias name of the identity.
     * @param certificate certificate to store.
     * @param privateKey private key used when the alias does not exist yet.
     */
    private void storeKeyEntry(String alias, X509Certificate certificate, PrivateKey privateKey) {
        // The key store takes a certificate chain, so the single certificate is wrapped in a
        // one-element array.
        X509Certificate[] certArray = new X509Certificate[1];
        certArray[0] = certificate;
        // All failures are dropped inside this method, so callers get no sign of whether the entry
        // was written.
        try {
            // The Android key store must be loaded with a null parameter before any lookup or
            // write.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            KeyStore.PrivateKeyEntry entry;
            // When the alias exists, the key already in the store is read back and kept, and only
            // the certificate is replaced, so the privateKey argument is ignored; this is how
            // saveCertificate swaps the self-signed certificate for the issued one.
            if (keyStore.containsAlias(alias)) {
                // Get the private key from Android Keystore.
                entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
                PrivateKey privateKeyNew = entry.getPrivateKey();
                keyStore.setKeyEntry(alias, privateKeyNew, null, certArray);
            } else {
                // When there is no entry yet, the given software key is imported together with the
                // certificate.
                keyStore.setKeyEntry(alias, privateKey, null, certArray);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Saving Secret key,Private key, public key to shared preferences.
     * @param x509Certificate certificate of the identity.
     * @param identity identity keys.
     * @param context Android context.
     * @return true if a certificate was given.
     */
    private boolean saveIdentity(X509Certificate x509Certificate, IdentityKeys identity, Context context) {
        // Becomes true whenever a certificate is given, even if a step inside the try fails,
        // because the assignment comes after the catch.
        boolean result = false;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (x509Certificate != null) {
            try {
                // A fresh 128-bit AES key for each save wraps the private key; it is stored only
                // in RSA-wrapped form.
                SecretKey aesKey = generateAesKey();
                // X.509 SubjectPublicKeyInfo bytes, Base64-encoded; loadPublicKey decodes exactly
                // this form.
                byte[] encodedPublicKey = identity.getPublicKey().getEncoded();
                String publicKey = new String(Base64.encode(encodedPublicKey));
                // PKCS#8 private key bytes are AES-encrypted; aesEncrypt already returns Base64,
                // so the string below is ASCII text.
                byte[] encryptPrivateKeyByte = aesEncrypt(aesKey, identity.getPrivateKey().getEncoded());
                String privateKey = new String(encryptPrivateKeyByte);
                // The secret key is kept wrapped with the identity's key, which the key store holds.
                String secretKey = new String(rsaEncrypt(identity.getPublicKey(), aesKey.getEncoded()));

                // Saving Secret key,Private key, public key to shared preferences
                preferencesEditor = preferences.edit();
                // The keys "PublicKey", "PrivateKey" and "SecretKey" are read back by
                // loadPublicKey and loadPrivateKey, so renaming any of them breaks loading.
                preferencesEditor.putString("PublicKey", publicKey);
                preferencesEditor.putString("PrivateKey", privateKey);
                preferencesEditor.putString("SecretKey", secretKey);
                // commit writes synchronously, so the values can be read as soon as this returns.
                preferencesEditor.commit();

                // The key store entry must hold the private key that matches the public key used
                // to wrap the secret key, because loadPrivateKey unwraps it with the key store
                // key.
                storeKeyEntry("JustPayIdentity", x509Certificate,
                        identity.getPrivateKey());
            } catch (Exception e) {
            }
            // Set regardless of whether the try block completed.
            result = true;
        }
        return result;
    }

    /**
     * Rebuilds an AES key from raw bytes (16 from generateAesKey) and decrypts in ECB mode with
     * PKCS7 padding; the BouncyCastle provider "BC" must be registered, and every failure
     * propagates to the caller.
     */
    private byte[] aesDecrypt(byte[] aesKey, byte[] data) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecretKey key = new SecretKeySpec(aesKey, "AES");
        Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
        aesCipher.init(Cipher.DECRYPT_MODE, key);
        return aesCipher.doFinal(data);
    }

    /**
     * Loading Saved identity.
     * @param context Android application context.
     * @return identity object. (IdentityKeys)
     */
    private IdentityKeys loadIdentity(Context context) {
        // Starts empty, so a missing alias or any failure returns an object whose fields are all
        // null.
        IdentityKeys identity = new IdentityKeys();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Without the alias nothing is loaded, and buildEncryptedPayload then works with null
            // keys and fails.
            if (keyStore.containsAlias("JustPayIdentity")) {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("JustPayIdentity", null);

                // The certificate comes from the key store, while both keys below are read from
                // shared preferences.
                X509Certificate certificate = (X509Certificate) keyStore
                        .getCertificate("JustPayIdentity");
                identity.setPublicKey(loadPublicKey(context));
                identity.setPrivateKey(loadPrivateKey(context));
                // No request is stored, so one is rebuilt and re-signed on every load from the
                // stored certificate's subject and the decrypted keys; loadPrivateKey runs a
                // second time here and repeats the RSA and AES unwrapping.
                identity.setCertificateRequest(this.createCertificateRequest(certificate.getSubjectX500Principal(), loadPrivateKey(context), loadPublicKey(context),""));
                identity.setCertificate(certificate);
            }
        } catch (Exception e) {
        }
        return identity;
    }

    /**
     * Creating identity.
     * @param userInfo user information object.
     * @param context Application context.
     * @return the new identity, empty if one already exists.
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    private IdentityKeys createIdentity(UserInfo userInfo, Context context) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        // Returns an empty identity when the alias already exists; only KeyStoreException is
        // caught, and everything else, including a bad distinguished name, propagates to the
        // caller.
        IdentityKeys identity = new IdentityKeys();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Creation runs only for the first identity, so a second call does not overwrite the
            // stored key.
            if (!keyStore.containsAlias("JustPayIdentity")) {
                // No provider is named, so the pair is made in software and the private key's
                // encoded bytes are available for export to shared preferences.
                KeyPairGenerator keyGen = KeyPairGenerator
                        .getInstance("RSA");
                keyGen.initialize(2048);
                KeyPair keyPair = keyGen.genKeyPair();
                identity.setPublicKey(keyPair.getPublic());
                identity.setPrivateKey(keyPair.getPrivate());

                // Common name is the user ID and user name joined by a hyphen, e.g. ID 42 and name
                // alice give "CN=42-alice".
                String cn = "CN=" + userInfo.getUserId() + "-"+ userInfo.getUserName() ;
                // The account code becomes the organization.
                String organization = "O=" + userInfo.getAccountCode();
                // The organizational unit is "Android-" followed by the device ID, e.g. device abc
                // gives "OU=Android-abc".
                String organizationalUnit = "OU="
                        + "Android-" + userInfo
                        .getDeviceId();
                String emailAddress = "emailaddress=" + userInfo.getUserEmail();
                // Locality comes from ApiConfig.location.
                String location = "L=" + ApiConfig.location;
                // The user's mobile number is carried under a dotted OID attribute keyword.
                String mobile = "1.2.840.113549.1.9.8=" + userInfo.getUserMobile();
                // Parts are joined with commas and user values are not escaped, so a comma, plus
                // sign or similar character in a field changes how X500Principal parses the name
                // or makes it throw IllegalArgumentException, which leaves this method uncaught.
                String dname = cn + "," + organization + "," + organizationalUnit + ","+ "C=LK"+ ","
                        + emailAddress + ","
                        +location+","+mobile;
                X500Principal principal = new X500Principal(dname);

                // The challenge-password attribute is given an empty value here.
                identity.setCertificateRequest(this.createCertificateRequest(principal,identity.getPrivateKey(),identity.getPublicKey(),""));
                // Issuer and subject are the same principal, so the certificate signs itself until
                // an issued one replaces it.
                identity.setCertificate(createSelfSignedCertificate(principal,principal,identity.getPrivateKey(),identity.getPublicKey()));
                // save identity to preferences and keystore
                saveIdentity(identity.getCertificate(), identity, context);
            }
        } catch (KeyStoreException ignore) {
        }

        return identity;
    }

    /**
     * @return shared CertificateManager instance.
     */
    public static CertificateManager getInstance() {
        // Created on first call; later calls return the same object, which carries the state
        // shared between payload building and fetchCertificate.
        if (instance == null) {
            instance = new CertificateManager();
        }
        return instance;
    }

    /**
     * Signs the message with the identity key as signed data.
     * @param message Data to be signed.
     * @return The signed data as Base64 string.
     */
    public static String signData(String message) {
        // Independent of instance state; returns an empty string when no identity exists or when
        // any step fails.
        String postData = "";
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias("JustPayIdentity")) {
                KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("JustPayIdentity", null);

                Signature signature = Signature.getInstance("SHA512withRSA");
                signature.initSign(pkEntry.getPrivateKey());
                signature.update(message.getBytes());
                X509Certificate certificate = (X509Certificate)pkEntry.getCertificate();

                // Holds only the identity certificate, which is embedded so a verifier can check
                // the signature without looking it up.
                List certificates = new ArrayList();

                // The message is read through getBytes, which uses the platform default charset,
                // so verifiers must use the same bytes.
                CMSProcessableByteArray data = new CMSProcessableByteArray(message.getBytes());

                certificates.add(certificate);

                JcaCertStore store = new JcaCertStore(certificates);

                CMSSignedDataGenerator signedDataGen = new CMSSignedDataGenerator();

                // The signature is made with the key store's key for the alias, which after
                // saveCertificate is paired with the issued certificate.
                ContentSigner sha512Signer = new JcaContentSignerBuilder("SHA512WithRSA").build(pkEntry.getPrivateKey());

                // The signer info names the certificate and hashes the content with a digest
                // calculator from the default JCA provider.
                signedDataGen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(sha512Signer, certificate));

                signedDataGen.addCertificates(store);

                // true encapsulates the message inside the output, so the result carries both the
                // content and its signature.
                CMSSignedData signedData = signedDataGen.generate(data, true);

                // DER-encoded CMS structure, then Base64 for sending as text.
                postData = new String(Base64.encode(signedData.getEncoded()));
            }
        }catch(Exception e){
        }
            return   postData;
    }

    /**
     * Load Identity Private Key.
     * @param context Application Context.
     * @return Private Key of the identity.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    private PrivateKey loadPrivateKey(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PrivateKey privateKey;
        // Stays empty if any step in the try fails, so key parsing below then receives no key
        // bytes.
        byte[] data = new byte[0];
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias("JustPayIdentity")) {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("JustPayIdentity", null);
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate("JustPayIdentity");
            }
            // Base64 text saved by saveIdentity, decoded back to AES ciphertext.
            byte[] encryptedPrivateKey = Base64.decode(preferences.getString("PrivateKey", ""));
            byte[] encryptPublicKeyByte = Base64.decode(preferences.getString("PublicKey", ""));
            // RSA with PKCS#1 padding must match rsaEncrypt, which wrapped the secret key.
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The key store's private key for the alias unwraps the secret key, so it must pair
            // with the public key saved when the identity was created.
            rsaCipher.init(Cipher.DECRYPT_MODE, keyStore.getKey("JustPayIdentity", null));
            // The wrapped value is Base64 text; unwrapping yields the 16 raw bytes of the 128-bit
            // AES key.
            byte[] secretKeyBytes = rsaCipher.doFinal(Base64.decode(preferences.getString("SecretKey", "")));
            // Yields the PKCS#8 bytes that saveIdentity encrypted.
            data = aesDecrypt(secretKeyBytes,encryptedPrivateKey);
        } catch (Exception ex) { }

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // Parses the PKCS#8 bytes back into an RSA private key; parse errors propagate from this
        // method.
        privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(data));
        return privateKey;
    }

    /**
     * Loading Identity Public Key.
     * @param context Application Context.
     * @return Public key of identity
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    private PublicKey loadPublicKey(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PublicKey publicKey;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Decodes the X.509 SubjectPublicKeyInfo bytes stored by saveIdentity; unlike the private
        // key, no decryption step applies.
        byte[] encryptPublicKeyByte = Base64.decode(preferences.getString("PublicKey", ""));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encryptPublicKeyByte));
        return publicKey;
    }

    /**
     * Create Encrypted payload from the saved identity.
     * @param context Application Context.
     * @return the enveloped message as Base64 string.
     * @throws ServiceException
     * @throws IOException
     * @throws CertificateException
     * @throws InvalidKeySpecException
     */
    public String buildEncryptedPayload(Context context) throws ServiceException, IOException,
            CertificateException, InvalidKeySpecException {
        // Both certificates are read as Base64 text from SecureStore; parseCertificate throws if
        // either does not decode to a certificate.
        String keyEncipher = SecureStore.getInstance().get("key_encipher", context);
        String keySigner = SecureStore.getInstance().get("key_signer", context);
        encipherCertificate = parseCertificate(keyEncipher);
        signerCertificate = parseCertificate(keySigner);

        // Reuses an identity created earlier instead of making one, and exceptions here propagate,
        // unlike the overload below.
        identity = loadIdentity(context);
        certificate = identity.getCertificate();

        // The encipher certificate's key is the one the envelope is encrypted for.
        CertificateRecipient recipient = new CertificateRecipient(encipherCertificate);

        EnvelopeBuilder envelopeBuilder = new EnvelopeBuilder(identity.getPrivateKey(), certificate,
                recipient);

        // Sign the request and encrypt and sign the resulting EnvelopedMessage.
        transactionId = KeyDigestFactory.create(CertificateRequestEncoder.encode(identity.getCertificateRequest()),
                "SHA-1");

        // Combines the transaction ID, the default message type and the certificate request into
        // the message that the envelope wraps.
        RequestBuilder requestBuilder = new RequestBuilder(transactionId,MessageTypes.defaultType(),identity.getCertificateRequest());

        // Builds the signed CMS structure around the encrypted request.
        CMSSignedData envelopeMessage = envelopeBuilder.process(requestBuilder);

        byte[] envelopedMessageEncoded = envelopeMessage.getEncoded();
        // DER encoding, then Base64, gives the text to send.
        String envelopedMessageBase64 = new String(Base64.encode(envelopedMessageEncoded));

        return  envelopedMessageBase64;
    }

    /**
     * Create an encrypted payload from a new identity.
     * @param userInfo user information object.
     * @param context Application Context.
     * @return the enveloped message as Base64 string, or "" on failure.
     */
    public String buildEncryptedPayload(UserInfo userInfo, Context context) {
        // Same flow as the overload above, except that a new identity is created; read failures
        // from SecureStore surface in the calls below.
        String keyEncipher = SecureStore.getInstance().get("key_encipher", context);
        String keySigner = SecureStore.getInstance().get("key_signer", context);

        // Any exception, including one from createIdentity or parseCertificate, is printed and
        // turned into an empty string return.
        try {
            encipherCertificate = parseCertificate(keyEncipher);
            signerCertificate = parseCertificate(keySigner);

            // If an identity already exists, this returns empty keys, the steps below fail and the
            // method returns "".
            identity = createIdentity(userInfo, context);
            certificate = identity.getCertificate();

            CertificateRecipient recipient = new CertificateRecipient(encipherCertificate);

            EnvelopeBuilder envelopeBuilder = new EnvelopeBuilder(identity.getPrivateKey(),
                    certificate,
                    recipient);

            // Sign the request and encrypt and sign the resulting EnvelopedMessage.
            transactionId = KeyDigestFactory.create(CertificateRequestEncoder.encode(identity.getCertificateRequest()),
                    "SHA-1");

            // Same request layout as the overload above, so the server sees one format from both
            // paths.
            RequestBuilder requestBuilder = new RequestBuilder(transactionId,
                    MessageTypes.defaultType(),
                    identity.getCertificateRequest());

            CMSSignedData envelopeMessage = envelopeBuilder.process(requestBuilder);

            byte[] envelopedMessageEncoded = envelopeMessage.getEncoded();
            String envelopedMessageBase64 = new String(Base64.encode(envelopedMessageEncoded));

            return envelopedMessageBase64;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Parse X509 certificate object from serialized form.
     * @param chain certificate as Base64 string.
     * @return certificate
     * @throws CertificateException
     */
    public X509Certificate parseCertificate(String chain) throws CertificateException {
        // Reads only the first DER certificate from the decoded bytes; anything after it is
        // ignored.
        try {
            byte[] chainBuffer = Base64.decode(chain);

            CertificateFactory factory = CertificateFactory.getInstance("X509");
            return (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(chainBuffer));
        } catch (CertificateException e) {
            // Rewrapped with the original exception as its cause, so the caller still gets
            // CertificateException.
            throw new CertificateException(e);
        }
    }

    /**
     * Extracts the issued certificate from an encoded response.
     * @param response response as Base64 string.
     * @param context Application Context.
     * @return X509 Certificate, or null if it could not be read.
     */
    public X509Certificate fetchCertificate(String response, Context context) {
        // Stays null unless the reply decodes and reports success.
        X509Certificate  issuedCertificate = null;

        try {
            // Decoding needs the identity set by a buildEncryptedPayload call, the private key
            // from preferences and the signer certificate; if any is missing the exception is
            // swallowed and null is returned.
            ResponseMessage responseMessage = createSigner(identity.getCertificate(),
                    loadPrivateKey(context),
                    signerCertificate).decode(new CMSSignedData(Base64.decode(response)));
            // Only a SUCCESS result is read; any other result leaves the return value null.
            if (responseMessage.getResult() == ResultCode.SUCCESS) {

                // The payload is expected to be CMS signed data whose certificates are the issued
                // ones.
                CertStore certStore =  CertStoreHelper.toCertStore((CMSSignedData)responseMessage.getPayload());

                Certificate[] certArray = new Certificate[1];
                int index = 0;

                // keeps the last certificate of the store
                for (Certificate certificate : certStore.getCertificates(null)) {
                    certArray[index] = certificate;
                }
                // An empty store leaves slot 0 unset, so null is returned.
                issuedCertificate = (X509Certificate) certArray[0];
            }
        }catch(Exception e){}
        return issuedCertificate;
    }

    /**
     * Generate AES key.
     * @return  AES key.
     */
    public SecretKey generateAesKey() {
        // A 128-bit key gives the 16 raw bytes that saveIdentity wraps with RSA.
        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return keyGenerator.generateKey();
    }

    /**
     * Create JSON object from Base64 string encrypted with an AES key.
     * @param data Base64 string.
     * @param aesKey AES key.
     * @return JSON object.
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws JSONException
     */
    public JSONObject decryptJson(String data, byte[] aesKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Base64 text is decoded to ciphertext, AES-decrypted with the raw key, read as text in
        // the platform default charset, and parsed; JSONException follows if the text is not a
        // JSON object.
        byte[] dataByte = Base64.decode(data);
        byte[] aesDecrypt = aesDecrypt(aesKey, dataByte);
        String jsonText = new String(aesDecrypt);
        return new JSONObject(jsonText);

    }


    /**
     * Save certificate to key store.
     * @param certificate certificate to store.
     * @param context Application Context.
     * @return Save status (true or false).
     */
    public boolean saveCertificate(X509Certificate certificate, Context context) {
        // Stays false for a null certificate or when loading the private key fails.
        boolean result = false;
        if (certificate != null) {

            try {
                // storeKeyEntry drops its own errors, so true only means loadPrivateKey succeeded;
                // when the alias exists, the key store keeps its key and just takes the new
                // certificate.
                storeKeyEntry("JustPayIdentity", certificate, loadPrivateKey(context));
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Encrypt data by using RSA public key.
     *
     * @param rsaKey      RSA key to encrypt.
     * @param sourceBytes Source data as bytes.
     * @return Encrypted data, Base64 encoded.
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public byte[] rsaEncrypt(PublicKey rsaKey, byte[] sourceBytes) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // PKCS#1 v1.5 padding limits input to the key size minus 11 bytes, e.g. 256 − 11 = 245
        // bytes for a 2048-bit key, which easily fits a 16-byte AES key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, rsaKey);
        byte[] cipherText = cipher.doFinal(sourceBytes);
        // Returns Base64 bytes, not raw ciphertext: 256 ciphertext bytes become 344 characters.
        return Base64.encode(cipherText);
    }

    /**
     * Encrypt data by using AES key.
     * @param key   AES key.
     * @param value Source data as bytes.
     * @return Encrypted data, Base64 encoded.
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public byte[] aesEncrypt(SecretKey key, byte[] value) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The plain "AES" name leaves mode and padding to the provider's default.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The output is Base64 text as bytes, which saveIdentity stores directly as a string.
        return Base64.encode(cipher.doFinal(value));
    }

    /**
     * Delete given alias from key store.
     * @param alias Alias name.
     */
    public void deleteKeyEntry(String alias) {
        // Deleting an absent alias does nothing, and errors are dropped; the keys in shared
        // preferences are left in place.
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Check identity is exist or not in possession.
     * @return true if available.
     */
    public boolean hasIdentity() {
        // Checks only the key store alias, not the preference entries, and reports false if the
        // key store cannot be opened.
        boolean isIdentitySet = false;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            isIdentitySet = keyStore.containsAlias("JustPayIdentity");
        } catch (Exception e) {
        }
        return isIdentitySet;
    }

}
