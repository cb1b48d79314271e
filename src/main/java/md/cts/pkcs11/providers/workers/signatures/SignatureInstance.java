/*
 * Builds and checks one ds:Signature with its XAdES qualifying properties inside a SignatureFile's
 * DOM. A new signature's fields must be filled in a fixed order. First a prepareSignInfo variant
 * records the reference and object ids. addFileObject and prepareDataObjectProperties then read
 * those ids. prepareQualifyingProperties and prepareSignature follow, after which sign or
 * addCounterSignature can run. addTimeStamp and addCompleteReferences come last, because they
 * extend the qualifying properties of the signature just made. A signature read from a file is
 * unmarshalled from its element and can then be validated, summarised or countersigned.
 */
package md.cts.pkcs11.providers.workers.signatures;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.timestamp.TimeStampException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.sim.HTTPTSPTimeStampProcessorSI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One XAdES signature of a signature file, made and checked with the JDK's XML signature API.
 * Detached signatures reference each file by its name with the digest given by the caller;
 * enveloping ones reference a ds:Object holding the file's Base64 (through the Base64 transform,
 * so the digest is the file's digest as well).
 */
public class SignatureInstance {

    private static final Logger logger = LoggerFactory.getLogger(SignatureInstance.class);
    /** The JDK's XML signature implementation takes the JCA provider for signing from this property. */
    private static final String SIGNATURE_PROVIDER = "org.jcp.xml.dsig.internal.dom.SignatureProvider";

