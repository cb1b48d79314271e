// Stand-in for the JDK's SunMSCAPI provider (the Windows certificate store, present only on
// Windows), written from its callers. The stores are read from files named by system properties
// (see WindowsKeyStore); RSA signatures are handed on to Bouncy Castle.
package stubs.mscapi;

import java.security.Provider;

/**
 * A provider named "SunMSCAPI" with the KeyStores "Windows-MY" and "Windows-ROOT". Installed by
 * the java.security file of stubs/ (-Djava.security.properties=stubs/java.security).
 */
public final class WindowsStoreProvider extends Provider {

    private static final String BC_RSA = "org.bouncycastle.jcajce.provider.asymmetric.rsa.";

    public WindowsStoreProvider() {
        super("SunMSCAPI", "17", "Stand-in for the Windows certificate store");
        put("KeyStore.Windows-MY", WindowsKeyStore.My.class.getName());
        put("KeyStore.Windows-ROOT", WindowsKeyStore.Root.class.getName());
        for (String digest : new String[]{"SHA1", "SHA256"}) {
            put("Signature." + digest + "withRSA", BC_RSA + "DigestSignatureSpi$" + digest);
        }
    }
}
