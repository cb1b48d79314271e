/*
 * JAXB bean naming the signed PDF to verify; it has only the implicit no-argument constructor that
 * JAXB uses.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The PDF whose signatures are verified.
 */
@XmlRootElement
public final class VerifyPdfInputModel
        implements Serializable
{
    private String signedFile;

    public String getSignedFile()
    {
        return signedFile;
    }

    public void setSignedFile(String signedFile)
    {
        this.signedFile = signedFile;
    }
}
