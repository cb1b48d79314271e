/*
 * JAXB bean carrying the true or false result of checking one signature. It starts as false when
 * made through the no-argument constructor.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Whether a signature matches its data.
 */
@XmlRootElement
public final class VerifySignatureResopnseModel
        implements Serializable, WorkerResult
{
    private boolean valid;

    public VerifySignatureResopnseModel()
    {
    }

    /**
     * Workers return their verdict through this constructor.
     */
    public VerifySignatureResopnseModel(boolean valid)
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
