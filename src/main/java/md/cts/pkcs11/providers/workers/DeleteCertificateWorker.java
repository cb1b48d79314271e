/*
 * Opens a session on the reader's card and logs in with the given PIN, as administrator when
 * asAdmin is set. It then destroys the entry's private key, public key and certificate objects, in
 * that order, skipping any that are absent. The session is closed on every path, and success
 * returns null.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.SessionInitializationException;

/**
 * Logs in (as user, or as administrator with the PUK) and destroys the objects of one card entry,
 * the private key first.
 */
public class DeleteCertificateWorker extends PKCS11Worker<WorkerResult> {

    private final CertificateFull certificate;
    private final boolean asAdmin;
    private final char[] pin;

    public DeleteCertificateWorker(CardReader reader, CertificateFull certificate, boolean asAdmin, char[] pin) {
        super(reader);
        this.certificate = certificate;
        this.asAdmin = asAdmin;
        this.pin = pin;
    }

    @Override
    public WorkerResult call() throws OperationFailedException, InvalidPinException {
        Session session = null;
        try {
            session = openSession(true);
            login(session, asAdmin, pin);
            // Order matters on failure: an exception ends the loop, so objects after the failing
            // one stay on the card. For example, a failure on the public key leaves the
            // certificate in place, although the private key is already gone.
            iaik.pkcs.pkcs11.objects.Object[] objects = {certificate.getPrivateKeyObject(),
                certificate.getPublicKeyObject(), certificate.getCertificateObject()};
            for (iaik.pkcs.pkcs11.objects.Object object : objects) {
                // An entry need not hold all three objects; for example, a certificate may have no
                // key on the card.
                if (object != null) {
                    session.destroyObject(object);
                }
            }
        } catch (SessionInitializationException | TokenException ex) {
            throw new OperationFailedException(ex);
        } finally {
            // If openSession threw, session is still null here.
            closeSession(session);
        }
        return null;
    }
}
