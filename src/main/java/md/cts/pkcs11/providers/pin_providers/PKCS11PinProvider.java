/*
 * Logs a token session in by trying pins in a fixed order: first the pin passed to loginUser, then
 * the pin given at construction, then pins from the PinProvider until one works or the provider
 * throws NoMoreAttemptsException. Each pin that works is recorded in the PinDistributor singleton
 * under sessionId. The token manager and session are kept, so the no-argument logout can later log
 * out, close and dispose of that same session.
 */
package md.cts.pkcs11.providers.pin_providers;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.LoginManager;
import iaik.pkcs.pkcs11.provider.TokenManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides PKCS11/Token Manager logins etc.
 *
 *
 */
public class PKCS11PinProvider implements LoginManager {

    private static final Logger logger = LoggerFactory.getLogger(PKCS11PinProvider.class);
    
    private final PinProvider pinProvider;
    private final String sessionId;

    /**
     * Starts as the constructor's pin and is replaced by each pin the provider supplies. It is set
     * to null after a rejected provider pin or when the provider gives up.
     */
    private char[] pin;
    private TokenManager manager;
    private Session sess;
    
    public PKCS11PinProvider(char[] pin, PinProvider pinProvider, String sessionId) {
        this.pin = pin;
        this.pinProvider = pinProvider;
        this.sessionId = sessionId;
    }

    @Override
    public void loginUser(TokenManager tokenManager, Session session, char[] pin) {

        boolean loggedIn = false;
        // kept for logout(), which closes the session through it
        this.manager = tokenManager;
        logger.info("LoginManager loginUser. is session null=" + (session == null));
        if (session == null) {
            session = tokenManager.getSession(true);
        }

        // A failure here is only logged; control falls through to the next pin source.
        if (pin != null) {
            try {
                session.login(true, pin);
                PinDistributor.get().setPinForSession(sessionId, pin);
                loggedIn = true;
            } catch (TokenException tokenException) {
                logger.error("", tokenException);
            }
        }

        // Runs only if the argument pin was absent or rejected. For example, if the argument pin
        // is wrong and the stored pin is right, this login succeeds and the provider is never
        // asked.
        if (this.pin != null && !loggedIn) {
            try {
                session.login(true, this.pin);
                PinDistributor.get().setPinForSession(sessionId, this.pin);
                loggedIn = true;
            } catch (TokenException tokenException) {
                logger.error("", tokenException);
            }
        }

        // keep asking the provider until login succeeds or it gives up
        while (!loggedIn) {
            try {
                this.pin = pinProvider.getNextPin();
                session.login(true, this.pin);
                PinDistributor.get().setPinForSession(sessionId, this.pin);
                loggedIn = true;
            } catch (NoMoreAttemptsException ex) {
                // The session is still stored so logout can release it. The method returns without
                // a login and without throwing to its caller.
                sess = session;
                this.pin = null;
                return;
            } catch (TokenException ex) {
                // A rejected pin is dropped and the loop asks again; the loop ends only on a
                // successful login or NoMoreAttemptsException.
                this.pin = null;
            }
        }
        this.sess = session;
    }

    /**
     * Not supported.
     *
     * @param tokenManager
     * @param session
     * @param oldPin
     * @param newPin
     */
    @Override
    public void setUserPIN(TokenManager tokenManager, Session session, char[] oldPin, char[] newPin) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void logout() {
        // Uses the manager and session saved by loginUser. sess is then cleared, while manager is
        // kept.
        logout(manager, sess);
        sess = null;
    }
    
    @Override
    public void logout(TokenManager tokenManager, Session session) {
        logger.info("LoginManager logout");
        if (session != null) {
            try {
                // A refused logout is only logged, so the session is still closed and disposed
                // below.
                session.logout();
            } catch (TokenException tokenException) {
                logger.error("", tokenException);
            }
        }
        // A null manager, as when logout runs before any loginUser call, skips closing and
        // disposing.
        if (tokenManager != null) {
            tokenManager.closeSession(session);
            tokenManager.disposeSession(session);
        }

    }

}
