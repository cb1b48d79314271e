/*
 * Base class for workers that operate on a card through a PKCS#11 session taken from the reader's
 * token manager. Subclasses open a session, log in with a PIN, do their work, then pass the
 * session to closeSession. closeSession closes it on the token and also closes and disposes it in
 * the token manager. The PIN provider is looked up by the worker's sessionId.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.SessionInitializationException;
import md.cts.pkcs11.providers.pin_providers.PinDistributor;
import md.cts.pkcs11.providers.pin_providers.PinProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for workers that operate on a card through a PKCS#11 session.
 */
public abstract class PKCS11Worker<T extends WorkerResult> extends AbstractWorker<T> {

    private static final Logger logger = LoggerFactory.getLogger(PKCS11Worker.class);
    /**
     * The card reader whose provider's token manager supplies and takes back sessions.
     */
    protected CardReader reader;

    protected PKCS11Worker(CardReader cardReader, String sessionId) {
        super(sessionId);
        this.reader = cardReader;
    }

    protected PKCS11Worker(CardReader reader) {
        this.reader = reader;
    }

    protected PinProvider getPinProvider() {
        // The provider is looked up by sessionId, so workers built with the one-argument
        // constructor depend on whatever sessionId the base class sets.
        return PinDistributor.get().getPinProvider(sessionId);
    }

    /**
     * Open session for the selected card
     */
    protected synchronized Session openSession(boolean readWrite) throws SessionInitializationException {
        Session session;
        try {
            // All Throwables, including runtime errors, are wrapped, so callers only have to
            // handle SessionInitializationException. Because the method is synchronized,
            // concurrent calls on the same worker are serialized.
            session = reader.getProvider().getTokenManager().getSession(readWrite);
        } catch (Throwable ex) {
            throw new SessionInitializationException(ex);
        }
        logger.info("Session initialized");
        return session;
    }

    /**
     * Logs in to the session with the given pin
     */
    protected void login(Session session, boolean asAdmin, char[] pin) throws InvalidPinException, SessionInitializationException {
        try {
            // The first argument is the PKCS#11 user type: true logs in as a normal user and false
            // as the security officer, hence the negation of asAdmin.
            session.login(!asAdmin, pin);
        } catch (TokenException ex) {
            // Every token error here is reported as a wrong PIN, and the original cause is
            // dropped.
            throw new InvalidPinException();
        }
    }

    /**
     * Closes the opened session
     */
    protected void closeSession(Session session) {
        // Null is accepted, so callers can call this from a finally block even when openSession
        // failed.
        if (session != null) {
            try {
                // close the session
                session.closeSession();
                // also close and dispose the session in the token manager
                reader.getProvider().getTokenManager().closeSession(session);
                // The token manager is told to close and then dispose the session only after the
                // session itself is closed. If closeSession throws, these two calls are skipped.
                reader.getProvider().getTokenManager().disposeSession(session);

            } catch (TokenException ex) {
                logger.warn("closeSession", ex);
            }
        }
    }
}
