package md.cts.pkcs11.providers.pin_providers;

/**
 * The default provider: it has no PIN, so every request ends the attempts.
 */
public class EmptyPinProvider implements PinProvider {

    @Override
    public char[] getNextPin() throws NoMoreAttemptsException {
        return getNextPin(false);
    }

    @Override
    public char[] getNextPin(boolean lastAttempt) throws NoMoreAttemptsException {
        throw new NoMoreAttemptsException();
    }

    @Override
    public void clearPin() {
        // Nothing is held.
    }
}
