/*
 * Checks JarChecker.checkJar on jars built by the test: a jar signed with the fixture's user
 * certificate is accepted, while an unsigned jar and one signed under an unknown root are refused.
 * jar writes a minimal jar with a manifest and one entry, and sign copies it into a second file
 * signed with the JDK's JarSigner.
 */
package md.cts.cryptography;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import md.cts.pkcs11.global.JarChecker;
import md.cts.testutil.TestPki;

import org.junit.BeforeClass;
import org.junit.Test;

public class JarCheckerTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TrustFixture.setUp();
    }

    @Test
    public void acceptsJarSignedUnderTheTrustedRoot() throws Exception {
        // The signature carries only the user certificate, so the intermediate and root needed to
        // accept it come from outside the jar.
        assertTrue(JarChecker.checkJar(sign(jar("trusted.jar"), TrustFixture.user, "signed.jar").getPath()));
    }

    @Test
    public void refusesUnsignedJar() throws Exception {
        assertFalse(JarChecker.checkJar(jar("unsigned.jar").getPath()));
    }

    @Test
    public void refusesJarSignedOutsideTheTrustedRoot() throws Exception {
        TestPki.Entity stranger = TestPki.user("CN=Jar Stranger", TestPki.ca("CN=Other Root"));
        assertFalse(JarChecker.checkJar(sign(jar("other.jar"), stranger, "other-signed.jar").getPath()));
    }

    private static File jar(String name) throws Exception {
        File file = TrustFixture.file(name);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        // JarOutputStream writes the manifest first; closing the stream completes the zip so it
        // can be reopened for signing.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
            out.putNextEntry(new ZipEntry("lib/module.txt"));
            out.write("module".getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static File sign(File jar, TestPki.Entity signer, String name) throws Exception {
        File signed = TrustFixture.file(name);
        // The certificate path holds the signer certificate alone; digest and signature algorithms
        // are left to the builder's defaults.
        JarSigner js = new JarSigner.Builder(signer.keys.getPrivate(), CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList(signer.cert))).build();
        // JarSigner reads each entry from the unsigned jar and writes the signed copy to the new
        // file; both are closed afterwards.
        try (ZipFile in = new ZipFile(jar); OutputStream out = new FileOutputStream(signed)) {
            js.sign(in, out);
        }
        return signed;
    }
}
