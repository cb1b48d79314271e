package md.cts.pkcs11.global;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the PKCS11 library signature.
 */
public class JarChecker {

    private static final Logger logger = LoggerFactory.getLogger(JarChecker.class);
    /**
     * Checks that every non META-INF entry of the jar is signed and that its signer
     * chains up to a trusted certificate.
     * 
     */
    public static boolean checkJar(String jarFile) {

        // Returns false at the first entry that fails or when the jar cannot be read. Directories
        // are skipped, and a jar with no entries passes.
        byte[] buffer = new byte[8192];
        Certificate[] certificates;
        // Opening with verification on makes each entry's certificates available once that
        // entry has been read to the end. The jar is closed on every return.
        try (JarFile jar = new JarFile(jarFile, true)) {

            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                
                if (entry.isDirectory()) {
                    continue;
                }
                logger.info("Verifing entry: {}", entry.getName());
                InputStream entryStream = jar.getInputStream(entry);
                // An entry's certificates are only known after its whole content has been read, so
                // the bytes are discarded and only the reading matters.
                while (entryStream.read(buffer) != -1) {
                }
                // eat the whole stream

                entryStream.close();

                certificates = entry.getCertificates();
                // Unsigned entries are allowed only under META-INF, where the signature files
                // themselves live. Any other unsigned entry fails the whole jar.
                if (certificates == null) {
                    if (!entry.getName().startsWith("META-INF")) {
                        return false;
                    }
                } else {
                    // The entry passes when any certificate in this first certificate's chain is
                    // marked trusted.
                    Certificate certificate = certificates[0];
                    
                    boolean result = false;
                    if (certificate instanceof X509Certificate) {

                        X509Certificate cert = ((X509Certificate) certificate);
                        List<CertificateModel> certificateChain = GlobalCertificateProvider.get().getCertificateChain(new CertificateModel(cert));
                        
                        for (CertificateModel certModel : certificateChain) {
                            if (certModel.isTrusted()) {
                                result = true;
                                break;
                            }
                        }

                        if (!result) {
                            return (false);
                        }
                    }
                    
                }
            }
        } catch (IOException ex) {
            logger.error("", ex);
            return (false);
        }
        return (true);
    }
    
    /**
     * Gets the url of jar this class lies in
     * @return the url
     */
    public static URL getJarUrl() {
        // get a privileged action object to get the location of the jar
        PrivilegedAction<URL> privilegedAction = new PrivilegedAction<URL>() {
            /**
             * Gets the privileged action's url.
             * @return the url of the jar
             */
            @Override
            public URL run() {
                // Location the class was loaded from, normally the jar file itself.
                CodeSource cs = JarChecker.class.getProtectionDomain().getCodeSource();
                return cs.getLocation();
            }
        };
 
        // run the privileged action and store the returning URL
        URL jarFileUrl = AccessController.doPrivileged(privilegedAction);
 
        return jarFileUrl;
    }
    
    /**
     * Verify self
     * @return true if verified, false if not
     */
    public static boolean verifySelf() {
        URL file = getJarUrl();
        logger.info("Verifying jar file: {}", file);
        boolean verified = false;
        try {
            // The URL path is percent-encoded, so it is decoded before being used as a file name.
            // Any failure leaves the result false.
            verified = checkJar(URLDecoder.decode(file.getFile(), "UTF-8"));
        } catch (Throwable ex) {
        }
        logger.info("jar file verified: {}", verified);
        return verified;
    }
}
