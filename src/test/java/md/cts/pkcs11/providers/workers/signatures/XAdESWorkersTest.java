/*
 * Runs the XAdES signing, verification and signature-info workers end to end against files in a
 * temporary directory, a generated root and signer certificate, and a local time-stamp server.
 * setUp must run first: it fills the shared static fields and sets the tsp.url property that
 * signing and the time-stamp test read, and tearDown stops the server and clears it. Each test
 * writes its own data with write, signs through sign and input, then checks the result through
 * info, verify or a parsed SignatureFile. The tests share the directory but use distinct file
 * names, so they never overwrite one another's signatures.
 */
package md.cts.pkcs11.providers.workers.signatures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import iaik.asn1.structures.AlgorithmID;
import iaik.xml.crypto.xades.timestamp.TimeStampException;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.XMLSignature;

import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.providers.workers.SignXAdESWorker;
import md.cts.pkcs11.providers.workers.VerifySignedFileWorker;
import md.cts.pkcs11.providers.workers.XAdESSignatureInfoWorker;
import md.cts.sim.HTTPTSPTimeStampProcessorSI;
import md.cts.testutil.TestPki;
import md.cts.testutil.TestStores;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.tsa.TimeStampServer;

/**
 * XAdES signing, verification and signature info through the workers, with a signer in the
 * Windows-MY stand-in, its root in Windows-ROOT and the stand-in time-stamp server.
 */
public class XAdESWorkersTest {

    /**
     * Namespace URI used to look up XAdES qualifying-property elements by namespace in the parsed
     * signature DOM.
     */
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    private static File dir;
    private static TestPki.Entity root;
    private static TestPki.Entity tsa;
    private static TimeStampServer server;
    private static CertificateModel signer;

