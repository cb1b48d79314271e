/*
 * Stand-in for IAIK-JCE, written from its callers: a CRL distribution point with its URI names.
 * loadCrl reads the CRL from those URIs (http, file, ...) through java.net.URL and parses it with the
 * JDK.
 */
package iaik.asn1.structures;

import iaik.x509.X509CRL;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;
import java.util.ArrayList;
import java.util.List;

public class DistributionPoint {

    private final List<String> uris;

    public DistributionPoint(List<String> uris) {
        this.uris = new ArrayList<>(uris);
    }

    public boolean containsUriDpName() {
        return !uris.isEmpty();
    }

    /** The CRL from the first of the URIs that can be read; the last failure when none can. */
    public X509CRL loadCrl() throws IOException, CRLException {
        if (uris.isEmpty()) {
            throw new IOException("Distribution point has no URI");
        }
        Exception last = null;
        for (String uri : uris) {
            try {
                URLConnection connection = new URL(uri).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    return new X509CRL(in);
                }
            } catch (IOException | CRLException ex) {
                last = ex;
            }
        }
        if (last instanceof CRLException) {
            throw (CRLException) last;
        }
        throw (IOException) last;
    }
}
