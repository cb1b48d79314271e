package md.cts.cryptography.providers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class used to manages multiple security operations providers.
 *
 *
 */
public class SecurityOperationsProviderManager {

    /**
     * Default provider name.
     */
    public static final String DEFAULT_PROVIDER_NAME = "DEFAULT SCHEDULER";
    private static SecurityOperationsProviderManager instance = null;

    /**
     * Wrapped so that single put, get and remove calls are synchronized.
     */
    private final Map<String, SecurityOperationProvider> providers = Collections.synchronizedMap(new HashMap<String, SecurityOperationProvider>());

    /**
     * Lazily creates the shared instance and (re)registers the default provider.
     */
    private static synchronized SecurityOperationsProviderManager getInstance() {
        if (instance == null) {
            instance = new SecurityOperationsProviderManager();
        }
        instance.providers.put(DEFAULT_PROVIDER_NAME, new DefaultSecurityOperationsProvider());
        return instance;
    }

    /**
     * Registers a {@link SecurityOperationProvider} to the provider list. If one with
     * the provided name already exists it will be replaced with the passed
     * {@link SecurityOperationProvider} object
     *
     * @param name The name of the provider
     * @param provider The appropriate {@link SecurityOperationProvider} implementation
     */
    public static void registerProvider(final String name, final SecurityOperationProvider provider) {
        getInstance().providers.put(name, provider);
    }

    /**
     * Gets the {@link SecurityOperationProvider} associated with the provided provider
     * name.
     *
     * @param name The name of the provider
     * @return The {@link SecurityOperationProvider} associated with the provided name
     * if name does not exists returns null
     */
    public static SecurityOperationProvider getProvider(final String name) {
        return getInstance().providers.get(name);
    }

    /**
     * Returns the default {@link SecurityOperationProvider}.
     *
     * @return The provider registered under the default name
     */
    public static SecurityOperationProvider getDefault() {
        return getProvider(DEFAULT_PROVIDER_NAME);
    }

    /**
     * Removes a {@link SecurityOperationProvider} from the list with a specified name
     * if it exists
     *
     * @param name The name of the provider
     */
    public static void removeProvider(final String name) {
        getInstance().providers.remove(name);
    }

}
