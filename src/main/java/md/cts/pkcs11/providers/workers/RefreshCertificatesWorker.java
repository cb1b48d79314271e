/*
 * Lists every object visible to a session opened with openSession(false) and groups the X.509
 * certificates and keys into CertificateFull entries by their CKA_ID. Objects of other classes are
 * ignored. The session is closed on every path, and the grouped map is the result.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.util.HashMap;
import java.util.Map;

import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.SessionInitializationException;
import md.cts.pkcs11.providers.workers.results.RefreshCertificatesResult;
import md.cts.pkcs11.util.ByteArrayWrapper;

/**
 * Reads the certificates and keys of the card, grouped by CKA_ID. Private keys are seen only when
 * the card is already logged in by another session.
 */
public class RefreshCertificatesWorker extends PKCS11Worker<RefreshCertificatesResult> {

    public RefreshCertificatesWorker(CardReader reader) {
        super(reader);
    }

    @Override
    public RefreshCertificatesResult call() throws OperationFailedException {
        // Raw byte[] keys would compare by identity, so each id is wrapped in ByteArrayWrapper
        // before it is used as a key.
        Map<ByteArrayWrapper, CertificateFull> certs = new HashMap<>();
        Session session = null;
        try {
            session = openSession(false);
            // A null template sets no attribute filter, so the search matches every object the
            // session can see.
            session.findObjectsInit(null);
            // A maximum of Integer.MAX_VALUE fetches all matches in a single call.
            for (iaik.pkcs.pkcs11.objects.Object object : session.findObjects(Integer.MAX_VALUE)) {
                byte[] id = object instanceof X509PublicKeyCertificate ? ((X509PublicKeyCertificate) object).getId().getByteArrayValue()
                        : object instanceof Key ? ((Key) object).getId().getByteArrayValue() : null;
                // Objects that are neither certificates nor keys get a null id and are skipped.
                if (id != null) {
                    // The first object with a given id creates the entry, and later ones are added
                    // to it. Example: a certificate and a private key that both have CKA_ID 01 end
                    // up in the same CertificateFull.
                    certs.computeIfAbsent(new ByteArrayWrapper(id), k -> new CertificateFull()).addObject(object);
                }
            }
            // This ends the search before the session is closed. After an exception the call is
            // skipped, but closeSession still runs.
            session.findObjectsFinal();
        } catch (SessionInitializationException | TokenException ex) {
            throw new OperationFailedException(ex);
        } finally {
            closeSession(session);
        }
        return new RefreshCertificatesResult(certs);
    }
}
