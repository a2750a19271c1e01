/*
 * Produces the request sent to the server in a fixed order. It encrypts the CSR for the recipient,
 * collects the SCEP signed attributes from a RequestBuilder, then signs the encrypted bytes with
 * the sender's key and embeds the sender's certificate. Any failure along the way comes back as
 * one ServiceException.
 */
package app.core.pki.message;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import app.core.pki.common.MessageTypes;
import app.core.pki.encoding.CertificateRequestEncoder;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Builds a SCEP pkiMessage: the request's CSR enveloped for the recipient, in a SignedData
 * signed SHA256withRSA with the SCEP attributes.
 */
public class EnvelopeBuilder {
    /**
     * Package-private OIDs of the SCEP transactionID and senderNonce attributes; the tests read
     * the same ones by their last numbers, 7 and 5.
     */
    static final ASN1ObjectIdentifier TRANSACTION_ID = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.7");
    static final ASN1ObjectIdentifier SENDER_NONCE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.5");

    private final PrivateKey privateKey;
    private final X509Certificate certificate;
    private final CertificateRecipient recipient;

    /**
     * @param privateKey the sender's key.
     * @param certificate the sender's certificate, carried in the message.
     * @param recipient who the CSR is enveloped for.
     */
    public EnvelopeBuilder(PrivateKey privateKey, X509Certificate certificate, CertificateRecipient recipient) {
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.recipient = recipient;
    }

    /**
     * @param request the request's parts.
     * @return the signed message.
     * @throws ServiceException when it can't be built.
     */
    public CMSSignedData process(RequestBuilder request) throws ServiceException {
        try {
            // The CSR is encrypted first because the encrypted bytes are the content that gets
            // signed; the signature covers them, not the plain request.
            byte[] enveloped = recipient.envelope(CertificateRequestEncoder.encode(request.csr));

            ASN1EncodableVector attributes = new ASN1EncodableVector();
            // Hex digits are valid PrintableString characters, so the digest text encodes as is.
            attributes.add(new Attribute(TRANSACTION_ID, new DERSet(new DERPrintableString(request.transactionId))));
            // The type goes in as decimal text, so PKCS_REQ becomes "19", as the tests expect.
            attributes.add(new Attribute(MessageTypes.ATTRIBUTE,
                    new DERSet(new DERPrintableString(Integer.toString(request.messageType.getCode())))));
            // The nonce is the 16 random bytes drawn by RequestBuilder, written as an octet
            // string.
            attributes.add(new Attribute(SENDER_NONCE, new DERSet(new DEROctetString(request.senderNonce))));

            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // The default attribute generator adds the standard CMS signed attributes, such as
            // content type and message digest, to the three SCEP ones given here.
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(privateKey), certificate));
            // Including the sender's certificate puts the key that checks the signature into the
            // message itself.
            generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
            // Passing true encapsulates the encrypted bytes inside the SignedData instead of
            // producing a detached signature.
            return generator.generate(new CMSProcessableByteArray(enveloped), true);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
