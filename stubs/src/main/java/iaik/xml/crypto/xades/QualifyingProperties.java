/*
 * Stand-in for IAIK XAdES (iaik.xml.crypto.xades.QualifyingProperties), written from its callers: the
 * XAdES 1.3.2 QualifyingProperties element of a signature, as DOM content of a ds:Object for the JDK's
 * javax.xml.crypto.dsig. Digests and encodings are the JDK's.
 */
package iaik.xml.crypto.xades;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class QualifyingProperties extends DOMStructure {

    public static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    public static final String SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";
    public static final String COUNTERSIGNED_SIGNATURE_TYPE = "http://uri.etsi.org/01903#CountersignedSignature";

    private final Element element;

    /**
     * Builds the element in the document the signature goes into.
     *
     * @param target "#" and the Id of the signature
     * @param signedPropertiesId the Id of SignedProperties (the signature references it)
     * @param digestMethod the DigestMethod URI for the certificate digests
     */
    public QualifyingProperties(Document doc, String target, String signedPropertiesId, Date signingTime,
            X509Certificate signingCertificate, String digestMethod, List<DataObjectFormat> formats)
            throws GeneralSecurityException {
        this(doc.createElementNS(XADES_NS, "xades:QualifyingProperties"));
        element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", XADES_NS);
        element.setAttributeNS(null, "Target", target);
        Element sp = add(element, XADES_NS, "SignedProperties", null);
        sp.setAttributeNS(null, "Id", signedPropertiesId);
        sp.setIdAttributeNS(null, "Id", true);
        Element ssp = add(sp, XADES_NS, "SignedSignatureProperties", null);
        add(ssp, XADES_NS, "SigningTime", signingTime.toInstant().truncatedTo(ChronoUnit.SECONDS).toString());
        addCert(add(ssp, XADES_NS, "SigningCertificate", null), signingCertificate, digestMethod);
        if (!formats.isEmpty()) {
            Element sdop = add(sp, XADES_NS, "SignedDataObjectProperties", null);
            for (DataObjectFormat f : formats) {
                Element dof = add(sdop, XADES_NS, "DataObjectFormat", null);
                dof.setAttributeNS(null, "ObjectReference", f.getObjectReference());
                add(dof, XADES_NS, "Description", f.getDescription());
                add(dof, XADES_NS, "MimeType", f.getMimeType());
            }
        }
    }

    /**
     * Wraps the QualifyingProperties element of an existing signature.
     */
    public QualifyingProperties(Element element) {
        super(element);
        this.element = element;
    }

    /**
     * @return the QualifyingProperties of the ds:Signature element, or null when it has none
     */
    public static QualifyingProperties find(Element signature) {
        for (Element object : children(signature, XMLSignature.XMLNS, "Object")) {
            for (Element qp : children(object, XADES_NS, "QualifyingProperties")) {
                return new QualifyingProperties(qp);
            }
        }
        return null;
    }

    /** @return the SigningTime, or null */
    public Date getSigningTime() {
        Element t = descendant(signedProperties(), "SigningTime");
        return t == null ? null : Date.from(Instant.parse(t.getTextContent().trim()));
    }

    public List<DataObjectFormat> getDataObjectFormats() {
        List<DataObjectFormat> formats = new ArrayList<>();
        for (Element dof : descendants(signedProperties(), "DataObjectFormat")) {
            Element d = descendant(dof, "Description");
            Element m = descendant(dof, "MimeType");
            formats.add(new DataObjectFormat(dof.getAttribute("ObjectReference"),
                    d == null ? null : d.getTextContent(), m == null ? null : m.getTextContent()));
        }
        return formats;
    }

    /** @return the ds:Signature elements of the CounterSignature properties */
    public List<Element> getCounterSignatures() {
        List<Element> result = new ArrayList<>();
        for (Element cs : children(getUnsignedSignatureProperties(false), XADES_NS, "CounterSignature")) {
            result.addAll(children(cs, XMLSignature.XMLNS, "Signature"));
        }
        return result;
    }

    /** @return a new, empty CounterSignature element in the UnsignedSignatureProperties */
    public Element addCounterSignature() {
        return add(getUnsignedSignatureProperties(true), XADES_NS, "CounterSignature", null);
    }

    /**
     * Adds a SignatureTimeStamp with the RFC 3161 token over the SignatureValue canonicalized by the
     * given method.
     */
    public void addSignatureTimeStamp(String id, String canonicalizationMethod, byte[] token) {
        Element ts = add(getUnsignedSignatureProperties(true), XADES_NS, "SignatureTimeStamp", null);
        ts.setAttributeNS(null, "Id", id);
        add(ts, XMLSignature.XMLNS, "CanonicalizationMethod", null).setAttributeNS(null, "Algorithm",
                canonicalizationMethod);
        add(ts, XADES_NS, "EncapsulatedTimeStamp", Base64.getEncoder().encodeToString(token));
    }

    /**
     * Adds CompleteCertificateRefs (the certificates of the path but the signer's) and
     * CompleteRevocationRefs (the CRLs), as XAdES-C asks.
     */
    public void addCompleteReferences(List<X509Certificate> certificates, List<X509CRL> crls, String digestMethod)
            throws GeneralSecurityException {
        Element usp = getUnsignedSignatureProperties(true);
        Element certRefs = add(add(usp, XADES_NS, "CompleteCertificateRefs", null), XADES_NS, "CertRefs", null);
        for (X509Certificate cert : certificates) {
            addCert(certRefs, cert, digestMethod);
        }
        Element revRefs = add(usp, XADES_NS, "CompleteRevocationRefs", null);
        if (!crls.isEmpty()) {
            Element crlRefs = add(revRefs, XADES_NS, "CRLRefs", null);
            for (X509CRL crl : crls) {
                Element ref = add(crlRefs, XADES_NS, "CRLRef", null);
                addDigest(add(ref, XADES_NS, "DigestAlgAndValue", null), crl.getEncoded(), digestMethod);
                Element id = add(ref, XADES_NS, "CRLIdentifier", null);
                add(id, XADES_NS, "Issuer", crl.getIssuerX500Principal().getName());
                add(id, XADES_NS, "IssueTime", crl.getThisUpdate().toInstant().toString());
            }
        }
    }

    private Element signedProperties() {
        List<Element> sp = children(element, XADES_NS, "SignedProperties");
        return sp.isEmpty() ? element : sp.get(0);
    }

    private Element getUnsignedSignatureProperties(boolean create) {
        List<Element> up = children(element, XADES_NS, "UnsignedProperties");
        Element unsigned = !up.isEmpty() ? up.get(0) : create ? add(element, XADES_NS, "UnsignedProperties", null) : null;
        if (unsigned == null) {
            return null;
        }
        List<Element> usp = children(unsigned, XADES_NS, "UnsignedSignatureProperties");
        return !usp.isEmpty() ? usp.get(0)
                : create ? add(unsigned, XADES_NS, "UnsignedSignatureProperties", null) : null;
    }

    private static void addCert(Element parent, X509Certificate cert, String digestMethod)
            throws GeneralSecurityException {
        Element c = add(parent, XADES_NS, "Cert", null);
        addDigest(add(c, XADES_NS, "CertDigest", null), cert.getEncoded(), digestMethod);
        Element is = add(c, XADES_NS, "IssuerSerial", null);
        add(is, XMLSignature.XMLNS, "X509IssuerName", cert.getIssuerX500Principal().getName());
        add(is, XMLSignature.XMLNS, "X509SerialNumber", cert.getSerialNumber().toString());
    }

    private static void addDigest(Element parent, byte[] data, String digestMethod) throws GeneralSecurityException {
        add(parent, XMLSignature.XMLNS, "DigestMethod", null).setAttributeNS(null, "Algorithm", digestMethod);
        String jca = DigestMethod.SHA256.equals(digestMethod) ? "SHA-256" : "SHA-1";
        add(parent, XMLSignature.XMLNS, "DigestValue",
                Base64.getEncoder().encodeToString(MessageDigest.getInstance(jca).digest(data)));
    }

    private static Element add(Element parent, String ns, String localName, String text) {
        Element e = parent.getOwnerDocument().createElementNS(ns,
                (XADES_NS.equals(ns) ? "xades:" : "ds:") + localName);
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }

    private static List<Element> children(Element parent, String ns, String localName) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static List<Element> descendants(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        org.w3c.dom.NodeList nl = parent.getElementsByTagNameNS(XADES_NS, localName);
        for (int i = 0; i < nl.getLength(); i++) {
            result.add((Element) nl.item(i));
        }
        return result;
    }

    private static Element descendant(Element parent, String localName) {
        List<Element> list = descendants(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }
}
