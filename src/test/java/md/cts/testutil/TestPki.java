/*
 * Builds a small test PKI with Bouncy Castle: RSA-2048 key pairs, X.509 v3 certificates with
 * chosen extensions, CRLs and PKCS#12 files. ca and user are presets over issue, and an Entity
 * pairs a key pair with its certificate so it can later act as issuer for issue, crl or p12. Every
 * certificate and CRL is signed SHA256withRSA with the issuer's private key, or with the subject's
 * own key when self-signed. Serial numbers come from one shared counter, so certificates made in
 * one JVM never share a serial.
 */
package md.cts.testutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: makes keys, certificates, CRLs and PKCS#12 files with Bouncy Castle.
 */
public final class TestPki {

    /**
     * One day in milliseconds, 86,400,000; kept as long so products such as 3650 * DAY, about
     * 3.15e11, stay out of int overflow.
     */
    public static final long DAY = 24L * 3600 * 1000;
    /**
     * Seeded with the current time so serials also differ between runs; incrementAndGet makes the
     * first serial the seed plus one and is safe across threads.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    /** A key pair with its certificate. */
    public static final class Entity {
        public final KeyPair keys;
        public final X509Certificate cert;

        Entity(KeyPair keys, X509Certificate cert) {
            this.keys = keys;
            this.cert = cert;
        }
    }

    private TestPki() {
    }

    public static KeyPair rsa() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /** A self-signed CA valid from yesterday for ten years. */
    public static Entity ca(String dn) throws Exception {
        // Self-signed because the issuer is null, with keyCertSign and cRLSign usage, no extended
        // usage and no CRL URL; 3650 days is the ten years.
        return issue(dn, null, true, KeyUsage.keyCertSign | KeyUsage.cRLSign, null, null,
                new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 3650 * DAY));
    }

    /** A user certificate for signing and encryption, valid from yesterday for a year. */
    public static Entity user(String dn, Entity issuer) throws Exception {
        // An end entity with four usage bits, no extended usage and no CRL URL.
        return issue(dn, issuer, false, KeyUsage.digitalSignature | KeyUsage.nonRepudiation
                | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment, null, null,
                new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY));
    }

    /**
     * @param issuer null for self-signed
     * @param keyUsage bits of org.bouncycastle.asn1.x509.KeyUsage, 0 for none
     * @param eku an extended key usage (critical) or null
     * @param crlUrl a CRL distribution point URI or null
     */
    public static Entity issue(String dn, Entity issuer, boolean ca, int keyUsage, KeyPurposeId eku,
            String crlUrl, Date from, Date to) throws Exception {
        KeyPair keys = rsa();
        X500Name subject = new X500Name(dn);
        // The issuer name is taken from the issuer certificate's encoded subject so it matches
        // that certificate exactly; a self-signed certificate names its own subject.
        X500Name issuerName = issuer == null ? subject : X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded());
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName,
                BigInteger.valueOf(SERIAL.incrementAndGet()), from, to, subject, keys.getPublic());
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        // Basic constraints are always added and critical, so a certificate with ca false is
        // marked as an end entity rather than left unmarked.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keys.getPublic()));
        if (issuer != null) {
            // The authority key identifier is derived from the issuer certificate so it matches
            // the subject key identifier written there.
            b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer.cert));
        }
        // A value of 0 leaves the key usage extension out entirely.
        if (keyUsage != 0) {
            b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        }
        if (eku != null) {
            b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(eku));
        }
        if (crlUrl != null) {
            GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
            // A single distribution point carrying the full-name URI, with no reasons and no CRL
            // issuer.
            b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
                new DistributionPoint(new DistributionPointName(names), null, null)}));
        }
        PrivateKey signKey = issuer == null ? keys.getPrivate() : issuer.keys.getPrivate();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(signer(signKey)));
        return new Entity(keys, cert);
    }

    /** A CRL of the issuer that lists the given certificates as revoked. */
    public static X509CRL crl(Entity issuer, X509Certificate... revoked) throws Exception {
        Date now = new Date();
        // thisUpdate a day in the past and nextUpdate a day ahead make the CRL current anywhere in
        // a two-day window around now.
        X509v2CRLBuilder b = new X509v2CRLBuilder(
                X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded()), new Date(now.getTime() - DAY));
        b.setNextUpdate(new Date(now.getTime() + DAY));
        for (X509Certificate c : revoked) {
            // Each listed certificate is revoked one second ago for key compromise; with no
            // certificates the CRL has no entries.
            b.addCRLEntry(c.getSerialNumber(), new Date(now.getTime() - 1000), CRLReason.keyCompromise);
        }
        return new JcaX509CRLConverter().getCRL(b.build(signer(issuer.keys.getPrivate())));
    }

    /** Writes the entity's key and chain (the entity's certificate first) to a PKCS#12 file. */
    public static File p12(File file, String alias, char[] password, Entity entity, X509Certificate... issuers)
            throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The entity certificate comes first and the issuers follow in the order given; two
        // issuers give a chain of length 3.
        X509Certificate[] chain = new X509Certificate[issuers.length + 1];
        chain[0] = entity.cert;
        System.arraycopy(issuers, 0, chain, 1, issuers.length);
        ks.setKeyEntry(alias, entity.keys.getPrivate(), password, chain);
        try (OutputStream out = new FileOutputStream(file)) {
            // The same password protects both the key entry and the file.
            ks.store(out, password);
        }
        return file;
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }
}
