/*
 * Writes an RSA private key and X.509 certificates from a StorableKeyAndCertificate onto a PKCS#11
 * token through CardObjectManipulation. storeCertificateData first reads the token's mechanism
 * info into the signatureMechanismInfo field. It then stores the private key, then the
 * certificate, then each chain certificate if asked. Each store skips an object id for which the
 * card's certificate map already reports the same kind of object. Private-key usage attributes
 * come from the key usage flags or, without them, from the mechanism info, so the mechanism lookup
 * has to run before storePrivateKey.
 */
package md.cts.pkcs11.cards.certificates.importers;

import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.security.cert.CertificateEncodingException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashSet;

import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.certificates.generators.StorableKeyAndCertificate;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;
import md.cts.pkcs11.util.ByteArrayWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateCardImporter {

    private static final Logger logger = LoggerFactory.getLogger(CertificateCardImporter.class);

    private final Card card;
    /**
     * Set by getBestAvailableMechanism and read by setKeyUsageToPrivateKey; null when the token
     * lists none of the preferred mechanisms, and kept between calls on the same importer.
     */
    private MechanismInfo signatureMechanismInfo;

    public CertificateCardImporter(Card card) {
        this.card = card;
    }

    /**
     * Returns null when the card has no entry for this id; the id is wrapped because
     * ByteArrayWrapper is the key type of the certs map.
     */
    private CertificateFull getCertAlreadyPresent(byte[] id) {
        ByteArrayWrapper idToBeChecked = new ByteArrayWrapper(id);
        return CardObjectManipulation.getInstance(card).getCerts().get(idToBeChecked);
    }

    /**
     * Returns false only when reading the token's mechanisms throws TokenException; otherwise it
     * returns true even if objects were skipped as already present, and PIN or store failures
     * propagate as the declared exceptions.
     */
    public boolean storeCertificateData(StorableKeyAndCertificate storableKeyAndCertificate, char[] pin, boolean includeChain) throws InvalidPinException, PinLockedException, OperationFailedException {

        logger.info("---Starting import of certificate:");
        logger.info("Get best card mechanism");
        try {
            // Has to run first, since it fills signatureMechanismInfo, which the private key's
            // usage attributes depend on.
            getBestAvailableMechanism(card.getToken());
        } catch (TokenException ex) {
            logger.error("", ex);
            return false;
        }

        if (storableKeyAndCertificate.getPrivateKey() != null) {
            logger.info("Trying to store private key:");
            storePrivateKey(storableKeyAndCertificate, pin);
        } else {
            logger.info("Private key not present");
        }

        if (storableKeyAndCertificate.getCertificate() != null) {
            logger.info("Trying to store public key:");
            storePublicKey(storableKeyAndCertificate, pin);
        } else {
            logger.info("Public key not present");
        }

        if (includeChain) {
            logger.info("Trying to include chain:");
            // Chain entries go through storePublicKey only, so any private key they carry is not
            // written, and each entry is skipped on its own if its id already has a certificate on
            // the card.
            for (StorableKeyAndCertificate keyAndCert : storableKeyAndCertificate.getChain()) {
                logger.info("Including certificate:{}", keyAndCert.getCertificateName().getName());
                storePublicKey(keyAndCert, pin);
            }
        }
        return true;
    }

    /**
     * Returns false without writing anything when a private key with this id is already on the
     * card; otherwise it builds a PKCS#11 RSA key template and stores it with the PIN.
     */
    private boolean storePrivateKey(StorableKeyAndCertificate storableKeyAndCertificate, char[] pin) throws InvalidPinException, OperationFailedException {

        CertificateFull certificate = getCertAlreadyPresent(storableKeyAndCertificate.getObjectId());
        if ((certificate != null) && (certificate.isPriveteKeyPresent())) {
            return false;
        }

        RSAPrivateKey pkcs11RsaPrivateKey = new RSAPrivateKey();

        // The label is the wrapper's string form of the object id, trimmed and cut to its first 20
        // characters; substring(0, 20) needs the trimmed string to be at least 20 characters long,
        // otherwise it throws StringIndexOutOfBoundsException.
        String keyLabel = new ByteArrayWrapper(storableKeyAndCertificate.getObjectId()).toString();
        logger.info("Storing private key for {} with id {}", keyLabel,
                new ByteArrayWrapper(storableKeyAndCertificate.getObjectId()).toString());
        // Sensitive keeps the key value from being read back in plaintext, token makes the object
        // persist on the card, and private hides it until the user logs in.
        pkcs11RsaPrivateKey.getSensitive().setBooleanValue(Boolean.TRUE);
        pkcs11RsaPrivateKey.getToken().setBooleanValue(Boolean.TRUE);
        pkcs11RsaPrivateKey.getPrivate().setBooleanValue(Boolean.TRUE);
        pkcs11RsaPrivateKey.getLabel().setCharArrayValue(keyLabel.trim().substring(0, 20).toCharArray());
        // Id and subject are the same values written on the certificate object, which lets token
        // software pair the key with its certificate.
        pkcs11RsaPrivateKey.getId().setByteArrayValue(storableKeyAndCertificate.getObjectId());
        pkcs11RsaPrivateKey.getSubject().setByteArrayValue(storableKeyAndCertificate.getCertificateName().getEncoded());

        setKeyUsageToPrivateKey(pkcs11RsaPrivateKey, storableKeyAndCertificate);

        // These casts require an RSA private key and an RSA public key; any other key type throws
        // ClassCastException.
        java.security.interfaces.RSAPrivateKey jcaRsaPrivateKey = (java.security.interfaces.RSAPrivateKey) storableKeyAndCertificate.getPrivateKey();

        // Key components are converted with Util.unsignedBigIntergerToByteArray rather than
        // BigInteger.toByteArray, unlike the serial number on the certificate object.
        pkcs11RsaPrivateKey.getModulus().setByteArrayValue(Util.unsignedBigIntergerToByteArray(jcaRsaPrivateKey.getModulus()));
        pkcs11RsaPrivateKey.getPrivateExponent().setByteArrayValue(Util.unsignedBigIntergerToByteArray(jcaRsaPrivateKey.getPrivateExponent()));
        pkcs11RsaPrivateKey.getPublicExponent().setByteArrayValue(Util.unsignedBigIntergerToByteArray(((RSAPublicKey) storableKeyAndCertificate.getPublicKey()).getPublicExponent()));

        // The CRT parameters are set only when the key carries them; for a plain RSA private key
        // the prime, exponent and coefficient attributes stay unset, and only the modulus and the
        // two exponents are written.
        if (jcaRsaPrivateKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) jcaRsaPrivateKey;
            pkcs11RsaPrivateKey.getPrime1().setByteArrayValue(Util.unsignedBigIntergerToByteArray(crtKey.getPrimeP()));
            pkcs11RsaPrivateKey.getPrime2().setByteArrayValue(Util.unsignedBigIntergerToByteArray(crtKey.getPrimeQ()));
            pkcs11RsaPrivateKey.getExponent1().setByteArrayValue(Util.unsignedBigIntergerToByteArray(crtKey.getPrimeExponentP()));
            pkcs11RsaPrivateKey.getExponent2().setByteArrayValue(Util.unsignedBigIntergerToByteArray(crtKey.getPrimeExponentQ()));
            pkcs11RsaPrivateKey.getCoefficient().setByteArrayValue(Util.unsignedBigIntergerToByteArray(crtKey.getCrtCoefficient()));
        }
        CardObjectManipulation.getInstance(card).storeObjectOnCard(pin, pkcs11RsaPrivateKey);
        return true;
    }

    /**
     * Returns false when the card already holds a certificate object for this id, or when the
     * certificate cannot be DER-encoded, and in both cases nothing is written.
     */
    private boolean storePublicKey(StorableKeyAndCertificate storableKeyAndCertificate, char[] pin) throws InvalidPinException, OperationFailedException {

        CertificateFull certificate = getCertAlreadyPresent(storableKeyAndCertificate.getObjectId());
        if ((certificate != null) && (certificate.getCertificateObject() != null)) {
            return false;
        }

        X509PublicKeyCertificate pkcs11X509PublicKeyCertificate = new X509PublicKeyCertificate();
        String keyLabel = new ByteArrayWrapper(storableKeyAndCertificate.getObjectId()).toString();
        logger.info("Storing public key for {} with id {}", keyLabel,
                new ByteArrayWrapper(storableKeyAndCertificate.getObjectId()).toString());
        pkcs11X509PublicKeyCertificate.getToken().setBooleanValue(Boolean.TRUE);
        // Not private, so the certificate can be read without logging in, unlike the private key.
        pkcs11X509PublicKeyCertificate.getPrivate().setBooleanValue(Boolean.FALSE);
        pkcs11X509PublicKeyCertificate.getLabel().setCharArrayValue(keyLabel.trim().substring(0, 20).toCharArray());
        pkcs11X509PublicKeyCertificate.getSubject().setByteArrayValue(storableKeyAndCertificate.getCertificateName().getEncoded());
        pkcs11X509PublicKeyCertificate.getId().setByteArrayValue(storableKeyAndCertificate.getObjectId());
        // The issuer DN is cast to the IAIK Name type to get its DER encoding, so the certificate
        // must return an IAIK Name as its issuer.
        pkcs11X509PublicKeyCertificate.getIssuer().setByteArrayValue(((Name) storableKeyAndCertificate.getCertificate().getIssuerDN()).getEncoded());
        // BigInteger.toByteArray gives two's-complement bytes, which can start with a zero byte;
        // for example, serial 0x80 is stored as 00 80.
        pkcs11X509PublicKeyCertificate.getSerialNumber().setByteArrayValue(storableKeyAndCertificate.getCertificate().getSerialNumber().toByteArray());
        try {
            pkcs11X509PublicKeyCertificate.getValue().setByteArrayValue(storableKeyAndCertificate.getCertificate().getEncoded());
        } catch (CertificateEncodingException ex) {
            logger.error("", ex);
            return false;
        }

        CardObjectManipulation.getInstance(card).storeObjectOnCard(pin, pkcs11X509PublicKeyCertificate);
        return true;
    }

    /**
     * Takes the first of the listed mechanism ids that the token supports, even if later ones are
     * also supported; when none is listed the field becomes null. A TokenException from the token
     * propagates to storeCertificateData.
     */
    private void getBestAvailableMechanism(Token token) throws TokenException {

        // Preferred order of mechanism ids: 1, 3, 2, 9
        HashSet<Mechanism> supportedMechanisms = new HashSet<>(Arrays.asList(token.getMechanismList()));
        if (supportedMechanisms.contains(Mechanism.get(1L))) {
            signatureMechanismInfo = token.getMechanismInfo(Mechanism.get(1L));
        } else if (supportedMechanisms.contains(Mechanism.get(3L))) {
            signatureMechanismInfo = token.getMechanismInfo(Mechanism.get(3L));
        } else if (supportedMechanisms.contains(Mechanism.get(2L))) {
            signatureMechanismInfo = token.getMechanismInfo(Mechanism.get(2L));
        } else if (supportedMechanisms.contains(Mechanism.get(9L))) {
            signatureMechanismInfo = token.getMechanismInfo(Mechanism.get(9L));
        } else {
            signatureMechanismInfo = null;
        }
    }

    /**
     * Sets sign, sign-recover, decrypt, derive and unwrap on the key template: from bit tests when
     * key usage flags are present, otherwise from the mechanism info, or all true when that is
     * also null.
     */
    private void setKeyUsageToPrivateKey(RSAPrivateKey pkcs11RsaPrivateKey, StorableKeyAndCertificate storableKeyAndCertificate) {

        if (storableKeyAndCertificate.getKeyUsage() != null) {
            int keyUsageFlags = storableKeyAndCertificate.getKeyUsage().get();
            signatureMechanismInfo = null;
            if (signatureMechanismInfo != null) {

                pkcs11RsaPrivateKey.getDecrypt().setBooleanValue((((keyUsageFlags & 8) != 0)
                        || ((keyUsageFlags & 0x20) != 0))
                        && signatureMechanismInfo.isDecrypt());
                pkcs11RsaPrivateKey.getSign().setBooleanValue(
                        (((keyUsageFlags & 1) != 0)
                        || ((keyUsageFlags & 0x20) != 0)
                        || ((keyUsageFlags & 0x40) != 0)
                        || ((keyUsageFlags & 2) != 0))
                        && signatureMechanismInfo.isSign());
                pkcs11RsaPrivateKey.getSignRecover().setBooleanValue(
                        (((keyUsageFlags & 1) != 0)
                        || ((keyUsageFlags & 0x20) != 0)
                        || ((keyUsageFlags & 0x40) != 0)
                        || ((keyUsageFlags & 2) != 0))
                        && signatureMechanismInfo.isSignRecover());
                pkcs11RsaPrivateKey.getDerive().setBooleanValue(((keyUsageFlags & 0x10) != 0) && signatureMechanismInfo.isDerive());
                pkcs11RsaPrivateKey.getUnwrap().setBooleanValue((keyUsageFlags & 4) != 0 && signatureMechanismInfo.isUnwrap());
            } else {

                // Bit mapping: 8 or 0x20 gives decrypt; 1, 2, 0x20 or 0x40 give sign and
                // sign-recover; 0x10 gives derive; 4 gives unwrap. For example, flags 0x21 make
                // decrypt, sign and sign-recover true, and derive and unwrap false.
                pkcs11RsaPrivateKey.getDecrypt().setBooleanValue(
                        ((keyUsageFlags & 8) != 0)
                        || ((keyUsageFlags & 0x20) != 0));
                pkcs11RsaPrivateKey.getSign().setBooleanValue(
                        ((keyUsageFlags & 1) != 0)
                        || ((keyUsageFlags & 0x20) != 0)
                        || ((keyUsageFlags & 0x40) != 0)
                        || ((keyUsageFlags & 2) != 0));
                pkcs11RsaPrivateKey.getSignRecover().setBooleanValue(
                        ((keyUsageFlags & 1) != 0)
                        || ((keyUsageFlags & 0x20) != 0)
                        || ((keyUsageFlags & 0x40) != 0)
                        || ((keyUsageFlags & 2) != 0));
                pkcs11RsaPrivateKey.getDerive().setBooleanValue((keyUsageFlags & 0x10) != 0);
                pkcs11RsaPrivateKey.getUnwrap().setBooleanValue((keyUsageFlags & 4) != 0);
            }
        } else if (signatureMechanismInfo != null) {

            // Without key usage flags, each attribute copies the matching capability of the chosen
            // mechanism, so a mechanism that cannot sign leaves sign false.
            pkcs11RsaPrivateKey.getSign().setBooleanValue(signatureMechanismInfo.isSign());
            pkcs11RsaPrivateKey.getSignRecover().setBooleanValue(signatureMechanismInfo.isSignRecover());
            pkcs11RsaPrivateKey.getDecrypt().setBooleanValue(signatureMechanismInfo.isDecrypt());
            pkcs11RsaPrivateKey.getDerive().setBooleanValue(signatureMechanismInfo.isDerive());
            pkcs11RsaPrivateKey.getUnwrap().setBooleanValue(signatureMechanismInfo.isUnwrap());
        } else {
            // Neither a key usage nor the token's mechanism info: every use is allowed.
            pkcs11RsaPrivateKey.getSign().setBooleanValue(Boolean.TRUE);
            pkcs11RsaPrivateKey.getSignRecover().setBooleanValue(Boolean.TRUE);
            pkcs11RsaPrivateKey.getDecrypt().setBooleanValue(Boolean.TRUE);
            pkcs11RsaPrivateKey.getDerive().setBooleanValue(Boolean.TRUE);
            pkcs11RsaPrivateKey.getUnwrap().setBooleanValue(Boolean.TRUE);
        }
    }
}
