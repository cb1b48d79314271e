package md.cts.pkcs11.providers.workers.signatures;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility class for parsing and creating XMLSignature documents
 *
 *
 */
public final class SignatureFile {

    private static final Logger logger = LoggerFactory.getLogger(SignatureFile.class);
    private final File signatureFile;
    /**
     * Parsed at most once and cached by getDocument. Later calls, and writeToFile, see the same
     * tree, including any edits.
     */
    Document doc;

    /**
     * Creates and parses the signature files as specified by specified file
     *
     * @param signatureFile the signature file
     * @throws OperationFailedException if there is a problem reading the file
     */
    public SignatureFile( File signatureFile ) throws OperationFailedException {
        // Parsing happens here, so read and XML errors surface from the constructor.
        this.signatureFile = signatureFile;
        getDocument();
    }

    /**
     * With no file, an empty document without a root element is created.
     */
    public SignatureFile() throws OperationFailedException {
        this(null);
    }

    /**
     * Returns the document that was parsed as the signature file
     *
     * @return the XML document
     */
    public Document getDocument() throws OperationFailedException {
        if (doc != null) {
            return doc;
        }

        ClassLoader.getSystemResource("xmldsig-core-schema.xsd");
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required because signatures are found by the xmldsig namespace
        // through getElementsByTagNameNS.
        dbf.setNamespaceAware(true);
        dbf.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);

