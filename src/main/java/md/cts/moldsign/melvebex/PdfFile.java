/*
 * Loads a PDF, checks every signature in it, and exposes the results for one open file at a time.
 * open reads the file with iText, asks its AcroFields for the signature names and builds one
 * parsed SigInfo per name into signList. The reader, AcroFields, name list and file name stay set
 * until close, and the other public methods rely on them. checkAux compares the object numbers of
 * the whole file with those of the revision covered by the last signature, and only accepts
 * objects added after it when they are arrays or dictionaries holding certain keys.
 */
package md.cts.moldsign.melvebex;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PRAcroForm;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PdfFile {

    private static final Logger logger = LoggerFactory.getLogger(PdfFile.class);

    /**
     * Returns the bytes of the revision that the named signature covers, or null when iText throws
     * IOException. acro is only set by open, so open must be called first.
     */
    public InputStream extractRevision(String field) {
        try {
            return acro.extractRevision(field);
        } catch (IOException ex) {
            logger.error("", ex);
        }
        return null;
    }

    /**
     * Obtains a status, whether a file contains a signature.
     *
     * @return have a signature
     */
    public boolean haveSignature() {
        // False both before open or after close, when the name list is null, and for a file with
        // no signature fields.
        return signatureNames != null && !signatureNames.isEmpty();
    }

    /**
     * Returns only the last path element, so a file opened as "dir/a.pdf" yields "a.pdf"; it needs
     * the path that open stored.
     */
    public String getFileName() {
        File f = new File(fileName);
        return f.getName();
    }
    
    /**
     * Returns true or throws; a file that cannot be read surfaces as IOException from PdfReader.
     * signList is only appended to here, so close must run before opening another file or the
     * earlier entries stay in front.
     */
    public boolean open(String fileName) throws IOException {
        this.fileName = fileName;
        reader = new PdfReader(fileName);
        acro = reader.getAcroFields();
        signatureNames = acro.getSignatureNames();
        if (signatureNames != null && !signatureNames.isEmpty()) {
            for (String name : signatureNames) {
                // verifySignature uses the BouncyCastle provider name, so that provider has to be
                // registered with the JCA before open is called.
                PdfPKCS7 pkcs7 = acro.verifySignature(name, BouncyCastleProvider.PROVIDER_NAME);
                boolean whole = acro.signatureCoversWholeDocument(name);
                SigInfo sig = new SigInfo(name, pkcs7, whole);
                sig.parse();
                signList.add(sig);
            }
        }
        return true;
    }

    /**
     * Closes the reader and clears the loaded state.
     */
    public void close() {
        // Called on a PdfFile that was never opened, reader is null and only the fields are reset.
        if (reader != null) {
            reader.close();
        }
        fileName = null;
        reader = null;
        acro = null;
        signatureNames = null;
        signList.clear();
    }
    
    /**
     * Prints the signature names.
     * @param signatureNames 
     */
    private void printSignatureNames(List<String> signatureNames) {
        System.err.println("signature list");
        for (String x : signatureNames) {
            System.err.println("name: " + x);
        }
    }

    /**
     * Looks only at the last SigInfo, the one built from the last name getSignatureNames returned,
     * and gives false when the file has no signatures.
     */
    public boolean getLastSigWhole() {
        boolean whole = false;
        int last = signList.size() - 1;
        if (last >= 0) {
            SigInfo sig = signList.get(last);
            whole = sig.whole;
        }
        return whole;
    }

    /**
     * Returns false when there is no signature or the signed revision cannot be read. It also
     * returns true when nothing was added after that revision, because the loop then never runs.
     */
    public boolean checkAux() {
        List<Integer> full = new ArrayList<>();
        // Records every object number that resolves to a non-null object in the full file.
        int sz = reader.getXrefSize();
        for (int i = 0; i < sz; i++) {
            PdfObject x = reader.getPdfObject(i);
            if(x != null) {
                full.add(i);
            }
        }
        int last = signList.size() - 1;
        if(last < 0) {
            return false;
        }
        SigInfo sig = signList.get(last);
        PdfReader revisionReader = null;
        try {
            // The revision is read as a separate PDF so that its own xref gives the object numbers
            // that existed at signing time.
            InputStream in = acro.extractRevision(sig.signatureName);
            revisionReader = new PdfReader(in);
        } catch (IOException ex) {
            logger.error("", ex);
        }
        if(revisionReader == null) {
            return false;
        }
        List<Integer> part = new ArrayList<>();
        sz = revisionReader.getXrefSize();
        for (int i = 0; i < sz; i++) {
            PdfObject x = revisionReader.getPdfObject(i);
            if(x != null) {
                part.add(i);
            }
        }
        revisionReader.close();
        
        /* Objects added after the last signed revision */
        full.removeAll(part);
        boolean result = true;
        for(int x : full) {
            PdfObject y = reader.getPdfObject(x);
            int type = y.type();
            // Arrays are accepted without looking at their contents.
            if(type == PdfObject.ARRAY) {
                continue;
            }
            if(type == PdfObject.STREAM || type == PdfObject.DICTIONARY) {
                PdfDictionary d = (PdfDictionary)y;
                Set<PdfName> keys = d.getKeys();
                for(PdfName n : keys) {
                    // Each key outside this set clears result, and no later key sets it back. One
                    // wrong key in any added dictionary or stream fails the whole check, and so
                    // does any added object of another type.
                    if(n.equals(PdfName.LENGTH) || n.equals(PdfName.FILTER)
                            || n.equals(PdfName.CRL) || n.equals(PdfName.VRI)
                            || n.equals(PdfName.CRLS) || n.length() == 41) {
                        continue;
                    } 
                    result = false;
                }
            }
            else {
                result = false;
            }
        }
        return result;
    }
    
    
    /**
     * Writes the reader's form size, end-of-file position, length, xref data, optional /Prev
     * offset, and the trailer and catalog keys to stderr.
     */
    private void checkRev(PdfReader reader) {
        PRAcroForm form = reader.getAcroForm();
        System.err.println("form=" + form.size());
        long eofPos = reader.getEofPos();
        System.err.println("eofPos=" + eofPos);
        long fileLength = reader.getFileLength();
        System.err.println("fileLength=" + fileLength);
        long xref = reader.getLastXref();
        System.err.println("xref=" + xref);
        long sz = reader.getXrefSize();
        System.err.println("sz=" + sz);
        PdfDictionary trail = reader.getTrailer();
        if(trail.contains(PdfName.PREV)) {
            PdfNumber prev = trail.getAsNumber(PdfName.PREV);
            long s = prev.longValue();
            System.err.println("prev=" + s);
        }
        System.err.println("--Trailer--");
        Set<PdfName> list = trail.getKeys();
        for(PdfName key : list) {
            System.err.println("key: " + key);
        }
        PdfDictionary cat = reader.getCatalog();
        System.err.println("--Catalog--");
        list = cat.getKeys();
        for(PdfName key : list) {
            System.err.println("key: " + key);
        }
    }

    /**
     * Filled by open in signature-name order and emptied by close; other classes read it directly.
     */
    public final List<SigInfo> signList = new ArrayList<>();
    private AcroFields acro;
    private List<String> signatureNames;
    private PdfReader reader;
    private String fileName;
}
