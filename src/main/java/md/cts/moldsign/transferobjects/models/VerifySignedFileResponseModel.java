/*
 * JAXB bean carrying the true or false result of checking a signature file against its signed
 * files. The no-argument constructor leaves it false until set.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Whether a signature file matches the files it signs.
 */
@XmlRootElement
public final class VerifySignedFileResponseModel
        implements Serializable, WorkerResult
{
    private boolean valid;

    public VerifySignedFileResponseModel()
    {
    }

    /**
     * Used to return the verdict directly from a worker.
     */
    public VerifySignedFileResponseModel(boolean valid)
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
