/*
 * JAXB bean carrying the single true or false verdict of a PDF verification. A new bean made with
 * the no-argument constructor reports false until setValid is called.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Whether every signature of a PDF is valid.
 */
@XmlRootElement
public final class VerifyPdfResponseModel
        implements Serializable, WorkerResult
{
    private boolean valid;

    public VerifyPdfResponseModel()
    {
    }

    /**
     * Workers build the result with this constructor.
     */
    public VerifyPdfResponseModel(boolean valid)
    {
        this.valid = valid;
    }

    public boolean isValid()
    {
        return valid;
    }

    public void setValid(boolean valid)
    {
        this.valid = valid;
    }
}
