/*
 * Stand-in for IAIK-JCE, written from its callers: a certificate read from a PKCS#12 file.
 */
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

public class CertificateBag {

    private final X509Certificate certificate;

    public CertificateBag(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /** The certificates of the bags, in the same order. */
    public static X509Certificate[] getCertificates(CertificateBag[] bags) {
        X509Certificate[] certificates = new X509Certificate[bags.length];
        for (int i = 0; i < bags.length; i++) {
            certificates[i] = bags[i].certificate;
        }
        return certificates;
    }
}
