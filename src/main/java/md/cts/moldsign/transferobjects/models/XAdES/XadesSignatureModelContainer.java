package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import md.cts.moldsign.transferobjects.models.WorkerResult;

/**
 * Worker result holding parsed XAdES signatures along with the file location and encoded data they
 * came from.
 */
@XmlRootElement
public final class XadesSignatureModelContainer
        implements WorkerResult
{
    private String fileLocation;
    /**
     * Starts empty. The list constructor and the setter keep the caller's list as given, including
     * null, so changes to that list show here.
     */
    private List<XAdESSignatureModel> signatures = new ArrayList<>();
    private String encodedData;

    public XadesSignatureModelContainer()
    {
    }

    public XadesSignatureModelContainer(List<XAdESSignatureModel> signatures)
    {
        this.signatures = signatures;
    }

    /**
     * @return the signatures attribute
     */
    public List<XAdESSignatureModel> getSignatures()
    {
        return signatures;
    }

    /**
     * @param signatures the signatures to set
     */
    public void setSignatures(List<XAdESSignatureModel> signatures)
    {
        this.signatures = signatures;
    }

    /**
     * @return the fileLocation attribute
     */
    public String getFileLocation() {
        return fileLocation;
    }

    /**
     * @param fileLocation the fileLocation to set
     */
    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    /**
     * @return the encodedData attribute
     */
    public String getEncodedData() {
        return encodedData;
    }

    /**
     * @param encodedData the encodedData to set
     */
    public void setEncodedData(String encodedData) {
        this.encodedData = encodedData;
    }
}
