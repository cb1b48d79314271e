package md.cts.pkcs11.providers.pin_providers;

/**
 * Helper class for procuring PIN into organization password.
 *
 * Can be used for 1 and only one pin for each token etc within transaction.
 * 
 */
public class SingleTimePinProvider implements PinProvider {

    private final String pin;
    private boolean valid = true;

    public SingleTimePinProvider(String pin) {
        this.pin = pin;
    }

    @Override
    public char[] getNextPin() throws NoMoreAttemptsException {
        return getNextPin(false);
    }

    @Override
    public char[] getNextPin(boolean lastAttempt) throws NoMoreAttemptsException {
        // Hands out the pin exactly once. Every later call, and any call when the pin is null,
        // throws, so a login loop stops after a single try.
        if (valid && pin != null) {
            valid = false;
            return pin.toCharArray();
        }
        throw new NoMoreAttemptsException();
    }

    @Override
    public void clearPin() {
        // Do nothing.
    }
}
