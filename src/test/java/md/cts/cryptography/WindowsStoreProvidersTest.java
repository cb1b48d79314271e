package md.cts.cryptography;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import md.cts.moldsign.transferobjects.models.CertificateModel;

import org.junit.BeforeClass;
import org.junit.Test;

public class WindowsStoreProvidersTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TrustFixture.setUp();
    }

    @Test
    public void listsStoreCertificatesAndGivesKeys() throws Exception {
        Collection<CertificateModel> all = TrustFixture.my.getCertificates(false);
        Set<String> labels = new HashSet<>();
        for (CertificateModel cm : all) {
            labels.add(cm.getLabel());
            assertEquals("MSCSP", cm.getProviderId());
        }
        assertEquals(Set.of("signer", "inter"), labels);

        Collection<CertificateModel> withKey = TrustFixture.my.getCertificates(true);
        assertEquals(1, withKey.size());
        CertificateModel signer = withKey.iterator().next();
        assertEquals("signer", signer.getLabel());
        assertEquals(TrustFixture.user.cert, signer.getCertificate());
        assertArrayEquals(TrustFixture.user.keys.getPrivate().getEncoded(), TrustFixture.my.getPrivateKey("signer").getEncoded());
    }

    @Test
    public void trustedProviderListsTheRoots() {
        Collection<CertificateModel> roots = TrustFixture.roots.getCertificates(false);
        assertEquals(1, roots.size());
        CertificateModel root = roots.iterator().next();
        assertEquals(TrustFixture.root.cert, root.getCertificate());
        assertEquals("MSCSP trusted", root.getProviderId());
        assertTrue(TrustFixture.roots.getCertificates(true).isEmpty());
    }
}
