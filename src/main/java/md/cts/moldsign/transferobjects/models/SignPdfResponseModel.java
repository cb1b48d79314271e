/*
 * Reports the path where a signed PDF was saved. It is exposed as the saveToPath property even
 * though the field is named path.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public final class SignPdfResponseModel
        implements Serializable, WorkerResult
{
    private String path;

    public SignPdfResponseModel()
    {
    }
    
    public SignPdfResponseModel(String saveToPath)
    {
        this.path = saveToPath;
    }

    /**
     * @return the saveToPath attribute
     */
    public String getSaveToPath()
    {
        return path;
    }

    /**
     * @param saveToPath the saveToPath to set
     */
    public void setSaveToPath(String saveToPath)
    {
        this.path = saveToPath;
    }
}
