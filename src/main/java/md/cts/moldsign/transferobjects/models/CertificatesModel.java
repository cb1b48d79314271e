/*
 * Holds a list of certificate models so that a whole list can be returned as one serializable,
 * JAXB-mapped worker result.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CertificatesModel implements Serializable, WorkerResult {

    private List<CertificateModel> certificateModel;

    public CertificatesModel() {
        // Starts with an empty list rather than null, so getCertificateModel can be appended to at
        // once.
        certificateModel = new ArrayList<>();
    }

    public CertificatesModel(Collection<CertificateModel> cm) {
        // Copies the given elements into a new list, so later changes to the source collection are
        // not reflected. The models themselves are shared.
        this.certificateModel = new ArrayList<>(cm);
    }

    /**
     * @return the certificateModel attribute
     */
    public List<CertificateModel> getCertificateModel() {
        return certificateModel;
    }

    /**
     * @param certificateModel the certificateModel to set
     */
    public void setCertificateModel(List<CertificateModel> certificateModel) {
        this.certificateModel = certificateModel;
    }
}
