/*
 * Keeps a registry of certificate providers keyed by id, with some of them flagged as trust
 * anchors, and keeps it in step with card insertion and removal once get() has created the
 * instance. getCertificates merges the models of every provider in registration order.
 * getCertificateChain follows issuer links through that merged list and marks a link trusted when
 * a trusted provider holds the same encoded certificate. validateCertificate builds on the chain:
 * it checks the date, requires a trusted link, reads the CRLs the certificate names using the
 * chain's second link as CRL issuer, then checks key usage. Registry changes and snapshots lock
 * the instance, while provider calls run outside the lock on a copied list.
 */
package md.cts.cryptography.providers;

import iaik.asn1.structures.DistributionPoint;
import iaik.x509.extensions.CRLDistributionPoints;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.observers.CardActionObserver;
import md.cts.pkcs11.cards.observers.CardReaderEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Knows every certificate provider (the Windows store, its trusted roots, each inserted card),
 * builds certificate chains and validates certificates against them.
 */
public final class GlobalCertificateProvider implements CardActionObserver {

    private static final Logger logger = LoggerFactory.getLogger(GlobalCertificateProvider.class);
    /**
     * Created lazily by get(); the class lock around the null check means only one instance is
     * built and registered as a card observer.
     */
    private static GlobalCertificateProvider instance = null;

    /**
     * Re-registering an id replaces its provider but keeps the first position, since LinkedHashMap
     * keeps insertion order; that order decides listing order and which issuer candidate is found
     * first.
     */
    private final Map<String, CertificateProvider> providers = new LinkedHashMap<>();
    /**
     * Ids whose certificates count as trust anchors; the register and remove methods keep it in
     * step with providers.
     */
    private final Set<String> trustedIds = new HashSet<>();

    private GlobalCertificateProvider() {
    }

    /**
     * @return the shared instance, which follows card insertion and removal
     */
    public static synchronized GlobalCertificateProvider get() {
        if (instance == null) {
            instance = new GlobalCertificateProvider();
            // The observer is registered only on the call that creates the instance.
            CardReaderManager.getInstance().registerCardActionObserver(instance);
        }
        return instance;
    }

    /**
     * @param trusted whether the provider's certificates are trust anchors
     */
    public synchronized void registerCertificateProvider(CertificateProvider provider, boolean trusted) {
        providers.put(provider.getId(), provider);
        if (trusted) {
            trustedIds.add(provider.getId());
        } else {
            // Registering an id again with trusted false drops an earlier trust flag for that id.
            trustedIds.remove(provider.getId());
        }
    }

    public synchronized void removeCertificateProvider(String id) {
        providers.remove(id);
        trustedIds.remove(id);
    }

    /**
     * A card inserted adds its PKCS#11 security provider and its certificates; removed, both go.
     */
    @Override
    public void onCardAction(CardReaderEvent event) {
        final CardReader reader = event.getReader();
        if (event.getAction() == CardReaderEvent.Action.INSERTED) {
            // The reader id keys the security operations provider here, and the removal branch
            // uses the same reader id for both registries.
            SecurityOperationsProviderManager.registerProvider(reader.getId(), new PKCS11SecurityProvider(reader));
            final CardObjectManipulation card = CardObjectManipulation.getInstance(reader);
            try {
                // A failed refresh is only logged; the card is still registered with whatever
                // certificates it then reports.
                card.refreshCertificates();
            } catch (OperationFailedException ex) {
                logger.error("", ex);
            }
            // Cards are registered as non-trusted, so their certificates never count as trust
            // anchors.
            registerCertificateProvider(card, false);
        } else {
            // Every action other than INSERTED is handled as a removal.
            SecurityOperationsProviderManager.removeProvider(reader.getId());
            removeCertificateProvider(reader.getId());
        }
    }

