package md.cts.pkcs11.providers.pin_providers;

/**
 * Source of PINs for a login: each call gives the next PIN to try.
 */
public interface PinProvider {

    char[] getNextPin() throws NoMoreAttemptsException;

    /**
     * @param lastAttempt true when the token allows only one more try
     */
    char[] getNextPin(boolean lastAttempt) throws NoMoreAttemptsException;

    void clearPin();
}
