/*
 * Reads the current Windows user's personal certificate store through the SunMSCAPI JCA provider,
 * both for signing (key store, private keys, default IAIK CMS SecurityProvider) and as
 * CertificateModel entries. refreshCertificates opens the store via getKeyStore, wraps each alias
 * in a model and keeps the models in the certificates field. getCertificates fills that cache on
 * first use and filters it on each call. Later changes to the store stay unseen until
 * refreshCertificates runs again.
 */
package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Provider allowing to access certificates and security operations through MS
 * CAPI
 *
 *
 */
public class MSCSPSecurityProvider extends SecurityOperationProvider implements CertificateProvider {

    /**
     * Identifier written into every CertificateModel this provider builds, so the model can later
     * be routed back to this provider.
     */
    public static final String providerId = "MSCSP";

    private final static Logger logger = LoggerFactory.getLogger(MSCSPSecurityProvider.class);
    private final Provider provider;
    /**
     * Null means the store has not been read yet; getCertificates uses that as its trigger to
     * load, and refreshCertificates reuses the list once it exists.
     */
    private List<CertificateModel> certificates = null;

    /**
     * Security.getProvider returns null when SunMSCAPI is not installed, which is the case outside
     * Windows.
     */
    public MSCSPSecurityProvider() {
        provider = Security.getProvider("SunMSCAPI");
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    @Override
    public KeyStore getKeyStore(char[] password) throws OperationFailedException {
        try {
            // "Windows-MY" names the current user's personal store. Loading with a null stream and
            // password is required because a KeyStore throws KeyStoreException from aliases or
            // getKey until it has been loaded.
            final KeyStore store = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            store.load(null, null);
            return store;
        } catch (NoSuchProviderException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.no_such_provider", ex);
        } catch (IOException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (NoSuchAlgorithmException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (CertificateException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.certificate_exception", ex);
        } catch (KeyStoreException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.key_store_exception", ex);
        }
    }

    @Override
    public SecurityProvider getSecurityProvider() {
        return new SecurityProvider();
    }

    @Override
    public String getId() {
        return MSCSPSecurityProvider.providerId;
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean privateKeyExists) {
        final Collection<CertificateModel> result = new HashSet<>();
        if (certificates == null) {
            try {
                refreshCertificates();
            } catch (OperationFailedException ex) {
                logger.error("", ex);
            }
        }
        for (CertificateModel cert : certificates) {
            // With privateKeyExists false every cached entry is returned; with true only key
            // entries are returned. For example, two certificates of which one has a key yield
            // one.
            if (!privateKeyExists || cert.isPrivateKeyPresent()) {
                result.add(cert);
            }
        }
        return result;
    }

    @Override
    public void refreshCertificates() throws OperationFailedException {
        // Clearing first means a refresh that fails part-way holds only entries read before the
        // failure, never stale ones from the previous load.
        if (certificates == null) {
            certificates = new LinkedList<CertificateModel>();
        } else {
            certificates.clear();
        }
        try {
            // An OperationFailedException from opening the store propagates to the caller. A
            // KeyStoreException during enumeration is only logged and ends the loop, keeping the
            // entries added so far.
            final KeyStore ks = getKeyStore(null);
            final Enumeration<String> aliasEnum = ks.aliases();
            while (aliasEnum.hasMoreElements()) {
                final CertificateModel cert = new CertificateModel();
                final String alias = aliasEnum.nextElement();
                try {
                    // Certificates are re-encoded into IAIK X509Certificate objects. A certificate
                    // that fails to parse skips only that alias.
                    cert.setCertificate(new X509Certificate(ks.getCertificate(alias).getEncoded()));
                    cert.setLabel(alias);
                    cert.setPrivateKeyPresent(ks.isKeyEntry(alias));
                    cert.setProviderId(MSCSPSecurityProvider.providerId);
                    certificates.add(cert);
                } catch (CertificateException ex) {
                    logger.error("", ex);
                }

            }
        } catch (KeyStoreException ex) {
            logger.error("", ex);
        }
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws OperationFailedException {
        PrivateKey key = null;
        final KeyStore store = getKeyStore(null);
        try {
            // A null key password is passed. The result is null when the alias is missing or is
            // not a key entry, and callers receive that null rather than an exception.
            key = (PrivateKey) store.getKey(alias, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
            throw new OperationFailedException("exception.certificate.no_private_key", ex);
        }
        return key;
    }

}
