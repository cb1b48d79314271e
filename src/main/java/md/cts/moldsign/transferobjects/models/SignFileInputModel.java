/*
 * Mutable JAXB bean carrying an XAdES signing request. Each property is a plain field with a
 * getter and setter, with no checks and no defaults, so any property left unset stays null and the
 * signing worker must deal with that.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * What SignXAdESWorker signs: the files, the certificate, its PIN (null to ask), the requester shown in the PIN dialog, the digest algorithm, the format (XAdES, XAdES-T, XAdES-C), the type (Detached or Enveloping), the signature file, an optional signature reference to countersign and the destination file.
 */
@XmlRootElement
public final class SignFileInputModel
        implements Serializable
{
    /**
     * Paths of the files covered by one signature; the setter stores the given list itself, not a
     * copy.
     */
    private List<String> filesToSign;
    private CertificateModel certificate;
    /**
     * Held as a String, so it stays in memory as long as the model does.
     */
    private String pin;
    private String requester;
    private String signAlgorithm;
    private String signFormat;
    private String type;
    private String signatureFile;
    /**
     * Left null for an ordinary signature; when set, the new signature countersigns the referenced
     * one in signatureFile.
     */
    private String signatureReference;
    /**
     * The file the signature is written to, separate from signatureFile, which is the existing
     * signature file.
     */
    private String destinationFile;

    /**
     * Returns the stored list, so changes made through it change this model.
     */
    public List<String> getFilesToSign()
    {
        return filesToSign;
    }

    public void setFilesToSign(List<String> filesToSign)
    {
        this.filesToSign = filesToSign;
    }

    public CertificateModel getCertificate()
    {
        return certificate;
    }

    public void setCertificate(CertificateModel certificate)
    {
        this.certificate = certificate;
    }

    public String getPin()
    {
        return pin;
    }

    public void setPin(String pin)
    {
        this.pin = pin;
    }

    public String getRequester()
    {
        return requester;
    }

    public void setRequester(String requester)
    {
        this.requester = requester;
    }

    public String getSignAlgorithm()
    {
        return signAlgorithm;
    }

    public void setSignAlgorithm(String signAlgorithm)
    {
        this.signAlgorithm = signAlgorithm;
    }

    public String getSignFormat()
    {
        return signFormat;
    }

    public void setSignFormat(String signFormat)
    {
        this.signFormat = signFormat;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getSignatureFile()
    {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile)
    {
        this.signatureFile = signatureFile;
    }

    public String getSignatureReference()
    {
        return signatureReference;
    }

    public void setSignatureReference(String signatureReference)
    {
        this.signatureReference = signatureReference;
    }

    public String getDestinationFile()
    {
        return destinationFile;
    }

    public void setDestinationFile(String destinationFile)
    {
        this.destinationFile = destinationFile;
    }
}
