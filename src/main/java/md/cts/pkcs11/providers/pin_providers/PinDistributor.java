package md.cts.pkcs11.providers.pin_providers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>This is a singelton class that provides a pin for PinProvider.</p>
 */
public final class PinDistributor {

    /**
     * Default pin provider session name
     */
    private static final String DEFAULT_PROVIDER_NAME = "default provider session";

    /**
     * The instance of pin manager
     */
    private static PinDistributor instance;

    /**
     * Map of registered PinProvider instances
     */
    final private Map<String, PinProvider> sessionPinProviders = new HashMap<String, PinProvider>();

    /**
     * Map of pins by session|key
     */
    final private Map<String, char[]> sessionPins = Collections.synchronizedMap(new HashMap<String, char[]>());

    /**
     * <p>Creates an instance of PinDistributor with an EmptyPinProvider as default</p>
     */
    public PinDistributor() {
        this(new EmptyPinProvider());
    }

    /**
     * <p>Creates an instance of PinDistributor with default PinProvider</p>
     *
     * @param provider
     */
    public PinDistributor(PinProvider provider) {
        setDefaultPinProvider(provider);
    }

    /**
     * Gets the instance of the PinDistributor. If one doesn't exist, one will be created.
     * @return the instance.
     */
    public static PinDistributor get() {
        // Created on first use, with an EmptyPinProvider as the default.
        if (instance == null) {
            instance = new PinDistributor();
        }

        return instance;
    }

    /**
     * Gets the default PinProvider if regiestered otherwise returns null.
     *
     * @return the PinProvider
     */
    public PinProvider getDefault() {
        return getPinProvider(DEFAULT_PROVIDER_NAME);
    }

    /**
     * Sets default PinProvider for pin distribution.
     *
     * @param provider
     */
    public void setDefaultPinProvider(PinProvider provider) {
        sessionPinProviders.put(DEFAULT_PROVIDER_NAME, provider);
    }

    /**
     * Registers PinProvider for specific session.
     *
     * @param session
     * @param provider
     */
    public void setPinProviderForSession(String session, PinProvider provider) {
        // The default entry shares this map, so it can only be replaced through
        // setDefaultPinProvider.
        if (DEFAULT_PROVIDER_NAME.equals(session)) {
            throw new IllegalArgumentException(String.format("\"%s\" is rezerved session name. Session with that name cannot be created", session));
        }

        sessionPinProviders.put(session, provider);
    }

    /**
     * Gets PinProvider for specific session if regestered. If not return the default, if any.
     * @param session the session to match
     * @return the PinProvider
     */
    public PinProvider getPinProvider(String session) {
        // A session without its own provider falls back to the default, which may itself be null.
        PinProvider provider = sessionPinProviders.get(session);
        if (provider == null) {
            return sessionPinProviders.get(DEFAULT_PROVIDER_NAME);
        } else {
            return provider;
        }
    }

    /**
     * Clears the default provider's pin and removes the PinProvider and pin for specific session.
     * @param sessionId the session to clear
     */
    public void clearPinSession(String sessionId) {
        // Requires a default provider to be registered. The default's pin is cleared whichever
        // session is named.
        getDefault().clearPin();
        sessionPinProviders.remove(sessionId);
        sessionPins.remove(sessionId);
    }

    /**
     * Provides a pin for specific session.
     *
     * @param session
     * @param pin
     */
    public void setPinForSession(String session, char[] pin) {
        // Stores the caller's array itself, so later changes the caller makes to that array are
        // seen by readers of this map.
        sessionPins.put(session, pin);
    }

    /**
     * Retrieve the pin for specific session.
     *
     * @param session
     * @return
     */
    public char[] getPinForSesssion(String session) {
        return sessionPins.get(session);
    }
}
