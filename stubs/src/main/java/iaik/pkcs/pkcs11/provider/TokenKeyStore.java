// Stand-in for the IAIK PKCS#11 provider, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * The card as a KeyStore: aliases are the labels of its certificates, and the key of an alias is the
 * private key with that certificate's CKA_ID. Read-only.
 */
public class TokenKeyStore extends KeyStore {

    TokenKeyStore(TokenManager manager, IAIKPkcs11 provider) {
        super(new Spi(manager), provider, "PKCS11KeyStore");
    }

    /**
     * A private key object of the card, known by its token manager and CKA_ID; the key material
     * stays on the card.
     */
    static final class CardPrivateKey implements PrivateKey {

        private final transient TokenManager manager;
        private final byte[] id;

        CardPrivateKey(TokenManager manager, byte[] id) {
            this.manager = manager;
            this.id = id;
        }

        @Override
        public String getAlgorithm() {
            return "RSA";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }

        /**
         * The key material for one operation, only while the user is logged in: when not, logs in
         * through the provider's LoginManager first, and fails when still not logged in. The session
         * stays in the pool, keeping the login.
         */
        Key material() throws InvalidKeyException {
            try {
                Session session = manager.getSession(false);
                RSAPrivateKey key = Spi.privateKey(session, id);
                if (key == null && manager.getLoginManager() != null) {
                    manager.getLoginManager().loginUser(manager, session, null);
                    key = Spi.privateKey(session, id);
                }
                if (key == null) {
                    throw new InvalidKeyException("CKR_USER_NOT_LOGGED_IN");
                }
                return Spi.toJca(key);
            } catch (TokenException | NoSuchAlgorithmException | InvalidKeySpecException ex) {
                throw new InvalidKeyException(ex.getMessage(), ex);
            }
        }
    }

    private static final class Spi extends KeyStoreSpi {

        private final TokenManager manager;

        Spi(TokenManager manager) {
            this.manager = manager;
        }

        @SuppressWarnings("unchecked")
        private static <T extends iaik.pkcs.pkcs11.objects.Object> List<T> find(Session session, T template) throws TokenException {
            session.findObjectsInit(template);
            List<T> found = new ArrayList<>();
            for (iaik.pkcs.pkcs11.objects.Object o : session.findObjects(Integer.MAX_VALUE)) {
                found.add((T) o);
            }
            session.findObjectsFinal();
            return found;
        }

        private List<X509PublicKeyCertificate> certificates(String label) {
            Session session = manager.getSession(false);
            try {
                X509PublicKeyCertificate template = new X509PublicKeyCertificate();
                if (label != null) {
                    template.getLabel().setCharArrayValue(label.toCharArray());
                }
                return find(session, template);
            } catch (TokenException ex) {
                return Collections.emptyList();
            } finally {
                manager.closeSession(session);
                manager.disposeSession(session);
            }
        }

        private static RSAPrivateKey privateKey(Session session, byte[] id) throws TokenException {
            RSAPrivateKey template = new RSAPrivateKey();
            template.getId().setByteArrayValue(id);
            List<RSAPrivateKey> keys = find(session, template);
            return keys.isEmpty() ? null : keys.get(0);
        }

        /**
         * The private key with the certificate's CKA_ID, as a key of the card: its material is read
         * only when an engine of the provider uses it.
         */
        @Override
        public Key engineGetKey(String alias, char[] password) {
            List<X509PublicKeyCertificate> certs = certificates(alias);
            return certs.isEmpty() ? null : new CardPrivateKey(manager, certs.get(0).getId().getByteArrayValue());
        }

        private static Key toJca(RSAPrivateKey key) throws NoSuchAlgorithmException, InvalidKeySpecException {
            BigInteger n = new BigInteger(1, key.getModulus().getByteArrayValue());
            BigInteger d = new BigInteger(1, key.getPrivateExponent().getByteArrayValue());
            KeySpec spec;
            if (key.getPrime1().isPresent() && key.getPublicExponent().isPresent()) {
                spec = new RSAPrivateCrtKeySpec(n, new BigInteger(1, key.getPublicExponent().getByteArrayValue()), d,
                        new BigInteger(1, key.getPrime1().getByteArrayValue()), new BigInteger(1, key.getPrime2().getByteArrayValue()),
                        new BigInteger(1, key.getExponent1().getByteArrayValue()), new BigInteger(1, key.getExponent2().getByteArrayValue()),
                        new BigInteger(1, key.getCoefficient().getByteArrayValue()));
            } else {
                spec = new RSAPrivateKeySpec(n, d);
            }
            return KeyFactory.getInstance("RSA").generatePrivate(spec);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate cert = engineGetCertificate(alias);
            return cert == null ? null : new Certificate[]{cert};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            List<X509PublicKeyCertificate> certs = certificates(alias);
            try {
                return certs.isEmpty() ? null : CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(certs.get(0).getValue().getByteArrayValue()));
            } catch (CertificateException ex) {
                return null;
            }
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Null even for an alias that exists, whereas the KeyStoreSpi contract keeps null for
            // an alias that is not in the store.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Read-only key store");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Read-only key store");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Read-only key store");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("Read-only key store");
        }

        @Override
        public Enumeration<String> engineAliases() {
            List<String> aliases = new ArrayList<>();
            for (X509PublicKeyCertificate c : certificates(null)) {
                aliases.add(c.getLabel().toString());
            }
            return Collections.enumeration(aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return !certificates(alias).isEmpty();
        }

        @Override
        public int engineSize() {
            return certificates(null).size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (X509PublicKeyCertificate c : certificates(null)) {
                try {
                    if (Arrays.equals(c.getValue().getByteArrayValue(), cert.getEncoded())) {
                        return c.getLabel().toString();
                    }
                } catch (CertificateException ex) {
                    return null;
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("Read-only key store");
        }

        /**
         * Nothing to load: the card is read at each request.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