    @BeforeClass
    public static void setUp() throws Exception {
        dir = Files.createTempDirectory("xades").toFile();
        root = TestPki.ca("CN=XAdES Root");
        TestPki.Entity user = TestPki.user("CN=XAdES Signer", root);
        KeyStore ks = TestStores.personalStore();
        // The chain stored with the key lists the user certificate first and the root after it, so
        // the entry carries the full path up to the trusted root.
        ks.setKeyEntry("signer", user.keys.getPrivate(), TestStores.PASSWORD, new X509Certificate[]{user.cert, root.cert});
        // The personal store holds only the one key entry set just above, so the first certificate
        // the provider returns is that signer, and every test signs with it.
        signer = TestStores.windowsStore(dir, ks, root.cert).getCertificates(true).iterator().next();

        // The time-stamping certificate is not a CA, has digitalSignature usage and a critical
        // timeStamping extended usage, is valid from a day ago for 30 days, and is issued by the
        // same root.
        tsa = TestPki.issue("CN=XAdES TSA", root, false, KeyUsage.digitalSignature, KeyPurposeId.id_kp_timeStamping,
                null, new Date(System.currentTimeMillis() - TestPki.DAY), new Date(System.currentTimeMillis() + 30 * TestPki.DAY));
        File tsaFile = TestPki.p12(new File(dir, "tsa.p12"), "tsa", "pw".toCharArray(), tsa, root.cert);
        // The server reads its key from the PKCS#12 file just written, and the port it actually
        // listens on is read back with getPort to build the URL.
        server = TimeStampServer.start(0, tsaFile.getPath(), "pw".toCharArray());
        System.setProperty("tsp.url", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @AfterClass
    public static void tearDown() {
        // The server is stopped and the property cleared so that later test classes in the same
        // JVM see neither.
        server.stop();
        System.clearProperty("tsp.url");
    }

    @Test
    public void detachedSignatureOfTwoFilesVerifiesUntilAFileChanges() throws Exception {
        File a = write("a.txt", "first file");
        // The space in this name checks that signed-file names survive it unchanged.
        File b = write("b b.txt", "second file");
        File sig = new File(dir, "two.xml");
        // A null reference makes a new top-level signature; the countersignature test passes an
        // existing signature id here instead.
        XadesSignatureModelContainer result = sign(Arrays.asList(a.getPath(), b.getPath()), "Detached", "XAdES", "SHA-256", sig, null);
        XAdESSignatureModel model = result.getSignatures().get(0);
        // Signed files are reported by base name, not by the full paths that were signed.
        assertEquals(Arrays.asList("a.txt", "b b.txt"), model.getSignedFiles());
        assertTrue(verify(sig, model.getId(), a, b));

        Files.write(b.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        // Once b changes its digest no longer matches, and leaving b out altogether also fails, so
        // every referenced file must be present and unchanged.
        assertFalse(verify(sig, model.getId(), a, b));
        assertFalse(verify(sig, model.getId(), a));
    }

    @Test
    public void envelopingSignatureGivesItsDataBackAndCanBeSignedAgain() throws Exception {
        File data = write("data.bin", "enveloped content");
        File sig = new File(dir, "env.xml");
        sign(Arrays.asList(data.getPath()), "Enveloping", "XAdES", "SHA-256", sig, null);

        XadesSignatureModelContainer info = info(sig);
        XAdESSignatureModel model = info.getSignatures().get(0);
        assertTrue(model.getSigner().startsWith("XAdES Signer ("));
        assertNotNull(model.getSigningTime());
        assertEquals(Arrays.asList("data.bin"), model.getSignedFiles());
        // The encoded data is Base64 of the original bytes; the MIME decoder tolerates any line
        // breaks in it.
        assertArrayEquals(Files.readAllBytes(data.toPath()), Base64.getMimeDecoder().decode(info.getEncodedData()));
        // No files are passed, so verify sends null paths and the signed content is taken from
        // inside the signature file.
        assertTrue(verify(sig, model.getId()));

        // Signing the signature file itself into the same destination leaves a file that holds two
        // signatures, as the size check below shows.
        sign(Arrays.asList(sig.getPath()), "Enveloping", "XAdES", "SHA-256", sig, null);
        info = info(sig);
        assertEquals(2, info.getSignatures().size());
        for (XAdESSignatureModel m : info.getSignatures()) {
            assertTrue(verify(sig, m.getId()));
        }
        SignatureFile sf = new SignatureFile(sig);
        List<SignatureInstance> top = sf.getTopLevelSignatures(null);
        // The second top-level signature's object must hold the same encoded data that info
        // reports for the file.
        assertEquals(info.getEncodedData(), sf.getDataForId(top.get(1).getObjectIDFromSignedFile()));
    }

    @Test
    public void counterSignatureIsListedUnderItsSignatureAndCanBeDeleted() throws Exception {
        File a = write("c.txt", "countersigned");
        File sig = new File(dir, "counter.xml");
        // The first signature uses SHA-1 and its countersignature SHA-256, so mixing digest
        // algorithms in one file is covered.
        String id = sign(Arrays.asList(a.getPath()), "Detached", "XAdES", "SHA-1", sig, null).getSignatures().get(0).getId();
        // Passing the first signature's id as reference makes the new signature a countersignature
        // of it rather than a new top-level one.
        sign(Arrays.asList(a.getPath()), "Detached", "XAdES", "SHA-256", sig, id);

        XAdESSignatureModel model = info(sig).getSignatures().get(0);
        assertEquals(1, model.getCounterSignatures().size());
        String counterId = model.getCounterSignatures().get(0).getId();
        assertTrue(verify(sig, counterId));
        // Adding the countersignature must leave the original signature still valid over c.txt.
        assertTrue(verify(sig, id, a));

        SignatureFile sf = new SignatureFile(sig);
        // The countersignature is removed in memory and then written back, so info rereads the
        // change from disk.
        sf.deleteSignature(counterId);
        sf.writeToFile(sig);
        assertEquals(0, info(sig).getSignatures().get(0).getCounterSignatures().size());
        // Removing the countersignature does not break the signature it was attached to.
        assertTrue(verify(sig, id, a));
    }

    @Test
    public void xadesCCarriesTimeStampAndCompleteReferences() throws Exception {
        File a = write("t.txt", "time-stamped");
        File sig = new File(dir, "c.xml");
        XAdESSignatureModel model = sign(Arrays.asList(a.getPath()), "Detached", "XAdES-C", "SHA-256", sig, null)
                .getSignatures().get(0);
        assertTrue(verify(sig, model.getId(), a));

        Document doc = new SignatureFile(sig).getDocument();
        Element encapsulated = (Element) doc.getElementsByTagNameNS(XADES, "EncapsulatedTimeStamp").item(0);
        // The encapsulated time-stamp is Base64 of a CMS SignedData; validate throws unless the
        // token was signed with the key of tsa.cert, so no assertion is needed after it.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(Base64.getMimeDecoder().decode(encapsulated.getTextContent())));
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.cert));
        Element refs = (Element) doc.getElementsByTagNameNS(XADES, "CompleteCertificateRefs").item(0);
        // The first serial number under CompleteCertificateRefs must be the root's.
        assertEquals(root.cert.getSerialNumber().toString(),
                refs.getElementsByTagNameNS(XMLSignature.XMLNS, "X509SerialNumber").item(0).getTextContent());
    }

    @Test
    public void refusedTimeStampIsATimeStampException() throws Exception {
        OctetStreamData data = new OctetStreamData(new java.io.ByteArrayInputStream(new byte[]{1, 2, 3}));
        try {
            new HTTPTSPTimeStampProcessorSI(System.getProperty("tsp.url"), 0,
                    new AlgorithmID("1.2.840.113549.2.5", "MD5")).timeStamp(data);
            fail("MD5 accepted");
        } catch (TimeStampException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("badAlg"));
        }
        try {
            // Nothing is expected to listen on port 1 of the local host, so the request fails
            // before any time-stamp is received.
            new HTTPTSPTimeStampProcessorSI("http://127.0.0.1:1/", 0, AlgorithmID.sha256).timeStamp(data);
            fail("no server, no time-stamp");
        } catch (TimeStampException ex) {
            assertTrue(ex.getMessage().startsWith("Failed to receive time-stamp"));
        }
    }

