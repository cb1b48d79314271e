package md.cts.moldsign.msccm;

import java.io.File;
import java.security.Security;

import javax.swing.SwingUtilities;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.MSCSPSecurityProvider;
import md.cts.cryptography.providers.MSCSPTrustedCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.pkcs11.cards.CardReaderManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the application: the providers, the card readers, then the main screen.
 */
public final class Main {

    private static final Logger logger = LoggerFactory.getLogger(Main.class);

    private Main() {
    }

    /**
     * @param args an operation and its file, e.g. "-sign" "C:\doc.pdf" (see MainScreen)
     */
    public static void main(String[] args) {
        start();
        SwingUtilities.invokeLater(() -> new MainScreen(args).setVisible(true));
    }

    /**
     * Registers Bouncy Castle and the Windows store with the certificate providers, loads the
     * PKCS#11 modules of the "pkcs11.drivers" setting and starts watching the card readers.
     */
    static void start() {
        Security.addProvider(new BouncyCastleProvider());

        MSCSPSecurityProvider store = new MSCSPSecurityProvider();
        SecurityOperationsProviderManager.registerProvider(MSCSPSecurityProvider.providerId, store);
        // get() also makes the global provider an observer of the card readers, before any loads
        GlobalCertificateProvider global = GlobalCertificateProvider.get();
        global.registerCertificateProvider(store, false);
        global.registerCertificateProvider(new MSCSPTrustedCertificateProvider(), true);

        CardReaderManager readers = CardReaderManager.getInstance();
        String drivers = System.getProperty("pkcs11.drivers", "");
        for (String driver : drivers.split(File.pathSeparator)) {
            if (!driver.trim().isEmpty()) {
                logger.info("Loading PKCS#11 module {}", driver.trim());
                readers.loadDriver(driver.trim());
            }
        }
        readers.startListeners();
    }
}