    /** Gives the public key of the KeyInfo certificate. */
    private static final KeySelector KEY_SELECTOR = new KeySelector() {
        // Takes the first certificate found in the KeyInfo's X509Data. The purpose and method
        // arguments do not affect which key is returned.
        @Override
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                XMLCryptoContext context) throws KeySelectorException {
            X509Certificate cert = certificate(keyInfo);
            if (cert == null) {
                throw new KeySelectorException("No certificate in the KeyInfo");
            }
            PublicKey key = cert.getPublicKey();
            // KeySelectorResult has a single method, getKey, so a lambda returning the key is
            // enough.
            return () -> key;
        }
    };

    /**
     * The same DOM factory both builds new signatures and unmarshals read ones.
     */
    private final XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    private final SignatureFile signatureFile;
    /**
     * Every other Id is derived from this one: -Reference-n, -Object-n, -SignedProperties,
     * -SignatureValue and -SignatureTimeStamp.
     */
    private final String id;
    /**
     * Set only by the constructor that reads an existing signature; validateContext uses it as the
     * signature to unmarshal.
     */
    private Element element;
    private XMLSignature signature;
    /**
     * Found in the element when a signature is read, and replaced by prepareQualifyingProperties
     * when one is built.
     */
    private QualifyingProperties qualifyingProperties;
    private String signAlgorithmName = "SHA-256";
    /**
     * Maps each file to its Reference Id, which prepareDataObjectProperties points its
     * DataObjectFormat at.
     */
    private final Map<File, String> referenceIds = new HashMap<>();
    /**
     * Maps each enveloped file to the Id of its ds:Object; this map is filled only for enveloping
     * signatures.
     */
    private final Map<File, String> objectIds = new HashMap<>();
    /**
     * Empty until prepareSignInfoEnveloping runs, so addFileObject embeds the file's own bytes
     * before then.
     */
    private Map<File, byte[]> envelopedValues = Collections.emptyMap();

    /**
     * A new signature, to be made into the signature file. The signing provider is the one
     * XSecProvider delegates the signature algorithm to.
     */
    public SignatureInstance(XSecProvider xSecProvider, SignatureFile signatureFile) {
        this.signatureFile = signatureFile;
        // The random UUID keeps the Ids of several signatures in one file distinct.
        this.id = "Signature-" + UUID.randomUUID();
    }

    /**
     * A signature read from the signature file.
     *
     * @param node the ds:Signature element
     */
    public SignatureInstance(XSecProvider xSecProvider, Node node, SignatureFile signatureFile)
            throws OperationFailedException {
        // A null node also fails this test.
        if (!(node instanceof Element)) {
            throw new OperationFailedException("exception.signatures.not_valid", new Exception("Signature not found"));
        }
        this.signatureFile = signatureFile;
        this.element = (Element) node;
        this.id = element.getAttribute("Id");
        try {
            // element must be set before this call, because validateContext builds the context
            // from it.
            signature = fac.unmarshalXMLSignature(validateContext());
        } catch (MarshalException ex) {
            throw new OperationFailedException("exception.signature.xades_parsing_exception", ex);
        }
        qualifyingProperties = QualifyingProperties.find(element);
    }

    /**
     * @param signAlgorithmName "SHA-1" or "SHA-256", the digest of the references and the RSA signature
     */
    public void setSignAlgorithmName(String signAlgorithmName) {
        // The name is read only through isSha1, so any name that does not end in sha1 after
        // normalisation means SHA-256.
        this.signAlgorithmName = signAlgorithmName;
    }

    /**
     * Null for a new signature until prepareSignature has run.
     */
    public XMLSignature getSignature() {
        return signature;
    }

    /**
     * @return the DigestMethod URI of the signature's references
     */
    public String getDigestAlgorithmFromFile() {
        // All references built here use the same digest method, so the first reference stands for
        // all of them.
        return signature.getSignedInfo().getReferences().get(0).getDigestMethod().getAlgorithm();
    }

    /**
     * Detached signature: one reference per file, its URI the file name, its digest the given one.
     */
    public SignedInfo prepareSignInfo(Map<File, byte[]> filesAndHashes) throws GeneralSecurityException {
        List<Reference> refs = new ArrayList<>();
        // A TreeMap orders the files by path, so numbering does not depend on the caller's map
        // order. For example, a.txt gets -Reference-1 and b.txt gets -Reference-2.
        for (Map.Entry<File, byte[]> e : new TreeMap<>(filesAndHashes).entrySet()) {
            String refId = id + "-Reference-" + (refs.size() + 1);
            referenceIds.put(e.getKey(), refId);
            // The URI is only the file name, percent-encoded. The caller's digest is used as
            // given, so the file itself is never read here.
            refs.add(fac.newReference(encodeUri(e.getKey().getName()), digestMethod(), null, null, refId, e.getValue()));
        }
        return signedInfo(refs);
    }

    /**
     * Countersignature: references the original's SignatureValue, whose decoded value has the given digest.
     */
    public SignedInfo prepareSignInfo(XMLSignature original, byte[] digest) throws GeneralSecurityException {
        String valueId = original.getSignatureValue().getId();
        // Without an Id the SignatureValue cannot be referenced by a same-document "#" URI.
        if (valueId == null) {
            throw new GeneralSecurityException("The SignatureValue to countersign has no Id");
        }
        List<Reference> refs = new ArrayList<>();
        // The Base64 transform decodes the SignatureValue's text, so the given digest must be
        // taken over the raw signature bytes.
        refs.add(fac.newReference("#" + valueId, digestMethod(), base64Transform(),
                QualifyingProperties.COUNTERSIGNED_SIGNATURE_TYPE, id + "-Reference-1", digest));
        return signedInfo(refs);
    }

    /**
     * Enveloping signature: one reference per file to the ds:Object that addFileObject makes.
     *
     * @param filesAndValues per file its digest, or the file's data itself when it is to be taken from
     * an existing signature rather than from the file
     */
    public SignedInfo prepareSignInfoEnveloping(Map<File, byte[]> filesAndValues) throws GeneralSecurityException {
        // Kept so that addFileObject can tell a digest from data to embed.
        envelopedValues = filesAndValues;
        List<Reference> refs = new ArrayList<>();
        for (File file : new TreeMap<>(filesAndValues).keySet()) {
            String refId = id + "-Reference-" + (refs.size() + 1);
            referenceIds.put(file, refId);
            // Object Ids share the reference numbering; for example, the second file in path order
            // gets -Reference-2 and -Object-2.
            objectIds.put(file, id + "-Object-" + (refs.size() + 1));
            // No digest value is passed, so the digest is computed during signing by dereferencing
            // the ds:Object. That ds:Object must therefore be part of the signature by then.
            refs.add(fac.newReference("#" + objectIds.get(file), digestMethod(), base64Transform(), null, refId));
        }
        return signedInfo(refs);
    }

    /**
     * @return a ds:Object with the file's data in Base64
     */
    public XMLStructure addFileObject(SignatureFile sf, File file) throws OperationFailedException {
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
            byte[] given = envelopedValues.get(file);
            // The worker hands either the file's digest or, re-signing a signature file, the data itself.
            if (given != null && !MessageDigest.isEqual(given, MessageDigest.getInstance(isSha1() ? "SHA-1" : "SHA-256").digest(data))) {
                data = given;
            }
        } catch (IOException ex) {
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (GeneralSecurityException ex) {
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        }
        // The text node is created by the signature file's document, so it belongs to the DOM that
        // the signature is marshalled into.
        Node text = sf.getDocument().createTextNode(Base64.getEncoder().encodeToString(data));
        // The Id comes from objectIds, so prepareSignInfoEnveloping must already have run for this
        // file, or the reference finds no object.
        return fac.newXMLObject(Collections.singletonList(new DOMStructure(text)), objectIds.get(file),
                mimeType(file), Transform.BASE64);
    }

    public DataObjectFormat prepareDataObjectProperties(String fileName) {
        // File equality compares the abstract paths. The name must therefore be the same path
        // string as the File used in prepareSignInfo; "a.txt" and "./a.txt" do not match.
        File file = new File(fileName);
        return new DataObjectFormat("#" + referenceIds.get(file), file.getName(), mimeType(file));
    }

    public KeyInfo prepareKeyInfo(X509Certificate certificate) {
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        // The KeyInfo holds the signer certificate alone, which KEY_SELECTOR and
        // getSignatureInformation later read back.
        return kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificate))));
    }

    public QualifyingProperties prepareQualifyingProperties(X509Certificate certificate, List<DataObjectFormat> formats)
            throws OperationFailedException, GeneralSecurityException {
        // The properties target this signature's Id. They carry the SignedProperties Id that
        // signedInfo references, the current time and the same digest URI as the references.
        qualifyingProperties = new QualifyingProperties(signatureFile.getDocument(), "#" + id, signedPropertiesId(),
                new Date(), certificate, digestUri(), formats);
        return qualifyingProperties;
    }

    public void prepareSignature(QualifyingProperties qp, List<XMLStructure> xmlObjects, SignedInfo si, KeyInfo ki) {
        List<XMLObject> objects = new ArrayList<>();
        for (XMLStructure o : xmlObjects) {
            // Each entry must be an XMLObject, as addFileObject returns; anything else raises
            // ClassCastException.
            objects.add((XMLObject) o);
        }
        // The QualifyingProperties go into the last ds:Object, after the file objects.
        // addTimeStamp relies on this layout to find the signature element.
        objects.add(fac.newXMLObject(Collections.singletonList(qp), null, null, null));
        // The -SignatureValue Id is what a later countersignature references through
        // prepareSignInfo(XMLSignature, byte[]).
        signature = fac.newXMLSignature(si, ki, objects, id, id + "-SignatureValue");
    }

    /**
     * Signs into the container node of the signature file.
     */
    public DOMSignContext sign(PrivateKey key, Node container) throws OperationFailedException {
        // The container is where the ds:Signature element is appended; null means the file has no
        // element to hold signatures.
        if (container == null) {
            throw new OperationFailedException("exception.signature.xades_parsing_exception",
                    new Exception("The file holds no signatures"));
        }
        return sign(key, container, signature);
    }

    /**
     * Signs the countersignature into a new CounterSignature property of this signature.
     */
    public DOMSignContext addCounterSignature(PrivateKey key, XMLSignature counterSignature, Node originalSignature)
            throws OperationFailedException {
        // The countersignature goes into this signature's own properties, so this instance must
        // have been read with qualifying properties or have had them prepared.
        QualifyingProperties qp = qualifyingProperties;
        if (qp == null) {
            throw new OperationFailedException("exception.signatures.not_valid",
                    new Exception("The signature has no qualifying properties"));
        }
        return sign(key, qp.addCounterSignature(), counterSignature);
    }

    /**
     * XAdES-T: adds a SignatureTimeStamp over the exclusive canonical SignatureValue, from the
     * time-stamp service at the tsp.url setting.
     */
    public void addTimeStamp(DOMSignContext context, X509Certificate certificate) throws OperationFailedException {
        // A JVM system property, read on every call.
        String url = System.getProperty("tsp.url");
        if (url == null) {
            throw new OperationFailedException("exception.signatures.timestamp_not_valid",
                    new Exception("No time-stamp service set (tsp.url)"));
        }
        try {
            // the SignatureValue of the signature just made
            Element sig = (Element) qualifyingProperties.getNode().getParentNode().getParentNode();
            // The search runs in document order, and this signature's own SignatureValue comes
            // before its ds:Object children. It is therefore found ahead of any nested
            // countersignature's value.
            byte[] value = canonicalize((Element) sig.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0));
            HTTPTSPTimeStampProcessorSI processor = new HTTPTSPTimeStampProcessorSI(url, 0,
                    isSha1() ? AlgorithmID.sha1 : AlgorithmID.sha256);
            byte[] token = processor.timeStamp(new OctetStreamData(new ByteArrayInputStream(value))).getEncoded();
            qualifyingProperties.addSignatureTimeStamp(id + "-SignatureTimeStamp", CanonicalizationMethod.EXCLUSIVE, token);
        } catch (MalformedURLException | TimeStampException ex) {
            throw new OperationFailedException("exception.signatures.timestamp_not_valid", ex);
        } catch (Exception ex) {
            throw new OperationFailedException("exception.signatures.signature_exception", ex);
        }
    }

    /**
     * XAdES-C: adds the references to the certificates of the signer's chain and to the CRLs of
     * their distribution points.
     */
    public void addCompleteReferences(DOMSignContext context, CertificateModel certificate)
            throws OperationFailedException {
        List<CertificateModel> chain = GlobalCertificateProvider.get().getCertificateChain(certificate);
        List<X509Certificate> certificates = new ArrayList<>();
        List<X509CRL> crls = new ArrayList<>();
        for (CertificateModel cm : chain) {
            // This is an identity comparison, so only the chain's first element, taken as the
            // signer, is left out. Example: the chain [signer, intermediate, root] gives
            // references to the intermediate and the root.
            if (cm != chain.get(0)) {
                certificates.add(cm.getCertificate());
            }
            try {
                // CRLs are collected for every chain member, including the signer. A failure stops
                // only the remaining distribution points of that one certificate; the other
                // certificates are still tried.
                Object ext = cm.getCertificate().getExtension(CRLDistributionPoints.oid);
                if (ext instanceof CRLDistributionPoints) {
                    for (Enumeration<DistributionPoint> e = ((CRLDistributionPoints) ext).getDistributionPoints();
                            e.hasMoreElements(); ) {
                        crls.add(e.nextElement().loadCrl());
                    }
                }
            } catch (Exception ex) {
                logger.warn("CRL not available for the complete references", ex);
            }
        }
        try {
            // Either list may be empty, for example when no distribution point could be loaded.
            qualifyingProperties.addCompleteReferences(certificates, crls, digestUri());
        } catch (GeneralSecurityException ex) {
            throw new OperationFailedException("exception.signatures.signature_exception", ex);
        }
    }

    /**
     * @return the Id of the ds:Object holding the signed file, or null for a detached signature
     */
    public String getObjectIDFromSignedFile() {
        for (Reference ref : signature.getSignedInfo().getReferences()) {
            // File references of an enveloping signature carry no Type, while the SignedProperties
            // and countersignature references do. The first untyped "#" reference therefore names
            // a file object, for example "#Signature-…-Object-1" gives "Signature-…-Object-1".
            // Detached file URIs have no "#", which leads to null.
            if (ref.getType() == null && ref.getURI() != null && ref.getURI().startsWith("#")) {
                return ref.getURI().substring(1);
            }
        }
        return null;
    }

    /**
     * @param hashes the digests of the signed files, by path; a file reference matches by file name
     * @return whether the SignatureValue verifies with the KeyInfo certificate, each file reference
     * has the given digest and each reference inside the file verifies
     */
    public boolean validate(Map<String, byte[]> hashes) throws OperationFailedException {
        try {
            DOMValidateContext context = validateContext();
            // The signature is unmarshalled afresh, so validation sees the DOM as it is now rather
            // than the object built earlier.
            XMLSignature sig = fac.unmarshalXMLSignature(context);
            boolean valid = sig.getSignatureValue().validate(context);
            for (Reference ref : sig.getSignedInfo().getReferences()) {
                if (ref.getURI() != null && ref.getURI().startsWith("#")) {
                    // &= does not short-circuit, so every reference is still checked after a
                    // failure; a single failure makes the result false.
                    valid &= ref.validate(context);
                } else {
                    byte[] given = null;
                    for (Map.Entry<String, byte[]> e : hashes.entrySet()) {
                        // The match is by the last path element only. If several keys share that
                        // name, the last one in iteration order wins. A file with no match leaves
                        // given null, and isEqual then returns false.
                        if (new File(e.getKey()).getName().equals(decodeUri(ref.getURI()))) {
                            given = e.getValue();
                        }
                    }
                    valid &= MessageDigest.isEqual(ref.getDigestValue(), given);
                }
            }
            return valid;
        } catch (MarshalException | XMLSignatureException ex) {
            logger.warn("Signature cannot be validated", ex);
            // Parse and validation errors count as an invalid signature rather than as an
            // exception.
            return false;
        }
    }

    /**
     * @return id, signer, signing time, signed files and countersignatures
     */
    public XAdESSignatureModel getSignatureInformation() throws OperationFailedException {
        XAdESSignatureModel model = new XAdESSignatureModel();
        model.setId(id);
        X509Certificate cert = certificate(signature.getKeyInfo());
        if (cert != null) {
            model.setSigner(new CertificateModel(cert).toString());
        }
        QualifyingProperties qp = qualifyingProperties;
        if (qp != null) {
            model.setSigningTime(qp.getSigningTime());
            for (DataObjectFormat dof : qp.getDataObjectFormats()) {
                // The description is the file name that prepareDataObjectProperties stored.
                model.getSignedFiles().add(dof.getDescription());
            }
            for (Element cs : qp.getCounterSignatures()) {
                // Each countersignature element is read as its own instance and summarised
                // recursively, so countersignatures of countersignatures are included too.
                model.getCounterSignatures().add(new SignatureInstance(null, cs, signatureFile).getSignatureInformation());
            }
        }
        return model;
    }

    private DOMSignContext sign(PrivateKey key, Node parent, XMLSignature sig) throws OperationFailedException {
        DOMSignContext context = new DOMSignContext(key, parent);
        context.setDefaultNamespacePrefix("ds");
        // The algorithm is chosen from the SignedInfo being signed, so a countersignature follows
        // its own SignatureMethod.
        boolean sha1 = SignatureMethod.RSA_SHA1.equals(sig.getSignedInfo().getSignatureMethod().getAlgorithm());
        Provider provider = XSecProvider.getDelegationProvider(sha1 ? "Signature.SHA1withRSA" : "Signature.SHA256withRSA");
        // When XSecProvider has no delegate, the property is left unset and normal JCA provider
        // selection applies.
        if (provider != null) {
            context.setProperty(SIGNATURE_PROVIDER, provider);
        }
        try {
            sig.sign(context);
        } catch (MarshalException | XMLSignatureException ex) {
            throw new OperationFailedException("exception.signatures.signature_exception", ex);
        }
        return context;
    }

    private SignedInfo signedInfo(List<Reference> refs) throws GeneralSecurityException {
        // Every SignedInfo ends with the SignedProperties reference, canonicalised exclusively and
        // without an Id. The file references therefore keep the numbers 1..n.
        refs.add(fac.newReference("#" + signedPropertiesId(), digestMethod(),
                Collections.singletonList(fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                QualifyingProperties.SIGNED_PROPERTIES_TYPE, null));
        return fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(isSha1() ? SignatureMethod.RSA_SHA1 : SignatureMethod.RSA_SHA256, null), refs);
    }

    private List<Transform> base64Transform() throws GeneralSecurityException {
        return Collections.singletonList(fac.newTransform(Transform.BASE64, (TransformParameterSpec) null));
    }

    private DigestMethod digestMethod() throws GeneralSecurityException {
        return fac.newDigestMethod(digestUri(), null);
    }

    private boolean isSha1() {
        // "SHA-1", "sha1" and "SHA1" all normalise to "sha1". "SHA-256" becomes "sha256", and a
        // null name falls back to SHA-256.
        return signAlgorithmName != null && signAlgorithmName.replace("-", "").toLowerCase().endsWith("sha1");
    }

    private String digestUri() {
        return isSha1() ? DigestMethod.SHA1 : DigestMethod.SHA256;
    }

    private String signedPropertiesId() {
        return id + "-SignedProperties";
    }

    /**
     * Secure validation stays off: it refuses SHA-1, which the program still signs with; file
     * references are never dereferenced.
     */
    private DOMValidateContext validateContext() {
        DOMValidateContext context = new DOMValidateContext(KEY_SELECTOR, element);
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        return context;
    }

    private static X509Certificate certificate(KeyInfo keyInfo) {
        // A missing KeyInfo is treated as empty, which gives null.
        for (Object o : keyInfo == null ? Collections.emptyList() : keyInfo.getContent()) {
            if (o instanceof X509Data) {
                for (Object c : ((X509Data) o).getContent()) {
                    if (c instanceof X509Certificate) {
                        return (X509Certificate) c;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Exclusive canonicalization does not depend on the element's context, so the element is
     * serialized alone and canonicalized from those octets.
     */
    private byte[] canonicalize(Element e) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // Without this setting an XML declaration would be part of the octets handed to the
        // canonicaliser.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.transform(new DOMSource(e), new StreamResult(out));
        CanonicalizationMethod c14n = fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
                (C14NMethodParameterSpec) null);
        OctetStreamData result = (OctetStreamData) c14n.transform(
                new OctetStreamData(new ByteArrayInputStream(out.toByteArray())), null);
        return result.getOctetStream().readAllBytes();
    }

    private static String mimeType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        // The type is guessed from the extension alone. An unknown extension gives the generic
        // octet-stream type.
        return type == null ? "application/octet-stream" : type;
    }

    private static String encodeUri(String name) {
        try {
            // A URI with only a path percent-encodes characters such as spaces, so "my file.pdf"
            // becomes "my%20file.pdf"; toASCIIString also encodes non-ASCII characters.
            return new URI(null, null, name, null).toASCIIString();
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private static String decodeUri(String uri) {
        try {
            // getPath reverses encodeUri, so "my%20file.pdf" gives "my file.pdf". A URI that
            // cannot be parsed is compared as it stands.
            return new URI(uri).getPath();
        } catch (URISyntaxException ex) {
            return uri;
        }
    }
}