    public Collection<CertificateModel> getCertificates(boolean privateKeyExists) {
        final List<CertificateModel> result = new ArrayList<>();
        // snapshot copies the provider list under the lock, so slow provider calls do not hold it
        // and concurrent registration cannot disturb this loop.
        for (CertificateProvider provider : snapshot(false)) {
            result.addAll(provider.getCertificates(privateKeyExists));
        }
        return result;
    }

    /**
     * @return the certificate, then its issuers found among the known certificates up to a
     * self-signed one, each marked trusted when a trusted provider holds it
     */
    public List<CertificateModel> getCertificateChain(CertificateModel model) {
        // Every known certificate is an issuer candidate, trusted or not; trust is matched by
        // base64 encoding, so the same certificate held by a card and by the store matches.
        final List<CertificateModel> known = new ArrayList<>(getCertificates(false));
        final Set<String> trusted = new HashSet<>();
        for (CertificateProvider provider : snapshot(true)) {
            for (CertificateModel cm : provider.getCertificates(false)) {
                trusted.add(cm.getCertificateBase64());
            }
        }
        final List<CertificateModel> chain = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        CertificateModel current = model;
        // seen ends the walk at the first repeated certificate: if A is issued by B and B by A,
        // the chain is [A, B] instead of an endless loop.
        while (current != null && seen.add(current.getCertificateBase64())) {
            // The flag is also written into the caller's own model for the first link.
            current.setTrusted(trusted.contains(current.getCertificateBase64()));
            chain.add(current);
            final X509Certificate cert = current.getCertificate();
            // A missing certificate or a self-signed one ends the chain; a self-signed certificate
            // is therefore its own only source of trust.
            if (cert == null || issues(cert, cert)) {
                break;
            }
            current = null;
            // The first candidate in provider order that issues the certificate, is an authority
            // and may sign certificates wins; with none, the chain ends at the current link.
            for (CertificateModel candidate : known) {
                if (issues(candidate.getCertificate(), cert) && candidate.isAuthority() && signsCertificates(candidate.getCertificate())) {
                    current = new CertificateModel(candidate);
                    break;
                }
            }
        }
        return chain;
    }

    public void validateCertificate(CertificateModel model, int usage) throws OperationFailedException {
        validateCertificate(model, new Date(), usage);
    }

