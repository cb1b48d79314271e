package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One XAdES signature of a signature file as the signature info shows it: its Id, the signer, the
 * signing time, the files it signs and the signatures countersigning it.
 */
public final class XAdESSignatureModel
{
    private String id;
    private String signer;
    private Date signingTime;
    private final List<String> signedFiles = new ArrayList<>();
    private final List<XAdESSignatureModel> counterSignatures = new ArrayList<>();

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * @return the signer as the certificate lists show it (CertificateModel.toString)
     */
    public String getSigner()
    {
        return signer;
    }

    public void setSigner(String signer)
    {
        this.signer = signer;
    }

    public Date getSigningTime()
    {
        return signingTime;
    }

    public void setSigningTime(Date signingTime)
    {
        this.signingTime = signingTime;
    }

    /**
     * @return the names of the signed files
     */
    public List<String> getSignedFiles()
    {
        return signedFiles;
    }

    public List<XAdESSignatureModel> getCounterSignatures()
    {
        return counterSignatures;
    }
}
