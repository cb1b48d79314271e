// Stand-in for the key stores of the JDK's SunMSCAPI provider, written from its callers; it reads
// files through the JDK's own KeyStore and CertificateFactory.
package stubs.mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * A Windows store read at load() from files: "Windows-MY" from the PKCS#12 file of the system
 * property mscapi.my.file (password mscapi.my.password), "Windows-ROOT" from the certificates
 * (DER, PEM or PKCS#7) in the file of mscapi.root.file. An unset property gives an empty store.
 * Keys come out without a password, as from the Windows store. Read-only.
 */
public abstract class WindowsKeyStore extends KeyStoreSpi {

    public static final String MY_FILE = "mscapi.my.file";
    public static final String MY_PASSWORD = "mscapi.my.password";
    public static final String ROOT_FILE = "mscapi.root.file";
    private static final String READ_ONLY = "The Windows store stand-in is read-only";

    protected KeyStore store;
    protected char[] password = new char[0];

    /** Fills store from its file. */
    protected abstract void read() throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException;

    public static final class My extends WindowsKeyStore {
        @Override
        protected void read() throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException {
            store = KeyStore.getInstance("PKCS12");
            password = System.getProperty(MY_PASSWORD, "").toCharArray();
            final String file = System.getProperty(MY_FILE);
            if (file == null) {
                store.load(null, null);
                return;
            }
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, password);
            }
        }
    }

    public static final class Root extends WindowsKeyStore {
        @Override
        protected void read() throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException {
            store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            final String file = System.getProperty(ROOT_FILE);
            if (file == null) {
                return;
            }
            try (InputStream in = new FileInputStream(file)) {
                for (Certificate cert : CertificateFactory.getInstance("X.509", "SUN").generateCertificates(in)) {
                    store.setCertificateEntry(((X509Certificate) cert).getSubjectX500Principal().getName(), cert);
                }
            } catch (java.security.NoSuchProviderException ex) {
                throw new CertificateException(ex);
            }
        }
    }

    /**
     * This stub ignores the stream and password given to load and reads the store named by the
     * system properties instead, while SunMSCAPI accepts only a null stream and reads the Windows
     * store itself.
     */
    @Override
    public void engineLoad(InputStream stream, char[] pwd) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            read();
        } catch (KeyStoreException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] pwd) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return store.getKey(alias, password);
        } catch (KeyStoreException ex) {
            throw new UnrecoverableKeyException(ex.getMessage());
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return call(() -> store.getCertificateChain(alias));
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return call(() -> store.getCertificate(alias));
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return call(() -> store.getCreationDate(alias));
    }

    /**
     * Every write is refused in this stub, unlike SunMSCAPI, whose Windows-MY store adds and
     * removes key entries in the Windows store.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] pwd, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException(READ_ONLY);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException(READ_ONLY);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException(READ_ONLY);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException(READ_ONLY);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return call(() -> store.aliases());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return call(() -> store.containsAlias(alias));
    }

    @Override
    public int engineSize() {
        return call(() -> store.size());
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return call(() -> store.isKeyEntry(alias));
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return call(() -> store.isCertificateEntry(alias));
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return call(() -> store.getCertificateAlias(cert));
    }

    /**
     * This stub throws even for a null stream, whereas SunMSCAPI accepts a null stream and
     * password, its changes being already in the Windows store.
     */
    @Override
    public void engineStore(OutputStream stream, char[] pwd) throws IOException {
        throw new IOException("The Windows store is not written to a stream");
    }

    private interface StoreCall<T> {
        T run() throws KeyStoreException;
    }

    private static <T> T call(StoreCall<T> c) {
        try {
            return c.run();
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