        FileInputStream fis = null;
        try {
            // external entities are not resolved from untrusted signature files
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            if (signatureFile != null) {
                fis = new FileInputStream(signatureFile);
                doc = dbf.newDocumentBuilder().parse(fis);
                fis.close();
            } else {
                doc = dbf.newDocumentBuilder().newDocument();
            }
        } catch (SAXException ex) {

            logger.error("Error reading file. Problem with XML data" + signatureFile, ex);
            throw new OperationFailedException(ex);
        } catch (FileNotFoundException ex) {
            logger.error("Error reading file. The file doesn't seem to exist" + signatureFile, ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        } catch (IOException ex) {
            logger.error("Error reading file." + signatureFile, ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (ParserConfigurationException ex) {
            logger.error("Error in XAdES parser configuration", ex);
            throw new OperationFailedException("exception.signature.xades_parsing_exception", ex);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Throwable ex) {
                logger.error("", ex);
            }
        }
        // An empty new document has no root, so marking is skipped.
        if (doc.getDocumentElement() != null) {
            // A parsed DOM has no ID attributes without a schema. Marking every "Id" attribute
            // lets getElementById and id-based lookups find these elements.
            recursiveSetId(doc.getDocumentElement(), "Id");
        }
        return doc;
    }

    /**
     * Walks every descendant element. Recursion depth equals the XML nesting depth.
     */
    private void recursiveSetId(Element el, String idString) {
        if (el.hasAttribute(idString)) {
            el.setIdAttribute(idString, true);
        }
        NodeList nodeList = el.getChildNodes();
        Node n;
        for (int i = 0; i < nodeList.getLength(); i++) {
            n = nodeList.item(i);
            if (n instanceof Element) {
                recursiveSetId((Element) n, idString);
            }
        }
    }

    /**
     * Returns the node holding the top level signatures. A signature that is
     * the document root gets wrapped into a new "SignatureHolder" element.
     *
     * @return the container node, the document itself if it has no root element,
     *         or null if no top level signature is found
     */
    public Node getContainerNode() throws OperationFailedException {
        getDocument();
        Element docElement = doc.getDocumentElement();
        if (docElement == null) {
            // A document without a root element is itself returned as the container.
            return doc;
        }
        NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");

        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                Element signatureElement = (Element) node;
                // A signature directly under the root means the root already holds the top-level
                // signatures.
                if (signatureElement.getParentNode().equals(docElement)) {
                    return docElement;
                }
                // The signature is the root. It is removed before the holder is appended, since a
                // document may have only one element child. Otherwise appending the holder would
                // fail. The holder is created without a namespace.
                if (signatureElement.getParentNode().equals(doc)) {
                    Element newElement = doc.createElement("SignatureHolder");
                    doc.removeChild(signatureElement);
                    newElement.appendChild(signatureElement);
                    doc.appendChild(newElement);
                    return newElement;
                }
            }
        }
        // Null when no signature is the root or a child of the root.
        return null;
    }

    /**
     * Writes the signature file to a file
     *
     * @param f the file to write to
     */
    public void writeToFile(File f) throws OperationFailedException {
        OutputStream os = null;
        try {
            // Opening the stream creates or truncates the target before anything is written.
            os = new FileOutputStream(f);
        } catch (FileNotFoundException ex) {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ioex) {
                logger.error("", ioex);
            }
            logger.error("", ex);
            throw new OperationFailedException("exception.general.io_exception_write", ex);
        }
        TransformerFactory tf = TransformerFactory.newInstance();
        try {
            Transformer trans = tf.newTransformer();
            // The default Transformer copies the cached tree unchanged to the stream.
            trans.transform(new DOMSource(getDocument()), new StreamResult(os));
        } catch (TransformerException ex) {
            logger.error("", ex);
            throw new OperationFailedException(ex);
        } finally {
            try {
                os.flush();
                os.close();
            } catch (IOException ex) {
                logger.error("", ex);
            }
        }
    }

    /**
     * Creates a signature instance for this signature file
     *
     * @param xSecProvider the xSec provider
     * @return the signature instance
     */
    public SignatureInstance createNewSignature(XSecProvider xSecProvider) {
        return new SignatureInstance(xSecProvider, this);
    }

    /**
     * Searches Signature elements at any depth and returns the first whose Id attribute matches,
     * or null.
     */
    public Node getSignatureContainingNode(String id) {
        NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {

                Element signatureElement = (Element) node;
                if (signatureElement.getAttribute("Id").equals(id)) {
                    return signatureElement;
                }

            }
        }
        return null;
    }

    /**
     * Returns the signature corresponding to the specified ID
     *
     * @param xSecProvider the xSec provider
     * @param id the id of the signature
     *
     * @return the signature instance for the node with that id
     */
    public SignatureInstance getSignatureByID( XSecProvider xSecProvider, String id) throws OperationFailedException {
        // The node is passed on as found, null when no signature has this id.
        Node node = getSignatureContainingNode(id);
        return new SignatureInstance(xSecProvider, node, this);
    }

    /**
     * Returns a list of references to all top level signatures in the file
     *
     * @return the list of signatures contained in this signature file
     */
    public List<SignatureInstance> getTopLevelSignatures(XSecProvider xSecProvider) throws OperationFailedException {
        List<SignatureInstance> topLevelSignatures = new ArrayList<SignatureInstance>();
        Element docElement = doc.getDocumentElement();
        NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");

        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                Element signatureElement = (Element) node;
                // Only the root signature or direct children of the root count. Nested signatures,
                // such as counter-signatures, are excluded.
                if (signatureElement.getParentNode().equals(doc) || signatureElement.getParentNode().equals(docElement)) {
                    topLevelSignatures.add(new SignatureInstance(xSecProvider, signatureElement, this));
                }
            }
        }
        return topLevelSignatures;
    }

    public void deleteSignature( String signatureReference) throws OperationFailedException {
        Node node = getSignatureContainingNode(signatureReference);
        Node parent = node.getParentNode();
        if (parent instanceof Element) {
            Element parentElement = (Element) parent;
            // A signature wrapped in a ...CounterSignature element is removed together with that
            // wrapper, so no empty wrapper remains. endsWith also matches prefixed names.
            if (parentElement.getNodeName().endsWith("CounterSignature")) {
                parent = parentElement.getParentNode();
                node = parentElement;
            }
        }
        try {
            parent.removeChild(node);
        } catch (DOMException ex) {
            // DOM removal errors are rethrown as OperationFailedException.
            throw new OperationFailedException(ex);
        }
    }

    public String getDataForId(String id) {
        // Depends on the Id attributes marked in getDocument. Returns the text of the element's
        // first child, the data as stored in the file.
        Element el = doc.getElementById(id);
        return el.getFirstChild().getNodeValue();
    }
}
