// Stand-in for IAIK XML Security (iaik.xml.crypto.XSecProvider), written from its callers. XML
// signatures themselves are made by the JDK's javax.xml.crypto.dsig; this class only records
// which JCA provider does the work behind a signature algorithm.
package iaik.xml.crypto;

import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes the services of XML signatures (e.g. "Signature.SHA256withRSA") to JCA providers.
 * The routing is JVM-wide.
 */
public class XSecProvider {

    private static final Map<String, String> delegations = new ConcurrentHashMap<>();

    /**
     * @param service a service as "type.algorithm", e.g. "Signature.SHA1withRSA"
     * @param providerName the name of an installed provider doing that service
     */
    public static void setDelegationProvider(String service, String providerName) {
        delegations.put(service.toUpperCase(), providerName);
    }

    /**
     * @return the installed provider the service is delegated to, or null when none is set or the
     * named provider is not installed (the JCA default is then used)
     */
    public static Provider getDelegationProvider(String service) {
        final String name = delegations.get(service.toUpperCase());
        return name == null ? null : Security.getProvider(name);
    }
}