    /**
     * Checks validity at the date, trust, revocation and key usage, in that order, and stores the
     * outcome in the model's verified code.
     *
     * @param usage a mask of CertificateModel.VALID_FOR_SIGNING and VALID_FOR_ENCRYPTION
     */
    public void validateCertificate(CertificateModel model, Date date, int usage) throws OperationFailedException {
        final X509Certificate cert = model.getCertificate();
        if (cert == null) {
            throw new OperationFailedException("exception.general.certificate_exception");
        }
        try {
            // A certificate expired or not yet valid at the date is marked VERIFICATION_EXPIRED
            // before trust or revocation are looked at.
            cert.checkValidity(date);
        } catch (CertificateException ex) {
            model.setVerified(CertificateModel.VERIFICATION_EXPIRED);
            throw new OperationFailedException("exception.certificate.expired", ex);
        }
        final List<CertificateModel> chain = getCertificateChain(model);
        // One trusted link anywhere in the chain is enough, including the certificate itself.
        if (chain.stream().noneMatch(CertificateModel::isTrusted)) {
            model.setVerified(CertificateModel.VERIFICATION_NOT_TRUSTED);
            throw new OperationFailedException("exception.certificate.not_trusted",
                    new Exception("No certificate of the chain is trusted"));
        }
        // In a one-link chain the certificate's own key is used to verify the CRL.
        final X509Certificate issuer = chain.size() > 1 ? chain.get(1).getCertificate() : cert;
        final int revocation = checkRevocation(model, cert, issuer);
        // Only a revocation stops here; an unavailable CRL lets the checks go on and becomes the
        // final verified code.
        if (revocation == CertificateModel.VERIFICATION_REVOKED) {
            model.setVerified(revocation);
            throw new OperationFailedException("exception.certificate.revoked",
                    new Exception("The certificate is listed in a CRL"));
        }
        // Key usage is enforced only when the extension exists. Bits 0 and 1 are digitalSignature
        // and nonRepudiation, 2 and 3 keyEncipherment and dataEncipherment. Any requested purpose
        // being met is enough: usage VALID_FOR_SIGNING with only keyEncipherment set throws.
        final boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage != null) {
            final boolean signing = keyUsage[0] || keyUsage[1];
            final boolean encryption = keyUsage[2] || keyUsage[3];
            if (!((usage & CertificateModel.VALID_FOR_SIGNING) != 0 && signing
                    || (usage & CertificateModel.VALID_FOR_ENCRYPTION) != 0 && encryption)) {
                throw new OperationFailedException("exception.certificate.key_usage",
                        new Exception("The key usage of the certificate does not allow this operation"));
            }
        }
        // Reached when every check passed, so the code is VERIFICATION_OK or
        // VERIFICATION_REVOKATION_NOT_AVAILABLE.
        model.setVerified(revocation);
    }

    /**
     * @return VERIFICATION_OK, VERIFICATION_REVOKED, or VERIFICATION_REVOKATION_NOT_AVAILABLE when a
     * CRL of a distribution point cannot be read or is not the issuer's
     */
    private int checkRevocation(CertificateModel model, X509Certificate cert, X509Certificate issuer) {
        // Without a CRL distribution points extension the result stays VERIFICATION_OK, so a
        // certificate naming no CRL passes as not revoked.
        int result = CertificateModel.VERIFICATION_OK;
        try {
            final Object ext = model.getCertificate().getExtension(CRLDistributionPoints.oid);
            if (!(ext instanceof CRLDistributionPoints)) {
                return result;
            }
            final Enumeration<?> points = ((CRLDistributionPoints) ext).getDistributionPoints();
            // Points are tried in order; the first CRL listing the certificate returns REVOKED at
            // once, while a failed point sets the result to unavailable and the remaining points
            // are still tried, without resetting it.
            while (points.hasMoreElements()) {
                final DistributionPoint point = (DistributionPoint) points.nextElement();
                try {
                    final X509CRL crl = point.loadCrl();
                    // A download failure or a CRL signature that does not verify with the issuer's
                    // key throws, and both count as unavailable.
                    crl.verify(issuer.getPublicKey());
                    if (crl.isRevoked(cert)) {
                        return CertificateModel.VERIFICATION_REVOKED;
                    }
                } catch (Exception ex) {
                    logger.warn("CRL not available: {}", ex.toString());
                    result = CertificateModel.VERIFICATION_REVOKATION_NOT_AVAILABLE;
                }
            }
        } catch (Exception ex) {
            logger.warn("CRL distribution points not readable: {}", ex.toString());
            result = CertificateModel.VERIFICATION_REVOKATION_NOT_AVAILABLE;
        }
        return result;
    }

    private synchronized List<CertificateProvider> snapshot(boolean trustedOnly) {
        final List<CertificateProvider> result = new ArrayList<>();
        for (CertificateProvider provider : providers.values()) {
            // With trustedOnly false every provider is kept; otherwise only those whose id is in
            // trustedIds.
            if (!trustedOnly || trustedIds.contains(provider.getId())) {
                result.add(provider);
            }
        }
        return result;
    }

    /**
     * @return whether the key usage extension, when there is one, allows keyCertSign
     */
    private static boolean signsCertificates(X509Certificate cert) {
        final boolean[] keyUsage = cert.getKeyUsage();
        // keyCertSign is bit 5; a certificate without the key usage extension is accepted as a
        // signer.
        return keyUsage == null || keyUsage[5];
    }

    /**
     * @return whether the issuer's subject is the certificate's issuer and its key verifies the
     * certificate's signature
     */
    private static boolean issues(X509Certificate issuer, X509Certificate cert) {
        // The cheap name comparison runs first, so signature verification runs only on name
        // matches; any verification failure means not the issuer.
        if (issuer == null || !issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            return false;
        }
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException ex) {
            return false;
        }
    }
}
