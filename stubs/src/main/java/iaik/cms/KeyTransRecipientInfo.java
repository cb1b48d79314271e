/*
 * Stand-in for iaik.cms.KeyTransRecipientInfo (IAIK-CMS), written from its callers; the key
 * transport (RSA PKCS#1 v1.5) is handed to Bouncy Castle.
 */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509ExtensionException;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A recipient known by its certificate; the content key is encrypted with the certificate's RSA key.
 */
public class KeyTransRecipientInfo extends RecipientInfo {

    private final X509Certificate certificate;

    /**
     * @param certificate the recipient's certificate
     * @param type how the recipient is identified; written as issuer and serial number
     * @param keyEncAlg the key encryption algorithm; written as rsaEncryption
     * @throws X509ExtensionException declared for callers, which handle a certificate extension they
     * cannot read; issuer-and-serial identification reads none
     */
    public KeyTransRecipientInfo(X509Certificate certificate, int type, AlgorithmID keyEncAlg) throws X509ExtensionException {
        this.certificate = certificate;
    }

    @Override
    RecipientInfoGenerator generator() throws CertificateEncodingException {
        return new JceKeyTransRecipientInfoGenerator(certificate).setProvider(new BouncyCastleProvider());
    }
}
