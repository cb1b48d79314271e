/*
 * Stand-in for a public RFC 3161 time-stamp service, written from its callers (SignPDFWorker and the
 * XAdES time-stamping, both reaching it through the tsp.url setting). It listens on 127.0.0.1 only and
 * hands the real work to Bouncy Castle's TimeStampResponseGenerator, signing with the key and
 * certificate of a PKCS#12 given at its start (the certificate needs the critical extended key usage
 * timeStamping).
 *
 * Start: java -cp <classpath> stubs.tsa.TimeStampServer <port> <tsa.p12> <password>
 */
package stubs.tsa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TimeStampServer {

    /** The TSA policy given in tokens when the request names none. */
    private static final String POLICY_OID = "1.2.3.4.1";

    private final HttpServer server;
    private final TimeStampTokenGenerator tokenGenerator;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    private TimeStampServer(int port, PrivateKey key, List<X509Certificate> chain) throws Exception {
        BouncyCastleProvider bc = new BouncyCastleProvider();
        tokenGenerator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().setProvider(bc).build("SHA256withRSA", key, chain.get(0)),
                new JcaDigestCalculatorProviderBuilder().setProvider(bc).build()
                        .get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier(POLICY_OID));
        tokenGenerator.addCertificates(new JcaCertStore(chain));

        // The server binds to the loopback address only, so unlike a public time-stamp service it
        // cannot be reached from other hosts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1; port 0 takes a free port.
     */
    public static TimeStampServer start(int port, String p12Path, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12Path)) {
            ks.load(in, password);
        }
        for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); ) {
            String alias = aliases.nextElement();
            if (ks.isKeyEntry(alias)) {
                PrivateKey key = (PrivateKey) ks.getKey(alias, password);
                Certificate[] certs = ks.getCertificateChain(alias);
                X509Certificate[] chain = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
                return new TimeStampServer(port, key, Arrays.asList(chain));
            }
        }
        throw new IllegalArgumentException("No key entry in " + p12Path);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
                return;
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            byte[] reply = respond(body);
            exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized byte[] respond(byte[] body) throws IOException {
        try {
            // A new generator for each request: Bouncy Castle keeps a refusal's failure bits in it.
            TimeStampResponseGenerator responseGenerator = new TimeStampResponseGenerator(tokenGenerator,
                    new HashSet<>(Arrays.asList(TSPAlgorithms.SHA1, TSPAlgorithms.SHA256, TSPAlgorithms.SHA512)));
            TimeStampResponse response;
            TimeStampRequest request;
            try {
                request = new TimeStampRequest(body);
            } catch (Exception ex) {
                request = null;
            }
            if (request == null) {
                response = responseGenerator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat,
                        "Malformed time-stamp request");
            } else {
                // Unaccepted digest algorithms and other request faults give a rejection response.
                response = responseGenerator.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date());
            }
            return response.getEncoded();
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: TimeStampServer <port> <tsa.p12> <password>");
            System.exit(2);
        }
        TimeStampServer s = start(Integer.parseInt(args[0]), args[1], args[2].toCharArray());
        System.out.println("Time-stamp server listening on http://127.0.0.1:" + s.getPort() + "/");
    }
}