    /**
     * Builds the input and runs the worker synchronously through call, returning the container
     * that describes the signatures in the file.
     */
    static XadesSignatureModelContainer sign(List<String> files, String type, String format, String algorithm, File sig,
            String reference) throws Exception {
        return new SignXAdESWorker(input(files, type, format, algorithm, sig, reference)).call();
    }

    static SignFileInputModel input(List<String> files, String type, String format, String algorithm, File sig,
            String reference) throws Exception {
        SignFileInputModel input = new SignFileInputModel();
        input.setFilesToSign(files);
        input.setCertificate(signer);
        input.setSignAlgorithm(algorithm);
        input.setSignFormat(format);
        input.setType(type);
        // Signature file and destination are the same path, so signing into an existing file adds
        // to it, which the enveloping and countersignature tests rely on.
        input.setSignatureFile(sig.getPath());
        input.setSignatureReference(reference);
        input.setDestinationFile(sig.getPath());
        return input;
    }

    static boolean verify(File sig, String id, File... files) throws Exception {
        // With no files the paths list is null rather than empty, which is how enveloping
        // signatures are verified from their own content.
        List<String> paths = files.length == 0 ? null : Arrays.stream(files).map(File::getPath).collect(java.util.stream.Collectors.toList());
        // Only the validity flag of the worker's result is passed back.
        return new VerifySignedFileWorker(SecurityOperationsProviderManager.getDefault(), sig.getPath(), paths, id).call().isValid();
    }

    static XadesSignatureModelContainer info(File sig) throws Exception {
        return new XAdESSignatureInfoWorker(SecurityOperationsProviderManager.getDefault(), sig.getPath()).call();
    }

    /**
     * Writes the text as UTF-8 into the shared directory, replacing any file of the same name.
     */
    static File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
