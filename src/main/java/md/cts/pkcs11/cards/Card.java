/*
 * Wraps a PKCS#11 token. It caches its TokenInfo for label, serial, version, memory and PIN-lock
 * queries, and runs PIN change and PIN reset in short sessions. info is null until readTokenInfo
 * or refreshCard succeeds. Until then the text getters return a placeholder, the memory getters
 * throw InvalidCardException and the lock checks cannot run. PIN errors are mapped by message to
 * InvalidPinException or PinLockedException, and each session is closed in a finally block. The
 * reader is set by the caller and used by getId.
 */
package md.cts.pkcs11.cards;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import md.cts.pkcs11.cards.exceptions.InvalidCardException;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Card {

    private static final Logger logger = LoggerFactory.getLogger(Card.class);
    private final Token token;
    /**
     * A snapshot; changes on the token, such as a lock after wrong PIN attempts, only show after
     * refreshCard.
     */
    private TokenInfo info = null;
    private CardReader reader = null;

    /**
     * Does not contact the token; nothing here throws the declared exception.
     */
    public Card(Token token) throws InvalidCardException {
        this.token = token;
    }

    public CardReader getReader() {
        return reader;
    }

    public void setReader(CardReader reader) {
        this.reader = reader;
    }

    /**
     * Unlike refreshCard, a read failure is thrown and the previous info is kept.
     */
    public final void readTokenInfo() throws InvalidCardException {
        logger.info("Reading token info");
        try {
            info = token.getTokenInfo();
        } catch (TokenException ex) {
            throw new InvalidCardException("Card information cannot be read", ex);
        }
    }

    /**
     * A failure is only logged and the previous info, possibly null, is kept.
     */
    public void refreshCard() {
        try {
            info = token.getTokenInfo();
        } catch (TokenException ex) {
            logger.error("", ex);
        }
    }

    public String getCardVersion() {
        if (info != null) {
            return info.getHardwareVersion().toString().trim();
        } else {
            return "[No card present]";
        }
    }

    /**
     * Needs info to be read first; it reports the user PIN lock flag.
     */
    public boolean isPinLocked() {
        logger.info("Check if PIN is locked {}", info.isUserPinLocked());
        return info.isUserPinLocked();
    }

    /**
     * PUK maps to the security officer PIN lock flag.
     */
    public boolean isPukLocked() {
        logger.info("Check if PUK is locked {}", info.isSoPinLocked());
        return info.isSoPinLocked();
    }

    public String getName() {
        // Only the label is null-checked; the version and serial getters assume the token supplies
        // them.
        if (info != null && info.getLabel() != null) {
            return info.getLabel().trim();
        } else {
            return "[No card present]";
        }
    }

    public String getSerialNumber() {
        if (info != null) {
            return info.getSerialNumber().trim();
        } else {
            return "[No card present]";
        }
    }

    /**
     * The four memory getters return the token's reported figures and throw InvalidCardException
     * when info has not been read.
     */
    public long getTotalPrivateMemory() throws InvalidCardException {
        if (info != null) {
            return info.getTotalPrivateMemory();
        } else {
            throw new InvalidCardException();
        }
    }

    public long getFreePrivateMemory() throws InvalidCardException {
        if (info != null) {
            return info.getFreePrivateMemory();
        } else {
            throw new InvalidCardException();
        }
    }

    public long getTotalPublicMemory() throws InvalidCardException {
        if (info != null) {
            return info.getTotalPublicMemory();
        } else {
            throw new InvalidCardException();
        }
    }

    public long getFreePublicMemory() throws InvalidCardException {
        if (info != null) {
            return info.getFreePublicMemory();
        } else {
            throw new InvalidCardException();
        }
    }

    public void changePin(char[] oldPin, char[] newPin) throws Exception {
        Session s = null;
        try {
            // Opens a read-write serial session with no callback; without a login, PKCS#11 SetPIN
            // changes the normal user's PIN.
            s = this.token.openSession(true, true, null, null);
            s.setPIN(oldPin, newPin);
        }catch (TokenException ex) {
            // Errors are mapped by exact message text. Any other TokenException is logged and
            // thrown as an Exception.
            if (ex.getMessage().equals("CKR_PIN_INCORRECT")) {
                throw new InvalidPinException(ex);
            } else if (ex.getMessage().equals("CKR_PIN_LOCKED")) {
                throw new PinLockedException(ex);
            } else if (ex.getMessage().equals("CKR_PIN_LEN_RANGE")) {
                // A PIN of the wrong length becomes a plain Exception and is not logged.
                throw new Exception(ex);
            } else {
                System.out.println("Exception:" + ex.getMessage());
                logger.error("", ex);
                throw new Exception(ex);
            }
        } finally {
            closeSession(s);
        }
    }

    public void resetPin(char[] puk, char[] pin) throws Exception {
        Session s = null;
        try {
            // Closing every session first means no read-only session is open, which PKCS#11
            // requires for a security officer login; it also ends any other session on this token.
            this.token.closeAllSessions();
            s = this.token.openSession(true, true, null, null);
            // false selects the security officer login, so the PUK serves as the SO PIN.
            s.login(false, puk);
            // As SO, initPIN sets a new user PIN.
            s.initPIN(pin);
            // If initPIN fails, logout is skipped and only the session close in finally runs.
            s.logout();
        } catch (TokenException ex) {
            if (ex.getMessage().equals("CKR_PIN_INCORRECT")) {
                throw new InvalidPinException(ex);
            } else if (ex.getMessage().equals("CKR_PIN_LOCKED")) {
                throw new PinLockedException(ex);
            } else if (ex.getMessage().equals("CKR_PIN_LEN_RANGE")) {
                throw new Exception(ex);
            } else {
                System.out.println("Exception:" + ex.getMessage());
                logger.error("", ex);
                throw new Exception(ex);
            }
        } finally {
            closeSession(s);
        }
    }

    /**
     * Closes a session of changePin or resetPin, on success and on failure; closing the last one
     * also ends its login.
     */
    private void closeSession(Session s) {
        if (s != null) {
            try {
                s.closeSession();
            } catch (TokenException ex) {
                logger.error("", ex);
            }
        }
    }

    public String getId() {
        // setReader must have been called first.
        return this.reader.getId();
    }

    public TokenInfo getInfo() {
        return info;
    }

    public Token getToken() {
        return token;
    }

}
