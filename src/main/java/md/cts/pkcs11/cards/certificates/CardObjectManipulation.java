/*
 * Tracks the certificates and keys on one card reader's token, with one instance per reader held
 * in a static map. Each card operation builds a worker, submits it to the scheduler registered as
 * "PKCS11" and reads the typed result by session id. A ClassCastException while reading a result
 * becomes an OperationFailedException. refreshCertificates replaces the cached map keyed by object
 * id, which getCertificates, getPKCS11Certificates, getCerts and deleteUncertifiedKeys read. Until
 * a refresh succeeds, those readers see an empty map. closeCard drops the instance, so the next
 * getInstance for that reader starts with an empty cache.
 */
package md.cts.pkcs11.cards.certificates;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import md.cts.cryptography.providers.CertificateProvider;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.DeleteCertificateWorker;
import md.cts.pkcs11.providers.workers.RefreshCertificatesWorker;
import md.cts.pkcs11.providers.workers.StoreObjectWorker;
import md.cts.pkcs11.providers.workers.results.RefreshCertificatesResult;
import md.cts.pkcs11.providers.workers.results.StoreObjectResult;
import md.cts.pkcs11.util.ByteArrayWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardObjectManipulation implements CertificateProvider {

    private final static Logger logger = LoggerFactory.getLogger(CardObjectManipulation.class);

    /**
     * Keyed by the reader object, so lookups depend on CardReader's own equals and hashCode.
     */
    private final static Map<CardReader, CardObjectManipulation> instances = new HashMap<>();

    private final CardReader cardReader;

    /**
     * Cached token objects keyed by wrapped object id; a refresh swaps in a whole new map rather
     * than merging into this one.
     */
    private Map<ByteArrayWrapper, CertificateFull> certs;

    /**
     * Delegates to the reader constructor, so an instance is bound to the card's reader and not to
     * the card itself.
     */
    private CardObjectManipulation(Card card) {
        this(card.getReader());
    }

    private CardObjectManipulation(CardReader cardReader) {
        this.certs = new HashMap<>();
        this.cardReader = cardReader;
    }

    /**
     * Creates an instance on first request and caches it; later calls with the same reader return
     * that instance and share its cached map.
     */
    public static CardObjectManipulation getInstance(CardReader cardReader) {
        if (!instances.containsKey(cardReader)) {
            CardObjectManipulation com = new CardObjectManipulation(cardReader);
            instances.put(cardReader, com);
        }
        return instances.get(cardReader);
    }

    public static CardObjectManipulation getInstance(Card card) {
        return getInstance(card.getReader());
    }

    /**
     * Removes the instance by the card's reader; a later getInstance for that reader builds a
     * fresh instance with an empty cache.
     */
    public static void closeCard(Card card) {
        instances.remove(card.getReader());
    }

    @Override
    public void refreshCertificates() throws OperationFailedException {

        logger.info("Refreshing list of certificates");
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        RefreshCertificatesWorker worker = new RefreshCertificatesWorker(cardReader);

        // The returned session id is needed both to read the result and to clean up the worker.
        String sessionId = scheduler.scheduleWorker(worker);

        try {
            // The worker is cleaned up and the cache replaced only after the result is read, so on
            // a failure the previous cache stays in place.
            RefreshCertificatesResult result = scheduler.getResult(sessionId, RefreshCertificatesResult.class);
            scheduler.cleanupWorker(sessionId);
            certs = result.getResult();
        } catch (InvalidPinException ex) {
            logger.error("", ex);
            throw new OperationFailedException(ex);
        } catch (ClassCastException ex) {
            // When the result has an unexpected type and the card is gone, the reader is dropped
            // from the CardReaderManager before the error is rethrown.
            if (!cardReader.checkCardPresent()) {
                // the card has been removed
                CardReaderManager.getInstance().removeCard(cardReader);
            }
            logger.error("", ex);
            throw new OperationFailedException(ex);
        }
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean privateKeyExists) {
        // Entries without an X.509 certificate, such as bare key pairs, are skipped. The model id
        // is the object id rendered through ByteArrayWrapper.toString, the provider id is this
        // reader's id, and the last argument is true for every entry.
        Collection<CertificateModel> certificates = new HashSet<>();
        Collection<CertificateFull> certificatesToCopy = certs.values();

        for (CertificateFull cert : certificatesToCopy) {

            if (cert.getCert() != null) {

                CertificateModel certResult = new CertificateModel(
                        new ByteArrayWrapper(cert.getId()).toString(),
                        cert.getLabel(),
                        getId(),
                        cert.getCert(), true
                );

                certificates.add(certResult);
            }
        }

        return certificates;
    }

    /**
     * Returns the values view of the current map; after a refresh replaces the map, an earlier
     * view no longer follows the cache.
     */
    public Collection<CertificateFull> getPKCS11Certificates() {
        return certs.values();
    }

    public void deleteCertificate(
            char[] pin,
            CertificateFull cert,
            boolean asAdmin
    ) throws InvalidPinException, OperationFailedException {
        // asAdmin and the PIN are handed to the worker unchanged; an InvalidPinException from
        // getResult reaches the caller as is.
        DeleteCertificateWorker worker = new DeleteCertificateWorker(cardReader, cert, asAdmin, pin);

        Scheduler scheduler = SchedulerManager.get("PKCS11");

        String sessionId = scheduler.scheduleWorker(worker);

        try {
            scheduler.getResult(sessionId, WorkerResult.class);
            scheduler.cleanupWorker(sessionId);

        } catch (ClassCastException ex) {
            throw new OperationFailedException(ex);
        }
    }

    public void deleteUncertifiedKeys(
            char[] pin
    ) throws InvalidPinException, OperationFailedException {
        // Works from the last refreshed cache, and deletions do not update it, so
        // refreshCertificates must run again to see the change. Every deletion runs as a
        // non-admin. A failure ends the loop, and the keys already deleted stay deleted.
        for (CertificateFull cf : certs.values()) {
            if (cf.getCert() == null) {
                // delete only keys that have no certificate
                deleteCertificate(pin, cf, false);
            }
        }
    }

    public void storeObjectOnCard(
            char[] pin, iaik.pkcs.pkcs11.objects.Object object
    ) throws InvalidPinException, OperationFailedException {
        // The result is read only to surface errors; the cached map is not updated with the stored
        // object.
        StoreObjectWorker worker = new StoreObjectWorker(cardReader, object, pin);
        Scheduler scheduler = SchedulerManager.get("PKCS11");

        String sessionId = scheduler.scheduleWorker(worker);

        try {
            scheduler.getResult(sessionId, StoreObjectResult.class);
        } catch (ClassCastException ex) {
            throw new OperationFailedException(ex);
        }
    }

    public Map<ByteArrayWrapper, CertificateFull> getCerts() {
        // Returns the internal map itself, so changes made by the caller alter this instance's
        // cache.
        return certs;
    }

    @Override
    public String getId() {
        // Also used as the provider id in each CertificateModel built by getCertificates.
        return cardReader.getId();
    }
}
