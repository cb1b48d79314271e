package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * What SignPDFWorker signs: the original PDF, the signed PDF to write, the certificate, its PIN (null to ask), the requester shown in the PIN dialog, the signature algorithm and the format (PAdES or PAdES-T).
 */
@XmlRootElement
public final class SignPdfInputModel
        implements Serializable
{
    private String originalFile;
    private String signedFile;
    private CertificateModel certificate;
    private String pin;
    private String requester;
    private String algorithm;
    private String format;

    public String getOriginalFile()
    {
        return originalFile;
    }

    public void setOriginalFile(String originalFile)
    {
        this.originalFile = originalFile;
    }

    public String getSignedFile()
    {
        return signedFile;
    }

    public void setSignedFile(String signedFile)
    {
        this.signedFile = signedFile;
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

    public String getAlgorithm()
    {
        return algorithm;
    }

    public void setAlgorithm(String algorithm)
    {
        this.algorithm = algorithm;
    }

    public String getFormat()
    {
        return format;
    }

    public void setFormat(String format)
    {
        this.format = format;
    }
}
