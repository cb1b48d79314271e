/*
 * Stand-in for IAIK-JCE, written from its callers: helpers to order a certificate chain and to write
 * a certificate request as PEM. Signature checks go to the JDK, Base64 to Bouncy Castle.
 */
package iaik.utils;

import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;

public final class Util {

    private Util() {
    }

    /**
     * Orders the certificates as a chain: the user certificate (one that issued none of the others)
     * and then each issuer (matching name and verifying signature) up to a self-signed one or the
     * last one found; the callers pass rootFirst false. Certificates outside that chain are left out.
     */
    public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certificates, boolean rootFirst) {
        List<X509Certificate> rest = new ArrayList<>(Arrays.asList(certificates));
        X509Certificate user = null;
        for (X509Certificate candidate : rest) {
            boolean issuedOther = false;
            for (X509Certificate other : rest) {
                issuedOther |= other != candidate && !isSelfSigned(other) && issued(candidate, other);
            }
            if (!issuedOther) {
                user = candidate;
                break;
            }
        }
        List<X509Certificate> chain = new ArrayList<>();
        while (user != null) {
            chain.add(user);
            rest.remove(user);
            X509Certificate child = user;
            user = null;
            if (!isSelfSigned(child)) {
                for (X509Certificate candidate : rest) {
                    if (issued(candidate, child)) {
                        user = candidate;
                        break;
                    }
                }
            }
        }
        return chain.toArray(new X509Certificate[0]);
    }

    private static boolean isSelfSigned(X509Certificate certificate) {
        return issued(certificate, certificate);
    }

    /** True when issuer's subject is certificate's issuer and issuer's key verifies it. */
    private static boolean issued(X509Certificate issuer, X509Certificate certificate) {
        if (!issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            return false;
        }
        try {
            certificate.verify(issuer.getPublicKey());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** The request as PEM text, Base64 in lines of 64 characters. */
    public static String toPemString(CertificateRequest request) {
        String base64 = Base64.toBase64String(request.toByteArray());
        StringBuilder pem = new StringBuilder("-----BEGIN CERTIFICATE REQUEST-----\n");
        for (int i = 0; i < base64.length(); i += 64) {
            pem.append(base64, i, Math.min(base64.length(), i + 64)).append('\n');
        }
        return pem.append("-----END CERTIFICATE REQUEST-----\n").toString();
    }
}
