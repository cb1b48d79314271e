package md.cts.testutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.MSCSPSecurityProvider;
import md.cts.cryptography.providers.MSCSPTrustedCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;

import stubs.mscapi.WindowsKeyStore;

/**
 * Test helper: the files of the Windows-store stand-in and of the soft card.
 */
public final class TestStores {

    /** The password of the personal store's file and of its key entries. */
    public static final char[] PASSWORD = "store-pw".toCharArray();

    private TestStores() {
    }

    /** An empty personal store, to fill and hand to windowsStore. */
    public static KeyStore personalStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        return ks;
    }

    /**
     * Writes the personal store and the trusted root into dir, points the stand-in at them and
     * registers the store's providers as the program does.
     *
     * @return the provider of the personal store
     */
    public static MSCSPSecurityProvider windowsStore(File dir, KeyStore my, X509Certificate root) throws Exception {
        File myFile = new File(dir, "my.p12");
        try (OutputStream out = new FileOutputStream(myFile)) {
            my.store(out, PASSWORD);
        }
        File rootFile = new File(dir, "root.cer");
        Files.write(rootFile.toPath(), root.getEncoded());
        System.setProperty(WindowsKeyStore.MY_FILE, myFile.getPath());
        System.setProperty(WindowsKeyStore.MY_PASSWORD, new String(PASSWORD));
        System.setProperty(WindowsKeyStore.ROOT_FILE, rootFile.getPath());
        MSCSPSecurityProvider store = new MSCSPSecurityProvider();
        SecurityOperationsProviderManager.registerProvider(MSCSPSecurityProvider.providerId, store);
        GlobalCertificateProvider.get().registerCertificateProvider(store, false);
        GlobalCertificateProvider.get().registerCertificateProvider(new MSCSPTrustedCertificateProvider(), true);
        return store;
    }

    /** Writes a soft-card file "name.card" into dir, with PIN 1234 and PUK 12345678, as a user would. */
    public static File card(File dir, String name) throws Exception {
        File file = new File(dir, name + ".card");
        Files.write(file.toPath(), "label=Test card\nserial=0001\npin=1234\npuk=12345678\n".getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }
}
