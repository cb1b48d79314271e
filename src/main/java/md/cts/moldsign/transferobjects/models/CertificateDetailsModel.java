package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One line of a certificate's details: its label, the translation key of the label, the value
 * and the value as shown.
 */
@XmlRootElement
public final class CertificateDetailsModel
        implements Serializable
{
    private String label;
    private String translationKey;
    private String value;
    private String shownValue;

    public CertificateDetailsModel()
    {
    }

    public CertificateDetailsModel(String label, String translationKey, String value, String shownValue)
    {
        this.label = label;
        this.translationKey = translationKey;
        this.value = value;
        this.shownValue = shownValue;
    }
}
