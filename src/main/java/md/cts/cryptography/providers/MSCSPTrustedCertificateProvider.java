/*
 * Lists the Windows trusted root certificates through SunMSCAPI as CertificateModel entries tagged
 * with the "MSCSP trusted" provider id. getKeyStore opens the root store, refreshCertificates
 * rebuilds the certificates cache from its aliases, and getCertificates loads that cache on first
 * call and filters it by key presence. Store failures are logged rather than propagated from
 * refreshing, so a store that cannot be opened shows up as an empty list.
 */
package md.cts.cryptography.providers;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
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
 * Provider allowing to access trusted certificates through MS
 * CAPI
 *
 *
 */
public class MSCSPTrustedCertificateProvider implements CertificateProvider {

    /**
     * Kept distinct from the personal-store identifier so trusted entries can be told apart from
     * signing certificates.
     */
    public static final String providerId = "MSCSP trusted";

    private final static Logger logger = LoggerFactory.getLogger(MSCSPTrustedCertificateProvider.class);
    Provider provider;
    /**
     * Null until the first refresh; getCertificates loads the root store only while this is null.
     */
    List<CertificateModel> certificates = null;

    public MSCSPTrustedCertificateProvider() {
        provider = Security.getProvider("SunMSCAPI");
    }

    /**
     * Opens the Windows trusted root store ("Windows-ROOT"). Every failure is logged and rethrown
     * as OperationFailedException.
     */
    public KeyStore getKeyStore() throws OperationFailedException {
        try {
            // "Windows-ROOT" is the trusted root store rather than the personal store, and it must
            // be loaded with nulls before its aliases can be read.
            final KeyStore store = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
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
            throw new OperationFailedException("Problem with the certificate", ex);
        } catch (KeyStoreException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.key_store_exception", ex);
        }
    }

    @Override
    public String getId() {
        return MSCSPTrustedCertificateProvider.providerId;
    }



    @Override
    public Collection<CertificateModel> getCertificates(boolean privateKeyExists) {
        final Collection<CertificateModel> result = new HashSet<>();
        // The first call loads the cache. Since refreshCertificates assigns a new list before
        // touching the store, certificates is non-null when the loop below runs.
        if (certificates == null) {
            try {
                refreshCertificates();
            } catch (OperationFailedException ex) {
                logger.error("", ex);
            }
        }
        for (CertificateModel cert : certificates) {
            // This is the same filter as for the personal store: true keeps only aliases stored as
            // key entries, and false keeps all of them.
            if (!privateKeyExists || cert.isPrivateKeyPresent()) {
                result.add(cert);
            }
        }
        return result;
    }

    @Override
    public void refreshCertificates() throws OperationFailedException {
        if (certificates == null) {
            certificates = new LinkedList<CertificateModel>();
        }else{
            certificates.clear();
        }
        // Each refresh ends with a newly allocated list, so the cleared list above is discarded.
        certificates = new LinkedList<CertificateModel>();
        try {
            final KeyStore ks = getKeyStore();
            final Enumeration<String> aliasEnum = ks.aliases();
            while (aliasEnum.hasMoreElements()) {
                final CertificateModel cert = new CertificateModel();
                final String alias = aliasEnum.nextElement();
                try {
                    // Each certificate is re-encoded into an IAIK X509Certificate. A
                    // CertificateException skips only that alias, and the loop continues.
                    cert.setCertificate(new X509Certificate(ks.getCertificate(alias).getEncoded()));
                    cert.setLabel(alias);
                    // Recorded so the privateKeyExists filter in getCertificates applies to root
                    // entries as well.
                    cert.setPrivateKeyPresent(ks.isKeyEntry(alias));
                    cert.setProviderId(MSCSPTrustedCertificateProvider.providerId);
                    certificates.add(cert);
                } catch (CertificateException ex) {
                    logger.error("", ex);
                }

            }
        } catch (KeyStoreException | OperationFailedException ex) {
            logger.error("", ex);
        }
    }
}
