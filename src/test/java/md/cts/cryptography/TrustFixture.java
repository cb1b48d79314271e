package md.cts.cryptography;

import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import md.cts.cryptography.providers.MSCSPSecurityProvider;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.testutil.TestPki;
import md.cts.testutil.TestStores;

import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * One PKI per test run: a root in the Windows-ROOT stand-in, an intermediate CA and a signer
 * (key entry "signer", certificate entry "inter") in the Windows-MY stand-in.
 */
final class TrustFixture {

    static File dir;
    static TestPki.Entity root;
    static TestPki.Entity inter;
    static TestPki.Entity user;
    static MSCSPSecurityProvider my;
    private static KeyStore personal;

    private TrustFixture() {
    }

    static synchronized void setUp() throws Exception {
        if (dir == null) {
            File d = Files.createTempDirectory("trust").toFile();
            d.deleteOnExit();
            root = TestPki.ca("CN=Test Root");
            inter = issue("CN=Test Intermediate", root, true, KeyUsage.keyCertSign | KeyUsage.cRLSign, null);
            user = TestPki.user("CN=Test Signer", inter);
            personal = TestStores.personalStore();
            personal.setKeyEntry("signer", user.keys.getPrivate(), TestStores.PASSWORD, new X509Certificate[]{user.cert, inter.cert, root.cert});
            personal.setCertificateEntry("inter", inter.cert);
            dir = d;
            file("my.p12");
            file("root.cer");
        }
        // other test classes point the store stand-in at their own files
        my = TestStores.windowsStore(dir, personal, root.cert);
    }

    /** A card-style certificate entry, as SignatureVerifierWorker takes it. */
    static CertificateFull full(X509Certificate cert) throws Exception {
        X509PublicKeyCertificate object = new X509PublicKeyCertificate();
        object.getValue().setByteArrayValue(cert.getEncoded());
        object.getId().setByteArrayValue(new byte[]{1});
        return new CertificateFull(object);
    }

    static File file(String name) {
        File f = new File(dir, name);
        f.deleteOnExit();
        return f;
    }

    /** A certificate valid from yesterday for a year. */
    static TestPki.Entity issue(String dn, TestPki.Entity issuer, boolean ca, int keyUsage, String crlUrl) throws Exception {
        long now = System.currentTimeMillis();
        return TestPki.issue(dn, issuer, ca, keyUsage, null, crlUrl, new Date(now - TestPki.DAY), new Date(now + 365 * TestPki.DAY));
    }
}
