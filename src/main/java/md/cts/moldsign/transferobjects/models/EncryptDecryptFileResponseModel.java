/*
 * JAXB bean holding the path of the file an encrypt or decrypt worker wrote;
 * EncryptionDecryptionPanel reads it through getFile in its result message.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The file that an encryption or decryption wrote.
 */
@XmlRootElement
public final class EncryptDecryptFileResponseModel
        implements Serializable, WorkerResult
{
    private String file;

    /**
     * JAXB needs this no-argument constructor to build the bean before setting its fields.
     */
    public EncryptDecryptFileResponseModel()
    {
    }

    public EncryptDecryptFileResponseModel(String file)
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
