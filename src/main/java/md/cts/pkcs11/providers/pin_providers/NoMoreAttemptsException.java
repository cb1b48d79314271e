package md.cts.pkcs11.providers.pin_providers;

/**
 * The PinProvider has no more PINs to give.
 */
public class NoMoreAttemptsException extends Exception {

    public NoMoreAttemptsException() {
        super("No more PIN attempts");
    }
}
