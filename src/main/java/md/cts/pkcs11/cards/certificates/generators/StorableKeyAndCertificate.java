package md.cts.pkcs11.cards.certificates.generators;

import iaik.asn1.structures.Name;
import iaik.x509.extensions.KeyUsage;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A key pair and/or certificate that can be stored on a card. The object id joins the key and
 * certificate objects on the card (CKA_ID).
 */
public interface StorableKeyAndCertificate {

    /**
     * @return the private key, or null when there is none to store
     */
    PrivateKey getPrivateKey();

    PublicKey getPublicKey();

    Name getCertificateName();

    KeyUsage getKeyUsage();

    byte[] getObjectId();

    /**
     * @return the certificate, or null when there is none yet
     */
    X509Certificate getCertificate();

    /**
     * @return the issuers to store with the entry
     */
    List<StorableKeyAndCertificate> getChain();
}
