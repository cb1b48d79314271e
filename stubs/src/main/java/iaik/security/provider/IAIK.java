/*
 * Stand-in for IAIK-JCE, written from its callers: the provider "IAIK". Its CertificateFactory
 * "X.509" reads DER, PEM and PKCS#7 through the JDK's own factory and gives back iaik.x509
 * certificates and CRLs.
 */
package iaik.security.provider;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IAIK extends Provider {

    public IAIK() {
        super("IAIK", "1.0", "Stand-in IAIK provider (X.509 certificate factory)");
        // Only the X.509 certificate factory is registered here; the IAIK-JCE provider also offers
        // ciphers, signatures, digests, key stores and other services.
        put("CertificateFactory.X.509", X509Factory.class.getName());
    }

    /** The X.509 certificate factory of the provider. */
    public static final class X509Factory extends CertificateFactorySpi {

        private static CertificateFactory jdk() throws CertificateException {
            try {
                return CertificateFactory.getInstance("X.509", "SUN");
            } catch (NoSuchProviderException ex) {
                throw new CertificateException(ex);
            }
        }

        @Override
        public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
            return new X509Certificate(jdk().generateCertificate(in).getEncoded());
        }

        @Override
        public Collection<? extends Certificate> engineGenerateCertificates(InputStream in)
                throws CertificateException {
            List<X509Certificate> certificates = new ArrayList<>();
            for (Certificate certificate : jdk().generateCertificates(in)) {
                certificates.add(new X509Certificate(certificate.getEncoded()));
            }
            return certificates;
        }

        @Override
        public CRL engineGenerateCRL(InputStream in) throws CRLException {
            return new X509CRL(in);
        }

        @Override
        public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
            // Always fails, where CertificateFactory returns each CRL in the stream.
            throw new CRLException("Several CRLs in one stream are not read by this stand-in");
        }
    }
}
