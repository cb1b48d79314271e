/*
 * JAXB bean holding the path that SafeDeleteWorker removed; SafeDeletePanel shows it through
 * getFile after a delete.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The file that the safe delete removed.
 */
@XmlRootElement
public final class SafeDeleteResponseModel
        implements Serializable, WorkerResult
{
    private String file;

    /**
     * JAXB needs this no-argument constructor when building the bean from XML.
     */
    public SafeDeleteResponseModel()
    {
    }

    public SafeDeleteResponseModel(String file)
    {
        this.file = file;
    }

    public String getFile()
    {
        return file;
    }

    public void setFile(String file)
    {
        this.file = file;
    }
}
